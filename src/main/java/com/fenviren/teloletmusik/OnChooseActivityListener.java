/*
 * Lets an outside listener take over a choice before it is recorded.
 */
package com.fenviren.teloletmusik;

/** Told of each choice before the model records it; returning true handles the choice. */
interface OnChooseActivityListener {

    boolean onChooseActivity();
}

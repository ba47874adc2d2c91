/*
 * Chooses between list order and the playlist's shuffled index order.
 */
package com.fenviren.teloletmusik;

// The order in which a playlist's tracks follow each other.
public enum PlayOrder {
    SEQUENTIAL,
    SHUFFLE
}

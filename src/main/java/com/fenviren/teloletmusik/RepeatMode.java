/*
 * Written by name in playlist files, so renaming a constant breaks reading them.
 */
package com.fenviren.teloletmusik;

// What follows the end of a track: the next one (OFF), the same one, or the first after the last.
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}

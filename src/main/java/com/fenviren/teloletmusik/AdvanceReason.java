/*
 * The reason a playlist advances, passed in by the caller so that track-end rules can differ from
 * manual skips.
 */
package com.fenviren.teloletmusik;

/**
 * Why a playlist moves to its next track: the user asked for it, or the track ended. Only an
 * ended track honours repeat ONE_TRACK and stops after the last track when repeat is not
 * ALL_TRACKS.
 */
public enum AdvanceReason {
    MANUAL,
    TRACK_END
}

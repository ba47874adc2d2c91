/*
 * Renaming a constant breaks valueOf for broadcasts that still carry the old name.
 */
package com.fenviren.teloletmusik;

/**
 * The state of AudioService's player. Its name travels as the STATE extra of the service's
 * STATE_CHANGED broadcast, and the screens read it back with valueOf.
 */
public enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
}

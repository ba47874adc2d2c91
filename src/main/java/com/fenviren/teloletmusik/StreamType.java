/*
 * With one constant, the PLAYER_TYPE extra is always ordinal 0.
 */
package com.fenviren.teloletmusik;

/**
 * The player type a screen prefers. Its ordinal is the PLAYER_TYPE extra that the screens put on
 * the service's intents and that the service returns in STATE_CHANGED.
 */
public enum StreamType {
    STREAM
}

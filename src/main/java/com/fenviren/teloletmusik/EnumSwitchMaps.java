/*
 * Builds four int arrays, one each for play order, cache error, playback state and repeat mode.
 * Each array is sized to its enum's constant count and indexed by ordinal. Each listed constant
 * maps to its case number, counting from 1 in the order written, so PlaybackState.Playing maps to
 * 3 and RepeatMode.OFF maps to 1. Slots for constants not listed stay 0, which matches no case.
 */
package com.fenviren.teloletmusik;

// Ordinal lookup tables backing switch statements over the player enums.
final class EnumSwitchMaps {
    /**
     * The PlayOrder array is sized at field initialization, before the static block runs. The
     * other three arrays are created inside the block just before they are filled.
     */
    static final int[] $SwitchMap$com$fenviren$teloletmusik$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$fenviren$teloletmusik$CacheError;
    static final int[] $SwitchMap$com$fenviren$teloletmusik$PlaybackState;
    static final int[] $SwitchMap$com$fenviren$teloletmusik$RepeatMode;

    static {
        // Each store sits in its own try, so a constant missing from the enum at run time throws
        // NoSuchFieldError and leaves its slot at 0. The remaining entries and class
        // initialization still finish.
        try {
            $SwitchMap$com$fenviren$teloletmusik$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenviren$teloletmusik$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$fenviren$teloletmusik$CacheError = new int[CacheError.values().length];
        try {
            $SwitchMap$com$fenviren$teloletmusik$CacheError[CacheError.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenviren$teloletmusik$CacheError[CacheError.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenviren$teloletmusik$CacheError[CacheError.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$fenviren$teloletmusik$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$fenviren$teloletmusik$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenviren$teloletmusik$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenviren$teloletmusik$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenviren$teloletmusik$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$fenviren$teloletmusik$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$fenviren$teloletmusik$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenviren$teloletmusik$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenviren$teloletmusik$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}

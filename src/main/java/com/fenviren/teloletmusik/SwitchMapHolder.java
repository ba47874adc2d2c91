/*
 * Holds lookup tables that turn the ordinal of a PlayOrder, CacheError, PlaybackState or
 * RepeatMode value into a small case number for switch statements. Each table is sized to its
 * enum's value count and filled once, when the class loads.
 */
package com.fenviren.teloletmusik;

// Maps enum ordinals to switch case indices.
final class SwitchMapHolder
{

    /**
     * Ordinals left unassigned stay 0, which matches no case number.
     */
    static final int $SwitchMap$com$fenviren$teloletmusik$PlayOrder[] = new int[PlayOrder.values().length];
    static final int $SwitchMap$com$fenviren$teloletmusik$CacheError[];
    static final int $SwitchMap$com$fenviren$teloletmusik$PlaybackState[];
    static final int $SwitchMap$com$fenviren$teloletmusik$RepeatMode[];

    static
    {
        try
        {
            // Each store has its own try, so a constant missing at run time throws a
            // NoSuchFieldError that is caught; that slot stays 0 while the rest of the table still
            // fills.
            $SwitchMap$com$fenviren$teloletmusik$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        // Case numbers count from 1 in the order listed: ERROR_SAVING 1, ERROR_LOADING 2,
        // ERROR_EXPANDING 3.
        $SwitchMap$com$fenviren$teloletmusik$CacheError = new int[CacheError.values().length];
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$CacheError[CacheError.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$CacheError[CacheError.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$CacheError[CacheError.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$fenviren$teloletmusik$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            // For example, the Paused state's ordinal looks up 4 here.
            $SwitchMap$com$fenviren$teloletmusik$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        // RepeatMode entries: OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
        $SwitchMap$com$fenviren$teloletmusik$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$fenviren$teloletmusik$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }
}

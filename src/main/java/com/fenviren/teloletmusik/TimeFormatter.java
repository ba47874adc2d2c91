/*
 * Uses Locale.US so that the digits stay ASCII whatever the device locale.
 */
package com.fenviren.teloletmusik;

import java.util.Locale;

// Formats a player position in milliseconds as m:ss, or h:mm:ss from one hour on.
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatTime(int milliseconds) {
        // Integer division drops fractions: 1200 gives 0:01, and 3725000 gives 3725 s, so 1 h, 2
        // min, 5 s, printed as 1:02:05.
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

/*
 * Formats millisecond play positions as clock text, using the US locale so the digits are fixed.
 */
package com.lordezo.nabulsi;

import java.util.Locale;

/**
 * Formats play times for the screens.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int milliseconds) {
        // Truncates to whole seconds, e.g. 3725999 ms is 3725 s and gives "1:02:05", while 59999
        // ms gives "0:59".
        int seconds = milliseconds / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Turns a millisecond count into the clock text shown for playback positions.
 */
package com.mivorio.dev288282.app335976;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negatives become 0 and the division truncates, so -5 gives 0:00, 2999 gives 0:02 and
        // 5400000 gives 1:30:00.
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

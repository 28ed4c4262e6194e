package com.ixlerel.dev422322.app734758;

import java.util.Locale;

/**
 * Playing times as the player shows them: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int milliseconds) {
        // Negative times show as 0, and partial seconds are dropped: 59,999 ms gives "0:59".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        // 3,725,000 ms is 3725 s, which shows as "1:02:05".
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

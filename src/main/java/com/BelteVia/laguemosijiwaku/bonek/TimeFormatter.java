/*
 * Negative input clamps to 0:00, and minutes grow past 59: 125000 ms gives "2:05" and 3600000 ms
 * gives "60:00".
 */
package com.BelteVia.laguemosijiwaku.bonek;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

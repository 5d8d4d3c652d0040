/*
 * Turns milliseconds into m:ss text, dropping partial seconds (59999 gives 0:59) and never rolling
 * minutes into hours.
 */
package com.normerio.billieeilishbestsongs;

import java.util.Locale;

/**
 * Elapsed and total times as minutes and seconds: 65000 ms gives "1:05".
 */
final class TimeFormat {
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

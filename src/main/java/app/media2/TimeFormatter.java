/*
 * Default methods turning a signed duration into zero-padded clock text; a negative input formats
 * its magnitude behind a minus. HHMMSS uses the value as given, while the other three first divide
 * it by 1000.
 */
package app.media2;

import java.util.Locale;

public interface TimeFormatter {
    default String HHMMSS(long ms) {
        if (ms < 0) return "-" + HHMMSS(-ms);
        // NOTE: rounded to the nearest seconds
        long rounded = ms + 500;
        // Adding 500 first rounds to the nearest second: 3,599,600 becomes 3,600,100, giving 1
        // hour and a remainder of 100, so "01:00:00".
        long hour = rounded / 3600000;
        ms = rounded % 3600000;
        long minute = ms / 60000;
        ms %= 60000;
        long second = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }
    default String MMSS(long ms) {
        if (ms < 0) return "-" + MMSS(-ms);
        // NOTE: rounded to the nearest seconds
        long rounded = ms / 1000 + 500;
        long second = rounded / 1000;
        rounded = second / 60;
        second = second % 60;
        return String.format(Locale.US, "%02d:%02d", rounded, second);
    }
    default String MMSSF(long ms) {
        if (ms < 0) return "-" + MMSSF(-ms);
        // Adding 50 rounds to the nearest tenth: 1,234,567 gives 1284, so second 1 and fraction 2,
        // "00:01.2".
        long rounded = ms / 1000 + 50;
        long second = rounded / 1000;
        long minute = second / 60;
        second = second % 60;
        long fraction = rounded / 100 % 10;
        return String.format(Locale.US, "%02d:%02d.%01d", minute, second, fraction);
    }
    default String MMSSFFF(long ms) {
        if (ms < 0) return "-" + MMSSFFF(-ms);
        long us = ms / 1000;
        long second = us / 1000;
        long minute = second / 60;
        second = second % 60;
        long millisecond = us % 1000;
        return String.format(Locale.US, "%02d:%02d.%03d", minute, second, millisecond);
    }
}

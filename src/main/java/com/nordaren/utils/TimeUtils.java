/*
 * Delegates to TimeUtil.formatTime with identical output.
 */
package com.nordaren.utils;

public class TimeUtils {
    public static String formatTime(long millis) {
        return TimeUtil.formatTime(millis);
    }
}

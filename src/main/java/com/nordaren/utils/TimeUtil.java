/*
 * Gives the current epoch milliseconds and the same formatting as TimeFormat, creating a new
 * SimpleDateFormat per call so no instance is shared.
 */
package com.nordaren.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}

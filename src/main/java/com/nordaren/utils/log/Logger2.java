/*
 * Static logging to android.util.Log behind one global switch. It also has helpers for a
 * call-stack dump and a millisecond timestamp.
 */
package com.nordaren.utils.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger2 {
    /**
     * volatile, so a switch made on any thread is seen by logging calls on every other thread.
     */
    private static volatile boolean enabled = true;

    public static void setLogEnabled(boolean enable) {
        enabled = enable;
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }

    public static String getCallStack() {
        StringBuilder b = new StringBuilder();
        StackTraceElement[] els = Thread.currentThread().getStackTrace();
        // Starts at index 3 to leave out the stack-walking frames and this method, writing one
        // frame per line.
        for (int i = 3; i < els.length; i++) {
            b.append(els[i]).append('\n');
        }
        return b.toString();
    }

    public static String currentTime() {
        // Builds a new formatter on each call, because SimpleDateFormat is not safe to share
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}

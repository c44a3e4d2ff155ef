/*
 * Logs a label with the calling thread's name and id through Logger2 at debug level, tagged
 * ThreadLog.
 */
package com.nordaren.utils;

import com.nordaren.utils.log.Logger2;

public class ThreadLog {
    public static void log(String label) {
        Logger2.debug("ThreadLog", label + " " + getCurrentThreadInfo());
    }

    public static String getCurrentThreadInfo() {
        Thread t = Thread.currentThread();
        return t.getName() + "(" + t.getId() + ")";
    }
}

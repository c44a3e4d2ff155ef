/*
 * Renames only the calling thread, through Thread.currentThread().
 */
package com.nordaren.utils;

public class ThreadUtils {
    public static void setThreadName(String name) {
        Thread.currentThread().setName(name);
    }
}

/*
 * Each getter reads a JVM system property and falls back to a fixed default when the property is
 * not set.
 */
package com.nordaren.utils;

/**
 * Request keys sent to the config server, set by the system properties "config.key" and
 * "config.altKey" (the config server of a run is on this machine).
 */
public class KeyUtils {
    public static String getKey() {
        return System.getProperty("config.key", "cfgkey");
    }

    public static String getAltKey() {
        return System.getProperty("config.altKey", "cfgkey2");
    }
}

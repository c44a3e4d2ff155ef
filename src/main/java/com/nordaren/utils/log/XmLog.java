/*
 * Forwards debug and info calls to Logger2, so Logger2's on/off switch applies here too.
 */
package com.nordaren.utils.log;

public class XmLog {
    public static void debug(String tag, String msg) {
        Logger2.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger2.info(tag, msg);
    }
}

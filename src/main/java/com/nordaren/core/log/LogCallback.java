/*
 * Logging sink with four debug overloads. log and info default to the varargs debug, so
 * implementers need only supply the debug methods.
 */
package com.nordaren.core.log;

public interface LogCallback {
    void debug(String msg);

    void debug(String format, Object arg);

    void debug(String format, Object arg1, Object arg2);

    void debug(String format, Object... arguments);

    default void log(String format, Object... arguments) {
        debug(format, arguments);
    }

    default void info(String format, Object... arguments) {
        debug(format, arguments);
    }
}

/*
 * Prefixes debug messages with the caller's file, simple class name, method and line, read from
 * the current thread's stack trace. debug writes only when logger is non-null.
 */
package com.nordaren.core.settings.log;

import com.nordaren.utils.StringUtil;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public class CallerLogger {
    private static boolean enabled = false;
    private static Logger logger;

    public static String callerTag() {
        StackTraceElement[] els = Thread.currentThread().getStackTrace();
        if (els == null) {
            return "";
        }
        // Index 4 assumes a fixed call depth through debug. Calling callerTag from a different
        // depth tags a different frame.
        if (els.length <= 5) {
            return "";
        }
        // frame of the code that called the logging method
        return formatStackElement(els[5 - 1]);
    }

    /**
     * The class name is the part after the last dot, giving for example "[Foo.java Foo::bar 42],".
     * Locale.CHINA affects only how the %d line number is formatted.
     */
    private static String formatStackElement(StackTraceElement element) {
        if (element == null) {
            return "";
        }

        String fullName = element.getClassName();

        List<String> splitInfo = StringUtil.split(fullName, '.');

        String className = "";

        if (splitInfo != null && splitInfo.size() != 0) {
            className = splitInfo.get(splitInfo.size() - 1);
        }

        String fileName = element.getFileName();
        String methodName = element.getMethodName();
        int lineNumber = element.getLineNumber();

        return String.format(Locale.CHINA, "[%s %s::%s %d],", fileName, className, methodName, lineNumber);
    }

    /**
     * The tag is built only when a logger exists, so no stack trace is taken otherwise.
     */
    public static void debug(String logMsg) {
        if (logger != null) {
            String tag = CallerLogger.callerTag();
            logger.debug(tag + logMsg);
        }
    }
}

/*
 * Builds the module's logger by wrapping the slf4j logger named "nordaren" in one FileLogAdapter.
 * The pair exposes that adapter through both the logging and the configuration interfaces, so
 * configuring one half affects the other.
 */
package com.nordaren.core.log;

import com.nordaren.extra.log.FileLogAdapter;

import org.slf4j.LoggerFactory;
import org.slf4j.impl.Log4jLoggerAdapter;

public class XmLoggers {

    public static class LoggerPair {
        public LogCallback callback;
        public LogConfigurable configurable;
    }

    /**
     * One FileLogAdapter serves as both halves; it writes nowhere until setLogFile names a file.
     */
    public static LoggerPair create() {
        Object logger = LoggerFactory.getLogger("nordaren");
        FileLogAdapter adapter = new FileLogAdapter(
                logger instanceof Log4jLoggerAdapter ? (Log4jLoggerAdapter) logger : null, null);
        LoggerPair pair = new LoggerPair();
        pair.callback = adapter;
        pair.configurable = adapter;
        return pair;
    }
}

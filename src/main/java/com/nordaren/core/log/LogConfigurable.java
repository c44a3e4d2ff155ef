/*
 * Fluent logger setup: each setter returns a LogConfigurable so that calls can chain.
 */
package com.nordaren.core.log;

public interface LogConfigurable {
    LogConfigurable setCallback(LogCallback2 callback);

    LogConfigurable setLogFile(String fileName);
}

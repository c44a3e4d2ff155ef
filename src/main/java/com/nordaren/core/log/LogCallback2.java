/*
 * Single-method callback that receives log output as plain string content.
 */
package com.nordaren.core.log;

public interface LogCallback2 {
    void onLog(String content);
}

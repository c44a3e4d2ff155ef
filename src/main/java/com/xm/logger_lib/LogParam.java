/*
 * One key/value pair passed to an action; the actions lower-case the key before matching it.
 */
package com.xm.logger_lib;

public class LogParam {
    public String key;
    public String value;

    public LogParam(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

/*
 * Contract of a tracked action: begin, any number of updates, then finish with params, plus
 * out-of-time marking and JSON output.
 */
package com.xm.logger_lib.action;

import com.xm.logger_lib.LogParam;

import org.json.JSONObject;

public interface Action {
    void begin(LogParam... params);

    void update(LogParam... params);

    boolean finish(boolean finishOutOfTimeAction, LogParam... params);

    boolean isActive();

    void markOutOfTime();

    JSONObject toJson();

    int getExceptionOption();
}

/*
 * Common state for tracked actions. begin sets the active flag and, like update, hands its params
 * to handleParams, which subclasses extend. The flags and the log feed getExceptionOption and
 * toJson.
 */
package com.xm.logger_lib.action;

import com.xm.logger_lib.LogParam;

import org.json.JSONObject;

/**
 * Active from begin until it is marked out of time. "log" params are appended to the log, one
 * per line. finish records the caller's flag as the exception mark.
 */
public abstract class BaseAction implements Action {
    protected boolean exception;
    protected boolean outOfTime;
    protected StringBuilder log = new StringBuilder();
    private boolean active;

    protected void handleParams(LogParam... params) {
        if (params == null) {
            return;
        }
        for (LogParam p : params) {
            if (p.key.toLowerCase().equals("log")) {
                // Each log value gets its own line; for example, params log=a and LOG=b give a,
                // newline, b, newline.
                log.append(p.value).append('\n');
            }
        }
    }

    @Override
    public void begin(LogParam... params) {
        active = true;
        handleParams(params);
    }

    @Override
    public void update(LogParam... params) {
        handleParams(params);
    }

    @Override
    public boolean finish(boolean finishOutOfTimeAction, LogParam... params) {
        // Params passed to finish are not handled here; subclasses that need them call
        // handleParams themselves.
        exception = finishOutOfTimeAction;
        return true;
    }

    @Override
    public boolean isActive() {
        return active && !outOfTime;
    }

    @Override
    public void markOutOfTime() {
        outOfTime = true;
    }

    public boolean isOutofTimeAction() {
        return outOfTime;
    }

    public String getLog() {
        return log.toString();
    }

    @Override
    public int getExceptionOption() {
        // Returns 1 when finish got true or the action was marked out of time, else 0.
        return exception || outOfTime ? 1 : 0;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("exception", exception);
            json.put("isOutofTimeAction", outOfTime);
            json.put("log", getLog());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // toString is the JSON text, which is what LogListener writes.
        return toJson().toString();
    }
}

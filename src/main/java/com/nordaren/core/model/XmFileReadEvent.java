/*
 * Mutable record of a read event: a type code, two millisecond counters named curMs and totalMs,
 * and two file-name strings. All fields start at 0 or null and are set one at a time through
 * setters. Nothing ties curMs to totalMs, so any ordering between them is left to whoever fills
 * the record.
 */
package com.nordaren.core.model;

public class XmFileReadEvent {
    private int mEventType;
    private long curMs;
    private long totalMs;
    private String mNotExitFileName;
    private String mNextExitFileName;

    public int getmEventType() {
        return mEventType;
    }

    public void setmEventType(int mEventType) {
        this.mEventType = mEventType;
    }

    public long getCurMs() {
        return curMs;
    }

    /**
     * No check against totalMs is made; any long value, including a negative one, is stored as
     * given.
     */
    public void setCurMs(long curMs) {
        this.curMs = curMs;
    }

    public long getTotalMs() {
        return totalMs;
    }

    public void setTotalMs(long totalMs) {
        this.totalMs = totalMs;
    }

    public String getmNotExitFileName() {
        return mNotExitFileName;
    }

    public void setmNotExitFileName(String mNotExitFileName) {
        this.mNotExitFileName = mNotExitFileName;
    }

    public String getmNextExitFileName() {
        return mNextExitFileName;
    }

    public void setmNextExitFileName(String mNextExitFileName) {
        this.mNextExitFileName = mNextExitFileName;
    }
}

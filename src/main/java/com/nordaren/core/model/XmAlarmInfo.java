/*
 * Alarm record made of two int arrays and a state code. The no-argument constructor leaves state
 * at 0 and both arrays null.
 */
package com.nordaren.core.model;

public class XmAlarmInfo {
    private int[] mode;
    private int[] reserve1;
    private int state;

    public XmAlarmInfo() {
    }

    public XmAlarmInfo(int state) {
        this.state = state;
    }

    public int[] getMode() {
        return mode;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getMode;
     * setReserve1 behaves the same way.
     */
    public void setMode(int[] mode) {
        this.mode = mode;
    }

    public int[] getReserve1() {
        return reserve1;
    }

    public void setReserve1(int[] reserve1) {
        this.reserve1 = reserve1;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}

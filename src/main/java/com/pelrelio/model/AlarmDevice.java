/*
 * Pairs an XmDevice with two flags, online and alarm on, both false until set.
 */
package com.pelrelio.model;

import com.nordaren.core.model.XmDevice;

public class AlarmDevice {
    private XmDevice device;
    private boolean online;
    private boolean alarmOn;

    public XmDevice getDevice() {
        return device;
    }

    public void setDevice(XmDevice device) {
        this.device = device;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * The setter for online is named setOnlineState, not setOnline.
     */
    public void setOnlineState(boolean online) {
        this.online = online;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public void setAlarmOn(boolean alarmOn) {
        this.alarmOn = alarmOn;
    }
}

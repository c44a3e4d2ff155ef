/*
 * Holds the state of one camera in the account's list: its XmDevice, online flag, version,
 * thumbnail path, use frequency, screen band flag, alarm state and time, upgrade flags, reset flag
 * and restart time. Only the device has no setter; every other field is changed in place.
 */
package com.pelrelio.model;

import com.nordaren.core.model.XmDevice;

import java.io.Serializable;

/**
 * Java serialization also writes the XmDevice field, so that type must be serializable for writing
 * a CameraItem to succeed.
 */
public class CameraItem implements Serializable {
    private XmDevice device;
    private boolean online;
    private String version;
    private String thumbnailPath;
    private int useFreq;
    private boolean screenBand;
    // -1 unknown, 0 alarm on, 1 alarm off
    private int alarmState = -1;
    private long alarmTime;
    /**
     * upgrading and upgradeTimeout are independent flags; setting one leaves the other as it was.
     */
    private boolean upgrading;
    private boolean upgradeTimeout;
    private boolean reset;
    private long restartTime;

    /**
     * Only the display values passed here are set; alarm state starts at -1 and the alarm time,
     * upgrade, reset and restart fields at their defaults.
     */
    public CameraItem(XmDevice device, boolean online, String version, String thumbnailPath, int useFreq, boolean screenBand) {
        this.device = device;
        this.online = online;
        this.version = version;
        this.thumbnailPath = thumbnailPath;
        this.useFreq = useFreq;
        this.screenBand = screenBand;
    }

    public XmDevice getDevice() {
        return device;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public int getUseFreq() {
        return useFreq;
    }

    public void setUseFreq(int useFreq) {
        this.useFreq = useFreq;
    }

    public boolean isScreenBand() {
        return screenBand;
    }

    public void setScreenBand(boolean screenBand) {
        this.screenBand = screenBand;
    }

    public int getAlarmState() {
        return alarmState;
    }

    /**
     * Accepts any int; only -1, 0 and 1 carry the meanings given at the field.
     */
    public void setAlarmState(int alarmState) {
        this.alarmState = alarmState;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    public boolean isUpgradeTimeout() {
        return upgradeTimeout;
    }

    public void setUpgradeTimeout(boolean upgradeTimeout) {
        this.upgradeTimeout = upgradeTimeout;
    }

    public boolean isReset() {
        return reset;
    }

    /** A camera of the account's list stays added until it is reset. */
    public boolean isAdded() {
        return !reset;
    }

    /**
     * Because isAdded is the negation of this flag, setting reset to true makes isAdded false.
     */
    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public long getRestartTime() {
        return restartTime;
    }

    public void setRestartTime(long restartTime) {
        this.restartTime = restartTime;
    }
}

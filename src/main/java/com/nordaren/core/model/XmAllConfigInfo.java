/*
 * Holds one snapshot of a device's configuration as nullable fields with plain getters and
 * setters, except for the int array, which the constructor sets to four zeros. Every setter but
 * setAlarmSwitch replaces its field outright. setAlarmSwitch instead merges the incoming
 * XmAlarmInfo into the one already held. It keeps the old mode or reserve1 array when the incoming
 * array's first element is 100 or -1, and it always copies the state.
 */
package com.nordaren.core.model;

import com.nordaren.utils.log.Logger2;

import java.util.List;

public class XmAllConfigInfo {
    /**
     * Starts as new int[4], all zeros. setSysCfgOption stores the caller's array reference, so
     * after that call the length is whatever the caller passed.
     */
    private int[] sysCfgOption;

    private XmFwParams fwParams;

    /**
     * A separate field from alarmSwitch. This one is set by plain replacement, while alarmSwitch
     * is updated by merging.
     */
    private XmAlarmInfo switchAlarm;

    private Integer languageType;

    private XmMotionParam motionParam;

    private Integer brightness;

    private XmEncryption encryption;

    private XmAlarmInfo alarmSwitch;

    private Integer zoneType;

    private Integer ledMode;

    private List<XmTFCard> tfCard;

    private String version;

    private XmRecordStorageLocation location;

    private Boolean breathlightSwitch;

    private Integer installState;

    private XmWifi wifi;

    private XmTrackState mTrackState;

    private XmVolume volume;

    public XmAlarmInfo getAlarmSwitch() {
        return alarmSwitch;
    }

    public Boolean getBreathlightSwitch() {
        return breathlightSwitch;
    }

    public Integer getBrightness() {
        return brightness;
    }

    public XmEncryption getEncryption() {
        return encryption;
    }

    public XmFwParams getFwParams() {
        return fwParams;
    }

    public Integer getInstallState() {
        return installState;
    }

    public Integer getLanguageType() {
        return languageType;
    }

    public Integer getLedMode() {
        return ledMode;
    }

    public XmRecordStorageLocation getLocation() {
        return location;
    }

    public XmMotionParam getMotionParam() {
        return motionParam;
    }

    public XmAlarmInfo getSwitchAlarm() {
        return switchAlarm;
    }

    public int[] getSysCfgOption() {
        return sysCfgOption;
    }

    public List<XmTFCard> getTfCard() {
        return tfCard;
    }

    public String getVersion() {
        return version;
    }

    public XmVolume getVolume() {
        return volume;
    }

    public XmWifi getWifi() {
        return wifi;
    }

    public Integer getZoneType() {
        return zoneType;
    }
    
    public XmTrackState getmTrackState() {
		return mTrackState;
	}

    public XmAllConfigInfo() {
        sysCfgOption = new int[4];
    }

    /**
     * Merges rather than replaces, so repeated calls with partial data build up one XmAlarmInfo
     * over time.
     */
    public void setAlarmSwitch(XmAlarmInfo alarmSwitch) {
        // A null argument clears the stored value and ends the call, so the next non-null call
        // starts from a fresh object.
        if (alarmSwitch == null) {
            Logger2.log("AAAAA", "alarmSwitch is null ！");
            this.alarmSwitch = alarmSwitch;
            return;
        }
        // Created lazily on the first non-null call, so later calls update this same object in
        // place.
        if (this.alarmSwitch == null) {
            this.alarmSwitch = new XmAlarmInfo();
        }
        // Mode is copied only when the array is present and its first element is not 100. For
        // example, held [2,…] and incoming [100,…] leaves [2,…] in place.
        if (alarmSwitch.getMode() != null
                && alarmSwitch.getMode()[0] != 100) {
            this.alarmSwitch.setMode(alarmSwitch.getMode());
        }
        // The same rule applies with -1 as the skip value. A null or -1-led reserve1 keeps
        // whatever was held before.
        if (alarmSwitch.getReserve1() != null && alarmSwitch.getReserve1()[0] != -1) {
            this.alarmSwitch.setReserve1(alarmSwitch.getReserve1());
        }
        // Unlike mode and reserve1, state is overwritten on every non-null call.
        this.alarmSwitch.setState(alarmSwitch.getState());
    }

    public void setBreathlightSwitch(Boolean breathlightSwitch) {
        this.breathlightSwitch = breathlightSwitch;
    }

    public void setBrightness(Integer brightness) {
        this.brightness = brightness;
    }

    public void setEncryption(XmEncryption encryption) {
        this.encryption = encryption;
    }

    public void setFwParams(XmFwParams fwParams) {
        this.fwParams = fwParams;
    }

    public void setInstallState(Integer installState) {
        this.installState = installState;
    }

    public void setLanguageType(Integer languageType) {
        this.languageType = languageType;
    }

    public void setLedMode(Integer ledMode) {
        this.ledMode = ledMode;
    }

    public void setLocation(XmRecordStorageLocation location) {
        this.location = location;
    }

    public void setMotionParam(XmMotionParam motionParam) {
        this.motionParam = motionParam;
    }

    public void setSwitchAlarm(XmAlarmInfo switchAlarm) {
        this.switchAlarm = switchAlarm;
    }

    public void setSysCfgOption(int[] sysCfgOption) {
        this.sysCfgOption = sysCfgOption;
    }

    public void setTfCard(List<XmTFCard> tfCard) {
        this.tfCard = tfCard;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVolume(XmVolume volume) {
        this.volume = volume;
    }

    public void setWifi(XmWifi wifi) {
        this.wifi = wifi;
    }

    public void setZoneType(Integer zoneType) {
        this.zoneType = zoneType;
    }
    
    public void setmTrackState(XmTrackState trackState) {
		this.mTrackState = trackState;
	}

}

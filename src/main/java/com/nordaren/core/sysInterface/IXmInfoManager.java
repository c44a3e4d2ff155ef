/*
 * Per-camera settings contract in which getCameraId names the camera. Most calls read or write one
 * setting, return a boolean and report through a listener: OnXmSimpleListener for writes and
 * OnXmListener of the value type for reads. A few return values directly, such as the local camera
 * version and the cloud order string, and a final group handles cached state.
 */
package com.nordaren.core.sysInterface;

import android.text.format.Time;

import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmFwParams;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.model.XmIpcGuardInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.model.XmSetIpcGurad;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.model.XmTrackState;
import com.nordaren.core.model.XmVolume.TipVolumeType;
import com.nordaren.core.model.XmVolume.VolumeValueType;
import com.nordaren.core.model.XmWifi;

import java.util.HashMap;
import java.util.List;

public interface IXmInfoManager {
    int getCameraId();

    boolean xmGetAllConfigInfo(OnXmSimpleListener listener);

    boolean xmGetPtzGuard(OnXmListener<XmIpcGuardInfo> listener);

    /**
     * Returns its boolean directly with no listener, as updateCloudInfoBackGround does;
     * stopCheckIsBuyCloudToday takes no arguments.
     */
    boolean xmCheckIsBuyCloudToday(int setCount);

    boolean updateCloudInfoBackGround(XmDevice xmDevice);

    /**
     * Alarm switch state and switch alarm state are separate setting pairs, both carried in
     * XmAlarmInfo.
     */
    boolean xmSetAlarmSwitchState(XmAlarmInfo alarmInfo, OnXmSimpleListener listener);

    boolean xmGetAlarmSwitchState(OnXmListener<XmAlarmInfo> listener);

    boolean xmSetSwitchAlarmState(XmAlarmInfo alarmInfo, OnXmSimpleListener listener);

    boolean xmGetSwitchAlarmState(OnXmListener<XmAlarmInfo> listener);

    /**
     * Here the listener comes before the state, while xmSetPTZTrackSSwitchState takes the state
     * first. Several setters below also put the listener first, so check argument order when
     * calling.
     */
    boolean xmSetBreathLightState(OnXmSimpleListener listener, boolean state);

    boolean xmGetBreathLightState(OnXmListener<Boolean> listener);

    boolean xmSetPTZTrackSSwitchState(boolean state, OnXmSimpleListener listener);

    boolean xmGetPTZTrackSwitchState(OnXmListener<Boolean> listener);

    /**
     * Takes the new XmEncryption together with the old and the new password.
     */
    boolean xmSetEncryptionInfo(XmEncryption security, String oldPsw, String newPassword, OnXmSimpleListener listener);

    boolean xmGetEncryptionInfo(OnXmListener<XmEncryption> listener);

    String xmGetLocalCameraVersion();

    boolean xmGetCameraVersion(OnXmListener<String> listener);

    boolean xmGetTFCard(OnXmListener<List<XmTFCard>> listener);

    boolean xmFormatTfCard(OnXmSimpleListener listener);

    boolean xmGetWifi(OnXmListener<XmWifi> listener);

    boolean xmModifyDeviceName(String name, OnXmSimpleListener listener);

    /**
     * Brightness value and brightness mode are set by separate int calls but read back together as
     * one XmLedBright.
     */
    boolean xmSetBrightness(int value, OnXmSimpleListener listener);

    boolean xmSetBrightnessMode(int mode, OnXmSimpleListener listener);

    boolean xmGetBrightness(OnXmListener<XmLedBright> listener);

    boolean xmSetLmParam(XmLedBright ledBright, OnXmSimpleListener listener);

    boolean xmGetLmParam(OnXmListener<XmLedBright> listener);

    boolean xmGetRecordTime(OnXmListener<XmRecordTime> listener);

    boolean xmSetRecordTime(XmRecordTime recordTime, OnXmSimpleListener listener);

    void stopCheckIsBuyCloudToday();

    /**
     * Volume values are keyed by VolumeValueType and switches by TipVolumeType. Single-entry, map
     * and combined value-and-switch forms follow.
     */
    boolean xmSetVolumeValue(OnXmSimpleListener listener, VolumeValueType type, int value);

    boolean xmGetVolumeState(OnXmVolumeSwitchListener listener);

    boolean xmSetVolumeSwitch(OnXmSimpleListener listener, HashMap<TipVolumeType, Boolean> map);

    boolean xmSetVolumeSwitch(OnXmSimpleListener listener, TipVolumeType type, boolean isOpen);

    boolean xmSetVolumeSwitchAndValues(OnXmSimpleListener listener, HashMap<VolumeValueType, Integer> valueMap, HashMap<TipVolumeType, Boolean> switchMap);

    boolean xmSetVolumeValues(OnXmSimpleListener listener, HashMap<VolumeValueType, Integer> valueMap);

    boolean xmGetTrackState(OnXmListener<XmTrackState> listener);

    boolean xmSetTrackState(OnXmSimpleListener listener, XmTrackState trackState);

    boolean xmSyncLanIPCTime(String param, OnXmSimpleListener listener);

    boolean xmIpcCalibrate(OnXmSimpleListener listener);

    boolean xmIpcReboot(OnXmSimpleListener listener);

    /**
     * Saves the picture of one XmAlarm under a destination path and file name, reporting through
     * its own download listener.
     */
    boolean xmDownloadAlarmPic(String destpath, String destfilename, XmAlarm paramIn, OnXmAlarmDownloadListener listener);

    boolean xmGetFwParams(OnXmListener<XmFwParams> listener);

    boolean xmStartUpgrade(String path, OnXmSimpleListener listener);

    boolean xmStopUpgrade(OnXmSimpleListener listener);

    boolean xmGetInstallState(OnXmListener<XmInstallState> listener);

    boolean xmSetInstallState(OnXmSimpleListener listener, XmInstallState state);

    boolean xmSetLanguageType(OnXmSimpleListener listener, XmLanguage type);

    boolean xmGetLanguage(OnXmListener<XmLanguage> listener);

    boolean xmGetTimezoneType(OnXmListener<XmTimezone> listener);

    boolean xmSetTimezoneType(OnXmSimpleListener listener, XmTimezone timezone);

    boolean xmGetMotionParams(OnXmListener<XmMotionParam> listener);

    boolean xmSetMotionParams(OnXmSimpleListener listener, XmMotionParam motionParam);

    String xmGetCloudOrderFromSp();

    boolean xmGetCloudOrderIndo(OnXmListener<XmCloudeOrderInfo> listener);

    boolean xmMakeSeverPublishOrderToIPC(OnXmListener<XmCloudeOrderInfo> listener);

    boolean xmGetRecordStorageLocation(OnXmListener<XmRecordStorageLocation> listener);

    boolean xmSetRecordStorageLocation(XmRecordStorageLocation location, OnXmSimpleListener listener);

    /**
     * Reads the storage location mode as an Integer, separately from the XmRecordStorageLocation
     * get and set pair.
     */
    boolean xmGetRecordStorageLocationMode(OnXmListener<Integer> listener);

    boolean xmSetCloudState(OnXmSimpleListener listener, boolean state);

    boolean xmSetPtzGuard(XmSetIpcGurad xmIpcGurad, OnXmSimpleListener listener);

    boolean xmSetApPsw(String psw, OnXmSimpleListener listener);

    boolean xmUpdateCloudInfoFromServer(OnXmListener<XmCloudeOrderInfo> listener);

    /**
     * xmMemSates and xmClearMem return nothing, while the two recover calls return a boolean, for
     * all cached types or for one XmInfoCacheState.
     */
    void xmMemSates();

    boolean xmRecoverMemStates();

    boolean xmRecoverMemState(XmInfoCacheState type);

    void xmClearMem();

    /**
     * Registration and removal both take the XmInfoCacheState, so each call ties a listener to one
     * type.
     */
    void xmRegisterCacheStateChangeListener(XmInfoCacheState type, OnCacheStateChangedListener listener);

    void xmUnregisterCacheStateChangeListener(XmInfoCacheState type, OnCacheStateChangedListener listener);

    void xmResetCacheState(XmInfoCacheState type);

    void xmResetCacheStates();

    /**
     * Two overloads: one takes a start Time, the other takes a toTime plus an isClear flag.
     */
    boolean xmGetCloudCredentialInfo(OnXmListener<XmCloudCredentialInfo> listener, Time startTime);

    boolean xmGetCloudCredentialInfo(OnXmListener<XmCloudCredentialInfo> listener, Time toTime, boolean isClear);
}

/*
 * Manages one camera's settings on behalf of the app: each getter or setter runs a single native
 * `sysApi` call on a `RequestTask` background task and reports through a listener. Most public
 * getters first go through `xmGetAllConfigInfo`, which loads the whole configuration once, shares
 * that load among concurrent callers and fills the in-memory caches. A matching internal getter
 * then answers from cache, or fetches just its own item when the cache slot is empty. Setters
 * usually check a permission and reject a second request of the same kind while one is still
 * running. On success they update the cache and notify listeners registered for that cache
 * category. The class can also snapshot and restore its caches, and it polls or syncs cloud-order
 * data with the camera and the server.
 */
package com.nordaren.core.sys;

import android.support.annotation.NonNull;
import android.text.format.Time;
import android.util.Log;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmAllConfigInfo;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmFwParams;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.model.XmIpcGuardInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.model.XmSetIpcGurad;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.model.XmTrackState;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.model.XmVolume.ExtraType;
import com.nordaren.core.model.XmVolume.TipVolumeType;
import com.nordaren.core.model.XmVolume.VolumeValueType;
import com.nordaren.core.model.XmWifi;
import com.nordaren.core.settings.PasswordHelper;
import com.nordaren.core.settings.VersionPrefs;
import com.nordaren.core.settings.log.CallerLogger;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnCacheStateChangedListener;
import com.nordaren.core.sysInterface.OnXmAlarmDownloadListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmVolumeSwitchListener;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.RequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Caches live in two forms: the aggregate `cacheInfo`, plus typed side caches for volume switches,
 * volume levels, extra switches and LED brightness. A null side cache, or a null field in
 * `cacheInfo`, means "not known yet". Each operation keeps a `ChainedFuture` handle. A handle that
 * is non-null and not done makes a new request of that kind fail with code 500001. Because each
 * task clears its handle only after its listener has returned, the same request issued from inside
 * that callback is also rejected.
 */
public class CameraInfoManager extends CameraBase implements IXmInfoManager {
    /**
     * Maps a cache category to the listeners that `notifyCacheStateChanged` calls with this device
     * id when that category changes.
     */
    private HashMap<XmInfoCacheState, ArrayList<OnCacheStateChangedListener>> cacheStateListeners;
    /**
     * Serialises the two places that call `native_xmGetWifi` (`getWifiInternal` and
     * `xmGetCameraVersion`), so their background tasks never issue that query at the same time.
     */
    private Object wifiLock=new Object();
    /**
     * The id goes to the base class and is also kept in `cameraId`. The cloud-order native calls
     * and `getCameraId` use `cameraId`, while other calls use the base class's `mDeviceId`.
     */
    public CameraInfoManager(int deviceId) {
        super(deviceId);
        this.cameraId = deviceId;
        cacheStateListeners = new HashMap<XmInfoCacheState, ArrayList<OnCacheStateChangedListener>>();
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }
    private int cameraId;
    /**
     * Decoded from the device's `XmVolume` bit mask by `formatVolumesToMap`. Null means the volume
     * settings have not been read, so volume getters go to the device.
     */
    private HashMap<TipVolumeType, Boolean> volumeSwitchCache = null;
    private HashMap<ExtraType, Boolean> extraSwitchCache = null;
    /**
     * Numeric tip, intercom and microphone levels, copied straight from `XmVolume`.
     */
    private HashMap<VolumeValueType, Integer> volumeValueCache = null;
    /**
     * LED mode and brightness. This is built from the bulk config or from a brightness or LM-param
     * read. Setters only patch it when it already exists.
     */
    private XmLedBright ledBrightCache = null;
    /**
     * The snapshot written by `xmMemSates` and read back by the two recover methods. It stays null
     * until the first snapshot, and again after `xmClearMem`.
     */
    private MemState memState;
    /**
     * The aggregate configuration. It starts empty, so every getter sees null fields and fetches.
     * A successful bulk load replaces the whole object.
     */
    private XmAllConfigInfo cacheInfo = new XmAllConfigInfo();
    /**
     * Set only by a successful bulk load or by restoring a snapshot. While it is true,
     * `xmGetAllConfigInfo` answers at once without touching the device.
     */
    private boolean allConfigLoaded = false;
    /**
     * Both locks are static, so they are shared by every `CameraInfoManager` instance. Bulk loads
     * for different cameras therefore contend for the same locks, though each one only holds them
     * briefly.
     */
    private static final Object CONFIG_LOCK = new Object();
    private static final Object LISTENER_LOCK = new Object();
    /**
     * Counts failed bulk loads. Once it reaches 3, `xmGetAllConfigInfo` stops calling the device
     * and reports error 11509 until `xmResetCacheStates` sets it back to zero.
     */
    private int configFailures = 0;
    /**
     * The last cloud order read from the device. It is reused while its `order_end_time`, in epoch
     * seconds, is still in the future.
     */
    private XmCloudeOrderInfo cloudOrderCache = null;
    /**
     * The last cloud credential. `xmGetCloudCredentialInfo` reuses it only when the requested time
     * lies inside its validity window.
     */
    private XmCloudCredentialInfo cloudCredentialCache = null;

    private RequestTask.ChainedFuture allConfigTask = null;
    /**
     * Listeners waiting on the single in-flight bulk load. It is filled and drained under
     * `LISTENER_LOCK`.
     */
    private List<OnXmSimpleListener> pendingConfigListeners = new ArrayList<OnXmSimpleListener>();
    /**
     * True from the moment a caller commits to starting a bulk load until that load's listeners
     * have been drained. While it is true, further callers join `pendingConfigListeners` instead
     * of starting another native load.
     */
    private boolean allConfigLoading = false;


    /**
     * Always returns true; the outcome goes only to the listener. The listener may be called
     * synchronously on the caller's thread (already loaded, or the failure limit reached), or
     * later on the loader's background thread. For example, if threads A and B call at once, A
     * sets `allConfigLoading` and submits the task. B sees the flag and joins the pending list.
     * One native call then completes both listeners.
     */
    @Override
    public boolean xmGetAllConfigInfo(@NonNull final OnXmSimpleListener listener) {
        // 1. Check cached state in CONFIG_LOCK
        synchronized (CONFIG_LOCK) {
            if (allConfigLoaded) {
                listener.onSuc();
                return true;
            }
            // The failure check runs before any queueing. With three earlier failed loads
            // (0→1→2→3), the fourth call fails immediately with code 11509 and no native call.
            if (configFailures >= 3) {
                listener.onErr(new XmErrInfo(0, 11509, "not support xmGetAllConfigInfo!"));
                return true;
            }
        }

        // 2. Coalesce concurrent callers via LISTENER_LOCK
        synchronized (LISTENER_LOCK) {
            if (allConfigLoading) {
                pendingConfigListeners.add(listener);
                return true;
            }
            // Recheck under CONFIG_LOCK: another thread may have just finished loading
            synchronized (CONFIG_LOCK) {
                if (allConfigLoaded) {
                    listener.onSuc();
                    return true;
                }
                // The listener is added while both locks are held. That way the loader's drain at
                // the end of the task cannot run between this check and this add.
                pendingConfigListeners.add(listener);
            }
            allConfigLoading = true;
        }

        // The native call runs outside both locks, so callers arriving during a slow load only
        // block for the short queueing step, not for the device round trip.
        allConfigTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("AllConfig", "==native_xmGetAllConfigInfo begin ");
                // A null result means failure. The reason is then read separately through
                // `system.xmGetErrInfo()`.
                XmAllConfigInfo config = sysApi.native_xmGetAllConfigInfo(mDeviceId);
                Logger2.debug("AllConfig", "==xmGetAllConfigInfo config: " + config);
                if (config != null) {
                    // 3. Commit cache under CONFIG_LOCK
                    synchronized (CONFIG_LOCK) {
                        cacheInfo = config;
                        allConfigLoaded = true;
                        // Fresh maps are built from the loaded configuration's `XmVolume`, so
                        // volume, breath-light and follow-alarm getters can answer from cache
                        // afterwards.
                        volumeSwitchCache = new HashMap<TipVolumeType, Boolean>();
                        extraSwitchCache = new HashMap<ExtraType, Boolean>();
                        volumeValueCache = new HashMap<VolumeValueType, Integer>();
                        formatVolumesToMap(volumeSwitchCache, volumeValueCache, extraSwitchCache, cacheInfo.getVolume());
                        // The LED cache is rebuilt from the config's `ledMode` and `brightness`,
                        // which lets `getBrightnessInternal` skip its native call.
                        ledBrightCache = new XmLedBright();
                        ledBrightCache.setMode(cacheInfo.getLedMode());
                        ledBrightCache.setValue(cacheInfo.getBrightness());
                    }
                    // 4. Callback under LISTENER_LOCK
                    synchronized (LISTENER_LOCK) {
                        // Callbacks run while `LISTENER_LOCK` is held. A listener that calls
                        // `xmGetAllConfigInfo` again on this thread re-enters both locks (Java
                        // monitors are reentrant). It finds `allConfigLoaded` true and is answered
                        // at once.
                        for (OnXmSimpleListener simpleListener : pendingConfigListeners) {
                            simpleListener.onSuc();
                        }
                        pendingConfigListeners.clear();
                        allConfigLoading = false;
                    }
                } else {
                    Logger2.debug("AllConfig", "==xmGetAllConfigInfo 7");
                    // 5. Failure under LISTENER_LOCK
                    synchronized (LISTENER_LOCK) {
                        // A failed load counts once, however many listeners were waiting on it.
                        configFailures++;
                        for (OnXmSimpleListener simpleListener : pendingConfigListeners) {
                            // `xmGetErrInfo` is called once per waiting listener, so each one
                            // receives the error object returned at that moment.
                            simpleListener.onErr(system.xmGetErrInfo());
                        }
                        pendingConfigListeners.clear();
                        allConfigLoading = false;
                    }
                }
                // The handle is cleared after the callbacks, whichever branch ran.
                allConfigTask = null;
            }
        });

        return true;
    }


    /**
     * Turns the bit mask in `volume.getValues()` into booleans: a switch is on when its type's
     * `mType` bit is set, that is, when `mType & values > 0`. For example, if a type's `mType`
     * were 4 and the mask were 6, then 4 & 6 = 4, so the switch is on. With a mask of 3, 4 & 3 =
     * 0, so it is off. The three maps are filled in place and must be non-null.
     */
    private void formatVolumesToMap(HashMap<TipVolumeType, Boolean> volumeSwitchCache,
                                    HashMap<VolumeValueType, Integer> volumeValueCache,
                                    HashMap<ExtraType, Boolean> extraSwitchCache, XmVolume volume) {
        Logger2.debug("VolumCache", "===formatVolumesToMap===");
        volumeSwitchCache.put(TipVolumeType.StreamType, (TipVolumeType.StreamType.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.Welcome, (TipVolumeType.Welcome.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.NetConnect, (TipVolumeType.NetConnect.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.DingDong, (TipVolumeType.DingDong.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.SsidInput, (TipVolumeType.SsidInput.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.PswErr, (TipVolumeType.PswErr.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.UpgradeStart, (TipVolumeType.UpgradeStart.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.NetConnectErr, (TipVolumeType.NetConnectErr.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.UpgradeSuc, (TipVolumeType.UpgradeSuc.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.DhcpErr, (TipVolumeType.DhcpErr.mType & volume.getValues()) > 0);
        volumeSwitchCache.put(TipVolumeType.BreathLightState, (TipVolumeType.BreathLightState.mType & volume.getValues()) > 0);
        // The follow-alarm flag is read from the same values mask as the tip-volume switches, but
        // is kept in its own map.
        extraSwitchCache.put(ExtraType.FollowAlarm, (ExtraType.FollowAlarm.mType & volume.getValues()) > 0);
        // Levels are copied as plain integers; no range check or scaling happens here.
        volumeValueCache.put(VolumeValueType.TipVolume, volume.getTipvolume());
        volumeValueCache.put(VolumeValueType.IntercomVolume, volume.getIntercomvolume());
        volumeValueCache.put(VolumeValueType.MicVolume, volume.getMicvolume());
    }


    /**
     * One handle per operation kind. Get and set of the same setting use separate handles, so a
     * read and a write of one setting can run at the same time.
     */
    private RequestTask.ChainedFuture buyCheckTask = null;
    private RequestTask.ChainedFuture volumeSwitchTask = null, volumeSwitchSetTask = null;
    private RequestTask.ChainedFuture syncTimeTask = null;
    private RequestTask.ChainedFuture rebootTask = null;
    private RequestTask.ChainedFuture calibrateTask = null;
    private RequestTask.ChainedFuture volumeValueTask = null;
    private RequestTask.ChainedFuture wifiTask = null;
    private RequestTask.ChainedFuture formatTfTask = null;
    private RequestTask.ChainedFuture tfCardTask = null;
    private RequestTask.ChainedFuture timezoneTask = null, timezoneSetTask = null;
    private RequestTask.ChainedFuture languageTask = null, languageSetTask = null;
    private RequestTask.ChainedFuture installStateTask = null, installStateSetTask = null;
    private RequestTask.ChainedFuture motionParamTask = null, motionParamSetTask = null;


    /**
     * The busy check comes before the cache check, so a caller is refused while a brightness fetch
     * is running even if a cached value exists. A successful fetch replaces the LED cache and
     * mirrors its mode and value into `cacheInfo`.
     */
    private boolean getBrightnessInternal(@NonNull final OnXmListener<XmLedBright> listener) {
        if (brightnessTask != null && !brightnessTask.isDone()) {
            listener.onErr(new XmErrInfo(126, 500001, "task already running"));
            return false;
        }
        if (ledBrightCache != null) {
            listener.onSuc(ledBrightCache);
            return true;
        }
        brightnessTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetBrightness thread");
                XmLedBright res = sysApi.native_xmGetBrightness(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    ledBrightCache = res;
                    cacheInfo.setLedMode(ledBrightCache.getMode());
                    cacheInfo.setBrightness(ledBrightCache.getValue());
                    listener.onSuc(res);
                }
                brightnessTask = null;
            }
        });
        return true;
    }

    /**
     * A cached LED object only counts here if it carries a values array. An object built by the
     * bulk load or by `getBrightnessInternal` without one forces a fetch of the LM parameters.
     */
    private boolean getLmParamInternal(final OnXmListener<XmLedBright> listener) {
        if (lmParamTask != null && !lmParamTask.isDone()) {
            listener.onErr(new XmErrInfo(179, 500001, "task already running"));
            return false;
        }
        if (ledBrightCache != null && ledBrightCache.getValues() != null) {
            listener.onSuc(ledBrightCache);
            return true;
        }
        lmParamTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetLmParam thread");
                XmLedBright res = sysApi.native_xmGetLmParam(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    ledBrightCache = res;
                    cacheInfo.setLedMode(ledBrightCache.getMode());
                    // Only the first entry of the values array is mirrored into `cacheInfo` as the
                    // brightness.
                    if (ledBrightCache.getValues() != null)
                        cacheInfo.setBrightness(ledBrightCache.getValues()[0]);
                    listener.onSuc(res);
                }
                lmParamTask = null;
            }
        });
        return true;
    }

    /**
     * Record time has no cache, so every call goes to the device, provided no record-time read is
     * running.
     */
    private boolean getRecordTimeInternal(final OnXmListener<XmRecordTime> listener) {
        if (recordTimeTask != null && !recordTimeTask.isDone()) {
            listener.onErr(new XmErrInfo(181, 500001, "task already running"));
            return false;
        }
        recordTimeTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetRecordTime thread");
                XmRecordTime res = sysApi.native_xmGetRecrrdTime(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    listener.onSuc(res);
                }
                recordTimeTask = null;
            }
        });
        return true;
    }
    /**
     * Answers from `cacheInfo.getAlarmSwitch()` first, then refuses if busy. A successful fetch,
     * via `native_xmGetSwitchAlarm`, fills the same cache slot that `getAlarmSwitchInfo` fills
     * through a different native call. It also notifies `AlarmSwitch` listeners, which
     * `getAlarmSwitchInfo` does not do.
     */
    private boolean getAlarmSwitchState(final OnXmListener<XmAlarmInfo> listener) {
        if (cacheInfo.getAlarmSwitch() != null) {
            listener.onSuc(cacheInfo.getAlarmSwitch());
            return true;
        }
        if (alarmSwitchGetTask != null && !alarmSwitchGetTask.isDone()) {
            listener.onErr(new XmErrInfo(135, 500001, "task already running"));
            return false;
        }
        alarmSwitchGetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetSwitchAlarmState thread");
                XmAlarmInfo res = sysApi.native_xmGetSwitchAlarm(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setAlarmSwitch(res);
                    notifyCacheStateChanged(XmInfoCacheState.AlarmSwitch);
                    listener.onSuc(res);
                }
                alarmSwitchGetTask = null;
            }
        });
        return true;
    }

    private RequestTask.ChainedFuture alarmSwitchTask = null, alarmSwitchSetTask = null;

    /**
     * Reads the breath-light flag from the volume switch map. If that map has not been loaded, it
     * loads the full volume state and picks the flag out of the returned switch map.
     */
    public boolean getBreathLightStateInternal(final OnXmListener<Boolean> listener) {
        if (volumeSwitchCache != null) {
            listener.onSuc(volumeSwitchCache.get(TipVolumeType.BreathLightState));
            return true;
        } else {
            return getVolumeStateInternal(new OnXmVolumeSwitchListener() {
                @Override
                public void onErr(XmErrInfo errInfo) {
                    listener.onErr(errInfo);
                }

                @Override
                public void onSuc(HashMap<TipVolumeType, Boolean> map1,
                                  HashMap<VolumeValueType, Integer> map2) {
                    listener.onSuc(map1.get(TipVolumeType.BreathLightState));
                }
            });
        }
    }

    /**
     * Busy is checked before cache. A fetch rebuilds all three volume caches from the returned
     * `XmVolume` and stores it in `cacheInfo`. The listener receives the switch and level maps;
     * the extra-switch map is refreshed but not passed on.
     */
    public boolean getVolumeStateInternal(@NonNull final OnXmVolumeSwitchListener listener) {
        if (volumeSwitchTask != null && !volumeSwitchTask.isDone()) {
            listener.onErr(new XmErrInfo(127, 500001, "task already running"));
            return false;
        }
        ArrayList<TipVolumeType> switchList = new ArrayList<>();
        if (volumeSwitchCache != null) {
            listener.onSuc(volumeSwitchCache, volumeValueCache);
            return true;
        }
        volumeSwitchTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetVolumeState thread");
                XmVolume volume = sysApi.native_xmGetVolume(mDeviceId);
                if (volume == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    volumeSwitchCache = new HashMap<>();
                    volumeValueCache = new HashMap<>();
                    extraSwitchCache = new HashMap<>();
                    formatVolumesToMap(volumeSwitchCache, volumeValueCache, extraSwitchCache, volume);
                    cacheInfo.setVolume(volume);
                    listener.onSuc(volumeSwitchCache, volumeValueCache);
                }
                volumeSwitchTask = null;
            }
        });
        return true;
    }


    /**
     * Tries the cache, then the busy check, then the native call under `wifiLock`. The elapsed
     * milliseconds are logged on both outcomes. The firmware version from the result is stored
     * under `camera_version_<id>` so `xmGetLocalCameraVersion` and `xmGetCameraVersion` can fall
     * back to it.
     */
    public boolean getWifiInternal(@NonNull final OnXmListener<XmWifi> listener) {
        if (cacheInfo.getWifi() != null) {
            Logger2.info("AAAAA", "===xmGetWifi=== from cache");
            listener.onSuc(cacheInfo.getWifi());
            return true;
        }
        if (wifiTask != null && !wifiTask.isDone()) {
            listener.onErr(new XmErrInfo(129, 500001, "task already running"));
            return false;
        }
        wifiTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetWifi thread");
                long nowtime=System.currentTimeMillis();
                XmWifi wifi;
                synchronized (wifiLock) {
                    wifi = sysApi.native_xmGetWifi(mDeviceId);
                }
                if (wifi == null) {
                    XmErrInfo xmErrInfo = system.xmGetErrInfo();
                    logger.info("@native_xmGetWifi error usertime:{} errinfo:{}", System.currentTimeMillis()-nowtime, xmErrInfo.errCode);
                    listener.onErr(xmErrInfo);
                } else {
                    logger.info("@native_xmGetWifi success usertime:{}", System.currentTimeMillis()-nowtime);
                    cacheInfo.setWifi(wifi);
                    VersionPrefs.putString("camera_version_" + mDeviceId, wifi.getVersion());
                    listener.onSuc(wifi);
                }
                wifiTask = null;
            }
        });
        return true;
    }

    /**
     * Returns the cached TF card list if there is one. A successful native read clears the TF card
     * entry in `cacheInfo` and passes the fresh list to the listener.
     */
    public boolean getTfCardInternal(@NonNull final OnXmListener<List<XmTFCard>> listener) {
        if (cacheInfo.getTfCard() != null) {
            listener.onSuc(cacheInfo.getTfCard());
            return true;
        }
        if (tfCardTask != null && !tfCardTask.isDone()) {
            listener.onErr(new XmErrInfo(130, 500001, "task already running"));
            return false;
        }
        tfCardTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetTFCard thread");
                List<XmTFCard> res = sysApi.native_xmGetTFCardInfo(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setTfCard(null);
                    listener.onSuc(res);
                }
                tfCardTask = null;
            }
        });
        return true;
    }

    /**
     * Only the zone type integer is cached, so a cache hit builds a new `XmTimezone` from it
     * rather than returning a stored object.
     */
    public boolean getTimezoneInternal(@NonNull final OnXmListener<XmTimezone> listener) {
        if (cacheInfo.getZoneType() != null) {
            listener.onSuc(new XmTimezone(cacheInfo.getZoneType().intValue()));
            return true;
        }
        if (timezoneTask != null && !timezoneTask.isDone()) {
            listener.onErr(new XmErrInfo(131, 500001, "task already running"));
            return false;
        }
        timezoneTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetTimezoneType thread");
                XmTimezone res = sysApi.native_xmGetZonetype(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setZoneType(res.getZoneType());
                    listener.onSuc(res);
                }
                timezoneTask = null;
            }
        });
        return true;
    }

    /**
     * Like the timezone getter, this caches just the language type integer and wraps it in a new
     * `XmLanguage` on a cache hit.
     */
    public boolean getLanguageInternal(@NonNull final OnXmListener<XmLanguage> listener) {
        if (cacheInfo.getLanguageType() != null) {
            listener.onSuc(new XmLanguage(cacheInfo.getLanguageType().intValue()));
            return true;
        }
        if (languageTask != null && !languageTask.isDone()) {
            listener.onErr(new XmErrInfo(133, 500001, "task already running"));
            return false;
        }
        languageTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetLanguage thread");
                XmLanguage res = sysApi.native_xmGetLangType(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setLanguageType(res.getLangType());
                    listener.onSuc(res);
                }
                languageTask = null;
            }
        });
        return true;
    }

    /**
     * The install state is a plain `Integer`, the same value that `xmSetInstallState` takes from
     * `getmAngle()`. A null native result is reported as an error.
     */
    public boolean getInstallStateInternal(@NonNull final OnXmListener<XmInstallState> listener) {
        if (cacheInfo.getInstallState() != null) {
            listener.onSuc(new XmInstallState(cacheInfo.getInstallState()));
            return true;
        }
        if (installStateTask != null && !installStateTask.isDone()) {
            listener.onErr(new XmErrInfo(151, 500001, "task already running"));
            return false;
        }
        installStateTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetInstallState thread");
                Integer res = sysApi.native_xmGetInstallState(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    Logger2.debug("InstallState", "---XmInstallState " + res);
                    cacheInfo.setInstallState(res);
                    listener.onSuc(new XmInstallState(res));
                }
                installStateTask = null;
            }
        });
        return true;
    }

    /**
     * The busy check runs before the cache check, so a running motion-parameter fetch blocks
     * callers even when a cached value exists.
     */
    public boolean getMotionParamInternal(@NonNull final OnXmListener<XmMotionParam> listener) {
        if (motionParamTask != null && !motionParamTask.isDone()) {
            listener.onErr(new XmErrInfo(155, 500001, "task already running"));
            return false;
        }
        if (cacheInfo.getMotionParam() != null) {
            listener.onSuc(cacheInfo.getMotionParam());
            return true;
        }
        motionParamTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetMotionParams thread");
                XmMotionParam res = sysApi.native_xmGetMotionParam(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setMotionParam(res);
                    listener.onSuc(res);
                }
                motionParamTask = null;
            }
        });
        return true;
    }
    private RequestTask.ChainedFuture modifyNameTask = null;
    private RequestTask.ChainedFuture brightnessTask = null, brightnessSetTask = null, brightnessModeTask = null;
    private RequestTask.ChainedFuture lmParamTask = null, lmParamSetTask = null;
    private RequestTask.ChainedFuture recordTimeTask = null, recordTimeSetTask = null;

    /**
     * Checks run in this order: busy, then permission (code 40002), then the device feature flag
     * (code 40003). Only when all pass is the native read submitted. The guard info is never
     * cached.
     */
    @Override
    public boolean xmGetPtzGuard(@NonNull final OnXmListener<XmIpcGuardInfo> listener) {
        if (ptzGuardTask != null && !ptzGuardTask.isDone()) {
            listener.onErr(new XmErrInfo(168, 500001, "task already running"));
            return false;
        }
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_ptzguard, mDeviceId)) {
            listener.onErr(new XmErrInfo(168, 40002, ""));
            return false;
        }
        if (!system.xmCheckFeature(XmFeatureAction.Feature_PTZGuard, mDeviceId)) {
            listener.onErr(new XmErrInfo(175, 40003, ""));
            return false;
        }
        ptzGuardTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmIpcGuardInfo res = sysApi.native_xmGetPtzGuardInfo(mDeviceId);
                if (res != null) {
                    logger.debug("@native_xmSetPtzGuard success ");
                    listener.onSuc(res);
                } else {
                    XmErrInfo errInfo = system.xmGetErrInfo();
                    logger.info("@native_xmSetPtzGuard error errinfo:{}", errInfo.errCode);
                    listener.onErr(errInfo);
                }
                ptzGuardTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmCheckIsBuyCloudToday(int setCount) {
        Logger2.info("AAAAAEEEEE", "=====xmCheckIsBuyCloudToday=====");
        if (buyCheckTask != null && !buyCheckTask.isDone()) {
            checkCount = 0;
            checkTarget = setCount;
            return false;
        }
        checkTarget = setCount;
        XmDevice xmDevice = DeviceManager.getInstance().xmFindDevice(mDeviceId);
        if (xmDevice.getmOwnerType() == 3)
            return false;

        buyCheckTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                Logger2.info("AAAAAEEEEE", "=====xmCheckIsBuyCloudToday=====" + checkCount + "," + checkTarget);
                checkCount = 0;
                // Each pass is one attempt, and at most `checkTarget` passes run. An unexpired
                // `cloudOrderCache` is reused without a device call. An expired or missing one is
                // re-read through `native_xmGetCloudOrderInfo`.
                while (checkCount < checkTarget) {
                    checkCount++;
                    XmCloudeOrderInfo res = null;
                    if (cloudOrderCache != null) {
                        int now = (int) (System.currentTimeMillis() / 1000);
                        if (cloudOrderCache.getOrder_end_time() > now) {
                            res = cloudOrderCache;
                        } else {
                            res = sysApi.native_xmGetCloudOrderInfo(cameraId);
                        }
                    } else {
                        res = sysApi.native_xmGetCloudOrderInfo(cameraId);
                    }
                    if (res != null) {
                        cloudOrderCache = res;
                        if (res.getCloud_provider_id() != 0) {

                            Logger2.info("AAAAAEEEEE", "=====xmCheckIsBuyCloudToday====3=");
                            int nowTime = (int) (System.currentTimeMillis() / 1000);
                            int startTime = res.getOrder_start_time();
                            // Worked window: if the order started at 1000 epoch seconds, "today"
                            // is the range from 1000 to 87400 (1000 + 86400). At now = 50000 the
                            // location is set. At now = 90000 the check fails, the loop breaks and
                            // nothing is changed.
                            if (nowTime > startTime && nowTime < (startTime + 24 * 60 * 60)) {
                                Logger2.info("AAAAAEEEEE", "===nowTime>startTime&&nowTime<(startTime+24*60*60)===");
                                XmRecordStorageLocation xmRecordStorageLocation = new XmRecordStorageLocation();
                                xmRecordStorageLocation.setMode(1);
                                logger.debug("xmCheckIsBuyCloudToday set xmRecordStorageLocation MODE_CLOUD cameraId " + mDeviceId);
                                if (sysApi.native_xmSetRecordStorageLocation(mDeviceId, xmRecordStorageLocation)) {
                                    // On a successful switch, a preference flag keyed by the
                                    // current user id and device id is stored. The location is
                                    // also cached, so `xmGetRecordStorageLocation` answers from
                                    // cache.
                                    String key = "is_buy_first_" + DeviceManager.getInstance().xmGetCurAccount().getmUserId() + "_" + mDeviceId;
                                    VersionPrefs.putBoolean(key, true);
                                    cacheInfo.setLocation(xmRecordStorageLocation);
                                    break;
                                } else {
                                    // retry immediately without waiting
                                    continue;
                                }
                            }
                            // A paid order outside the 24-hour window ends polling at once. Only
                            // an order with provider id 0, or a null result, falls through to the
                            // 5-second wait and another attempt.
                            break;
                        }
                    }
                    // A failed storage-location write skips this wait through `continue`, but it
                    // still uses up one attempt from `checkTarget`.
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                buyCheckTask = null;

            }
        });
        return true;
    }

    /**
     * `repeatCount` grows with every background sync attempt across calls. Nothing in this class
     * resets it, so once it reaches 10, `retryUpdateCloudInfo` does nothing.
     */
    int repeatCount = 0;
    boolean cloudUpdated = false;
    /**
     * Hold the two order results that `checkOrderInfo` compares: the one returned by the publish
     * call and the one returned by the order read.
     */
    XmCloudeOrderInfo ipcOrderInfo, serverOrderInfo;
    /**
     * One permit, taken with `tryAcquire` before each order request and released in that request's
     * callback.
     */
    Semaphore orderSemaphore = new Semaphore(1);

    @Override
    public boolean updateCloudInfoBackGround(final XmDevice xmDevice) {
        CallerLogger.debug("AAAAA ===updateCloudInfoBackGround===");
        if (backgroundUpdateTask != null && !backgroundUpdateTask.isDone()) {
            new XmErrInfo(144, 500001, "task already running");
            return false;
        }
        backgroundUpdateTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                retryUpdateCloudInfo(xmDevice);
            }
        });
        return false;
    }

    /**
     * Each call increments `repeatCount` and, while it is below 10, publishes the order and
     * compares it. If `cloudUpdated` is still false, it sleeps 2 seconds and calls itself again.
     * Counting from zero, this gives at most nine attempts, and at most that recursion depth. The
     * comparison finishes in callbacks, so `cloudUpdated` may not yet reflect the attempt just
     * made.
     */
    private void retryUpdateCloudInfo(final XmDevice xmDevice) {
        Log.d("ConfigSearchActivity", "updateCloudInfo:begin " + Logger2.getCallStack());
        repeatCount++;
        if (repeatCount < 10) {
            Log.d("ConfigSearchActivity", "updateCloudInfo:repeatCount " + repeatCount);
            updateCloudInfoToIpc(xmDevice);
            Log.d("ConfigSearchActivity", "updateCloudInfo:after updateCloudInfoToIpc ");
            if (!cloudUpdated) {
                try {
                    Thread.sleep(2000);
                    retryUpdateCloudInfo(xmDevice);
                } catch (Exception e) {

                }

            }
        }
    }

    /**
     * Takes the semaphore permit if it is free. Otherwise it sleeps one second and calls itself
     * again before going on to the publish request.
     */
    private void updateCloudInfoToIpc(final XmDevice xmDevice) {
        if (orderSemaphore.tryAcquire() == false) {
            try {
                Thread.sleep(1000);
                updateCloudInfoToIpc(xmDevice);
            } catch (Exception e) {

            }
        }
        // Expired orders, whose end time is before now in epoch seconds, are normalised to
        // provider 0 with start and end 0. That way an expired order and "no order" look the same
        // to `checkOrderInfo`. The permit is released before the second request starts, because
        // that request needs it.
        xmMakeSeverPublishOrderToIPC(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo xmCloudeOrderInfo) {
                int i = (int) (System.currentTimeMillis() / 1000);
                if (xmCloudeOrderInfo.getOrder_end_time() < i) {
                    xmCloudeOrderInfo.setCloud_provider_id(0);
                    xmCloudeOrderInfo.setOrder_start_time(0);
                    xmCloudeOrderInfo.setOrder_end_time(0);
                }
                Log.d("ConfigSearchActivity", "xmUpdateCloudInfoFromIpc:onSuc: " + xmCloudeOrderInfo);
                ipcOrderInfo = xmCloudeOrderInfo;
                orderSemaphore.release();
                fetchCloudOrderFromIpc(xmDevice);
                Log.d("ConfigSearchActivity", "updateCloudInfo:after updateCloudInfoFromIpc ");
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                Log.d("ConfigSearchActivity", "xmUpdateCloudInfoFromIpc: onErr:" + errInfo);
                orderSemaphore.release();
            }
        });
    }


    /**
     * Reads the order through `xmGetCloudOrderIndo`, applies the same expiry normalisation and
     * stores it as `serverOrderInfo`. It sets `cloudUpdated` once both results match, which stops
     * the retry loop.
     */
    private void fetchCloudOrderFromIpc(final XmDevice xmDevice) {
        if (orderSemaphore.tryAcquire() == false) {
            try {
                Thread.sleep(1000);
                fetchCloudOrderFromIpc(xmDevice);
            } catch (Exception e) {

            }
        }
        xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo xmCloudeOrderInfo) {
                int i = (int) (System.currentTimeMillis() / 1000);
                if (xmCloudeOrderInfo.getOrder_end_time() < i) {
                    xmCloudeOrderInfo.setCloud_provider_id(0);
                    xmCloudeOrderInfo.setOrder_start_time(0);
                    xmCloudeOrderInfo.setOrder_end_time(0);
                }
                Log.d("ConfigSearchActivity", "xmMakeSeverPublishOrderToIPC:onSuc: " + xmCloudeOrderInfo);
                serverOrderInfo = xmCloudeOrderInfo;
                orderSemaphore.release();
                if (checkOrderInfo(xmDevice)) {
                    cloudUpdated = true;
                }
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                orderSemaphore.release();
                Log.d("ConfigSearchActivity", "xmMakeSeverPublishOrderToIPC:onErr: " + errInfo);
            }
        });
    }

    /**
     * True only when both results exist, both have a non-zero provider, and their provider ids and
     * end times are equal. For example, provider 2/2 with end 5000/5000 gives true. Provider 2/3,
     * or end 5000/6000, gives false, and a provider of 0 on either side gives false.
     */
    private boolean checkOrderInfo(XmDevice xmDevice) {
        if (ipcOrderInfo == null || serverOrderInfo == null)
            return false;
        Log.d("ConfigSearchActivity", "checkOrderInfo:not null: ");
        if ((ipcOrderInfo.getCloud_provider_id() == 0 || serverOrderInfo.getCloud_provider_id() == 0) == false) {
            Log.d("ConfigSearchActivity", "checkOrderInfo:validate: ");
            if (ipcOrderInfo.getCloud_provider_id() == serverOrderInfo.getCloud_provider_id() &&
                    ipcOrderInfo.getOrder_end_time() == serverOrderInfo.getOrder_end_time()) {
                Log.d("ConfigSearchActivity", "checkOrderInfo:true: ");
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean xmSetAlarmSwitchState(final XmAlarmInfo alarmInfo, @NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_AlarmConfig, mDeviceId)) {
            listener.onErr(new XmErrInfo(136, 40002, ""));
            return false;
        }
        if (alarmSwitchSetTask != null && !alarmSwitchSetTask.isDone()) {
            listener.onErr(new XmErrInfo(136, 500001, "task already running"));
            return false;
        }

        alarmSwitchSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetAlarmSwitchState thread");
                boolean res = sysApi.native_xmSetAlarmSwitch(mDeviceId, alarmInfo);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setAlarmSwitch(alarmInfo);
                    notifyCacheStateChanged(XmInfoCacheState.AlarmSwitch);
                    listener.onSuc();
                }
                alarmSwitchSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetAlarmSwitchState(@NonNull final OnXmListener<XmAlarmInfo> listener) {
        return this.xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getAlarmSwitchInfo(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getAlarmSwitchInfo(listener);
            }
        });
    }

    @Override
    public boolean xmSetSwitchAlarmState(final XmAlarmInfo alarmInfo, @NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_AlarmConfig, mDeviceId)) {
            listener.onErr(new XmErrInfo(136, 40002, ""));
            return false;
        }
        if (switchAlarmSetTask != null && !switchAlarmSetTask.isDone()) {
            listener.onErr(new XmErrInfo(136, 500001, "task already running"));
            return false;
        }

        switchAlarmSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetSwitchAlarmState thread");
                boolean res = sysApi.native_xmSetSwitchAlarm(mDeviceId, alarmInfo);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setAlarmSwitch(alarmInfo);
                    notifyCacheStateChanged(XmInfoCacheState.AlarmSwitch);
                    listener.onSuc();
                }
                switchAlarmSetTask = null;
            }
        });
        return true;
    }

    private RequestTask.ChainedFuture switchAlarmSetTask = null;

    @Override
    public boolean xmGetSwitchAlarmState(@NonNull final OnXmListener<XmAlarmInfo> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getAlarmSwitchState(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getAlarmSwitchState(listener);
            }
        });
    }

    /**
     * Answers from the shared alarm-switch cache first, then refuses if busy, then reads through
     * `native_xmGetAlarmSwitch`. A successful read is cached without notifying cache-state
     * listeners.
     */
    public boolean getAlarmSwitchInfo(@NonNull final OnXmListener<XmAlarmInfo> listener) {
        if (cacheInfo.getAlarmSwitch() != null) {
            listener.onSuc(cacheInfo.getAlarmSwitch());
            return true;
        }
        if (alarmSwitchTask != null && !alarmSwitchTask.isDone()) {
            listener.onErr(new XmErrInfo(135, 500001, "task already running"));
            return false;
        }
        alarmSwitchTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetAlarmSwitchState thread");
                XmAlarmInfo res = sysApi.native_xmGetAlarmSwitch(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setAlarmSwitch(res);
                    listener.onSuc(res);
                }
                alarmSwitchTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetBreathLightState(final OnXmSimpleListener listener, final boolean state) {
        HashMap<TipVolumeType, Boolean> switchMap = new HashMap<TipVolumeType, Boolean>();
        switchMap.put(TipVolumeType.BreathLightState, state);
        return xmSetVolumeSwitch(listener, switchMap);
    }

    @Override
    public boolean xmGetBreathLightState(final OnXmListener<Boolean> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getBreathLightStateInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getBreathLightStateInternal(listener);
            }
        });
    }

    @Override
    public boolean xmSetPTZTrackSSwitchState(final boolean state, @NonNull final OnXmSimpleListener listener) {
        HashMap<ExtraType, Boolean> extraSwitchMap = new HashMap<>();
        extraSwitchMap.put(ExtraType.FollowAlarm, state);
        return setVolumeSwitchInternal(listener, null, null, extraSwitchMap);
    }

    @Override
    public boolean xmGetPTZTrackSwitchState(@NonNull final OnXmListener<Boolean> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                xmGetFollowAlarmState(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                listener.onErr(errInfo);
            }
        });
    }

    /**
     * A cache hit needs both the extra-switch map and a non-null `FollowAlarm` entry. Otherwise
     * `native_ipc_getVolumeWithExtra` is read, and all three volume caches and `cacheInfo`'s
     * volume are rebuilt from it.
     */
    public boolean xmGetFollowAlarmState(@NonNull final OnXmListener<Boolean> listener) {
        if (extraSwitchCache != null) {
            Boolean res = extraSwitchCache.get(ExtraType.FollowAlarm);
            if (res != null) {
                listener.onSuc(res);
                return true;
            }
        }
        if (followAlarmTask != null && !followAlarmTask.isDone()) {
            listener.onErr(new XmErrInfo(174, 500001, "task already running"));
            return false;
        }
        followAlarmTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmVolume res = sysApi.native_ipc_getVolumeWithExtra(mDeviceId);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    volumeSwitchCache = new HashMap<>();
                    volumeValueCache = new HashMap<>();
                    extraSwitchCache = new HashMap<>();
                    formatVolumesToMap(volumeSwitchCache, volumeValueCache, extraSwitchCache, res);
                    cacheInfo.setVolume(res);
                    listener.onSuc(extraSwitchCache.get(ExtraType.FollowAlarm));
                }
                followAlarmTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetEncryptionInfo(final XmEncryption security, final String oldPsw, final String newPassword, @NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_Encryption, mDeviceId)) {
            listener.onErr(new XmErrInfo(168, 40002, ""));
            return false;
        }
        if (encryptionSetTask != null && !encryptionSetTask.isDone()) {
            listener.onErr(new XmErrInfo(168, 500001, "task already running"));
            return false;
        }
        final XmAccount xmAccount = system.xmGetCurAccount();
        final XmDevice xmDevice = system.xmFindDevice(mDeviceId);
        if (xmAccount == null || xmDevice == null) {
            listener.onErr(new XmErrInfo(168, 14000, "illegal param"));
            return false;
        }
        encryptionSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                String newPSW = newPassword;
                // At security level 1, the caller's `newPassword` is replaced by the value
                // `PasswordHelper.makeDefaultPsw` derives from the account's user name and the
                // device.
                if (security.getLevel() == 1) {
                    newPSW = PasswordHelper.makeDefaultPsw(xmAccount.getmUsername(), xmDevice);
                }
                long nowtime=System.currentTimeMillis();
                // This sets the security version on the caller's own `XmEncryption` object before
                // sending it. The same object is cached on success.
                security.setSecurityVersion(1);
                boolean res = sysApi.native_xmSetEncryption(mDeviceId, security, oldPsw, newPSW);
                logger.info("@native_xmSetEncryption LEVEL:{}", security.getLevel());
                if (!res) {
                    XmErrInfo xmErrInfo = system.xmGetErrInfo();
                    logger.info("@native_xmSetEncryption error usertime:{} errinfo:{}", System.currentTimeMillis()-nowtime, xmErrInfo.errCode);
                    listener.onErr(xmErrInfo);
                } else {
                    logger.info("@native_xmSetEncryption success usertime:{}", System.currentTimeMillis()-nowtime);
                    cacheInfo.setEncryption(security);
                    listener.onSuc();
                }
                encryptionSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetEncryptionInfo(@NonNull final OnXmListener<XmEncryption> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getEncryptionInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                listener.onErr(errInfo);
                Logger2.debug("AllConfig", "==xmGetAllConfigInfo:" + errInfo.errCode);
            }
        });
    }

    @Override
    public String xmGetLocalCameraVersion() {
        String version;
        if (cacheInfo.getVersion() != null && !cacheInfo.getVersion().equals("")) {
            version = cacheInfo.getVersion();
        } else {
            version = VersionPrefs.getString("camera_version_" + mDeviceId);
            if (version.equals(""))
                version = "";
        }
        return version;
    }

    @Override
    public boolean xmGetCameraVersion(@NonNull final OnXmListener<String> listener) {
        if (cacheInfo.getWifi() != null) {
            Logger2.info("AAAAA", "===xmGetCameraVersion=== from cache");
            CallerLogger.debug("AAAAA  xmGetCameraVersion from cache1 version:" + cacheInfo.getWifi().getVersion() + ", uuid:" + system.xmFindDevice(mDeviceId).getmName() + "," + system.xmFindDevice(mDeviceId).getmUuid());
            listener.onSuc(cacheInfo.getWifi().getVersion());
        } else if (cacheInfo.getVersion() != null && !cacheInfo.getVersion().equals("")) {
            CallerLogger.debug("AAAAA  xmGetCameraVersion from cache2 version:" + cacheInfo.getVersion() + ", uuid:" + system.xmFindDevice(mDeviceId).getmName() + "," + system.xmFindDevice(mDeviceId).getmUuid());
            listener.onSuc(cacheInfo.getVersion());
        } else {
            if (versionTask != null && !versionTask.isDone()) {
                Logger2.info("AAAAA", "mGetVersionTask task already running");
                listener.onErr(new XmErrInfo(182, 500001, "task already running"));
                return false;
            }
            versionTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmGetCameraVersion thread");
                    long nowtime = System.currentTimeMillis();
                    XmWifi wifi;
                    synchronized (wifiLock){
                        wifi = sysApi.native_xmGetWifi(mDeviceId);
                    }
                    if (wifi == null) {
                        // fall back to the version stored in preferences
                        String version = VersionPrefs.getString("camera_version_" + mDeviceId);
                        if (version.equals("")) {
                            Logger2.info("AAAAA", "=====getCameraVersionFromSP=====ERR:" + mDeviceId);
                            XmErrInfo xmErrInfo = system.xmGetErrInfo();
                            listener.onErr(xmErrInfo);
                        } else {
                            Logger2.info("AAAAA", "=====getCameraVersionFromSP=====:" + version);
                            CallerLogger.debug("AAAAA  xmGetCameraVersion from SP version:" + version + ", uuid:" + system.xmFindDevice(mDeviceId).getmName() + "," + system.xmFindDevice(mDeviceId).getmUuid());
                            listener.onSuc(version);
                        }
                    } else {
                        // A successful read refreshes the wifi cache, the version string and the
                        // stored preference together, so later calls answer from the first cache
                        // branch.
                        Logger2.info("AAAAA", "=====getCameraVersionFromIPC=====:" + wifi.getVersion());
                        cacheInfo.setWifi(wifi);
                        cacheInfo.setVersion(wifi.getVersion());
                        VersionPrefs.putString("camera_version_" + mDeviceId, wifi.getVersion());
                        CallerLogger.debug("AAAAA  xmGetCameraVersion from IPC version:" + wifi.getVersion() + ", uuid:" + system.xmFindDevice(mDeviceId).getmName() + "," + system.xmFindDevice(mDeviceId).getmUuid());
                        listener.onSuc(wifi.getVersion());
                    }
                    versionTask = null;
                }
            });
            return true;
        }
        return true;
    }

    @Override
    public boolean xmGetTFCard(@NonNull final OnXmListener<List<XmTFCard>> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getTfCardInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getTfCardInternal(listener);
            }
        });
    }

    @Override
    public boolean xmFormatTfCard(@NonNull final OnXmSimpleListener listener) {
        if (formatTfTask != null && !formatTfTask.isDone()) {
            listener.onErr(new XmErrInfo(171, 500001, "task already running"));
            return false;
        }

        formatTfTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmFormatTfCard thread");
                boolean res = sysApi.native_ipc_tfcardFormat(mDeviceId);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setTfCard(null);
                    listener.onSuc();
                }
                formatTfTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetWifi(@NonNull final OnXmListener<XmWifi> listener) {
        return getWifiInternal(listener);
    }

    @Override
    public boolean xmModifyDeviceName(@NonNull final String name, @NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_ModifyDeviceName, mDeviceId)) {
            listener.onErr(new XmErrInfo(137, 40002, ""));
            return false;
        }
        if (modifyNameTask != null && !modifyNameTask.isDone()) {
            listener.onErr(new XmErrInfo(137, 500001, "task already running"));
            return false;
        }

        modifyNameTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmModifyDeviceName thread");
                boolean res = sysApi.native_xmModifyDevName(mDeviceId, name);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    listener.onSuc();
                }
                modifyNameTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetBrightness(final int value, @NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_Brightness, mDeviceId)) {
            listener.onErr(new XmErrInfo(126, 40002, ""));
            return false;
        }
        if (brightnessSetTask != null && !brightnessSetTask.isDone()) {
            listener.onErr(new XmErrInfo(126, 500001, "task already running"));
            return false;
        }

        brightnessSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetBrightness thread");
                int validatedValue = value;
                if (value < 0)
                    validatedValue = 0;
                if (value > 100)
                    validatedValue = 100;
                boolean res = sysApi.native_xmCtrlBright(mDeviceId, validatedValue, ledBrightCache == null ? 1 : ledBrightCache.getMode());
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    // The cache is patched only if it already exists. `LedBright` listeners are
                    // notified either way.
                    if (ledBrightCache != null) {
                        ledBrightCache.setValue(validatedValue);
                        cacheInfo.setLedMode(ledBrightCache.getMode());
                    }
                    notifyCacheStateChanged(XmInfoCacheState.LedBright);
                    listener.onSuc();
                }
                brightnessSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetBrightnessMode(final int mode, @NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_Brightness, mDeviceId)) {
            listener.onErr(new XmErrInfo(126, 40002, ""));
            return false;
        }
        if (brightnessModeTask != null && !brightnessModeTask.isDone()) {
            listener.onErr(new XmErrInfo(126, 500001, "task already running"));
            return false;
        }

        brightnessModeTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetBrightnessMode thread");
                int validatedMode = mode;
                if (!(mode == 1 || mode == 0))
                    validatedMode = 1;
                boolean res = sysApi.native_xmCtrlBright(mDeviceId, ledBrightCache == null ? 0 : ledBrightCache.getValue(), validatedMode);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    // Listeners run before the cache takes `validatedMode`. Code that reads the
                    // LED cache inside these callbacks still sees the previous mode.
                    notifyCacheStateChanged(XmInfoCacheState.LedBright);
                    listener.onSuc();
                    if (ledBrightCache != null) {
                        ledBrightCache.setMode(validatedMode);
                        cacheInfo.setLedMode(ledBrightCache.getMode());
                    }
                }
                brightnessModeTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetBrightness(@NonNull final OnXmListener<XmLedBright> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getBrightnessInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getBrightnessInternal(listener);
            }
        });
    }

    @Override
    public boolean xmSetLmParam(final XmLedBright ledBright, @NonNull final OnXmSimpleListener listener) {
        CallerLogger.debug("AAAAA xmSetLmParam -----1");
        if (!system.xmCheckPermisson(XmPermissonAction.Set_Brightness, mDeviceId)) {
            listener.onErr(new XmErrInfo(178, 40002, ""));
            return false;
        }
        if (lmParamSetTask != null && !lmParamSetTask.isDone()) {
            listener.onErr(new XmErrInfo(178, 500001, "task already running"));
            return false;
        }
        CallerLogger.debug("AAAAA xmSetLmParam -----2");
        lmParamSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetLmParam thread");
                CallerLogger.debug("AAAAA xmSetLmParam -----3 ");
                boolean res = sysApi.native_xmSetLmParam(mDeviceId, ledBright);
                CallerLogger.debug("AAAAA xmSetLmParam -----4 ");
                if (!res) {
                    CallerLogger.debug("AAAAA xmSetLmParam -----5");
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    CallerLogger.debug("AAAAA xmSetLmParam -----6");
                    // The cached single value takes the first entry of the sent values array, but
                    // only if the cache carries a values array. A sent mode of 100 is not copied
                    // into `cacheInfo`'s LED mode.
                    if (ledBrightCache != null) {
                        if (ledBrightCache.getValues() != null) {
                            ledBrightCache.setValue(ledBright.getValues()[0]);
                        }
                        CallerLogger.debug("AAAAA xmSetLmParam -----6.1");
                        if (ledBright.getMode() != 100)
                            cacheInfo.setLedMode(ledBright.getMode());
                    }
                    CallerLogger.debug("AAAAA xmSetLmParam -----7");
                    notifyCacheStateChanged(XmInfoCacheState.LedBright);
                    CallerLogger.debug("AAAAA xmSetLmParam -----8");
                    listener.onSuc();
                }
                lmParamSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetLmParam(@NonNull final OnXmListener<XmLedBright> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getLmParamInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getLmParamInternal(listener);
            }
        });
    }

    @Override
    public boolean xmGetRecordTime(@NonNull final OnXmListener<XmRecordTime> listener) {
        return this.xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getRecordTimeInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getRecordTimeInternal(listener);
            }
        });
    }

    @Override
    public boolean xmSetRecordTime(final XmRecordTime recordTime, @NonNull final OnXmSimpleListener listener) {
        if (recordTimeSetTask != null && !recordTimeSetTask.isDone()) {
            listener.onErr(new XmErrInfo(180, 500001, "task already running"));
            return false;
        }
        recordTimeSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetRecordTime thread");
                boolean res = sysApi.native_xmSetRecrrdTime(mDeviceId, recordTime);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    listener.onSuc();
                }
                recordTimeSetTask = null;
            }
        });
        return true;
    }

    private RequestTask.ChainedFuture encryptionSetTask = null;
    private RequestTask.ChainedFuture encryptionTask = null;
    private RequestTask.ChainedFuture followAlarmTask = null;
    private RequestTask.ChainedFuture serverUpdateTask = null;
    private RequestTask.ChainedFuture ptzGuardTask = null, ptzGuardSetTask = null;

    /**
     * Answers from the cached encryption info first, then refuses if busy, then reads through
     * `native_ipc_getEncryption` and caches a non-null result.
     */
    public boolean getEncryptionInternal(@NonNull final OnXmListener<XmEncryption> listener) {
        if (cacheInfo.getEncryption() != null) {
            logger.info("@native_ipc_getEncryption 1 XmEncryption:{}", cacheInfo.getEncryption());
            listener.onSuc(cacheInfo.getEncryption());
            return true;
        }
        if (encryptionTask != null && !encryptionTask.isDone()) {
            listener.onErr(new XmErrInfo(172, 500001, "task already running"));
            return false;
        }
        encryptionTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmEncryption res = sysApi.native_ipc_getEncryption(mDeviceId);
                logger.info("@native_ipc_getEncryption XmEncryption:{}", res);
                if (res == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setEncryption(res);
                    listener.onSuc(res);
                }
                encryptionTask = null;
            }
        });
        return true;
    }

    @Override
    public void stopCheckIsBuyCloudToday() {
        if (buyCheckTask != null) {
            buyCheckTask.cancel(true);
        }
        buyCheckTask = null;
    }

    @Override
    public boolean xmSetVolumeValue(@NonNull final OnXmSimpleListener listener, @NonNull final VolumeValueType type,
                                    final int value) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_VolumeValue, mDeviceId)) {
            listener.onErr(new XmErrInfo(128, 40002, ""));
            return false;
        }
        MySetVolumeValueTask task = new MySetVolumeValueTask(listener, type, value);

        // queue behind a running volume task if possible
        if (volumeValueTask != null && !volumeValueTask.isDone()) {
            volumeValueTask = volumeValueTask.chain(task);
            if (volumeValueTask != null) {
                return true;
            }
        }
        volumeValueTask = RequestTask.submit(task);
        return true;
    }

    /**
     * Carries one level change. Its listener field is dropped after the run.
     */
    private class MySetVolumeValueTask implements Runnable {
        OnXmSimpleListener listener;
        VolumeValueType valueType;
        int value;

        MySetVolumeValueTask(OnXmSimpleListener l, VolumeValueType t, int v) {
            listener = l;
            valueType = t;
            value = v;
        }

        @Override
        public void run() {
            ThreadLog.log("MySetVolumeValueTask thread");
            // Every field is zeroed, and `options` carries only the chosen type's bit. The request
            // therefore names exactly one level, and the other level fields are sent as 0.
            XmVolume xmVolume = new XmVolume();
            xmVolume.setOptions(valueType.mType);
            xmVolume.setControl(0);
            xmVolume.setTipvolume(0);
            xmVolume.setMicvolume(0);
            xmVolume.setIntercomvolume(0);
            xmVolume.setValues(0);
            if (valueType == VolumeValueType.IntercomVolume)
                xmVolume.setIntercomvolume(value);
            else if (valueType == VolumeValueType.TipVolume)
                xmVolume.setTipvolume(value);
            else if (valueType == VolumeValueType.MicVolume)
                xmVolume.setMicvolume(value);

            boolean res = sysApi.native_xmSetVolume(mDeviceId, xmVolume);
            if (!res) {
                listener.onErr(system.xmGetErrInfo());
            } else {
                // The level cache is patched only if loaded. A null cache stays null and is read
                // fresh later.
                if (volumeValueCache != null)
                    volumeValueCache.put(valueType, value);
                notifyCacheStateChanged(XmInfoCacheState.VolumValues);
                listener.onSuc();
            }
            listener = null;
        }
    }

    @Override
    public boolean xmGetVolumeState(@NonNull final OnXmVolumeSwitchListener listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getVolumeStateInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getVolumeStateInternal(listener);
            }
        });
    }



    /**
     * Packs switch, extra and level changes into one `XmVolume`. Every key's type bit is OR-ed
     * into `options`, and switches that are on are OR-ed into `values`. For example, with switches
     * A (bit 1) on and B (bit 2) off, `options` is 3 and `values` is 1. A level entry adds its bit
     * to `options` and sets its level field.
     */
    private boolean setVolumeSwitchInternal(@NonNull final OnXmSimpleListener listener,
                                            final HashMap<VolumeValueType, Integer> valueMap,
                                            final HashMap<TipVolumeType, Boolean> switchMap,
                                            final HashMap<ExtraType, Boolean> extraMap) {
        if (!system.xmCheckPermisson( XmPermissonAction.Set_VolumeSwitch, mDeviceId)) {
            listener.onErr(new XmErrInfo(128, 40002, ""));
            return false;
        }

        if (volumeSwitchSetTask != null && !volumeSwitchSetTask.isDone()) {
            listener.onErr(new XmErrInfo(128, 500001, "task already running"));
            return false;
        }

        // Nothing to send: all three maps null, or all three present and empty, succeed at once
        // with no device call. A mix such as a null level map with an empty switch map still goes
        // to the device.
        if (valueMap == null && switchMap == null && extraMap == null) {
            listener.onSuc();
            return true;
        }

        if (valueMap != null && valueMap.size() == 0 && switchMap != null && switchMap.size() == 0
                && extraMap != null && extraMap.size() == 0) {
            listener.onSuc();
            return true;
        }

        volumeSwitchSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetVolumeSwitch thread");
                XmVolume xmVolume = new XmVolume();

                xmVolume.setControl(0);
                xmVolume.setIntercomvolume(0);
                xmVolume.setMicvolume(0);
                xmVolume.setTipvolume(0);
                xmVolume.setOptions(0);
                xmVolume.setValues(0);
                int options = 0;
                int values = 0;
                if (switchMap != null) {
                    for (Map.Entry<TipVolumeType, Boolean> entry : switchMap.entrySet()) {
                        int type = entry.getKey().mType;
                        options |= type;
                        if (entry.getValue())
                            values |= type;
                        else
                            values &= (~type);
                    }
                }
                if (extraMap != null) {
                    for (Map.Entry<ExtraType, Boolean> entry : extraMap.entrySet()) {
                        int type = entry.getKey().mType;
                        options |= type;
                        if (entry.getValue()) {
                            values |= type;
                        } else {
                            values &= (~type);
                        }
                    }
                }
                if (valueMap != null) {
                    for (Map.Entry<VolumeValueType, Integer> entry : valueMap.entrySet()) {
                        VolumeValueType valueType = entry.getKey();
                        int value = entry.getValue();

                        options |= valueType.mType;
                        if (valueType == VolumeValueType.TipVolume)
                            xmVolume.setTipvolume(value);
                        else if (valueType == VolumeValueType.IntercomVolume)
                            xmVolume.setIntercomvolume(value);
                        else if (valueType == VolumeValueType.MicVolume)
                            xmVolume.setMicvolume(value);
                    }
                }
                xmVolume.setOptions(options);
                xmVolume.setValues(values);
                boolean res = sysApi.native_xmSetVolume(mDeviceId, xmVolume);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    // After a successful write, switch and level entries are copied into their
                    // caches only when those caches are loaded. Unloaded caches stay null and will
                    // be read fresh.
                    if (volumeSwitchCache != null && (switchMap != null)) {
                        for (Iterator it = switchMap.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<TipVolumeType, Boolean> entry = (Map.Entry<TipVolumeType, Boolean>) it.next();
                            TipVolumeType key = entry.getKey();
                            volumeSwitchCache.put(key, switchMap.get(key));
                        }
                    }
                    if (extraSwitchCache != null && (extraMap != null)) {
                        for (Iterator it = extraSwitchCache.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<ExtraType, Boolean> entry = (Map.Entry<ExtraType, Boolean>) it.next();
                            ExtraType key = entry.getKey();
                            extraSwitchCache.put(key, extraMap.get(key));
                        }
                    }

                    if (volumeValueCache != null && valueMap != null) {
                        for (Iterator it = valueMap.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<VolumeValueType, Integer> entry = (Map.Entry<VolumeValueType, Integer>) it.next();
                            VolumeValueType key = entry.getKey();
                            volumeValueCache.put(key, valueMap.get(key));
                        }
                    }
                    // `VolumSwitchs` listeners are notified even when only levels were changed
                    // through this path.
                    notifyCacheStateChanged(XmInfoCacheState.VolumSwitchs);
                    listener.onSuc();
                }
                volumeSwitchSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetVolumeSwitch(@NonNull final OnXmSimpleListener listener,
                                     @NonNull final HashMap<TipVolumeType, Boolean> map) {
        return xmSetVolumeSwitchAndValues(listener, null, map);
    }

    @Override
    public boolean xmSetVolumeSwitch(@NonNull final OnXmSimpleListener listener, final TipVolumeType type,
                                     final boolean isOpen) {
        HashMap<TipVolumeType, Boolean> map = new HashMap<TipVolumeType, Boolean>();
        map.put(type, isOpen);
        return xmSetVolumeSwitch(listener, map);
    }

    @Override
    public boolean xmSetVolumeSwitchAndValues(@NonNull final OnXmSimpleListener listener,
                                              final HashMap<VolumeValueType, Integer> valueMap,
                                              final HashMap<TipVolumeType, Boolean> switchMap) {
        return setVolumeSwitchInternal(listener, valueMap, switchMap, null);
    }

    @Override
    public boolean xmSetVolumeValues(@NonNull final OnXmSimpleListener listener,
                                     final HashMap<VolumeValueType, Integer> valueMap) {
        return xmSetVolumeSwitchAndValues(listener, valueMap, null);
    }

    private RequestTask.ChainedFuture apPswTask = null, upgradeTask = null, stopUpgradeTask = null;

    private RequestTask.ChainedFuture trackStateTask = null;

    @Override
    public boolean xmGetTrackState(final OnXmListener<XmTrackState> listener) {
        if (trackStateTask != null && !trackStateTask.isDone()) {
            listener.onErr(new XmErrInfo(189, 500001, "task already running"));
            return false;
        }
        trackStateTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmTrackState res = sysApi.native_xmGetTrackState(mDeviceId);
                if (res != null)
                    listener.onSuc(res);
                else
                    listener.onErr(system.xmGetErrInfo());
                trackStateTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetTrackState(final OnXmSimpleListener listener, final XmTrackState trackState) {
        if (trackSetTask != null && !trackSetTask.isDone()) {
            listener.onErr(new XmErrInfo(190, 500001, "task already running"));
            return false;
        }
        trackSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                if (sysApi.native_xmSetTrackState(mDeviceId, trackState))
                    listener.onSuc();
                else
                    listener.onErr(system.xmGetErrInfo());
                trackSetTask = null;
            }
        });
        return true;
    }

    private RequestTask.ChainedFuture backgroundUpdateTask = null;
    private RequestTask.ChainedFuture downloadPicTask = null;
    private RequestTask.ChainedFuture cloudStateTask = null;
    private RequestTask.ChainedFuture trackSetTask = null;
    private RequestTask.ChainedFuture fwParamsTask = null;
    private RequestTask.ChainedFuture versionTask = null;
    private RequestTask.ChainedFuture credentialTask = null;
    private RequestTask.ChainedFuture cloudOrderTask = null;
    private RequestTask.ChainedFuture alarmSwitchGetTask = null;
    private RequestTask.ChainedFuture publishOrderTask = null;

    @Override
    public boolean xmSyncLanIPCTime(final String param, final OnXmSimpleListener listener) {
        if (syncTimeTask != null && !syncTimeTask.isDone()) {
            listener.onErr(new XmErrInfo(0, 500001, "task already running"));
            return false;
        }

        syncTimeTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmIpcReboot thread");
                boolean res = sysApi.native_xmSyncLanIpcTime(param);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    listener.onSuc();
                }
                syncTimeTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmIpcCalibrate(@NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_calibrate, mDeviceId)) {
            listener.onErr(new XmErrInfo(163, 40002, ""));
            return false;
        }
        if (calibrateTask != null && !calibrateTask.isDone()) {
            listener.onErr(new XmErrInfo(163, 500001, "task already running"));
            return false;
        }

        calibrateTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmIpcCalibrate thread");
                boolean res = sysApi.native_ipc_calibrate(mDeviceId, 0);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    listener.onSuc();
                }
                calibrateTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmIpcReboot(@NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_Reboot, mDeviceId)) {
            listener.onErr(new XmErrInfo(164, 40002, ""));
            return false;
        }
        if (rebootTask != null && !rebootTask.isDone()) {
            listener.onErr(new XmErrInfo(164, 500001, "task already running"));
            return false;
        }

        rebootTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmIpcReboot thread");
                boolean res = sysApi.native_ipc_reboot(mDeviceId);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    listener.onSuc();
                }
                rebootTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmDownloadAlarmPic(@NonNull final String destpath, @NonNull final String destfilename, @NonNull final
    XmAlarm paramIn, @NonNull final OnXmAlarmDownloadListener listener) {
        if (downloadPicTask != null && !downloadPicTask.isDone()) {
            listener.onErr(new XmErrInfo(121, 500001, "task already running"));
            return false;
        } else if (!FileUtils.hasFreeSpace(destpath, 1) || !FileUtils.isPathValid(destpath, false)) {
            sysApi.native_cacheErrData(0, 600010, "have no enough memory in your phone or error path!!");
            listener.onErr(system.xmGetErrInfo());
            return false;
        }

        downloadPicTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmDownloadAlarmPic thread");
                File file = new File(destpath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String filename = destfilename;
                // The match is case-sensitive. "a1" becomes "a1.jpg", "a1.jpg" is kept, and
                // "a1.JPG" becomes "a1.JPG.jpg".
                if (!filename.endsWith(".jpg")) {
                    filename += ".jpg";
                }

                Integer ret = sysApi.native_xmDownloadAlarmPic(destpath + File.separator + filename, paramIn, mDeviceId);
                logger.debug("==native_xmDownloadAlarmPic,res:" + ret);
                if (ret == null) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    // The native result selects the callback: 0 means picture not present, 1
                    // success, 2 no TF card. Any other value is reported as an error and logged.
                    if (ret == 0)
                        listener.onPicNotExist();
                    else if (ret == 1)
                        listener.onSuccess();
                    else if (ret == 2)
                        listener.onTfCardNotExist();
                    else {
                        listener.onErr(system.xmGetErrInfo());
                        logger.info("--xmDownloadAlarmPic not expect value--{}", ret);
                    }
                }
                downloadPicTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetFwParams(@NonNull final OnXmListener<XmFwParams> listener) {
        if (cacheInfo.getFwParams() != null) {
            listener.onSuc(cacheInfo.getFwParams());
            return true;
        }
        if (fwParamsTask != null && !fwParamsTask.isDone()) {
            Logger2.info("AAAAA", "mGetVersionTask task already running");
            listener.onErr(new XmErrInfo(183, 500001, "task already running"));
            return false;
        }
        fwParamsTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetFwParams thread");
                XmFwParams res = sysApi.native_xmGetFwParams(mDeviceId);
                if (res == null) {
                    XmErrInfo xmErrInfo = system.xmGetErrInfo();
                    listener.onErr(xmErrInfo);
                } else {
                    listener.onSuc(res);
                    cacheInfo.setFwParams(res);
                }
                fwParamsTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmStartUpgrade(final String path, @NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_Upgrade, mDeviceId)) {
            listener.onErr(new XmErrInfo(148, 40002, ""));
            return false;
        }
        if (upgradeTask != null && !upgradeTask.isDone()) {
            listener.onErr(new XmErrInfo(148, 500001, "task already running"));
            return false;
        }

        upgradeTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmStartUpgrade thread");
                boolean res = sysApi.native_xmStartUpgrade(mDeviceId, path);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    listener.onSuc();
                }
                upgradeTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmStopUpgrade(@NonNull final OnXmSimpleListener listener) {
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_Upgrade, mDeviceId)) {
            listener.onErr(new XmErrInfo(149, 40002, ""));
            return false;
        }
        if (stopUpgradeTask != null && !stopUpgradeTask.isDone()) {
            listener.onErr(new XmErrInfo(149, 500001, "task already running"));
            return false;
        }

        stopUpgradeTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmStopUpgrade thread");
                boolean res = sysApi.native_xmStopUpgrade(mDeviceId);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    listener.onSuc();
                }
                stopUpgradeTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetInstallState(@NonNull final OnXmListener<XmInstallState> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getInstallStateInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getInstallStateInternal(listener);
            }
        });
    }

    @Override
    public boolean xmSetInstallState(@NonNull final OnXmSimpleListener listener, @NonNull final XmInstallState state) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_LanguageType, mDeviceId)) {
            listener.onErr(new XmErrInfo(150, 40002, ""));
            return false;
        }
        if (installStateSetTask != null && !installStateSetTask.isDone()) {
            listener.onErr(new XmErrInfo(150, 500001, "task already running"));
            return false;
        }

        installStateSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetInstallState thread");
                boolean res = sysApi.native_xmSetInstallState(mDeviceId, state.getmAngle());
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setInstallState(state.getmAngle());
                    notifyCacheStateChanged(XmInfoCacheState.InstallState);
                    listener.onSuc();
                }
                installStateSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetLanguageType(@NonNull final OnXmSimpleListener listener, @NonNull final XmLanguage type) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_LanguageType, mDeviceId)) {
            listener.onErr(new XmErrInfo(134, 40002, ""));
            return false;
        }
        if (languageSetTask != null && !languageSetTask.isDone()) {
            listener.onErr(new XmErrInfo(134, 500001, "task already running"));
            return false;
        }

        languageSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetLanguageType thread");
                boolean res = sysApi.native_xmSetLangType(mDeviceId, type.getLangType());
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setLanguageType(type.getLangType());
                    notifyCacheStateChanged(XmInfoCacheState.Language);
                    listener.onSuc();
                }
                languageSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetLanguage(@NonNull final OnXmListener<XmLanguage> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getLanguageInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getLanguageInternal(listener);
            }
        });
    }

    @Override
    public boolean xmGetTimezoneType(@NonNull final OnXmListener<XmTimezone> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getTimezoneInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getTimezoneInternal(listener);
            }
        });
    }

    @Override
    public boolean xmSetTimezoneType(@NonNull final OnXmSimpleListener listener, @NonNull final XmTimezone timezone) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_TimezoneType, mDeviceId)) {
            listener.onErr(new XmErrInfo(132, 40002, ""));
            return false;
        }
        if (timezoneSetTask != null && !timezoneSetTask.isDone()) {
            listener.onErr(new XmErrInfo(132, 500001, "task already running"));
            return false;
        }

        timezoneSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetTimezoneType thread");
                Time time = new Time();
                time.setToNow();
                boolean res = sysApi.native_xmSetZonetype(mDeviceId, timezone.getZoneType(), time.toMillis(true) / 1000);
                if (!res) {
                    listener.onErr(system.xmGetErrInfo());
                } else {
                    cacheInfo.setZoneType(timezone.getZoneType());
                    notifyCacheStateChanged(XmInfoCacheState.Timezone);
                    listener.onSuc();
                }
                timezoneSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetMotionParams(@NonNull final OnXmListener<XmMotionParam> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getMotionParamInternal(listener);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                getMotionParamInternal(listener);
            }
        });
    }

    @Override
    public boolean xmSetMotionParams(@NonNull final OnXmSimpleListener listener, @NonNull final XmMotionParam motionParam) {
        if (!system.xmCheckPermisson(XmPermissonAction.Set_AlarmConfig, mDeviceId)) {
            listener.onErr(new XmErrInfo(155, 40002, ""));
            return false;
        }
        if (motionParamSetTask != null && !motionParamSetTask.isDone()) {
            listener.onErr(new XmErrInfo(155, 500001, "task already running"));
            return false;
        }

        Logger2.debug("TestXmMotionParam", "--xmSetMotionParams begin ");
        motionParamSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetMotionParams thread");
                Logger2.debug("TestXmMotionParam", "--xmSetMotionParams run begin ");
                boolean res = sysApi.native_xmSetMotionParam(mDeviceId, motionParam);
                Logger2.debug("TestXmMotionParam", "--xmSetMotionParams run after ");
                if (res) {
                    cacheInfo.setMotionParam(motionParam);
                    notifyCacheStateChanged(XmInfoCacheState.MotionParam);
                    listener.onSuc();
                } else {
                    listener.onErr(system.xmGetErrInfo());
                }
                motionParamSetTask = null;
            }
        });
        return true;
    }

    @Override
    public String xmGetCloudOrderFromSp() {
        return VersionPrefs.getString("cloud_order_in_sp_" + mDeviceId + "-" + DeviceManager.getInstance().xmGetCurAccount().getmUserId());
    }

    @Override
    public boolean xmGetCloudOrderIndo(final OnXmListener<XmCloudeOrderInfo> listener) {
        Logger2.info("xminfoManager", "bendibeng xmGetCloudOrderIndo" + Logger2.getCallStack() + "  cameraId:" + this.mDeviceId);
        if (cloudOrderTask != null && !cloudOrderTask.isDone()) {
            listener.onErr(new XmErrInfo(191, 500001, "task already running"));
            return false;
        }

        if (cloudOrderCache != null) {
            int now = (int) (System.currentTimeMillis() / 1000);
            if (cloudOrderCache.getOrder_end_time() > now) {
                if (listener != null)
                    listener.onSuc(cloudOrderCache);
                return true;
            }
        }
        cloudOrderTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmCloudeOrderInfo res = sysApi.native_xmGetCloudOrderInfo(mDeviceId);
                if (res == null) {
                    if (listener != null) {
                        listener.onErr(system.xmGetErrInfo());
                    }
                } else {
                    // With a null listener, a successful result is discarded and the cache is not
                    // updated.
                    if (listener != null) {
                        cloudOrderCache = res;
                        int i = (int) (System.currentTimeMillis() / 1000);
                        // `res` and `cloudOrderCache` are the same object, so the zeroing also
                        // affects the provider test below. For example, with end 100 and now 200,
                        // the provider becomes 0 and nothing is stored in preferences.
                        if (cloudOrderCache.getOrder_end_time() < i) {
                            cloudOrderCache.setCloud_provider_id(0);
                            cloudOrderCache.setOrder_start_time(0);
                            cloudOrderCache.setOrder_end_time(0);
                        }
                        if (res.getCloud_provider_id() != 0)
                            VersionPrefs.putString("cloud_order_in_sp_" + mDeviceId + "-" + DeviceManager.getInstance().xmGetCurAccount().getmUserId(), res.toString());
                        listener.onSuc(cloudOrderCache);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean xmMakeSeverPublishOrderToIPC(final OnXmListener<XmCloudeOrderInfo> listener) {
        Logger2.info("AAAAAEEEEE", "====xmMakeSeverPublishOrderToIPC====");
        CallerLogger.debug("AAAAA ===xmMakeSeverPublishOrderToIPC===");
        if (publishOrderTask != null && !publishOrderTask.isDone()) {
            new XmErrInfo(187, 500001, "task already running");
            return false;
        }
        publishOrderTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmCloudeOrderInfo res = sysApi.native_xmMakeSeverPublishOrderToIPC(cameraId);
                if (res == null) {
                    CallerLogger.debug("AAAAA ===xmMakeSeverPublishOrderToIPC=== info==null");
                    if (listener != null) {
                        listener.onErr(system.xmGetErrInfo());
                    }
                } else {
                    CallerLogger.debug("AAAAA ===xmMakeSeverPublishOrderToIPC=== info=" + res.toString());
                    if (listener != null) {

                        int i = (int) (System.currentTimeMillis() / 1000);
                        if (res.getOrder_end_time() < i) {
                            res.setCloud_provider_id(0);
                            res.setOrder_start_time(0);
                            res.setOrder_end_time(0);
                        }
                        if (res.getCloud_provider_id() != 0)
                            VersionPrefs.putString("cloud_order_in_sp_" + mDeviceId + "-" + DeviceManager.getInstance().xmGetCurAccount().getmUserId(), res.toString());
                        listener.onSuc(res);
                    }
                }
            }
        });
        return true;
    }


    @Override
    public boolean xmGetRecordStorageLocation(@NonNull final OnXmListener<XmRecordStorageLocation> listener) {
        if (recordLocationTask != null && !recordLocationTask.isDone()) {
            listener.onErr(new XmErrInfo(186, 500001, "task already running"));
            return false;
        }
        if (cacheInfo.getLocation() != null) {
            listener.onSuc(cacheInfo.getLocation());
            return true;
        }
        recordLocationTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmRecordStorageLocation res = sysApi.native_xmGetRecordStorageLocation(mDeviceId);
                if (res != null) {
                    cacheInfo.setLocation(res);
                    listener.onSuc(res);
                    VersionPrefs.putString("storage_location_mode_" + mDeviceId, "" + res.getMode());
                    logger.debug("@native_xmGetRecordStorageLocation success");
                } else {
                    XmErrInfo xmErrInfo = system.xmGetErrInfo();
                    listener.onErr(xmErrInfo);
                    logger.info("@native_xmGetRecordStorageLocation error errinfo:{}", xmErrInfo.errCode);
                }
                recordLocationTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetRecordStorageLocation(final XmRecordStorageLocation location, final OnXmSimpleListener listener) {
        if (recordLocationSetTask != null && !recordLocationSetTask.isDone()) {
            listener.onErr(new XmErrInfo(185, 500001, "task already running"));
            return false;
        }
        recordLocationSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                boolean res = sysApi.native_xmSetRecordStorageLocation(mDeviceId, location);
                if (res) {
                    cacheInfo.setLocation(location);
                    listener.onSuc();
                    VersionPrefs.putString("storage_location_mode_" + mDeviceId, "" + location.getMode());
                    logger.debug("@native_xmSetRecordStorageLocation success");
                } else {
                    XmErrInfo xmErrInfo = system.xmGetErrInfo();
                    listener.onErr(xmErrInfo);
                    logger.info("@native_xmSetRecordStorageLocation error errinfo:{}", xmErrInfo.errCode);
                }
                recordLocationSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetRecordStorageLocationMode(@NonNull final OnXmListener<Integer> listener) {
        if (locationModeTask != null && !locationModeTask.isDone()) {
            listener.onErr(new XmErrInfo(186, 500001, "task already running"));
            return false;
        }

        if (cacheInfo.getLocation() != null) {
            listener.onSuc(cacheInfo.getLocation().getMode());
            return true;
        }
        locationModeTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmRecordStorageLocation res = sysApi.native_xmGetRecordStorageLocation(mDeviceId);
                if (res != null) {
                    cacheInfo.setLocation(res);
                    listener.onSuc(res.getMode());
                    logger.debug("@native_xmGetRecordStorageLocation success");
                } else {
                    int mMode;
                    String mode = VersionPrefs.getString("storage_location_mode_" + mDeviceId);
                    if (!mode.equals("")) {
                        mMode = Integer.valueOf(mode);
                        listener.onSuc(mMode);
                    } else {
                        XmErrInfo xmErrInfo = system.xmGetErrInfo();
                        listener.onErr(xmErrInfo);
                        logger.info("@native_xmGetRecordStorageLocation error errinfo:{}", xmErrInfo.errCode);
                    }
                }
                locationModeTask = null;
            }
        });
        return true;
    }

    private RequestTask.ChainedFuture recordLocationTask = null;
    private RequestTask.ChainedFuture recordLocationSetTask = null;
    private RequestTask.ChainedFuture locationModeTask = null;

    /**
     * Volatile because the caller's thread writes these in `xmCheckIsBuyCloudToday` while the
     * polling task reads and increments them.
     */
    volatile int checkCount = 0;
    volatile int checkTarget = 0;

    @Override
    public boolean xmSetCloudState(final OnXmSimpleListener listener, final boolean state) {
        if (cloudStateTask != null && !cloudStateTask.isDone()) {
            listener.onErr(new XmErrInfo(144, 500001, "task already running"));
            return false;
        }
        cloudStateTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                if (sysApi.native_xmSetCloudState(mDeviceId, state)) {
                    if (listener != null) {
                        listener.onSuc();
                    }
                } else if (listener != null) {
                    listener.onErr(system.xmGetErrInfo());
                }
            }
        });
        return true;
    }

    @Override
    public boolean xmSetPtzGuard(final XmSetIpcGurad xmIpcGurad, @NonNull final OnXmSimpleListener listener) {
        if (ptzGuardSetTask != null && !ptzGuardSetTask.isDone()) {
            listener.onErr(new XmErrInfo(168, 500001, "task already running"));
            return false;
        }
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_ptzguard, mDeviceId)) {
            listener.onErr(new XmErrInfo(168, 40002, ""));
            return false;
        }
        if (!system.xmCheckFeature(XmFeatureAction.Feature_PTZGuard, mDeviceId)) {
            listener.onErr(new XmErrInfo(176, 40003, ""));
            return false;
        }
        ptzGuardSetTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                boolean res = sysApi.native_xmSetPtzGuard(mDeviceId, xmIpcGurad);
                if (!res) {
                    XmErrInfo xmErrInfo = system.xmGetErrInfo();
                    logger.info("@native_xmSetPtzGuard error errinfo:{}", xmErrInfo.errCode);
                    listener.onErr(xmErrInfo);
                } else {
                    logger.debug("@native_xmSetPtzGuard success ");
                    listener.onSuc();
                }
                ptzGuardSetTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetApPsw(final String psw, @NonNull final OnXmSimpleListener listener) {
        if (apPswTask != null && !apPswTask.isDone()) {
            listener.onErr(new XmErrInfo(177, 500001, "task already running"));
            return false;
        }

        apPswTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                boolean res = sysApi.native_xmSetApPsw(mDeviceId, psw);
                if (res) {
                    listener.onSuc();
                    logger.debug("@native_xmSetApPsw error success");
                } else {
                    XmErrInfo xmErrInfo = system.xmGetErrInfo();
                    listener.onErr(xmErrInfo);
                    logger.info("@native_xmSetApPsw error errinfo:{}", xmErrInfo.errCode);
                }
                apPswTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmUpdateCloudInfoFromServer(final OnXmListener<XmCloudeOrderInfo> listener) {
        if (serverUpdateTask != null && !serverUpdateTask.isDone()) {
            listener.onErr(new XmErrInfo(144, 500001, "task already running"));
            return false;
        }
        serverUpdateTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                XmCloudeOrderInfo res = sysApi.native_xmRemindCloudOrderToServer(cameraId);
                if (res == null) {
                    if (listener != null) {
                        listener.onErr(system.xmGetErrInfo());
                    }
                } else {
                    if (listener != null) {
                        int i = (int) (System.currentTimeMillis() / 1000);
                        if (res.getOrder_end_time() < i) {
                            res.setCloud_provider_id(0);
                            res.setOrder_start_time(-1);
                            res.setOrder_end_time(-1);
                        }
                        if (res.getCloud_provider_id() != 0)
                            VersionPrefs.putString("cloud_order_in_sp_" + mDeviceId + "-" + DeviceManager.getInstance().xmGetCurAccount().getmUserId(), res.toString());
                        listener.onSuc(res);
                    }
                }
            }
        });
        return true;
    }


    @Override
    public void xmMemSates() {
        if (memState == null) {
            memState = new MemState();
        }
        memState.config = cacheInfo;
        memState.allConfigLoaded = allConfigLoaded;
        memState.configFailures = configFailures;
        memState.volumeSwitchs = volumeSwitchCache;
        memState.extraSwitchs = extraSwitchCache;
        memState.volumeValues = volumeValueCache;
        memState.ledBright = ledBrightCache;

    }

    @Override
    public boolean xmRecoverMemStates() {
        if (memState == null) {
            return false;
        }
        cacheInfo = memState.config;
        allConfigLoaded = memState.allConfigLoaded;
        volumeSwitchCache = memState.volumeSwitchs;
        extraSwitchCache = memState.extraSwitchs;
        volumeValueCache = memState.volumeValues;
        ledBrightCache = memState.ledBright;

        return true;
    }

    @Override
    public boolean xmRecoverMemState(XmInfoCacheState type) {
        if (memState == null) {
            return false;
        }
        switch (type) {
            case InstallState:
            case WifiInfo:
            case Language:
            case Timezone:
            case TfCardInfo:
            case AlarmSwitch:
            case MotionParam:
            case Encryption:
                cacheInfo = memState.config;
                break;
            case VolumSwitchs:
                volumeSwitchCache = memState.volumeSwitchs;
                break;
            case VolumValues:
                volumeValueCache = memState.volumeValues;
                break;
            case ExtraSwitchs:
                extraSwitchCache = memState.extraSwitchs;
                break;
            case LedBright:
                ledBrightCache = memState.ledBright;
                break;
            case ALL:
                xmRecoverMemStates();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void xmClearMem() {
        memState = null;
    }

    @Override
    public void xmRegisterCacheStateChangeListener(XmInfoCacheState type, OnCacheStateChangedListener listener) {
        ArrayList<OnCacheStateChangedListener> listeners;
        listeners = cacheStateListeners.get(type);
        if (listeners == null) {
            listeners = new ArrayList<OnCacheStateChangedListener>();
            listeners.add(listener);
            cacheStateListeners.put(type, listeners);
        } else {
            listeners.add(listener);
        }
    }

    @Override
    public void xmUnregisterCacheStateChangeListener(XmInfoCacheState type, OnCacheStateChangedListener listener) {
        ArrayList<OnCacheStateChangedListener> listeners;
        listeners = cacheStateListeners.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs on the background task that changed the cache, after the change and before that task's
     * own listener. Listeners receive only the device id and must query the manager for the new
     * value.
     */
    private void notifyCacheStateChanged(XmInfoCacheState type) {
        ArrayList<OnCacheStateChangedListener> listeners;
        listeners = cacheStateListeners.get(type);
        if (listeners != null) {
            for (OnCacheStateChangedListener l : listeners) {
                l.onCacheStateChanged(mDeviceId);
            }
        }
    }

    @Override
    public void xmResetCacheState(XmInfoCacheState type) {
        switch (type) {
            case InstallState:
                cacheInfo.setInstallState(null);
                break;
            case WifiInfo:
                cacheInfo.setWifi(null);
                break;
            case Language:
                cacheInfo.setLanguageType(null);
                break;
            case Timezone:
                cacheInfo.setZoneType(null);
                break;
            case TfCardInfo:
                cacheInfo.setTfCard(null);
                break;
            case AlarmSwitch:
                cacheInfo.setAlarmSwitch(null);
                break;
            case MotionParam:
                cacheInfo.setMotionParam(null);
                break;
            case Encryption:
                cacheInfo.setEncryption(null);
                break;
            case VolumSwitchs:
                volumeSwitchCache = null;
                break;
            case VolumValues:
                volumeValueCache = null;
                break;
            case ExtraSwitchs:
                extraSwitchCache = null;
                break;
            case LedBright:
                ledBrightCache = null;
                break;
            case CloudOrder:
                cloudOrderCache = null;
                break;
            case ALL:
                xmResetCacheStates();
                break;
            default:
                break;
        }
    }

    @Override
    public void xmResetCacheStates() {
        cacheInfo = new XmAllConfigInfo();
        allConfigLoaded = false;
        configFailures = 0;
        volumeSwitchCache = null;
        extraSwitchCache = null;
        volumeValueCache = null;
        ledBrightCache = null;
        cloudOrderCache = null;
        cloudCredentialCache = null;
    }

    /**
     * Mirror of the manager's cache fields, filled by `xmMemSates`. The `configFailures` value is
     * stored here.
     */
    private class MemState {
        private XmAllConfigInfo config = new XmAllConfigInfo();
        private boolean allConfigLoaded = false;
        private int configFailures = 0;
        private HashMap<TipVolumeType, Boolean> volumeSwitchs = null;
        private HashMap<ExtraType, Boolean> extraSwitchs = null;
        private HashMap<VolumeValueType, Integer> volumeValues = null;
        private XmLedBright ledBright = null;
    }

    @Override
    public boolean xmGetCloudCredentialInfo(OnXmListener<XmCloudCredentialInfo> listener, Time startTime) {
        return xmGetCloudCredentialInfo(listener, startTime, false);
    }

    @Override
    public boolean xmGetCloudCredentialInfo(final OnXmListener<XmCloudCredentialInfo> listener, final Time toTime, boolean isClear) {
        Logger2.info("AAAAAEEEEE", "toTime.time:" + toTime.toMillis(false));
        if (credentialTask != null && !credentialTask.isDone()) {
            listener.onErr(new XmErrInfo(144, 500001, "task already running"));
            return false;
        }
        // use the cached credential while it is still valid for the requested time
        if (cloudCredentialCache != null
                && !isClear
                && cloudCredentialCache.getCredential_lose_time() > (System.currentTimeMillis() / 1000)
                && cloudCredentialCache.getCredential_lose_time() < cloudCredentialCache.getEffective_video_end_time()
                && (toTime.toMillis(false) / 1000) > cloudCredentialCache.getEffective_video_start_time()
                && (toTime.toMillis(false) / 1000) < cloudCredentialCache.getEffective_video_end_time()
                && listener != null) {
            CallerLogger.debug("AAAAA get CloudCredentialInfo from cache!");
            Logger2.info("AAAAAEEEEE", "get CloudCredentialInfo from cache!");
            listener.onSuc(cloudCredentialCache);
            return true;
        }
        credentialTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                CallerLogger.debug("AAAAA begin download CloudCredentialInfo!");
                Logger2.info("AAAAAEEEEE", "begin download CloudCredentialInfo!");
                // The requested time goes to the device in epoch seconds. A successful result is
                // cached only when a listener is present, and the handle is left for `isDone()` to
                // release.
                XmCloudCredentialInfo info = sysApi.native_xmGetCloudCredentialInfo(mDeviceId, (int) (toTime.toMillis(false) / 1000));
                if (info == null) {
                    if (listener != null) listener.onErr(system.xmGetErrInfo());
                } else {
                    if (listener != null) {
                        listener.onSuc(info);
                        cloudCredentialCache = info;
                    }
                }
            }
        });
        return true;
    }


}

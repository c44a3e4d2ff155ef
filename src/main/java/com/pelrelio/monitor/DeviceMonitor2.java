/*
 * Keeps an in-memory list of camera items in step with the device system and the local device
 * database, and tells observers whenever the whole list or a single item changes. onInit registers
 * one set of listeners for device add, delete, rename and online events, database changes, manager
 * connection changes, upgrade results, invites and two broadcasts, and onDestroy removes them
 * again. Full and brief refreshes reload the list, carry runtime state from old items onto new
 * ones, start an online poll for every device and re-sort with online devices first. Alarm switch
 * state is read and written per camera through its info manager, using one of three request styles
 * chosen by firmware support. Lookups hold the static devicesLock, and the public getters return
 * CopyUtils.copy results instead of the live items.
 */
package com.pelrelio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelrelio.R;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.model.CameraItem;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.log.AppLog;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmDeviceBriefInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.model.XmInvite;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnCacheStateChangedListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.CopyUtils;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.ObservableSource;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.timer.DelayedTask;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DeviceMonitor2 extends MonitorBase implements DeviceMonitor, ObservableSource {
    /**
     * Created in onInit and set to null in onDestroy. It posts the delayed retries for online
     * polling and alarm-state reads, which is why pollOnline's error path checks it for null
     * before posting.
     */
    private WeakHandler<DeviceMonitor2> handler;

    /**
     * Created and registered with the event distributor in onInit and unregistered in onDestroy.
     * It handles upgrade success and failure for every camera.
     */
    private UpgradeResultListener uploadResultListener;
    /**
     * Obtained in onInit. The monitor registers its DeviceEventListener on it, so database inserts
     * and updates flow back into the matching items.
     */
    private IDeviceDao deviceDao;

    /**
     * Carries one device and the number of online-state queries already made for it through the
     * pollOnline retry chain. Each new instance starts at zero, so every call site that creates
     * one gives the device a fresh budget of queries.
     */
    private class PendingOnlineCheck {
        XmDevice device;
        int retryCount;

        PendingOnlineCheck(XmDevice dev) {
            device = dev;
        }
    }

    /**
     * Watches one camera's firmware upgrade. UpgradingReceiver creates one per camera and stores
     * it in upgradeTimers, and an upgrade result or a new start broadcast for the same camera
     * cancels and removes it.
     */
    private class UpgradeTimer extends DelayedTask {
        int tickCount;
        int cameraId;
        boolean notified;

        public UpgradeTimer() {
            super(true);
        }

        @Override
        public void onTick() {
            // Once tickCount reaches maxUpgradeTicks, every later tick marks the item as timed out
            // again, but observers are told only once. For example, with 180 as the limit, ticks
            // 180, 181 and 182 all set the flag while only tick 180 notifies. The item is looked
            // up on each tick, so a camera that has been removed meanwhile is simply skipped.
            tickCount++;
            if (tickCount >= maxUpgradeTicks) {
                CameraItem item = findDevice(cameraId);
                if (item != null) {
                    item.setUpgradeTimeout(true);
                }
                if (!notified) {
                    AppLog.log("AAAAA ====mynotifyObservers====9");
                    notifyDevicesChanged();
                    notified = true;
                }
            }
        }

        public void setCameraId(int id) {
            this.cameraId = id;
        }
    }

    /**
     * Orders CameraItem objects with every online item ahead of every offline one. Items with the
     * same online state are ordered by device name using an English-locale collator, so the order
     * follows English collation rules rather than raw character codes.
     */
    private class DeviceComparator implements Comparator {
        private RuleBasedCollator collator = null;

        public DeviceComparator() {
            collator = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            CameraItem lItem = (CameraItem) lhs;
            CameraItem rItem = (CameraItem) rhs;
            // The collation keys only serve to hand back their source strings, which the collator
            // then compares directly.
            CollationKey sourceKey1 = collator.getCollationKey(lItem.getDevice().getmName());
            CollationKey sourceKey2 = collator.getCollationKey(rItem.getDevice().getmName());

            // Example: an online "Garage" against an offline "Attic" gives -1, so Garage sorts
            // first even though its name would come later alphabetically. Two online items, or two
            // offline items, fall through to the name comparison.
            if (!lItem.isOnline() && rItem.isOnline()) {
                return 1;
            } else if (lItem.isOnline() && !rItem.isOnline()) {
                return -1;
            } else if (lItem.isOnline() && rItem.isOnline()) {
                return collator.compare(sourceKey1.getSourceString(), sourceKey2.getSourceString());
            } else if (!lItem.isOnline() && !rItem.isOnline()) {
                return collator.compare(sourceKey1.getSourceString(), sourceKey2.getSourceString());
            }
            return 0;
        }
    }

    /**
     * Static, so one lock is shared by every instance of the monitor. It guards iteration,
     * insertion, removal and sorting of devices. findDevice takes this lock itself, and because
     * Java monitors are reentrant it can also be called inside a block that already holds the
     * lock, as onDevAdd and registerCacheListeners do.
     */
    private static final Object devicesLock = new Object();

    /**
     * One object receives database change, online state, delete, rename and add events. Its three
     * pending fields remember the most recently added camera for the grace period that
     * onOnlineStateChanged applies to it.
     */
    private class DeviceEventListener implements IDeviceDao.OnDevDbChangeListener, XmSysEvent.OnDevOnlineStateListener,
            XmSysEvent.OnDevDeleteListener, XmSysEvent.OnDevRenameListener, XmSysEvent.OnDevAddListener {
        /**
         * Set by onDevAdd and cleared when the pending camera reports online, or when it reports
         * offline more than 10000 ms after being added. mPendingCameraId holds that camera's id
         * and mLastRefreshTime the time it was added.
         */
        private boolean mPendingRefresh = false;
        private int mPendingCameraId = 0;
        private long mLastRefreshTime = 0;

        @Override
        public void onDbInsert(DbXmDevice device) {
            // applyDbDevice copies the thumbnail path, use frequency and screen band flag from the
            // row into the matching item, ignoring rows for unknown cameras. Observers then get a
            // single-item notification, but only if the camera is in the list.
            applyDbDevice(device);
            CameraItem item = findDevice(device.getCameraId());
            if (item != null) {
                AppLog.log("AAAAA ====mynotifyObservers====27");
                notifyDeviceChanged(CopyUtils.copy(item));
            }
        }

        @Override
        public void onDbUpdate(DbXmDevice device) {
            applyDbDevice(device);
            CameraItem item = findDevice(device.getCameraId());
            if (item != null) {
                AppLog.log("AAAAA ====mynotifyObservers====28");
                notifyDeviceChanged(CopyUtils.copy(item));
            }
        }

        @Override
        public void onDbDelete(DbXmDevice device) {

        }

        @Override
        public void onDevDelete(int cameraId) {
            // The snapshot file is <camera dir>/<cameraId>.jpg under the current account's user
            // name. It is deleted before the item is looked up, so the file goes even when the id
            // is not in the list.
            File f = new File(CacheDirUtil.getCameraDir(DeviceMonitor2.this.xmSystem.xmGetCurAccount().getmUsername(), cameraId) + File
                    .separator + cameraId + ".jpg");
            if (f.exists()) {
                f.delete();
            }
            AppLog.log("XmDeviceMonitor----------onDelete---{}", cameraId);
            CameraItem item = findDevice(cameraId);
            if (item != null) {
                synchronized (devicesLock) {
                    devices.remove(item);
                }
                AppLog.log("AAAAA ====mynotifyObservers====30");
                notifyDevicesChanged();
                AppLog.log("XmDeviceMonitor----------onDelete---notify");
            }
            DeviceMonitor2.this.unregisterCacheListener(cameraId);
        }

        @Override
        public void onOnlineStateChanged(final int cameraId, boolean online) {
            // The comparator is created lazily and shared with sortDevices and updateDeviceTime,
            // so whichever of them runs first creates it.
            if (DeviceMonitor2.this.comparator == null) {
                DeviceMonitor2.this.comparator = new DeviceComparator();
            }
            final CameraItem item = findDevice(cameraId);
            if (item != null) {
                DeviceMonitor2.this.onlineStates.put(item.getDevice().getmCameraId(), false);
                // A freshly added device may report offline for a while; keep polling for up to 10 s
                if (this.mPendingRefresh && cameraId == mPendingCameraId) {
                    if (!online) {
                        if (System.currentTimeMillis() - mLastRefreshTime > 10000) {
                            mLastRefreshTime = 0;
                            mPendingRefresh = false;
                            mPendingCameraId = 0;
                        } else {
                            // The delayed poll builds a new PendingOnlineCheck, so each offline
                            // report during the grace period restarts the retry count at zero.
                            DeviceMonitor2.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceMonitor2.this.pollOnline(new PendingOnlineCheck(item.getDevice()));
                                }
                            }, 1000);
                        }
                        return;
                    } else {
                        mLastRefreshTime = 0;
                        mPendingRefresh = false;
                        mPendingCameraId = 0;
                    }
                }
                // The reported state is stored first. The restart check below may then override
                // it, so both the item and the local variable agree before the alarm refresh and
                // the sort.
                item.setOnline(online);
                // Within two minutes of a restart the device is still treated as offline
                if (System.currentTimeMillis() - item.getRestartTime() <= 2 * 60 * 1000) {
                    item.setOnline(false);
                    online = false;
                }
                // Only a camera that is still online after the restart check gets an alarm-state
                // read. originalIgnoreCache is false here, so refreshAlarmStateRetry skips the
                // read if it already queried this camera within the last 60000 ms.
                if (online) {
                    DeviceMonitor2.this.bindDeviceCallback(cameraId, null, true, false);
                }
                synchronized (devicesLock) {
                    for (CameraItem c : devices) {
                        Boolean onlineState = onlineStates.get(c.getDevice().getmCameraId());
                        if (onlineState != null && onlineState) {
                            break;
                        }
                    }
                    // The list is sorted while the lock is held, then a single whole-list
                    // notification is sent after the lock is released.
                    Collections.sort(devices, DeviceMonitor2.this.comparator);
                }
                Logger2.debug("AAAAAEEEEE", "====mynotifyObservers====32 " + cameraId + "  " + online);
                AppLog.log("AAAAA ====mynotifyObservers====32 " + cameraId + "  " + online);
                notifyDevicesChanged();
            }
        }

        @Override
        public void onDevAdd(XmDevice device) {
            // The camera is marked as pending, so that offline reports in the next 10 s trigger
            // re-polling instead of marking the item offline. A new item, offline, with empty
            // version and thumbnail, zero use frequency and screen band false, is added only if no
            // item already has this id, so a duplicate add event does not create a second entry.
            this.mPendingRefresh = true;
            this.mLastRefreshTime = System.currentTimeMillis();
            this.mPendingCameraId = device.getmCameraId();
            synchronized (devicesLock) {
                if (DeviceMonitor2.this.findDevice(device.getmCameraId()) == null) {
                    devices.add(new CameraItem(device, false, "", "", 0, false));
                }
            }
            AppLog.log("AAAAA ====mynotifyObservers====31");
            notifyDevicesChanged();
            // The poll starts after observers have seen the new item. registerCacheListener finds
            // the item that was just inserted, so the AlarmSwitch cache listener is attached to
            // the new camera.
            DeviceMonitor2.this.pollOnline(new PendingOnlineCheck(device));
            registerCacheListener(device.getmCameraId());
        }

        @Override
        public void onDevRename(XmRenameDev renameDev) {
            // The name is changed on the live item inside the list. The second lookup returns that
            // same item, and observers then receive CopyUtils.copy of it.
            CameraItem item = findDevice(renameDev.getCameraId());
            if (item != null) {
                item.getDevice().setmName(renameDev.getNewName());
                final CameraItem item2 = findDevice(renameDev.getCameraId());
                if (item2 != null) {
                    AppLog.log("AAAAA ====mynotifyObservers====29");
                    notifyDeviceChanged(CopyUtils.copy(item2));
                }
            }
        }
    }

    /**
     * Any connect or disconnect triggers sortDevices. While disconnected, pollOnline returns false
     * without sending a query, so the call then only re-sorts the list.
     */
    private class ConnectStateListener implements OnXmMgrConnectStateChangeListener {
        @Override
        public void onChange(boolean connected) {
            sortDevices();
        }

    }

    private class UpgradingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to camera id 0 and upgrading false. Any existing timer for
            // the camera is cancelled and replaced, so upgradeTimers holds at most one timer per
            // camera. A new timer is started whatever the camera_is_upgrading value is.
            if (intent.getAction().equals("com.pelrelio.camera.start.upgrading")) {
                final int id = intent.getIntExtra("device_camera_id", 0);
                final boolean isUpgrading = intent.getBooleanExtra("camera_is_upgrading", false);

                final CameraItem p = findDevice(id);
                if (p != null) {
                    p.setUpgrading(isUpgrading);
                    AppLog.log("AAAAA ====mynotifyObservers====1");
                    notifyDevicesChanged();
                }
                if (upgradeTimers.get(id) != null) {
                    upgradeTimers.get(id).cancel();
                    upgradeTimers.remove(id);
                }
                UpgradeTimer ut = new UpgradeTimer();
                ut.setCameraId(id);
                upgradeTimers.put(id, ut);
                ut.start(1000, true);
            }
        }
    }

    /**
     * Both result callbacks clear the upgrading and timeout flags, notify observers, broadcast
     * com.pelrelio.camera.upgrade_result with the boolean extra camera_upgrading_result, and
     * cancel and remove the camera's timer. A result for a camera not in the list is ignored
     * entirely, including its timer.
     */
    private class UpgradeResultListener implements XmSysEvent.OnInviteUpAckListener {
        @Override
        public void onUpgradeFailed(int cameraId, int error) {
            CameraItem item = findDevice(cameraId);
            if (item != null) {
                item.setUpgrading(false);
                item.setUpgradeTimeout(false);
                AppLog.log("AAAAA ====mynotifyObservers====3");
                notifyDevicesChanged();
                Intent intent = new Intent();
                intent.putExtra("camera_upgrading_result", false);
                intent.setAction("com.pelrelio.camera.upgrade_result");
                DeviceMonitor2.this.appContext.sendBroadcast(intent);
                // Only the failure path shows a toast. It uses the application context because
                // this runs outside any activity.
                ToastUtils.showShort(DeviceMonitor2.this.appContext.getApplicationContext(),
                        R.string.upgrade_failure);
                if (upgradeTimers.get(cameraId) != null) {
                    upgradeTimers.get(cameraId).cancel();
                    upgradeTimers.remove(cameraId);
                }
            }
        }

        @Override
        public void onUpgradeSuccess(final int cameraId) {
            final CameraItem item = findDevice(cameraId);
            if (item != null) {
                // The stored version is cleared because the firmware has changed. InviteListener
                // sets it again once an invite arrives carrying a non-empty software version. The
                // camera's info manager cache states are also reset here.
                item.setVersion(null);
                item.setUpgrading(false);
                item.setUpgradeTimeout(false);
                AppLog.log("AAAAA ====mynotifyObservers====2");
                notifyDevicesChanged();
                final Intent intent = new Intent();
                intent.putExtra("camera_upgrading_result", true);
                intent.setAction("com.pelrelio.camera.upgrade_result");
                DeviceMonitor2.this.appContext.sendBroadcast(intent);
                if (DeviceMonitor2.this.xmSystem != null) {
                    final IXmInfoManager info = DeviceMonitor2.this.xmSystem.xmGetInfoManager(cameraId);
                    if (info != null) {
                        info.xmResetCacheStates();
                    }
                }
                if (upgradeTimers.get(cameraId) != null) {
                    upgradeTimers.get(cameraId).cancel();
                    upgradeTimers.remove(cameraId);
                }
            }
        }

        @Override
        public void onUpgradeProgress(int cameraId, int progress) {
        }
    }

    /**
     * Stores the software version from an invite on the matching item. Invites with a null or
     * empty version, or for unknown cameras, change nothing and send no notification.
     */
    private class InviteListener implements XmSysEvent.OnInviteListener {
        @Override
        public void onInvite(XmInvite invite) {
            Logger2.info("XmDeviceMonitor", "---onInvite-- " + invite.getmDeviceId() + " version:" + invite.getmSoftwareVersion());
            CameraItem item = findDevice(invite.getmDeviceId());
            if (item != null && !TextUtils.isEmpty(invite.getmSoftwareVersion())) {
                item.setVersion(invite.getmSoftwareVersion());
                AppLog.log("AAAAA ====mynotifyObservers====4");
                notifyDevicesChanged();
            }
        }
    }

    /**
     * Obtained from the device manager in onInit. Every system event listener is registered on it
     * there and unregistered from it in onDestroy.
     */
    private IXmSysEventDistributor sysEventDistributor;

    private DeviceEventListener deviceEventListener = new DeviceEventListener();
    private OnXmMgrConnectStateChangeListener connectStateListener = new ConnectStateListener();
    private UpgradingReceiver upgradingReceiver = new UpgradingReceiver();
    private InviteListener inviteListener = new InviteListener();
    /**
     * Guards onInit and onDestroy so their registration and unregistration bodies run once per
     * start. isStarted reports it.
     */
    private boolean started = false;
    private DeviceComparator comparator;

    /**
     * The number of UpgradeTimer ticks after which a running upgrade is flagged as timed out.
     */
    int maxUpgradeTicks = 180;
    /**
     * Maps camera id to its running UpgradeTimer. Entries are added by UpgradingReceiver and
     * removed either on an upgrade result or when a new start broadcast replaces them.
     */
    private HashMap<Integer, DelayedTask> upgradeTimers = new HashMap<>();
    private IXmSystem xmSystem;

    /**
     * One shared listener is registered for the AlarmSwitch cache state on every camera's info
     * manager. A change re-reads the alarm state with originalIgnoreCache true, which bypasses the
     * 60 s throttle, and with ignoreCache false, so the cache state is not reset before the read.
     */
    private OnCacheStateChangedListener mAlertStateListener = new OnCacheStateChangedListener() {
        @Override
        public void onCacheStateChanged(int cameraId) {
            bindDeviceCallback(cameraId, null, false, true);
        }
    };

    /**
     * Started in onInit with 2 * 60 * 1000 as its interval argument and cancelled in onDestroy.
     * Each tick runs refreshBrief, which returns early if the last recorded refresh was less than
     * 5 s ago.
     */
    private DelayedTask mAlarmSwitchRefreshTask = new DelayedTask(true) {
        @Override
        public void onTick() {
            refreshBrief();
        }
    };

    /**
     * Receives com.xm.alarmswitchchange broadcasts. An intent without a cameraId extra yields 0
     * and is dropped; any other id triggers a forced alarm-state read.
     */
    private BroadcastReceiver alarmSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cameraId = intent.getIntExtra("cameraId", 0);
            Logger2.info("AlarmSwitchOnChange", "onReceive cameraId:" + cameraId);
            if (cameraId == 0) {
                return;
            }
            bindDeviceCallback(cameraId, null, false, true);
        }
    };

    private void applyDbDevice(DbXmDevice dbXmDevice) {
        final CameraItem p = findDevice(dbXmDevice.getCameraId());
        if (p != null) {
            p.setThumbnailPath(dbXmDevice.getTinyImgFilePath());
            p.setUseFreq((int) dbXmDevice.getUseFreq());
            p.setScreenBand(dbXmDevice.isScreenBand());
        }
    }

    /**
     * The live item list. The constructor sets it from CopyUtils.copy of the cached list, and
     * mergeDevices later replaces it as a whole, which is why many methods check it for null.
     */
    private List<CameraItem> devices;

    /**
     * The application context, taken in the constructor, so that receivers are registered and
     * unregistered on the same object.
     */
    private Context appContext;

    /**
     * Set in onDestroy and never cleared. Once set, refreshAlarmStateRetry and
     * bindDeviceCallbackFlagged return at once, so pending retries stop.
     */
    private boolean destroyed = false;

    /**
     * Reads one camera's alarm switch state by first requesting the firmware version and then
     * picking one of three read calls. ignoreCache resets the AlarmSwitch cache state before the
     * read. originalIgnoreCache bypasses the 60 s throttle and is passed unchanged into retries,
     * which always pass ignoreCache false. A failed alarm read is retried after 3000 ms while the
     * item is online and retry is below 2, so one call makes at most three reads. A failed version
     * read is not retried.
     */
    private void refreshAlarmStateRetry(final int cameraId, final ErrorCallback callback, boolean ignoreCache, boolean originalIgnoreCache, final int retry) {
        if (this.destroyed) {
            return;
        }
        final CameraItem item = findDevice(cameraId);
        // Items whose owner type is 2 are never queried, and neither are unknown ids.
        if (item == null || item.getDevice().getmOwnerType() == 2) {
            return;
        }
        // Without a forced refresh the alarm state is queried at most once a minute
        if (!originalIgnoreCache && System.currentTimeMillis() - item.getAlarmTime() < 60000) {
            return;
        }
        final IXmInfoManager info = this.xmSystem.xmGetInfoManager(cameraId);
        if (ignoreCache) {
            info.xmResetCacheState(XmInfoCacheState.AlarmSwitch);
        }
        info.xmGetCameraVersion(new OnXmListener() {
            public void handleVersion(String version) {
                // Feature 5 is tested before feature 3, so firmware that passes both checks takes
                // this first branch.
                if (FirmwareVersionChecker.isFirmwareSupported(5, version)) {
                    info.xmGetSwitchAlarmState(new OnXmListener() {
                        public void handleAlarm(XmAlarmInfo ai) {
                            // Mapping: a null info or mode gives -1. Otherwise the state starts at
                            // 1 and the alarm time is stamped. A non-zero mode[0] or mode[1] gives
                            // 0, and a non-zero mode[3] also gives 0 when the camera has
                            // Feature_FireSmart. For example, mode {2,0,0,0} gives 0, while
                            // {0,0,0,1} without the feature gives 1. The mode array must have at
                            // least four entries.
                            if (ai == null || ai.getMode() == null) {
                                item.setAlarmState(-1);
                            } else {
                                item.setAlarmState(1);
                                item.setAlarmTime(System.currentTimeMillis());
                                if (ai.getMode()[0] != 0 || ai.getMode()[1] != 0) {
                                    item.setAlarmState(0);
                                }
                                if (ai.getMode()[3] != 0 && DeviceMonitor2.this.xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId)) {
                                    item.setAlarmState(0);
                                }
                            }
                            AppLog.log("AAAAA ====mynotifyObservers====18");
                            notifyDeviceChanged(CopyUtils.copy(item));
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            // Every failure reports -1 to observers. The caller's callback gets
                            // errId and errCode cast to int. Retries pass a null callback, so the
                            // caller hears of at most one error per call.
                            item.setAlarmState(-1);
                            AppLog.log("AAAAA ====mynotifyObservers====17");
                            notifyDeviceChanged(CopyUtils.copy(item));
                            if (callback != null) {
                                callback.handleError((int) err.errId, (int) err.errCode);
                            }
                            if (item.isOnline() && retry < 2) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshAlarmStateRetry(cameraId, null, false, originalIgnoreCache, retry + 1);
                                    }
                                }, 3000);
                            }
                        }

                        @Override
                        public void onSuc(Object o) {
                            handleAlarm((XmAlarmInfo) o);
                        }
                    });
                } else if (FirmwareVersionChecker.isFirmwareSupported(3, version)) {
                    info.xmGetSwitchAlarmState(new OnXmListener() {
                        public void handleAlarm(XmAlarmInfo ai) {
                            // This gives the same mapping as the feature 5 branch, written as
                            // nested conditions. The alarm time is stamped in each non-null case.
                            if (ai == null || ai.getMode() == null) {
                                item.setAlarmState(-1);
                            } else if (ai.getMode()[0] == 0 && ai.getMode()[1] == 0) {
                                if (ai.getMode()[3] != 0 && DeviceMonitor2.this.xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId)) {
                                    item.setAlarmState(0);
                                    item.setAlarmTime(System.currentTimeMillis());
                                } else {
                                    item.setAlarmState(1);
                                    item.setAlarmTime(System.currentTimeMillis());
                                }
                            } else {
                                item.setAlarmState(0);
                                item.setAlarmTime(System.currentTimeMillis());
                            }
                            AppLog.log("AAAAA ====mynotifyObservers====20");
                            notifyDeviceChanged(CopyUtils.copy(item));
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            item.setAlarmState(-1);
                            AppLog.log("AAAAA ====mynotifyObservers====19");
                            notifyDeviceChanged(CopyUtils.copy(item));
                            if (callback != null) {
                                callback.handleError((int) err.errId, (int) err.errCode);
                            }
                            if (item.isOnline() && retry < 2) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshAlarmStateRetry(cameraId, null, false, originalIgnoreCache, retry + 1);
                                    }
                                }, 3000);
                            }
                        }

                        @Override
                        public void onSuc(Object o) {
                            handleAlarm((XmAlarmInfo) o);
                        }
                    });
                } else {
                    // For firmware without either feature, a non-zero state gives 0 and a zero
                    // state gives 1. So in every branch 0 means the switch is on, matching what
                    // bindDeviceCallbackFlagged stores after enabling.
                    info.xmGetAlarmSwitchState(new OnXmListener() {
                        public void handleAlarm(XmAlarmInfo o) {
                            if (o == null) {
                                item.setAlarmState(-1);
                            } else if (o.getState() != 0) {
                                item.setAlarmState(0);
                                item.setAlarmTime(System.currentTimeMillis());
                            } else {
                                item.setAlarmState(1);
                                item.setAlarmTime(System.currentTimeMillis());
                            }
                            AppLog.log("AAAAA ====mynotifyObservers====22");
                            notifyDeviceChanged(CopyUtils.copy(item));
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            Logger2.info("AlarmState", "##refreshAlarmState onErr cameraId:" + cameraId + " errcode:" + err.errCode);
                            item.setAlarmState(-1);
                            AppLog.log("AAAAA ====mynotifyObservers====21");
                            notifyDeviceChanged(CopyUtils.copy(item));
                            if (callback != null) {
                                callback.handleError((int) err.errId, (int) err.errCode);
                            }
                            if (item.isOnline() && retry < 2) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshAlarmStateRetry(cameraId, null, false, originalIgnoreCache, retry + 1);
                                    }
                                }, 3000);
                            }
                        }

                        @Override
                        public void onSuc(Object o) {
                            handleAlarm((XmAlarmInfo) o);
                        }
                    });
                }
            }

            // A failed version read marks the state -1, notifies observers and calls the callback,
            // but schedules no retry.
            @Override
            public void onErr(XmErrInfo err) {
                item.setAlarmState(-1);
                AppLog.log("AAAAA ====mynotifyObservers====16");
                notifyDeviceChanged(CopyUtils.copy(item));
                if (callback != null) {
                    callback.handleError((int) err.errId, (int) err.errCode);
                }
            }

            @Override
            public void onSuc(Object o) {
                handleVersion((String) o);
            }
        });
    }

    /**
     * The item is looked up through getDeviceByCameraId, so ids not in devices are ignored.
     * xmSystem must already be set. registerCacheListeners checks this, while the other callers
     * run after onInit has set it.
     */
    private void registerCacheListener(final int cameraId) {
        CameraItem item = getDeviceByCameraId(cameraId);
        if (item != null) {
            IXmInfoManager info = this.xmSystem.xmGetInfoManager(item.getDevice().getmCameraId());
            if (info != null) {
                info.xmRegisterCacheStateChangeListener(XmInfoCacheState.AlarmSwitch, this.mAlertStateListener);
            }
        }
    }

    /**
     * Unlike registration, this tolerates a null xmSystem. It does nothing for an id that is no
     * longer in devices.
     */
    private void unregisterCacheListener(final int cameraId) {
        CameraItem item = getDeviceByCameraId(cameraId);
        if (item != null && this.xmSystem != null) {
            IXmInfoManager info = this.xmSystem.xmGetInfoManager(item.getDevice().getmCameraId());
            if (info != null) {
                info.xmUnregisterCacheStateChangeListener(XmInfoCacheState.AlarmSwitch, this.mAlertStateListener);
            }
        }
    }

    /**
     * The order matters. onInit sets xmSystem and the handler, and only then can
     * registerCacheListeners attach the AlarmSwitch listener to each cached camera.
     */
    public DeviceMonitor2(List<CameraItem> cached, Context context) {
        devices = CopyUtils.copy(cached);
        this.appContext = context.getApplicationContext();
        Logger2.info("DevMonitor", "XmDeviceMonitor construct " + this.appContext);
        onInit();
        registerCacheListeners();
    }

    /**
     * Passes the camera id as the notification argument; it is used only by notifyAccountError
     * with 10000. Like the other two notify methods it is synchronized on this, so setChanged and
     * notifyObservers pairs from different threads do not interleave.
     */
    private synchronized void notifyCameraChanged(int cameraId) {
        Logger2.debug("AAAAAEEEEEE", "====mynotifyObservers====3 " + Logger2.getCallStack());
        setChanged();
        notifyObservers(cameraId);
    }

    /**
     * Holds devicesLock for the whole loop. Each registerCacheListener call re-enters the same
     * lock through getDeviceByCameraId, which the reentrant monitor allows.
     */
    private void registerCacheListeners() {
        synchronized (devicesLock) {
            if (devices != null && xmSystem != null) {
                for (CameraItem device : devices) {
                    registerCacheListener(device.getDevice().getmCameraId());
                }
            }
        }
    }

    private void unregisterCacheListeners() {
        synchronized (devicesLock) {
            if (devices != null) {
                for (CameraItem device : devices) {
                    unregisterCacheListener(device.getDevice().getmCameraId());
                }
            }
        }
    }

    /**
     * Called when a full or brief refresh fails with error code 1200 or 1202, instead of
     * re-sorting the old list.
     */
    private void notifyAccountError() {
        AppLog.log("AAAAA ====mynotifyObservers====24");
        notifyCameraChanged(10000);
    }

    /**
     * Returns false only when there is no list. Each device gets a new online poll, with its own
     * retry budget, while the lock is held. The sort that follows uses the online flags as they
     * stand, not the results of those polls.
     */
    private boolean sortDevices() {
        if (devices == null) {
            return false;
        }
        synchronized (devicesLock) {
            Iterator iterator = devices.iterator();

            while (iterator.hasNext()) {
                CameraItem item = (CameraItem)iterator.next();
                pollOnline(new PendingOnlineCheck(item.getDevice()));
            }

            if (comparator == null) {
                comparator = new DeviceComparator();
            }
            Collections.sort(devices, comparator);
        }
        return true;
    }

    /**
     * A linear search that returns the live item with the first matching uuid, or null if none
     * matches. getDeviceByUuid wraps it with CopyUtils.copy.
     */
    private CameraItem findDeviceByUuid(String uuid) {
        synchronized (devicesLock) {
            Iterator iterator = devices.iterator();

            CameraItem item = null;
            while (iterator.hasNext()) {
                item = (CameraItem) iterator.next();
                if (item.getDevice().getmUuid().equals(uuid)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Returns the live item, not a copy, so the listeners in this class change items in place.
     * Unknown ids give null. The public getters check devices for null before calling it.
     */
    private CameraItem findDevice(int cameraId) {
        synchronized (devicesLock) {
            Iterator iterator = devices.iterator();

            CameraItem item = null;
            while (iterator.hasNext()) {
                item = (CameraItem) iterator.next();
                if (item.getDevice().getmCameraId() == cameraId) {
                    return item;
                }
            }
            return null;
        }
    }

    @Override
    public CameraItem getDeviceByUuid(String uuid) {
        // Returns null when there is no list. Otherwise it returns the result of CopyUtils.copy on
        // the lookup, which may itself be null for an unknown uuid.
        return devices == null ? null : CopyUtils.copy(findDeviceByUuid(uuid));
    }

    @Override
    public List<CameraItem> getDevices() {
        // Before copying, items the device manager can no longer find are removed. The i-- keeps
        // the element that shifts into the freed slot from being skipped. Example: with [A, B, C]
        // and B unknown, B is removed at i=1, i drops to 0, and the loop increment brings it back
        // to 1, where C is checked.
        List<CameraItem> result;
        synchronized (devicesLock) {
            if (devices == null) {
                result = new ArrayList<>();
            } else {
                // Drop devices that the system no longer knows about
                for (int i = 0; i < devices.size(); i++) {
                    CameraItem item = devices.get(i);
                    if (DeviceManager.getInstance().xmFindDevice(item.getDevice().getmCameraId()) == null) {
                        devices.remove(i);
                        i--;
                        AppLog.log("!!!!monitor has a dev but not found in system:{} !!!!!", item.getDevice().getmCameraId());
                    }
                }
                result = CopyUtils.copy(devices);
            }
            return result;
        }
    }

    @Override
    public void resetDevice(int cameraId) {
        CameraItem item = findDevice(cameraId);
        if (item != null) {
            item.setReset(true);
            AppLog.log("AAAAA ====mynotifyObservers====7");
            notifyDevicesChanged();
        }
    }

    @Override
    public void updateDeviceTime(int cameraId, long time) {
        CameraItem item = findDevice(cameraId);
        if (item != null) {
            item.setRestartTime(time);
            item.setOnline(false);
        }

        if (this.comparator == null) {
            this.comparator = new DeviceComparator();
        }
        Collections.sort(devices, comparator);

        AppLog.log("AAAAA ====mynotifyObservers====8");
        notifyDevicesChanged();
    }


    /**
     * A 5 s throttle shared by restartLanSearch and refreshBrief. restartLanSearch stamps it
     * before sending its request, while refreshBrief stamps it only on a matching list or on an
     * error.
     */
    private long lastRefreshTime = 0;

    /**
     * Camera id to true while a query started by pollOnline is outstanding. It is set to false
     * after an error, when the retry budget runs out, or when an online-state event arrives for
     * the camera.
     */
    HashMap<Integer, Boolean> onlineStates = new HashMap<>();

    // Queries the online state, retrying every 2 s on error for at most four attempts
    private boolean pollOnline(final PendingOnlineCheck pc) {
        // While the manager is disconnected nothing is counted or queried, and the method returns
        // false.
        if (this.xmSystem.isXmMgrConnected()) {
            pc.retryCount++;
            if (pc.retryCount >= 5) {
                onlineStates.put(pc.device.getmCameraId(), false);
                return false;
            }

            onlineStates.put(pc.device.getmCameraId(), true);
            // The return value is whatever xmGetOnlineState reports. onSuc does nothing, so a
            // successful query leaves onlineStates at true.
            return xmSystem.xmGetOnlineState(pc.device.getmCameraId(), new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo err) {
                    onlineStates.put(pc.device.getmCameraId(), false);
                    // The field is read once into a local variable so the null check and the post
                    // act on the same reference, since onDestroy sets the field to null.
                    final WeakHandler<DeviceMonitor2> h = handler;
                    if (h == null) {
                        return;
                    }
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollOnline(pc);
                        }
                    }, 2000);
                }

                @Override
                public void onSuc() {

                }
            });
        } else {
            return false;
        }
    }

    @Override
    public void bindDeviceCallback(final int cameraId, final ErrorCallback callback, boolean ignoreCache, final boolean originalIgnoreCache) {
        // The public entry point for an alarm-state read. It always starts with retry 0.
        refreshAlarmStateRetry(cameraId, callback, ignoreCache, originalIgnoreCache, 0);
    }

    @Override
    public void bindDeviceCallbackFlagged(final int cameraId, final boolean enable, final ErrorCallback callback) {
        if (!this.destroyed) {
            unregisterCacheListener(cameraId);
            final CameraItem item = findDevice(cameraId);
            if (item != null) {
                final IXmInfoManager info = this.xmSystem.xmGetInfoManager(cameraId);
                info.xmGetCameraVersion(new OnXmListener() {
                    public void handleVersion(String version) {
                        if (FirmwareVersionChecker.isFirmwareSupported(5, version)) {
                            // The mode array has 16 entries and starts as all zeros. Enabling sets
                            // mode[0] to 2, and disabling leaves mode[0], mode[1] and mode[3] at
                            // 0. Only this feature 5 branch also sends a reserve array filled with
                            // -1.
                            XmAlarmInfo ai = new XmAlarmInfo();
                            int[] mode = new int[16];
                            int[] reserve = new int[4];
                            if (enable) {
                                mode[0] = 2;
                            } else {
                                mode[0] = 0;
                                mode[1] = 0;
                                mode[3] = 0;
                            }
                            Arrays.fill(reserve, -1);
                            ai.setMode(mode);
                            ai.setReserve1(reserve);
                            info.xmSetSwitchAlarmState(ai, new OnXmSimpleListener() {
                                @Override
                                public void onErr(XmErrInfo err) {
                                    if (callback != null) {
                                        callback.handleError((int) err.errId, (int) err.errCode);
                                    }
                                    // Only error code 600013 changes the item: a state of 0 is
                                    // reverted to 1, a failure toast is shown and observers are
                                    // notified. Any other error reaches only the callback and
                                    // leaves the item as it was.
                                    if (err.errCode == 600013L) {
                                        if (item.getAlarmState() == 0) {
                                            item.setAlarmState(1);
                                        }
                                        ToastUtils.showShort(DeviceMonitor2.this.appContext, R.string.start_alert_failed);
                                        AppLog.log("AAAAA ====mynotifyObservers====10");
                                        notifyDeviceChanged(CopyUtils.copy(item));
                                    }
                                    registerCacheListener(cameraId);
                                }

                                @Override
                                public void onSuc() {
                                    // On success the item is set to 0 if enabled or 1 if disabled,
                                    // the same values refreshAlarmStateRetry reports after reading
                                    // the switch back.
                                    if (enable) {
                                        item.setAlarmState(0);
                                    } else {
                                        item.setAlarmState(1);
                                    }
                                    ToastUtils.showShort(DeviceMonitor2.this.appContext, R.string.device_set_alarm_switch_success);
                                    AppLog.log("AAAAA ====mynotifyObservers====11");
                                    notifyDeviceChanged(CopyUtils.copy(item));
                                    registerCacheListener(cameraId);
                                }
                            });
                        } else if (FirmwareVersionChecker.isFirmwareSupported(3, version)) {
                            final XmAlarmInfo ai = new XmAlarmInfo();
                            int[] mode = new int[16];
                            if (enable) {
                                mode[0] = 2;
                            } else {
                                mode[0] = 0;
                                mode[1] = 0;
                                mode[3] = 0;
                            }
                            ai.setMode(mode);

                            info.xmSetSwitchAlarmState(ai, new OnXmSimpleListener() {
                                @Override
                                public void onErr(XmErrInfo err) {
                                    if (callback != null) {
                                        callback.handleError((int) err.errId, (int) err.errCode);
                                    }
                                    if (err.errCode == 600013L) {
                                        if (item.getAlarmState() == 0) {
                                            item.setAlarmState(1);
                                        }
                                        ToastUtils.showShort(DeviceMonitor2.this.appContext, R.string.start_alert_failed);
                                        AppLog.log("AAAAA ====mynotifyObservers====12");
                                        notifyDeviceChanged(CopyUtils.copy(item));
                                    }
                                    registerCacheListener(cameraId);
                                }

                                @Override
                                public void onSuc() {
                                    if (enable) {
                                        item.setAlarmState(0);
                                    } else {
                                        item.setAlarmState(1);
                                    }
                                    ToastUtils.showShort(DeviceMonitor2.this.appContext, R.string.device_set_alarm_switch_success);
                                    AppLog.log("AAAAA ====mynotifyObservers====13");
                                    notifyDeviceChanged(CopyUtils.copy(item));
                                    registerCacheListener(cameraId);
                                }
                            });
                        } else {
                            // For firmware without either feature, the switch is sent as a single
                            // value: 1 to enable, 0 to disable.
                            final XmAlarmInfo alarmInfo = new XmAlarmInfo(enable ? 1 : 0);
                            info.xmSetAlarmSwitchState(alarmInfo, new OnXmSimpleListener() {
                                @Override
                                public void onErr(XmErrInfo err) {
                                    Logger2.info("AlarmState", "##setAlarmState onErr cameraId:" + cameraId + " errcode:" + err.errCode);
                                    if (callback != null) {
                                        callback.handleError((int) err.errId, (int) err.errCode);
                                    }
                                    if (err.errCode == 600013L) {
                                        if (item.getAlarmState() == 0) {
                                            item.setAlarmState(1);
                                        }
                                        ToastUtils.showShort(DeviceMonitor2.this.appContext, R.string.start_alert_failed);
                                        AppLog.log("AAAAA ====mynotifyObservers====14");
                                        notifyDeviceChanged(CopyUtils.copy(item));
                                    }
                                    registerCacheListener(cameraId);
                                }

                                @Override
                                public void onSuc() {
                                    Logger2.info("AlarmState", "##setAlarmState onSuc cameraId:" + cameraId + " toState:" + enable);
                                    if (enable) {
                                        item.setAlarmState(0);
                                    } else {
                                        item.setAlarmState(1);
                                    }
                                    ToastUtils.showShort(DeviceMonitor2.this.appContext, R.string.device_set_alarm_switch_success);
                                    AppLog.log("AAAAA ====mynotifyObservers====15");
                                    notifyDeviceChanged(CopyUtils.copy(item));
                                    registerCacheListener(cameraId);
                                }
                            });
                        }
                    }

                    @Override
                    public void onErr(XmErrInfo err) {
                        // If the version read fails, a generic error toast is shown, the callback
                        // is told and the listener reattached. The item is left unchanged.
                        ToastUtils.showShort(DeviceMonitor2.this.appContext, R.string.operate_err);
                        if (callback != null) {
                            callback.handleError((int) err.errId, (int) err.errCode);
                        }
                        registerCacheListener(cameraId);
                    }

                    @Override
                    public void onSuc(Object o) {
                        handleVersion((String) o);
                    }
                });
            }
        }
    }

    @Override
    public CameraItem getDeviceByCameraId(int cameraId) {
        // Returns null when there is no list. Otherwise it returns CopyUtils.copy of the lookup,
        // which may be null for an unknown id.
        return devices == null ? null : CopyUtils.copy(findDevice(cameraId));
    }

    @Override
    public void clearOnlineFlags() {
        synchronized (devicesLock) {
            if (devices != null) {
                for (CameraItem c : devices) {
                    c.setOnline(false);
                }
                AppLog.log("AAAAA ====mynotifyObservers====25");
                notifyDevicesChanged();
            }
        }
    }

    @Override
    public void refresh() {
    }

    /**
     * Same steps as onDevDelete, for deletions started from the app.
     */
    public void deleteDevice(int cameraId) {
        // Repeats the steps of onDevDelete: the snapshot file is removed even if the id is not in
        // the list, then the item is removed and observers are notified.
        File f = new File(CacheDirUtil.getCameraDir(xmSystem.xmGetCurAccount().getmUsername(), cameraId) + File.separator + cameraId + ".jpg");
        if (f.exists()) {
            f.delete();
        }
        AppLog.log("XmDeviceMonitor----------onDelete---{}", cameraId);
        CameraItem item = findDevice(cameraId);
        if (item != null) {
            synchronized (devicesLock) {
                devices.remove(item);
            }
            AppLog.log("AAAAA ====mynotifyObservers====6");
            notifyDevicesChanged();
            AppLog.log("XmDeviceMonitor----------onDelete---notify");
        }
        unregisterCacheListener(cameraId);
    }

    @Override
    public void restartLanSearch() {
        Logger2.info("AAAAAEEEEE", "=====refresh=====old"+ Logger2.getCallStack());

        if (System.currentTimeMillis() - lastRefreshTime < 5 * 1000) {
            return;
        }
        lastRefreshTime = System.currentTimeMillis();

        unregisterCacheListeners();
        if (!xmSystem.isXmMgrConnected()) {
            xmSystem.xmMgrSignin(new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo err) {
                }

                @Override
                public void onSuc() {
                }
            });
        }
        xmSystem.xmRefreshDeviceList(new OnXmListener() {
            public void handleDeviceList(List<XmDevice> list) {
                Logger2.debug("AAAAAEEEEE", "xmRefreshDeviceList=====suc");
                for (XmDevice c : list) {
                    Logger2.debug("AAAAAAAAA", "uuid:" + c.getmUuid());
                }
                // The order matters. The merge keeps runtime state, sortDevices polls and re-sorts
                // the merged list, listeners are attached to the new items, and then one
                // whole-list notification goes out.
                DeviceMonitor2.this.mergeDevices(DeviceMonitor2.toCameraItems(appContext, list));
                DeviceMonitor2.this.sortDevices();
                DeviceMonitor2.this.registerCacheListeners();
                AppLog.log("AAAAA ====mynotifyObservers====23");
                notifyDevicesChanged();
            }

            @Override
            public void onErr(XmErrInfo err) {
                Logger2.debug("AAAAAEEEEE", "xmRefreshDeviceList=====err" + err.errCode);
                // Error code 1200 or 1202 goes to notifyAccountError and leaves the cache
                // listeners detached. Any other error keeps the old list, re-sorts it and
                // reattaches the listeners.
                if (err.errCode == 1200L || err.errCode == 1202L) {
                    notifyAccountError();
                } else if (devices != null) {
                    sortDevices();
                    DeviceMonitor2.this.registerCacheListeners();
                }
            }

            @Override
            public void onSuc(Object o) {
                handleDeviceList((List<XmDevice>) o);
            }
        });
    }

    @Override
    public void refreshBrief() {
        if (System.currentTimeMillis() - this.lastRefreshTime < 5 * 1000) {
            Logger2.debug("AAAAAEEEEE", "=====System.currentTimeMillis()-mLastRefreshTime<5*1000=====refreshBrief");
            return;
        }
        DeviceMonitor2.this.unregisterCacheListeners();
        if (!this.xmSystem.isXmMgrConnected()) {
            this.xmSystem.xmMgrSignin(new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo err) {
                }

                @Override
                public void onSuc() {
                }
            });
        }

        this.xmSystem.xmRefreshDeviceListBrief(this.xmSystem.xmGetCurAccount().getmUsername(), new OnXmListener() {
            public void handleBriefList(List<XmDeviceBriefInfo> infos) {
                if (devices == null) {
                    restartLanSearch();
                } else if (infos != null) {
                    Logger2.debug("AAAAAAAAAA", "xmRefreshDeviceListBrief infos.size,mDevs.size:" + infos.size() + "," + devices.size());
                    // A full refresh is needed whenever the brief list differs from the known devices
                    if (infos.size() != devices.size()) {
                        restartLanSearch();
                    } else {
                        // Each pair of equal ids adds one to matched. Example: brief ids [3, 5]
                        // against device ids [5, 3] give matched = 2, equal to the size, so only a
                        // sort and listener reattach follow.
                        int matched = 0;
                        for (int i = 0; i < infos.size(); i++) {
                            for (CameraItem item : devices) {
                                if (infos.get(i).getmCameraId() == item.getDevice().getmCameraId()) {
                                    matched++;
                                }
                            }
                        }
                        if (matched != infos.size()) {
                            restartLanSearch();
                        } else {
                            lastRefreshTime = System.currentTimeMillis();
                            sortDevices();
                            DeviceMonitor2.this.registerCacheListeners();
                        }
                    }
                }

            }

            @Override
            public void onErr(XmErrInfo err) {
                // An error also stamps the time, so a failing brief refresh is not repeated within
                // 5 s by the periodic task.
                lastRefreshTime = System.currentTimeMillis();
                if (err.errCode == 1200L || err.errCode == 1202L) {
                    notifyAccountError();
                } else if (devices != null) {
                    sortDevices();
                    DeviceMonitor2.this.registerCacheListeners();
                }
            }

            @Override
            public void onSuc(Object o) {
                handleBriefList((List<XmDeviceBriefInfo>) o);
            }
        });
    }

    // Carries the runtime state of known devices over to the freshly loaded list
    private void mergeDevices(List<CameraItem> newDevs) {
        synchronized (devicesLock) {
            if (devices != null) {
                for (CameraItem t : newDevs) {
                    for (CameraItem t2 : devices) {
                        if (t.getDevice().getmCameraId() == t2.getDevice().getmCameraId()) {
                            t.setUpgrading(t2.isUpgrading());
                            t.setScreenBand(t2.isScreenBand());
                            t.setAlarmState(t2.getAlarmState());
                            t.setUpgradeTimeout(t2.isUpgradeTimeout());
                            t.setReset(t2.isReset());
                            t.setVersion(t2.getVersion());
                            t.setThumbnailPath(t2.getThumbnailPath());
                            t.setAlarmTime(t2.getAlarmTime());
                            t.setOnline(t2.isOnline());
                            t.setUseFreq(t2.getUseFreq());
                            t.setRestartTime(t2.getRestartTime());
                        }
                    }
                }
                devices = newDevs;
            } else {
                devices = newDevs;
            }
        }
    }

    /**
     * Builds one offline CameraItem per device, taking version, thumbnail, use frequency and
     * screen band from the database row for the current account. A missing row is created with
     * screen band true and saved unless the account is a demo account. Input order is kept, and an
     * empty input gives an empty list.
     */
    public static List<CameraItem> toCameraItems(Context context, List<XmDevice> devices) {
        List<CameraItem> result = new ArrayList<>();
        int nativeDeviceSubEntity = 0;
        IDeviceDao deviceDao = DaoProvider.getDeviceDao(context);
        final XmAccount curAccount = DeviceManager.getInstance().xmGetCurAccount();
        for (XmDevice dev : devices) {
            for (CameraItem item : result) {
                if (item.getDevice().getmCameraId() == dev.getmCameraId()) {
                }
            }
            DbXmDevice ent = deviceDao.queryByKey(curAccount.getmUserId(), dev.getmCameraId());
            if (ent == null) {
                ent = new DbXmDevice(curAccount.getmUserId(), dev.getmCameraId(), "", nativeDeviceSubEntity);
                ent.setScreenBand(true);
                if (!curAccount.isDemo()) {
                    deviceDao.insertOrUpdate(ent);
                }
            }
            result.add(new CameraItem(dev, false, ent.getDeviceVersion(), ent.getTinyImgFilePath(), (int) ent.getUseFreq(), ent.isScreenBand()));
        }
        return result;
    }

    /**
     * Sends no argument, unlike notifyDeviceChanged, which passes an item, and
     * notifyCameraChanged, which passes an Integer. It is public, so code outside this class can
     * trigger a whole-list notification too.
     */
    public synchronized void notifyDevicesChanged() {
        Logger2.debug("AAAAAEEEEEE", "====mynotifyObservers====1 " + Logger2.getCallStack());
        setChanged();
        notifyObservers();
    }


    private synchronized void notifyDeviceChanged(CameraItem item) {
        Logger2.debug("AAAAAEEEEEE", "====mynotifyObservers====2 " + Logger2.getCallStack());
        setChanged();
        notifyObservers(item);
    }

    @Override
    void onInit() {
        if (!started) {
            started = true;
            deviceDao = DaoProvider.getDeviceDao(appContext);
            xmSystem = DeviceManager.getInstance();
            uploadResultListener = new UpgradeResultListener();
            sysEventDistributor = xmSystem.xmGetSysEventDistributor();
            sysEventDistributor.registerOnDevOnlineStateListener(deviceEventListener);
            sysEventDistributor.registerOnDevDeleteListener(deviceEventListener);
            sysEventDistributor.registerOnDevRenameListener(deviceEventListener);
            sysEventDistributor.registerOnDevAddListener(deviceEventListener);
            deviceDao.registerOnDbChangeListener(deviceEventListener);
            xmSystem.registerOnMgrConnectChangeListener(connectStateListener);
            sysEventDistributor.registerOnInviteUpAckListener(uploadResultListener);
            sysEventDistributor.registerOnInviteListener(inviteListener);
            Logger2.info("EventDistri", "=registerOnInviteListener==mInviteMsgLis " + inviteListener);
            IntentFilter filterUpg = new IntentFilter();
            filterUpg.addAction("com.pelrelio.camera.start.upgrading");
            appContext.registerReceiver(upgradingReceiver, filterUpg);
            appContext.registerReceiver(this.alarmSwitchReceiver, new IntentFilter("com.xm.alarmswitchchange"));
            this.handler = WeakHandler.create(this);
            this.mAlarmSwitchRefreshTask.start(2 * 60 * 1000, true);
        }
    }

    @Override
    void onDestroy() {
        // The periodic task is cancelled and destroyed is set even when the monitor was never
        // started. Clearing the handler's callbacks, quitting its looper and setting it to null
        // stops pending retries, since pollOnline's error path finds no handler to post to. Cache
        // listeners are removed last, while xmSystem is still set.
        mAlarmSwitchRefreshTask.cancel();
        destroyed = true;
        if (started) {
            started = false;
            sysEventDistributor.unregisterOnDevOnlineStateListener(deviceEventListener);
            sysEventDistributor.unregisterOnDevDeleteListener(deviceEventListener);
            sysEventDistributor.unregisterOnDevRenameListener(deviceEventListener);
            sysEventDistributor.unregisterOnDevAddListener(deviceEventListener);
            sysEventDistributor.unregisterOnInviteUpAckListener(uploadResultListener);
            deviceDao.unregisterOnDbChangeListener(deviceEventListener);
            xmSystem.unregisterOnMgrConnectChangeListener(connectStateListener);
            appContext.unregisterReceiver(upgradingReceiver);
            appContext.unregisterReceiver(alarmSwitchReceiver);
            sysEventDistributor.unregisterOnInviteListener(inviteListener);
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quit();
                handler = null;
            }
            unregisterCacheListeners();
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}

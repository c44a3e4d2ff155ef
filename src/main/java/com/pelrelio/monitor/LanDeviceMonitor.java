/*
 * Keeps an in-memory list of owner-type-3 cameras, seeded from the device database, refreshed by
 * repeated LAN searches, and written back when a device's network details change. The constructor
 * runs onInit, which loads stored devices, starts a first search, registers the search and
 * database listeners, and arms a two-minute timer that restarts searching. A five-second timer
 * ends each search. Devices reported by a search are merged into the list under a shared static
 * lock, re-sorted with online devices first and then by name, and announced to observers through
 * the Observable base.
 */
package com.pelrelio.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.model.CameraItem;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.CloneUtils;
import com.nordaren.utils.ContextHelper;
import com.nordaren.utils.lifecycle.Initializable;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.timer.DelayedTask;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanDeviceMonitor extends MonitorBase implements LanDeviceController, Initializable {
    /**
     * Static, so every instance shares one monitor for its devices list. Lookups, adds, removes
     * and sorts synchronize on it, but getDevices hands out the list without it.
     */
    private static final Object lock = new Object();
    Context context;
    private boolean initialized = false;
    private IDeviceDao deviceDao;
    private IXmSystem xmSystem;
    private List<CameraItem> devices = new ArrayList<>();
    private ContextHelper helper;
    private IXmExtraBinderManager extraBinderManager;
    /**
     * Armed in onInit with a two-minute delay; each tick restarts the LAN search.
     */
    private DelayedTask refreshTimer = new DelayedTask(true) {
        @Override
        public void onTick() {
            restartLanSearch();
        }
    };
    /**
     * Armed for five seconds once a search begins; its tick ends the search and tells the listener
     * it finished.
     */
    private DelayedTask searchTimer = new DelayedTask(false) {
        @Override
        public void onTick() {
            stopSearch();
        }
    };

    private LanDeviceController.LanDeviceListener listener;

    /**
     * Every device a search reports goes through mergeFoundDevice, which only updates devices
     * already in the list and never adds new ones.
     */
    private IXmOnLanSearchDevListener lanSearchListener = new IXmOnLanSearchDevListener() {
        @Override
        public void onSearchedLanDev(XmDevice dev) {
            mergeFoundDevice(dev);
        }
    };
    private DbChangeListener dbChangeListener = new DbChangeListener();

    /**
     * Only the application context is stored, and onInit runs here, so the database load and first
     * search start as soon as the object is built.
     */
    public LanDeviceMonitor(Context context) {
        this.context = context.getApplicationContext();
        deviceDao = DaoProvider.getDeviceDao(this.context);
        xmSystem = DeviceManager.getInstance();
        extraBinderManager = xmSystem.xmGetExtraBinderManager();
        helper = new ContextHelper(context);
        onInit();
    }

    /**
     * Created on the first sort and reused for every later sort.
     */
    private DeviceComparator comparator;

    /**
     * Passes the changed item to observers, whereas notifyDevicesChanged sends no argument.
     */
    private synchronized void notifyDeviceChanged(com.pelrelio.model.CameraItem cameraItem) {
        setChanged();
        notifyObservers(cameraItem);
    }

    /**
     * Copies only the thumbnail path, use count and screen flag from a database row onto the
     * matching in-memory item. Rows with no matching camera id are ignored.
     */
    private void updateFromDb(DbXmDevice dbDev) {
        CameraItem item = findByCameraId(dbDev.getCameraId());
        if (item != null) {
            item.setThumbnailPath(dbDev.getTinyImgFilePath());//图标位置变化
            item.setUseFreq((int) dbDev.getUseFreq());//使用次数变化
            item.setScreenBand(dbDev.isScreenBand());//是否为返屏使用
        }
    }

    /**
     * Compares IP, subnet mask, TCP port and gateway, and any difference counts as a network
     * change. The listed device's IP, mask and gateway strings must be non-null, because equals is
     * called on them.
     */
    private boolean isSameNetwork(XmDevice dev, CameraItem foundDev) {
        return foundDev.getDevice().getmIpcIp().equals(dev.getmIpcIp()) &&
                foundDev.getDevice().getmIpcSubMask().equals(dev.getmIpcSubMask()) &&
                foundDev.getDevice().getmIpcTcpPort() == dev.getmIpcTcpPort() &&
                foundDev.getDevice().getmIpcGateWay().equals(dev.getmIpcGateWay());
    }

    /**
     * Returns the live item rather than a copy; getDeviceByUuid clones the result before handing
     * it out.
     */
    private CameraItem findByUuid(String uuid) {
        synchronized (lock){
            for (CameraItem dev : devices) {
                if (dev.getDevice().getmUuid().equals(uuid)) return dev;
            }
            return null;
        }
    }

    /**
     * Looks up the row by owner type 3 and uuid so an existing record is updated instead of
     * duplicated. A missing row is created with the current user id (or -1 when there is no
     * account) and the camera id, then the network, type, parameter and name fields are
     * overwritten before insertOrUpdate.
     */
    private void saveDevice(XmDevice dev) {
        DbXmDevice dbDev = deviceDao.queryByOwnerTypeAndUuid(3, dev.getmUuid());
        XmAccount u = xmSystem.xmGetCurAccount();
        if (dbDev == null) {
            dbDev = new DbXmDevice(
                    u == null ? -1 : u.getmUserId(),
                    dev.getmCameraId(), "", 0);
        }
        dbDev.setUuid(dev.getmUuid());
        dbDev.setIpcIp(dev.getmIpcIp());
        dbDev.setIpcGateWay(dev.getmIpcGateWay());
        dbDev.setIpcTcpPort(dev.getmIpcTcpPort());
        dbDev.setIpcSubMask(dev.getmIpcSubMask());
        dbDev.setOwnerType(dev.getmOwnerType());
        dbDev.setDevType(dev.getmDevType());
        dbDev.setmDevPara(dev.getmDevPara());
        dbDev.setName(dev.getmName());
        deviceDao.insertOrUpdate(dbDev);
    }

    /**
     * Rebuilds an offline item from the stored row's version, thumbnail, use count and screen
     * flag. Returns null when no row exists, so addDevice falls back to a fresh item.
     */
    private CameraItem createEntryFromDb(XmDevice dev) {
        DbXmDevice dbDev = deviceDao.queryByOwnerTypeAndUuid(3, dev.getmUuid());
        if (dbDev != null)
            return new CameraItem(
                    dev,
                    false,
                    dbDev.getDeviceVersion(), dbDev.getTinyImgFilePath(),
                    (int) dbDev.getUseFreq(),
                    dbDev.isScreenBand()
            );
        else

            return null;
    }

    private CameraItem findByCameraId(int cameraId) {
        synchronized (lock){
            for (CameraItem dev : devices) {
                if (dev.getDevice().getmCameraId() == cameraId) return dev;
            }
            return null;
        }
    }

    /**
     * Updates the first listed device with the same uuid and owner type 3 and returns true.
     * Returns false when none matches, which tells addDevice to insert it.
     */
    private boolean mergeFoundDevice(XmDevice dev) {
        synchronized (lock){
            for (CameraItem foundDev : devices) {
                //update an existing device
                if (foundDev.getDevice().getmUuid().equals(dev.getmUuid()) &&
                        foundDev.getDevice().getmOwnerType() == 3) {
                    // Writes to the database only when the network details differ, so repeated
                    // search hits for an unchanged device cost no database write.
                    if (!isSameNetwork(dev, foundDev)) {
                        saveDevice(dev);
                    }

                    // The listed XmDevice is changed in place, so anyone holding the same item
                    // sees the new address; the reported device object itself is not kept.
                    XmDevice foundXmDev = foundDev.getDevice();
                    foundXmDev.setmCameraId(dev.getmCameraId());
                    foundXmDev.setmIpcIp(dev.getmIpcIp());
                    foundXmDev.setmIpcGateWay(dev.getmIpcGateWay());
                    foundXmDev.setmIpcTcpPort(dev.getmIpcTcpPort());
                    foundXmDev.setmServerCode(xmSystem.xmGetServerCode());
                    foundXmDev.setmIpcSubMask(dev.getmIpcSubMask());

                    foundDev.setOnline(true);
                    // A device restarted within the last 120 seconds stays offline even though the
                    // search saw it. For example, a restart time set 60 s ago gives 60000 <=
                    // 120000, so online is reset to false.
                    if (System.currentTimeMillis() - foundDev.getRestartTime() <= 120 * 1000) {
                        foundDev.setOnline(false);
                    }
                    if (comparator == null) {
                        comparator = new DeviceComparator();
                    }
                    // Re-sorting while still holding the lock moves the device into the online
                    // group before observers run.
                    Collections.sort(devices, comparator);

                    notifyDevicesChanged();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The SDK result of ending the search is ignored, and the listener is told the search finished
     * at once rather than from the SDK callback.
     */
    private void stopSearch() {
        extraBinderManager.xmEndSearchDev(new OnXmSimpleListener() {
            @Override
            public void onSuc() {

            }

            @Override
            public void onErr(XmErrInfo info) {

            }
        });
        if (listener != null) {
            listener.onSearchFinished();
        }
    }

    /**
     * Results arrive through lanSearchListener; success and failure of the begin call both arm the
     * stop timer.
     */
    private void startSearch() {
        if (devices != null) {
            extraBinderManager.xmBeginSearchDevInLan(
                    context,
                    new OnXmSimpleListener() {
                        @Override
                        public void onSuc() {
                            scheduleNextSearch();
                        }

                        @Override
                        public void onErr(XmErrInfo info) {
                            scheduleNextSearch();
                        }
                    });
        }
    }

    /**
     * Cancels any pending stop before re-arming it, so only one five-second window is counted.
     */
    private void scheduleNextSearch() {
        searchTimer.cancel();

        // end the current search after 5 seconds
        searchTimer.start(1000 * 5, false);
        if (listener != null) {
            listener.onSearchStarted();
        }
    }

    /**
     * Returns a deep clone, so changes the caller makes do not reach the monitored item.
     */
    @Override
    public com.pelrelio.model.CameraItem getDeviceByUuid(String uuid) {
        if (devices == null)
            return null;
        return CloneUtils.deepClone(findByUuid(uuid));
    }

    /**
     * Returns the live sorted list itself, so later merges, sorts, adds and removals show through
     * to the caller.
     */
    @Override
    public List<com.pelrelio.model.CameraItem> getDevices() {
        return devices;
    }

    @Override
    public void resetDevice(int cameraId) {

    }

    /**
     * Records the restart time and marks the device offline; mergeFoundDevice then keeps it
     * offline until two minutes after that time. Observers are notified even when no device
     * matches.
     */
    @Override
    public void updateDeviceTime(int cameraId, long syncTime) {
        CameraItem cameraItem = findByCameraId(cameraId);
        if (cameraItem != null) {
            cameraItem.setRestartTime(syncTime);
            cameraItem.setOnline(false);
        }
        notifyDevicesChanged();
    }

    @Override
    public void bindDeviceCallback(int cameraId, ErrorCallback la, boolean bReportEachOnce, boolean bClearFlagOnReport) {

    }

    /**
     * Renames the in-memory device and its stored row, then notifies observers. Unknown camera ids
     * are ignored.
     */
    @Override
    public void setDeviceName(int cameraId, String name) {
        CameraItem item = findByCameraId(cameraId);
        if (item != null) {
            item.getDevice().setmName(name);

            DbXmDevice dbDev = deviceDao.queryByOwnerTypeAndUuid(3, item.getDevice().getmUuid());
            if (dbDev != null) {
                dbDev.setName(name);
            }
            deviceDao.insertOrUpdate(dbDev);

            notifyDevicesChanged();
        }
    }

    @Override
    public void bindDeviceCallbackFlagged(int cameraId, boolean bReportEachOnce, ErrorCallback la) {

    }

    @Override
    public synchronized void setListener(LanDeviceController.LanDeviceListener l){
        this.listener=l;
    }

    /**
     * A device already in the list is only merged. Otherwise the item is rebuilt from its stored
     * row (starting offline) or created fresh as online, then saved, added and re-sorted. Devices
     * with an IP also get a LAN time sync request before observers are notified.
     */
    @Override
    public void addDevice(XmDevice dev) {
        if (!mergeFoundDevice(dev)) {
            CameraItem cameraItem = createEntryFromDb(dev);
            if (cameraItem == null) {
                cameraItem = new CameraItem(dev, true, "", "", 0, false);
            }
            saveDevice(dev);
            synchronized (lock){
                devices.add(cameraItem);
            }
            if (comparator == null) {
                comparator = new DeviceComparator();
            }
            synchronized (lock){
                Collections.sort(devices,
                        comparator);
            }

            // A time sync needs an IP address, so devices without one skip it.
            if(dev!=null && !TextUtils.isEmpty(dev.getmIpcIp())){
                xmSystem.xmGetInfoManager(dev.getmCameraId()).xmSyncLanIPCTime(dev.getmIpcIp(), new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {

                    }

                    @Override
                    public void onSuc() {
                        Logger2.debug("LanAdded", "===sync time suc!!======");
                    }
                });
            }

            notifyDevicesChanged();
        }
    }

    /**
     * Returns the live item, unlike getDeviceByUuid, so edits made through it change the monitored
     * state.
     */
    @Override
    public CameraItem getDeviceByCameraId(int cameraId) {
        synchronized (lock){
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getDevice().getmCameraId() == cameraId) {
                    return devices.get(i);
                }
            }
            return null;
        }
    }

    /**
     * Marks every device offline and notifies observers once. The list is not re-sorted, so its
     * order stays as it was.
     */
    @Override
    public void clearOnlineFlags() {
        synchronized (lock){
            if (devices != null) {
                for (CameraItem dev : devices) {
                    dev.setOnline(false);
                }
                notifyDevicesChanged();
            }
        }
    }

    @Override
    public void refresh() {
        restartLanSearch();
    }

    /**
     * Drops the item from memory, deletes its row found by owner type 3 and uuid, and notifies
     * observers.
     */
    @Override
    public void removeDevice(int cameraId) {
        CameraItem cameraItem = findByCameraId(cameraId);
        if (cameraItem != null) {
            synchronized (lock){
                devices.remove(cameraItem);
            }
            DbXmDevice dbDev = deviceDao.queryByOwnerTypeAndUuid(3, cameraItem.getDevice().getmUuid());
            List<DbXmDevice> dbXmDeviceList = new ArrayList<>();
            dbXmDeviceList.add(dbDev);
            deviceDao.Remove(dbXmDeviceList);
            notifyDevicesChanged();
        }
    }

    /**
     * Does nothing while the SDK reports a search already running. Otherwise every device is first
     * marked offline, so only devices the new search reports through mergeFoundDevice come back
     * online.
     */
    @Override
    public void restartLanSearch() {
        if (!extraBinderManager.xmIsLanSearching()) {
            synchronized (lock){
                for (CameraItem d : devices) {
                    d.setOnline(false);
                }
            }
            notifyDevicesChanged();
            startSearch();
        }
    }

    /**
     * Stored owner-type-3 rows are loaded as offline items before any search, so known devices are
     * listed straight away.
     */
    @Override
    void onInit() {
        super.onInit();

        List<DbXmDevice> dbDevs = deviceDao.queryByOwnerType(3);
        Logger2.debug("LanMonitor", "queryByOwnerType:" + dbDevs);
        if (dbDevs != null) {
            for (DbXmDevice dbDev : dbDevs) {
                XmDevice dev = new XmDevice();
                dev.setmOwnerType(3);
                dev.setmIpcIp(dbDev.getIpcIp());
                dev.setmIpcGateWay(dbDev.getIpcGateWay());
                dev.setmIpcSubMask(dbDev.getIpcSubMask());
                dev.setmIpcTcpPort(dbDev.getIpcTcpPort());
                dev.setmDevType(dbDev.getDevType());
                dev.setmUuid(dbDev.getUuid());
                dev.setmName(dbDev.getUuid());
                dev.setmCameraId(dbDev.getCameraId());
                dev.setmName(dbDev.getName());
                CameraItem cameraItem = new CameraItem(dev, false, dbDev.getDeviceVersion(),
                        dbDev.getTinyImgFilePath(), (int) dbDev.getUseFreq(), dbDev.isScreenBand());
                synchronized (lock){
                    devices.add(cameraItem);
                }
                Logger2.debug("LanMonitor", "-XmLanDeviceMonitor-onInit " + dbDev.getCameraId() + " uuid " + dbDev.getUuid() + " " + dbDev.getTinyImgFilePath()
                        + " name " + dbDev.getName());
            }
        }

        // The stop timer is armed after both success and failure of the begin call, so this first
        // search also ends after five seconds.
        initialized = true;
        extraBinderManager.xmAddLanSearchListener(lanSearchListener);
        extraBinderManager.xmBeginSearchDevInLan(context, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                searchTimer.start(5000, false);
            }

            @Override
            public void onErr(XmErrInfo info) {
                searchTimer.start(5000, false);
            }
        });
        deviceDao.registerOnDbChangeListener(dbChangeListener);
        // The first periodic restart comes two minutes after init.
        refreshTimer.start(1000 * 60 * 2, true);
    }

    /**
     * Cancels the periodic restart before ending the search, so no new search starts during
     * teardown, then detaches both listeners.
     */
    @Override
    void onDestroy() {
        super.onDestroy();
        refreshTimer.cancel();
        stopSearch();
        searchTimer.cancel();
        initialized = false;
        extraBinderManager.xmRemoveLanSearchListener(lanSearchListener);
        deviceDao.unregisterOnDbChangeListener(dbChangeListener);
    }

    @Override
    public void refreshBrief() {
        Logger2.info("AAAAAEEEEE", "XmLanDeviceMonitor----------->refreshBrief");
        restartLanSearch();
    }

    /**
     * Cancelling the pending stop first keeps the listener from being told twice that the search
     * finished.
     */
    @Override
    public void stopLanSearch() {
        searchTimer.cancel();
        stopSearch();
    }

    /**
     * setChanged must come first, or Observable skips the notification. No argument is sent, which
     * means the whole list may have changed.
     */
    public synchronized void notifyDevicesChanged() {
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Orders online devices before offline ones, and within each group sorts by name with an
     * English collator. For example, online "b" sorts before offline "a", and two online devices
     * named "Cam2" and "cam1" sort as "cam1" then "Cam2".
     */
    private class DeviceComparator implements Comparator {
        private RuleBasedCollator collator = null;

        public DeviceComparator() {
            collator = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            CameraItem entry0 = (CameraItem)arg0;
            CameraItem entry1 = (CameraItem)arg1;

            CollationKey key0 = collator.getCollationKey(entry0.getDevice()
                    .getmName());
            CollationKey key1 = collator.getCollationKey(entry1.getDevice()
                    .getmName());

            if (entry0.isOnline() == false
                    && entry1.isOnline() == true) {
                return 1;
            } else if (entry0.isOnline() == true
                    && entry1.isOnline() == false) {
                return -1;
            } else if (entry0.isOnline() == true
                    && entry1.isOnline() == true) {
                return collator.compare(key0.getSourceString(),
                        key1.getSourceString());
            } else if (entry0.isOnline() == false
                    && entry1.isOnline() == false) {
                return collator.compare(key0.getSourceString(),
                        key1.getSourceString());
            } else
                return 0;
        }

    }

    /**
     * Keeps in-memory items in step with writes made through the DAO. Inserts and updates refresh
     * the matching item and notify observers with it, while deletes are ignored.
     */
    private class DbChangeListener implements IDeviceDao.OnDevDbChangeListener {
        @Override
        public void onDbInsert(DbXmDevice device) {
            updateFromDb(device);
            CameraItem item = findByCameraId(device.getCameraId());
            if (item != null) notifyDeviceChanged(item);
        }

        @Override
        public void onDbUpdate(DbXmDevice device) {
            updateFromDb(device);
            CameraItem item = findByCameraId(device.getCameraId());
            if (item != null) notifyDeviceChanged(item);
        }

        @Override
        public void onDbDelete(DbXmDevice device) {
        }
    }

}

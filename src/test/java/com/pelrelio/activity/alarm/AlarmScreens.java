/*
 * Prepares alarm tests. loginOwning logs an account in owning one camera, rebuilds the device
 * monitor from the account's device list, brings the camera online and clears its leftover alarm
 * rows. raise makes the camera send an alarm and runs the message service the app would start, and
 * today builds an intent for today's alarm range. loginOwning must run first, since raise and
 * today use the camera id it returns.
 */
package com.pelrelio.activity.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.service.XmPersistentMsgDealService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.Callable;

/** Test support for the alarm pages: a logged-in owner with the device monitor, and alarms raised by the cameras. */
final class AlarmScreens {
    static final String FRONT = "C0A80115A001";

    private AlarmScreens() {
    }

    /**
     * Also brings the framework's paused clock (android.text.format.Time, "today") to the cameras' date, and drops
     * the camera's alarm rows left in the app database by earlier tests (same user and camera ids after a reset).
     */
    static int loginOwning(String uuid) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Registers 1,048,576 blocks total, free and available for "/", so free-space checks on
        // the root see room to write.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        AppSdk.login(uuid);
        IXmSystem sys = DeviceManager.getInstance();
        SdkTestSupport.Result<List<XmDevice>> list = new SdkTestSupport.Result<>();
        // xmGetDeviceList fills the Result, whose get() supplies the cameras the new monitor is
        // built from.
        sys.xmGetDeviceList(list);
        // Destroys any earlier monitor first, so a stale one never answers for this account.
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        MonitorFactory.registerMonitor("TAG_DEV_MONITOR",
                new DeviceMonitor2(DeviceMonitor2.toCameraItems(RuntimeEnvironment.getApplication(), list.get()),
                        RuntimeEnvironment.getApplication()));
        final int cameraId = StandIn.get().cameraIdOf(uuid);
        // The camera is marked online, then the wait below holds until the monitor sees it online.
        StandIn.get().setOnline(cameraId, true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DeviceMonitor monitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
                return monitor.getDeviceByCameraId(cameraId).isOnline();
            }
        });
        int userId = sys.xmGetCurAccount().getmUserId();
        IAlarmDao alarms = DaoProvider.getAlarmDao(RuntimeEnvironment.getApplication());
        // Both ranges span every stored time, so all of this user's rows for the camera go; the
        // new alarm dao takes int bounds, hence Integer.MAX_VALUE.
        alarms.remove(alarms.queryByCameraIdAndTime(userId, cameraId, 0, Long.MAX_VALUE));
        DaoProvider.getNewAlarmDao(RuntimeEnvironment.getApplication()).deleteByCameraIdAndTime(userId, cameraId, 0,
                Integer.MAX_VALUE);
        return cameraId;
    }

    /** The camera raises an alarm; the system then runs the service it started with the message. */
    static DbXmAlarm raise(int cameraId) {
        final Application app = RuntimeEnvironment.getApplication();
        DbXmAlarm alarm = StandIn.get().raiseAlarm(app, cameraId, 1);
        Intent started;
        // Drains every service start queued by the alarm; only intents carrying "ActionData" are
        // run, and the rest are simply dropped from the queue.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.hasExtra("ActionData")) {
                final Intent message = started;
                AppSdk.onMain(new Runnable() {
                    @Override
                    public void run() {
                        // Builds the message service with the queued intent and delivers it as
                        // start id 1, as the system would.
                        Robolectric.buildService(XmPersistentMsgDealService.class, message).create().startCommand(0, 1);
                    }
                });
            }
        }
        return alarm;
    }

    static Intent today(Class<?> type, int cameraId) throws Exception {
        // getTodayRange gives today's begin and end, passed as the alarm time window the pages
        // filter by.
        long[] range = TimeUtils.getTodayRange();
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("alarm_begin_time", range[0])
                .putExtra("alarm_end_time", range[1]).putExtra("device_camera_id", cameraId);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        SdkTestSupport.waitFor(condition);
    }
}

/*
 * Drives the add-camera screens under Robolectric. login refreshes an account's device list and
 * builds a device monitor from it under "TAG_DEV_MONITOR". start, open and clickToNext build each
 * next screen from the intent the previous one started. waitForRow polls a search list for a
 * camera. Every controller that start builds goes into the static started list, which logout
 * destroys before logging out, so each test must call logout (the tests do so in tearDown) or the
 * next test inherits live screens.
 */
package com.pelrelio.activity.addDevice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.pelrelio.AppSdk;
import com.pelrelio.StartApp;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.MonitorFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Test support for the add-camera screens: a logged-in account with the device list's monitor, and screen steps. */
public final class AddScreens {
    /**
     * Camera uuids shared by the add-device tests: the same strings are passed to login and
     * searched for as row text in the device lists.
     */
    public static final String FRONT = "C0A80115A001";
    public static final String GARDEN = "C0A80116A002";
    public static final String GARAGE = "C0A80117A003";

    /**
     * Controllers built by start, in the order they were built; the list is static, so it outlives
     * a test until logout empties it.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private AddScreens() {
    }

    /** Logs a new account in owning the given cameras; the device list is refreshed (signing in to the mgr) into its monitor. */
    public static DeviceMonitor2 login(String... uuids) throws Exception {
        AppSdk.login(uuids);
        IXmSystem sys = DeviceManager.getInstance();
        SdkTestSupport.Result<List<XmDevice>> list = new SdkTestSupport.Result<>();
        // The refresh reports into the Result, whose get() supplies the cameras the monitor is
        // built from.
        sys.xmRefreshDeviceList(list);
        // Any monitor left under this tag is destroyed first, so the screens only see this
        // account's cameras.
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        DeviceMonitor2 monitor = new DeviceMonitor2(DeviceMonitor2.toCameraItems(RuntimeEnvironment.getApplication(),
                list.get()), RuntimeEnvironment.getApplication());
        MonitorFactory.registerMonitor("TAG_DEV_MONITOR", monitor);
        final IXmSystem system = sys;
        // Returns only once the system reports the mgr connected, so screens started afterwards
        // can reach it.
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return system.isXmMgrConnected();
            }
        });
        return monitor;
    }

    /** Destroys the screens the test started (ending their searches and binder work), then logs out. */
    public static void logout() {
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                // Walks backwards so the last screen opened is paused, stopped and destroyed
                // first, the reverse of the order they were stacked.
                for (int i = started.size() - 1; i >= 0; i--) {
                    started.get(i).pause().stop().destroy();
                }
                started.clear();
            }
        });
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        IXmSystem sys = DeviceManager.getInstance();
        // Calls xmLogout only while an account is signed in.
        if (sys.xmGetCurAccount() != null) sys.xmLogout();
    }

    /** Clicks a view and builds the screen it starts, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T clickToNext(Activity from, int id, Class<T> expected) throws Exception {
        AppSdk.click(from, id);
        return open(from, expected);
    }

    public static <T extends Activity> T open(Activity from, Class<T> expected) throws Exception {
        Intent next = AppSdk.nextStarted(from);
        // Fails naming the class actually started when the previous screen went somewhere other
        // than expected.
        if (!next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return start(expected, next);
    }

    /** Builds and shows a screen on the main looper thread, as the system starts it. */
    public static <T extends Activity> T start(final Class<T> type, final Intent intent) {
        final List<T> built = new ArrayList<>();
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                // setup() takes the screen through create, start and resume, as when the system
                // shows it.
                ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
                started.add(controller);
                built.add(controller.get());
            }
        });
        // The runnable's result is read here, so onMain must have run it before returning.
        return built.get(0);
    }

    /** Waits until a list shows a row with this text and returns its position; the main clock moves, as the screens refresh their lists by delayed posts. */
    public static int waitForRow(final ListView list, final String text) throws Exception {
        final int[] pos = {-1};
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the paused main looper by 100 ms, so the delayed list
                // refreshes get to run.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                AppSdk.onMain(new Runnable() {
                    @Override
                    public void run() {
                        // The scan keeps going after a match, so the last matching row wins: with
                        // the text on rows 0 and 2, the result is 2.
                        for (int i = 0; i < list.getCount(); i++) {
                            if (StartApp.visibleTexts(row(list, i)).contains(text)) pos[0] = i;
                        }
                    }
                });
                return pos[0] >= 0;
            }
        });
        return pos[0];
    }

    public static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter with no recycled view, so it reflects the
        // adapter's data even for rows not on screen; callers run it on the main thread.
        return list.getAdapter().getView(position, null, list);
    }
}

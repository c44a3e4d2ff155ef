/*
 * Opens V2MainActivity for a test in one of three ways: logged in with given device UUIDs, logged
 * in as the demo account, or restarted for the same login. Every way first drops the two
 * MonitorFactory monitors so none survives from an earlier screen. UI work goes through onMain on
 * the instrumentation main thread. idle then drains the Robolectric main looper, so posted work
 * lands before a test reads views. waitFor runs an idle before each check, so conditions fed by
 * posted UI updates can come true. close is what every test's teardown calls: it destroys the
 * screen, waits for the version check and logs out.
 */
package com.pelrelio.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.pelrelio.AppSdk;
import com.pelrelio.monitor.MonitorFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the main screen: V2MainActivity as started after login, its tabs and rows, and its teardown. */
final class MainScreen {
    private MainScreen() {
    }

    /**
     * With no UUIDs the account logs in without cameras.
     */
    static V2MainActivity open(String... uuids) throws Exception {
        dropMonitors();
        AppSdk.login(uuids);
        return show();
    }

    static V2MainActivity openDemo() throws Exception {
        dropMonitors();
        AppSdk.init(RuntimeEnvironment.getApplication());
        SdkTestSupport.Result<XmAccount> demo = new SdkTestSupport.Result<>();
        // Result.get blocks until the demo login answers, so the screen only starts once the demo
        // account is current.
        SdkTestSupport.setUp().xmLoginDemo(demo);
        demo.get();
        return show();
    }

    /** Closes the screen and starts it again for the same login. */
    static V2MainActivity restart(V2MainActivity main) {
        // The login is kept; the monitors are dropped between destroy and show so the new screen
        // does not reuse the old screen's.
        destroy(main);
        dropMonitors();
        return show();
    }

    private static V2MainActivity show() {
        return AppSdk.start(V2MainActivity.class, null);
    }

    /** Destroys the screen and leaves no monitor and no login for later tests. */
    static void close(final V2MainActivity main) throws Exception {
        // With a null main, the destroy and the wait are skipped, but the monitors are still
        // dropped and any account is still logged out.
        destroy(main);
        // The screen checks the app version shortly after it starts; its answer must land before the test ends.
        if (main != null) Thread.sleep(2000);
        dropMonitors();
        if (DeviceManager.getInstance().xmGetCurAccount() != null) DeviceManager.getInstance().xmLogout();
    }

    private static void destroy(final V2MainActivity main) {
        if (main != null) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    // Pause, stop and destroy are called in the order the platform uses when it
                    // closes a screen.
                    InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
                    InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
                    InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
                }
            });
        }
    }

    private static void dropMonitors() {
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        MonitorFactory.destroyMonitor("TAG_Media_MONITOR");
    }

    static void onMain(Runnable r) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs what falls due. For example, idle(300)
        // also runs messages posted with a delay of up to 300 ms, and waitForIdleSync then waits
        // for the main thread to empty its queue.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
    }

    static void tab(final V2MainActivity main, final int index) {
        onMain(new Runnable() {
            @Override
            public void run() {
                ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
            }
        });
        idle(0);
    }

    /** The row the list's adapter binds for each of its items, as the list shows them. */
    static List<View> rows(final Activity main, final int listId) {
        final List<View> out = new ArrayList<>();
        onMain(new Runnable() {
            @Override
            public void run() {
                ListView list = (ListView) main.findViewById(listId);
                // The adapter is asked for every row with no view to reuse. A layout without this
                // list yields an empty list instead of an error.
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    out.add(list.getAdapter().getView(i, null, list));
                }
            }
        });
        return out;
    }

    static String text(View row, int id) {
        // Fails with a ClassCastException or NullPointerException if the id is missing or is not a
        // TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(final View view) {
        onMain(new Runnable() {
            @Override
            public void run() {
                view.performClick();
            }
        });
        idle(0);
    }

    static Intent nextStarted(Activity main) {
        // Consumes the intent: each call returns the next activity started, in order, and null
        // once none remain.
        return shadowOf(main).getNextStartedActivity();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        SdkTestSupport.waitFor(() -> {
            // Draining the looper before each check lets posted updates land between polls.
            idle(0);
            return condition.call();
        });
    }
}

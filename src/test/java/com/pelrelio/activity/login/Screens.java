/*
 * Drives the account screens as a user would under Robolectric. Every screen obtained through open
 * or next is recorded in shown, and closeAll destroys and clears them all. Tests must therefore
 * get screens through these helpers for cleanup to reach them. View changes run on the main thread
 * through onMain, and click and returnResult settle the app afterwards so the next step sees their
 * effects. next and returnResult read what the shadow activities recorded rather than having
 * screens started for them.
 */
package com.pelrelio.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What a user does on the account screens: types, clicks, and waits for the next screen or message. */
final class Screens {
    /**
     * Static, so it spans tests; only closeAll empties it.
     */
    private static final List<Activity> shown = new ArrayList<>();

    private Screens() {
    }

    static <T extends Activity> T open(Class<T> type) {
        return shown(AppSdk.start(type, new Intent(RuntimeEnvironment.getApplication(), type)));
    }

    static <T extends Activity> T shown(T activity) {
        shown.add(activity);
        return activity;
    }

    /** Ends the screens a test showed and the device monitors the main screen made, so they do not outlive it. */
    static void closeAll() throws InterruptedException {
        boolean mainShown = false;
        for (final Activity a : shown) {
            // Remembers whether any main screen was shown, which decides the waiting below.
            // Screens already destroyed are skipped.
            mainShown |= a instanceof V2MainActivity;
            if (!a.isDestroyed()) onMain(() -> InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a));
        }
        shown.clear();
        // The main screen checks the app version shortly after it starts; its answer lands on the main thread.
        for (int i = 0; mainShown && i < 30; i++) {
            Thread.sleep(50);
            AppSdk.settle();
        }
        // The monitors are destroyed on the main thread, after the main screen's late work has had
        // its chance to run.
        onMain(() -> {
            MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
            MonitorFactory.destroyMonitor("TAG_Media_MONITOR");
        });
    }

    static void onMain(Runnable r) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
    }

    static void type(final Activity a, final int id, final String text) {
        onMain(() -> ((TextView) a.findViewById(id)).setText(text));
    }

    /** A tap: reaches the view's click listener only while the view takes clicks. */
    static void click(final Activity a, final int id) {
        onMain(() -> {
            View v = a.findViewById(id);
            // A view that is disabled or not clickable is skipped silently; tests check the state
            // directly, as with the login button.
            if (v.isClickable() && v.isEnabled()) v.performClick();
        });
        AppSdk.settle();
    }

    /** A user with a new account owning the given seeded cameras, not logged in; the SDK inited for AppSdk.COUNTRY. */
    static String newAccount(String... uuids) throws Exception {
        AppSdk.init(RuntimeEnvironment.getApplication());
        // Each uuid is bound at StandIn to the encoded form of the new name; with no uuids the
        // account owns no cameras.
        IXmSystem sys = SdkTestSupport.setUp();
        String name = SdkTestSupport.newName();
        SdkTestSupport.register(sys, name, AppSdk.PSW);
        for (String uuid : uuids) {
            StandIn.get().bindTo(SdkTestSupport.encoded(name), uuid);
        }
        return name;
    }

    static void logIn(Activity login, String name, String psw) {
        type(login, R.id.et_login_account, name);
        type(login, R.id.et_login_password, psw);
        click(login, R.id.btn_login_login);
    }

    /** Waits for the activity to start another one, then builds and shows it as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the entry it returns, so each started intent is seen
        // once. The one-slot array carries it out of the lambda.
        AppSdk.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // A different screen having been started fails with that screen's class name.
        if (!type.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return shown(AppSdk.start(type, started[0]));
    }

    /** Hands the result the finished activity set back to the activity that started it for one. */
    static void returnResult(Activity finished, Activity to) throws Exception {
        AppSdk.waitFor(finished::isFinishing);
        // The intent the to activity started for a result is paired with the finished activity's
        // result code and data, then delivered on the main thread.
        final Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        onMain(() -> shadowOf(to).receiveResult(started, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent()));
        AppSdk.settle();
    }

    /** The last start of the given service the app asked for (the test then runs it, as the system would). */
    static Intent lastStartedService(Class<?> type) {
        Intent found = null;
        // Drains every started-service intent and keeps the last one matching type. The queue is
        // left empty, so a later call sees only newer starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (type.getName().equals(i.getComponent().getClassName())) found = i;
        }
        if (found == null) throw new AssertionError(type.getSimpleName() + " not started");
        return found;
    }

    /** Presses the OK button of the dialog in front. */
    static void confirmDialog() throws Exception {
        // Waits until the latest dialog exists and is showing, then clicks its dialog_ok on the
        // main thread.
        AppSdk.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog d = ShadowDialog.getLatestDialog();
        onMain(() -> d.findViewById(R.id.dialog_ok).performClick());
        AppSdk.settle();
    }
}

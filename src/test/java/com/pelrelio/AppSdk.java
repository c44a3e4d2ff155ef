package com.pelrelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.stub.StandIn;
import com.nordaren.stub.ConfigServer;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.service.XmInitMsgService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Test support: points the app at the config-server stand-in and lets XmInitMsgService initialise the SDK. */
public final class AppSdk {
    /**
     * Written to the preferences as keyCountryPolitical during init.
     */
    public static final String COUNTRY = "US";
    /**
     * The password for every account that login registers.
     */
    public static final String PSW = "secret1";

    private AppSdk() {
    }

    public static void init(Context app) throws InterruptedException {
        ConfigServer.start();
        ConfigServer.pointApp(app);
        SdkTestSupport.countInitedEvents();
        // commit writes synchronously, so the country is stored before the service below is
        // created.
        app.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE).edit()
                .putString("keyCountryPolitical", COUNTRY).commit();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                // Creates the service and delivers one start command (flags 0, start id 1) on the
                // main thread, as the system would.
                Robolectric.buildService(XmInitMsgService.class).create().startCommand(0, 1);
            }
        });
        // Polls every 50 ms until both the service flag and DeviceManager report initialised. The
        // loop also ends after 30 s without throwing.
        long deadline = System.currentTimeMillis() + 30000;
        while (!(XmInitMsgService.initialized && DeviceManager.getInstance().isInited())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    /** A new account owning the given seeded cameras, logged in through the SDK as LoginActivity does. */
    public static String login(String... uuids) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        init(app);
        IXmSystem sys = SdkTestSupport.setUp();
        String name = SdkTestSupport.newName();
        SdkTestSupport.register(sys, name, PSW);
        for (String uuid : uuids) {
            // Each camera is bound to the encoded account name before login, so the account
            // already owns it when it logs in.
            StandIn.get().bindTo(SdkTestSupport.encoded(name), uuid);
        }
        SdkTestSupport.login(sys, name, PSW);
        return name;
    }

    /** Drops the device list's monitor and logs out, if logged in. */
    public static void logout() {
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        IXmSystem sys = DeviceManager.getInstance();
        // The check lets tear-down call this even when no login happened.
        if (sys.xmGetCurAccount() != null) sys.xmLogout();
    }

    /** Builds and shows an activity on the main looper thread, as the system starts it. */
    public static <T extends Activity> T start(final Class<T> type, final Intent intent) {
        // The list carries the activity out of the runnable. setup() takes it through create,
        // start, resume and making it visible.
        final List<T> built = new ArrayList<>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                built.add(Robolectric.buildActivity(type, intent).setup().get());
            }
        });
        // Runs the work posted during setup before the activity is returned.
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        return built.get(0);
    }

    /** Runs the code on the main looper thread, then waits for that thread to go idle. */
    public static void onMain(Runnable r) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
    }

    /**
     * Clicks the view with the given id on the main thread and waits for the main thread to go
     * idle.
     */
    public static void click(final Activity activity, final int id) {
        onMain(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(id).performClick();
            }
        });
    }

    /** Moves the main looper's clock 50 ms and lets the main thread go idle. */
    public static void settle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
    }

    /** Waits up to 20 s for the condition, settling the main thread before each check. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper clock by 50 ms, so messages posted with a delay also
        // fire. A 2 s delay takes about 40 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            if (condition.call()) return;
            // The condition is checked before the deadline is, so it is checked at least once, and
            // a timeout is reported only after a failing check.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 20 s");
            Thread.sleep(20);
        }
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(final View view) {
        // The views are read on the main thread, and the one-element array carries the result out
        // of the runnable.
        final List<String>[] out = new List[1];
        onMain(new Runnable() {
            @Override
            public void run() {
                out[0] = StartApp.visibleTexts(view);
            }
        });
        return out[0];
    }

    /**
     * Polls the activity's visible texts through SdkTestSupport.waitFor until one of them equals
     * the text exactly.
     */
    public static void waitForText(final Activity activity, final String text) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains(text);
            }
        });
    }

    /** The text of the latest toast; the app's toasts carry their text in a custom view. */
    public static String toast() {
        // Returns null when no toast has been shown yet.
        if (ShadowToast.getLatestToast() == null) return null;
        View v = ShadowToast.getLatestToast().getView();
        TextView text = v == null ? null : v.findViewById(android.R.id.text1);
        // Falls back to Robolectric's recorded toast text when the toast has no view or its view
        // has no text1.
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    public static void waitForToast(final int stringId) throws Exception {
        // The string is resolved once from the application, so the check compares against the
        // current resources.
        final String text = RuntimeEnvironment.getApplication().getString(stringId);
        try {
            SdkTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                    return text.equals(toast());
                }
            });
        } catch (AssertionError e) {
            // Rethrows with the latest toast text, so a failure shows what appeared instead.
            throw new AssertionError("toast \"" + text + "\" not shown; latest: " + toast());
        }
    }

    /** As waitForToast(int), but waiting with waitFor(Callable), which moves the main looper's clock. */
    public static void waitForToast(Activity a, int resId) throws Exception {
        String want = a.getString(resId);
        // The looper clock moves with each check, so a toast posted with a delay still shows.
        waitFor(() -> want.equals(toast()));
    }

    /** Waits for the activity to start another one and returns its intent. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                // getNextStartedActivity takes the intent off the activity's started list, so a
                // later call sees the one started after it.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    public static void waitFinished(final Activity activity) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                // Finishing is checked rather than destroyed, so this returns once finish() has
                // been called.
                return activity.isFinishing();
            }
        });
    }

    public static Dialog waitForDialog() throws Exception {
        final Dialog[] d = new Dialog[1];
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                d[0] = ShadowDialog.getLatestDialog();
                // The latest dialog must also be showing, so one that has already been dismissed
                // does not end the wait.
                return d[0] != null && d[0].isShowing();
            }
        });
        return d[0];
    }

    /** Types into the showing dialog's input (when given) and presses its OK button. */
    public static void confirmDialog(final String input) throws Exception {
        final Dialog d = waitForDialog();
        onMain(new Runnable() {
            @Override
            public void run() {
                // A null input leaves the fields as they are. An empty string clears the first
                // EditText.
                if (input != null) editText(d.getWindow().getDecorView()).setText(input);
                // Expects the dialog's layout to contain R.id.dialog_ok.
                d.findViewById(R.id.dialog_ok).performClick();
            }
        });
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null when there
     * is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}

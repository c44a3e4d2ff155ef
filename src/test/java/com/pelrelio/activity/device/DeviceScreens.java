package com.pelrelio.activity.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.StartApp;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.MonitorFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/** Test support for the device pages: a logged-in owner with the device list's monitor, as V2MainActivity builds it. */
final class DeviceScreens {
    static final String FRONT = "C0A80115A001";
    static final String GARDEN = "C0A80116A002";

    private DeviceScreens() {
    }

    static int loginOwning(String uuid) throws Exception {
        AppSdk.login(uuid);
        return withMonitor(uuid);
    }

    static int withMonitor(String uuid) throws Exception {
        IXmSystem sys = DeviceManager.getInstance();
        SdkTestSupport.Result<List<XmDevice>> list = new SdkTestSupport.Result<>();
        sys.xmGetDeviceList(list);
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        MonitorFactory.registerMonitor("TAG_DEV_MONITOR",
                new DeviceMonitor2(DeviceMonitor2.toCameraItems(RuntimeEnvironment.getApplication(), list.get()),
                        RuntimeEnvironment.getApplication()));
        return StandIn.get().cameraIdOf(uuid);
    }

    static void logout() {
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        IXmSystem sys = DeviceManager.getInstance();
        if (sys.xmGetCurAccount() != null) sys.xmLogout();
    }

    static <T extends Activity> T open(Class<T> type, int cameraId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("device_camera_id", cameraId);
        return AppSdk.start(type, intent);
    }

    static void click(final Activity activity, final int id) {
        onMain(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(id).performClick();
            }
        });
    }

    /** Types into the latest dialog's input (when given) and presses its OK button. */
    static void confirmDialog(final String input) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            }
        });
        onMain(new Runnable() {
            @Override
            public void run() {
                Dialog d = ShadowDialog.getLatestDialog();
                if (input != null) editText(d.getWindow().getDecorView()).setText(input);
                d.findViewById(R.id.dialog_ok).performClick();
            }
        });
    }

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

    /** The checked row of the page's lv_setting list, once the list is shown. */
    static int checkedRow(final Activity activity) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final boolean[] shown = new boolean[1];
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        ListView list = (ListView) activity.findViewById(R.id.lv_setting);
                        shown[0] = list.getAdapter() != null && list.getAdapter().getCount() > 0;
                    }
                });
                return shown[0];
            }
        });
        final int[] row = {-1};
        onMain(new Runnable() {
            @Override
            public void run() {
                ListView list = (ListView) activity.findViewById(R.id.lv_setting);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (((CheckedTextView) list.getAdapter().getView(i, null, list)).isChecked()) row[0] = i;
                }
            }
        });
        return row[0];
    }

    static void clickRow(final Activity activity, final int position) {
        onMain(new Runnable() {
            @Override
            public void run() {
                ListView list = (ListView) activity.findViewById(R.id.lv_setting);
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            }
        });
    }

    static void onMain(Runnable r) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
    }

    static List<String> texts(final Activity activity) {
        final List<String>[] out = new List[1];
        onMain(new Runnable() {
            @Override
            public void run() {
                out[0] = StartApp.visibleTexts(activity.getWindow().getDecorView());
            }
        });
        return out[0];
    }

    static void waitForText(final Activity activity, final String text) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains(text);
            }
        });
    }

    static void waitForToast(final int stringId) throws Exception {
        final String text = RuntimeEnvironment.getApplication().getString(stringId);
        try {
            SdkTestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                    return text.equals(latestToast());
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("toast \"" + text + "\" not shown; latest: " + latestToast());
        }
    }

    static String latestToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.text1)).getText().toString();
    }

    static Intent nextStarted(Activity activity) throws Exception {
        final Activity a = activity;
        final Intent[] next = new Intent[1];
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                next[0] = shadowOf(a).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    static void waitFinished(final Activity activity) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                InstrumentationRegistry.getInstrumentation().waitForIdleSync();
                return activity.isFinishing();
            }
        });
    }
}

/*
 * Helpers shared by the device page tests: they log in, build the device monitor that the pages
 * look up, open pages by camera id and read or click rows of the lv_setting list. loginOwning must
 * come before open, because open only passes the camera id and the pages find the device through
 * the monitor registered under "TAG_DEV_MONITOR". The list helpers run view work on the main
 * thread through AppSdk.onMain and pass results out through one-element arrays, because anonymous
 * classes can only capture final locals.
 */
package com.pelrelio.activity.device;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.MonitorFactory;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/** Test support for the device pages: a logged-in owner with the device list's monitor, as V2MainActivity builds it. */
final class DeviceScreens {
    /**
     * Device uuids accepted by AppSdk.login; FRONT is the device named "Front door" in these
     * tests.
     */
    static final String FRONT = "C0A80115A001";
    static final String GARDEN = "C0A80116A002";

    private DeviceScreens() {
    }

    /**
     * Logs in as an account that owns the given device, then registers the monitor and returns the
     * camera id.
     */
    static int loginOwning(String uuid) throws Exception {
        AppSdk.login(uuid);
        return withMonitor(uuid);
    }

    /**
     * Builds the monitor from the logged-in account's device list, so it must run after a login
     * and again after switching accounts.
     */
    static int withMonitor(String uuid) throws Exception {
        IXmSystem sys = DeviceManager.getInstance();
        SdkTestSupport.Result<List<XmDevice>> list = new SdkTestSupport.Result<>();
        sys.xmGetDeviceList(list);
        // Destroys the earlier monitor first so a monitor left from an earlier login is never
        // reused under the same tag.
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        MonitorFactory.registerMonitor("TAG_DEV_MONITOR",
                new DeviceMonitor2(DeviceMonitor2.toCameraItems(RuntimeEnvironment.getApplication(), list.get()),
                        RuntimeEnvironment.getApplication()));
        // The id comes from StandIn by uuid, so it names the same camera that the monitor holds.
        return StandIn.get().cameraIdOf(uuid);
    }

    /**
     * Pages read the camera under the "device_camera_id" extra; pages that need other extras build
     * their intent themselves.
     */
    static <T extends Activity> T open(Class<T> type, int cameraId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("device_camera_id", cameraId);
        return AppSdk.start(type, intent);
    }

    /** The checked row of the page's lv_setting list, once the list is shown. */
    static int checkedRow(final Activity activity) throws Exception {
        // Polls until the adapter has at least one row, because the list fills in only after the
        // page loads the device's setting.
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final boolean[] shown = new boolean[1];
                AppSdk.onMain(new Runnable() {
                    @Override
                    public void run() {
                        ListView list = (ListView) activity.findViewById(R.id.lv_setting);
                        shown[0] = list.getAdapter() != null && list.getAdapter().getCount() > 0;
                    }
                });
                return shown[0];
            }
        });
        // Stays -1 when no row is checked.
        final int[] row = {-1};
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                ListView list = (ListView) activity.findViewById(R.id.lv_setting);
                // Builds a fresh view for each row with getView and reads its checked state, so
                // every row is checked, not only the ones on screen; if several are checked the
                // last one wins, and a row view that is not a CheckedTextView throws.
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (((CheckedTextView) list.getAdapter().getView(i, null, list)).isChecked()) row[0] = i;
                }
            }
        });
        return row[0];
    }

    static void clickRow(final Activity activity, final int position) {
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                ListView list = (ListView) activity.findViewById(R.id.lv_setting);
                // Passes a freshly built row view and uses the position as the id, which is enough
                // for listeners that act on the position.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            }
        });
    }
}

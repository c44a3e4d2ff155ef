/*
 * Checks binding a camera found by the wired LAN search. The account owns GARDEN, and the search
 * lists both GARDEN and the unowned FRONT. Choosing FRONT, connecting and naming it "Porch" must
 * leave FRONT online in the device monitor, with the camera's zone setting equal to the index
 * TimeUtils picks as nearest in XmTimezone.TimeZoneArrays.
 */
package com.pelrelio.activity.addDevice.addbywired;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceChoiceWayActivity;
import com.pelrelio.activity.addDevice.AddScreens;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.myutil.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceByWiredTipActivityTest {

    @After
    public void tearDown() {
        AddScreens.logout();
    }

    /** Job 1: the LAN search lists the free camera, binding it names it, sets its time zone and lists it online. */
    @Test
    public void wiredSearchBindsTheChosenLanCamera() throws Exception {
        final DeviceMonitor2 monitor = AddScreens.login(AddScreens.GARDEN);
        AddDeviceChoiceWayActivity chooser = AddScreens.start(AddDeviceChoiceWayActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), AddDeviceChoiceWayActivity.class));
        AddDeviceByWiredStepTipActivity step = AddScreens.clickToNext(chooser, R.id.lay_add_by_wired,
                AddDeviceByWiredStepTipActivity.class);
        final AddDeviceByWiredTipActivity tip = AddScreens.clickToNext(step, R.id.btn_next, AddDeviceByWiredTipActivity.class);

        final ListView list = (ListView) tip.findViewById(R.id.list_devices);
        // Each row is awaited separately, since the search may list the two cameras at different
        // times.
        final int front = AddScreens.waitForRow(list, AddScreens.FRONT);
        final int garden = AddScreens.waitForRow(list, AddScreens.GARDEN);
        final boolean[] added = new boolean[2];
        // Both rows are read and FRONT is clicked in one main-thread run, so positions cannot
        // shift between reading and clicking.
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                added[0] = AddScreens.row(list, front).findViewById(R.id.rv_added).getVisibility() == View.VISIBLE;
                added[1] = AddScreens.row(list, garden).findViewById(R.id.rv_added).getVisibility() == View.VISIBLE;
                list.performItemClick(null, front, front);
            }
        });
        // FRONT is not owned, so its row lacks the added mark; GARDEN is owned and has it.
        assertFalse(added[0]);
        assertTrue(added[1]);

        AddDeviceByWiredConnectActivity connect = AddScreens.open(tip, AddDeviceByWiredConnectActivity.class);
        AppSdk.click(connect, R.id.btn_connect);
        // Accepts the naming dialog with "Porch", the name checked at the end.
        AppSdk.confirmDialog("Porch");
        AppSdk.waitFinished(connect);
        final int id = StandIn.get().cameraIdOf(AddScreens.FRONT);
        // Binding finishes in the background: the wait holds until the monitor has the camera
        // online and the camera has a stored zone, where a null zone means none was written yet.
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CameraItem item = monitor.getDeviceByCameraId(id);
                Integer zone = StandIn.get().setting(id, "zone");
                return item != null && item.isOnline() && zone != null
                        && zone == TimeUtils.nearestTimezoneIndex(XmTimezone.TimeZoneArrays);
            }
        });
        assertEquals("Porch", monitor.getDeviceByCameraId(id).getDevice().getmName());
    }
}

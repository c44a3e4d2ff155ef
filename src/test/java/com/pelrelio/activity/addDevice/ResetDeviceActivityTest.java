/*
 * Checks that resetting a camera from its settings page leads to a wired LAN search that lists the
 * same camera again, marked as already added. The path runs through the reset tip, the add-way
 * chooser and the wired steps. The account owns FRONT from the start, and tearDown logs out so no
 * screens or monitor leak into the next test.
 */
package com.pelrelio.activity.addDevice;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredStepTipActivity;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredTipActivity;
import com.pelrelio.activity.device.DeviceSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResetDeviceActivityTest {

    @After
    public void tearDown() {
        AddScreens.logout();
    }

    /** Job 5: reset from the device settings leads through the chooser to a search that finds the same camera again. */
    @Test
    public void resetLeadsToTheSearchFindingTheCameraAgain() throws Exception {
        AddScreens.login(AddScreens.FRONT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class);
        // The settings page takes the camera id that StandIn assigned to FRONT, not the uuid.
        intent.putExtra("device_camera_id", StandIn.get().cameraIdOf(AddScreens.FRONT));
        DeviceSettingActivity settings = AddScreens.start(DeviceSettingActivity.class, intent);
        ResetDeviceActivity reset = AddScreens.clickToNext(settings, R.id.lay_add_reset, ResetDeviceActivity.class);
        AddDeviceChoiceWayActivity chooser = AddScreens.clickToNext(reset, R.id.btn_next, AddDeviceChoiceWayActivity.class);
        // The reset page must finish once the chooser opens, so going back does not return to it.
        AppSdk.waitFinished(reset);
        AddDeviceByWiredStepTipActivity step = AddScreens.clickToNext(chooser, R.id.lay_add_by_wired,
                AddDeviceByWiredStepTipActivity.class);
        AddDeviceByWiredTipActivity tip = AddScreens.clickToNext(step, R.id.btn_next, AddDeviceByWiredTipActivity.class);

        final ListView list = (ListView) tip.findViewById(R.id.list_devices);
        // Blocks until the search lists FRONT; the row index is then used to read that row's own
        // view.
        final int row = AddScreens.waitForRow(list, AddScreens.FRONT);
        final int[] added = new int[1];
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                // rv_added visible means the row is shown as already bound, which holds because
                // this account owns FRONT.
                added[0] = AddScreens.row(list, row).findViewById(R.id.rv_added).getVisibility();
            }
        });
        assertEquals(View.VISIBLE, added[0]);
    }
}

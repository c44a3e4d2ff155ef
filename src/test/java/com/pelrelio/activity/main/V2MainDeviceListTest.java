/*
 * Checks the main screen's device list against StandIn. Rows show name and online state, and they
 * follow online changes, renames and deletions. Each row's play and setting buttons start the
 * right screens. A second test checks that the manager server connection returns after StandIn
 * drops it. Rows are read as "name:online text" strings and polled with MainScreen.waitFor,
 * because updates arrive asynchronously.
 */
package com.pelrelio.activity.main;

import android.content.Intent;
import android.view.View;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.pelrelio.R;
import com.pelrelio.activity.device.DeviceSettingActivity;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.service.XmMgrServerConnectService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class V2MainDeviceListTest {
    private V2MainActivity main;
    /**
     * Set only by the connection test; tearDown destroys it when present before closing the
     * screen.
     */
    private ServiceController<XmMgrServerConnectService> mgrService;

    @After
    public void tearDown() throws Exception {
        if (mgrService != null) MainScreen.onMain(() -> mgrService.destroy());
        MainScreen.close(main);
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (View row : MainScreen.rows(main, R.id.lv_device_list)) {
            // Joins each row's name and online text, e.g. "Front door:Online".
            out.add(MainScreen.text(row, R.id.dev_name) + ":" + MainScreen.text(row, R.id.dev_online_text));
        }
        return out;
    }

    private View row(String name) {
        for (View row : MainScreen.rows(main, R.id.lv_device_list)) {
            if (MainScreen.text(row, R.id.dev_name).equals(name)) return row;
        }
        // The failure message lists the rows that were there.
        throw new AssertionError(name + " not in " + names());
    }

    @Test
    public void camerasShowTheirOnlineStateAndOpenLiveViewAndSettings() throws Exception {
        main = MainScreen.open("C0A80115A001", "C0A80116A002", "C0A80117A003");
        // The three UUIDs give Front door and Garden online and Garage offline, in that order.
        MainScreen.waitFor(() -> names().toString().equals("[Front door:Online, Garden:Online, Garage:Offline]"));

        int garden = StandIn.get().cameraIdOf("C0A80116A002");
        StandIn.get().setOnline(garden, false);
        // Once Garden goes offline it moves behind Garage, so both offline rows follow the online
        // one.
        MainScreen.waitFor(() -> names().toString().equals("[Front door:Online, Garage:Offline, Garden:Offline]"));
        StandIn.get().setOnline(garden, true);
        MainScreen.waitFor(() -> names().contains("Garden:Online"));

        SdkTestSupport.Result<Void> renamed = new SdkTestSupport.Result<>();
        DeviceManager.getInstance().xmGetInfoManager(garden).xmModifyDeviceName("Back yard", renamed);
        // Blocks until the rename callback answers, so the wait below sees only the list update.
        renamed.get();
        MainScreen.waitFor(() -> names().contains("Back yard:Online"));
        SdkTestSupport.Result<Void> deleted = new SdkTestSupport.Result<>();
        DeviceManager.getInstance().xmDeleteDevice(StandIn.get().cameraIdOf("C0A80117A003"), "C0A80117A003", deleted);
        deleted.get();
        // Deleting Garage leaves two rows, one of them under the new name.
        MainScreen.waitFor(() -> names().size() == 2 && names().contains("Back yard:Online"));

        View frontDoor = row("Front door");
        // Front door's cloud row is hidden.
        assertEquals(View.GONE, frontDoor.findViewById(R.id.rl_dev_cloud).getVisibility());
        int frontId = StandIn.get().cameraIdOf("C0A80115A001");
        MainScreen.click(frontDoor.findViewById(R.id.dev_play));
        Intent play = MainScreen.nextStarted(main);
        assertEquals(V2DevicePlayActivity.class.getName(), play.getComponent().getClassName());
        // Live view and settings must both receive Front door's camera id, under ID and under
        // device_camera_id.
        assertEquals(frontId, play.getExtras().getInt("ID"));
        MainScreen.click(frontDoor.findViewById(R.id.dev_setting));
        Intent setting = MainScreen.nextStarted(main);
        assertEquals(DeviceSettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals(frontId, setting.getIntExtra("device_camera_id", 0));
    }

    @Test
    public void theManagerConnectionComesBackAfterTheServerDropsIt() throws Exception {
        main = MainScreen.open("C0A80115A001");
        Intent start = null;
        // Drains every service start the application recorded and keeps the last one for
        // XmMgrServerConnectService.
        for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
            if (XmMgrServerConnectService.class.getName().equals(i.getComponent().getClassName())) start = i;
        }
        assertNotNull("the main screen starts the manager connection service", start);
        final Intent intent = start;
        // Assigned inside onMain so tearDown can destroy the same controller.
        MainScreen.onMain(() -> mgrService = Robolectric.buildService(XmMgrServerConnectService.class, intent).create().startCommand(0, 1));
        // Both sides must report the connection: StandIn sees a client, and DeviceManager reports
        // being connected.
        MainScreen.waitFor(() -> StandIn.get().isMgrConnected() && DeviceManager.getInstance().isXmMgrConnected());

        StandIn.get().dropMgr();
        // After the drop, the same two conditions must hold again.
        MainScreen.waitFor(() -> StandIn.get().isMgrConnected() && DeviceManager.getInstance().isXmMgrConnected());
    }
}

/*
 * Checks the AP-mode add flow. While the phone's Wi-Fi is on an ordinary network, Next on the AP
 * page only shows the "change AP" dialog. Once the phone is on the camera's hotspot, Next opens
 * the AP-mode search, which lists the camera and binds it after Connect. phoneOnWifi changes what
 * WifiManager reports between the two clicks.
 */
package com.pelrelio.activity.addDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceWithoutTipActivity;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredConnectActivity;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredTipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;


@RunWith(RobolectricTestRunner.class)
public class AddLanDeviceSetApActivityTest {

    @After
    public void tearDown() {
        AddScreens.logout();
    }

    /** Job 3: off the camera's hotspot the "change AP" dialog shows; on it the AP-mode search finds and binds the camera. */
    @Test
    public void apModeNeedsTheCameraHotspotThenBinds() throws Exception {
        AddScreens.login();
        // The phone starts on an ordinary network rather than the camera's hotspot.
        phoneOnWifi("HomeNet");
        AddDeviceChoiceWayActivity chooser = AddScreens.start(AddDeviceChoiceWayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddDeviceChoiceWayActivity.class));
        AddDeviceWithoutTipActivity tip = AddScreens.clickToNext(chooser, R.id.lay_add_by_ap,
                AddDeviceWithoutTipActivity.class);
        AddLanDeviceSetApActivity ap = AddScreens.clickToNext(tip, R.id.btn_next, AddLanDeviceSetApActivity.class);

        AppSdk.click(ap, R.id.btn_next);
        assertTrue(AppSdk.texts(AppSdk.waitForDialog().getWindow().getDecorView())
                .contains(ap.getString(R.string.change_ap)));
        // No page was started, so the dialog was the only response.
        assertNull(shadowOf(ap).getNextStartedActivity());

        // An SSID of "IPC365_AP-" followed by the camera's uuid is accepted as that camera's
        // hotspot.
        phoneOnWifi("IPC365_AP-" + AddScreens.FRONT);
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed before clicking again.
                ShadowDialog.getLatestDialog().dismiss();
            }
        });
        final AddDeviceByWiredTipActivity search = AddScreens.clickToNext(ap, R.id.btn_next,
                AddDeviceByWiredTipActivity.class);
        // The search page is the wired-search screen, started in AP mode through the "add_by_ap"
        // extra.
        assertTrue(search.getIntent().getBooleanExtra("add_by_ap", false));
        final ListView list = (ListView) search.findViewById(R.id.list_devices);
        // Waits until the list shows FRONT and returns its row position.
        final int row = AddScreens.waitForRow(list, AddScreens.FRONT);
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                // Clicks the row with no view, using its position as both position and id.
                list.performItemClick(null, row, row);
            }
        });
        AddDeviceByWiredConnectActivity connect = AddScreens.open(search, AddDeviceByWiredConnectActivity.class);
        AppSdk.click(connect, R.id.btn_connect);
        AppSdk.confirmDialog("");
        AppSdk.waitFinished(connect);
        // The connect page finishes with result code 101 once binding is confirmed.
        assertEquals(101, shadowOf(connect).getResultCode());
        assertEquals(1, StandIn.get().bindState(AddScreens.FRONT).intValue());
    }

    /**
     * Builds a WifiInfo with the given SSID and sets it as the WifiManager's connection info, so
     * the app reads that SSID.
     */
    private static void phoneOnWifi(String ssid) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
    }
}

/*
 * Logs in with two cameras, registers a device monitor and marks only the garden camera online,
 * then walks the cloud storage purchase flow. Tapping the offline garage row gives a toast.
 * Tapping the garden row opens the purchase page, whose logged post URL, link handling and Referer
 * header are checked. Returning from the store with no order leaves the device's order flag at 0,
 * and after an order is put on the server side it becomes 1. buy performs the row tap and back
 * performs the back button, passing the store's result to the list.
 */
package com.pelrelio.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.settings.AccountCodec;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.nordaren.utils.log.Logger2;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor2;
import com.pelrelio.monitor.MonitorFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuyCloudListActivityTest {
    private static final String GARDEN = "C0A80116A002";
    private static final String GARAGE = "C0A80117A003";

    @After
    public void tearDown() {
        Logger2.setLogEnabled(false);
        // The monitor is registered under a global tag, so it must be removed here or later tests
        // would see it.
        MonitorFactory.destroyMonitor("TAG_DEV_MONITOR");
        DeviceManager.getInstance().xmLogout();
    }

    @Test
    public void storePageGetsThePurchaseOfAnOnlineCameraAndTheOrderSyncFindsOnlyAPaidOrder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String user = AppSdk.login(GARDEN, GARAGE);
        int garden = StandIn.get().cameraIdOf(GARDEN);
        SdkTestSupport.Result<List<XmDevice>> devices = new SdkTestSupport.Result<>();
        DeviceManager.getInstance().xmGetDeviceList(devices);
        DeviceMonitor2 monitor = new DeviceMonitor2(DeviceMonitor2.toCameraItems(app, devices.get()), app);
        MonitorFactory.registerMonitor("TAG_DEV_MONITOR", monitor);
        StandIn.get().setOnline(garden, true);
        // Waits until the monitor has seen the status change, so the list built next shows the
        // garden camera as online.
        SdkTestSupport.waitFor(() -> monitor.getDeviceByCameraId(garden).isOnline());
        Logger2.setLogEnabled(true);

        BuyCloudListActivity list = AppSdk.start(BuyCloudListActivity.class, new Intent(app, BuyCloudListActivity.class));
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(2, rows.getAdapter().getCount());
        // Row order is not fixed. The garage row is found by its uuid, and the garden row is the
        // other one, 1 - garageRow.
        int garageRow = ((CameraItem) rows.getAdapter().getItem(0)).getDevice().getmUuid().equals(GARAGE) ? 0 : 1;
        MoreScreens.onMain(() -> rows.performItemClick(null, garageRow, 0));
        AppSdk.waitForToast(list, R.string.camera_is_not_online);

        ActivityCloudStoragePurchase store = buy(list, rows, 1 - garageRow);
        String posted = MoreScreens.logged("AAAAAEEEEE", "postUrl:");
        // The name parameter is the user encoded with AccountCodec and then URL-encoded. id is the
        // garden camera's id.
        assertTrue(posted, posted.startsWith("https://paycn.example:20001/Index/Sto_index====puachaseParam:name="
                + URLEncoder.encode(AccountCodec.encode(user)) + "&id=" + garden + "&"));
        // zone is the default time zone's raw offset in seconds. For example, a raw offset of
        // 3600000 ms gives zone=3600.
        assertTrue(posted, posted.contains("&pageSign=0&region=sh&") && posted.endsWith("&online=1&zone="
                + java.util.TimeZone.getDefault().getRawOffset() / 1000 + "&mac=" + GARDEN + "&devicename=Garden"));
        WebView web = store.findViewById(R.id.root_webview);
        // Hands a link to the page's WebViewClient as a tap inside the page would. The page must
        // then load it itself, with the Referer header checked below.
        MoreScreens.onMain(() -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.invalid/plan"));
        assertEquals("https://pay.invalid/plan", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://payen.example/Index/Sto_index", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        back(store, list);
        // When the flag should stay unchanged there is no event to wait for, so a fixed pause
        // gives the sync time to run before checking that the flag is still 0.
        Thread.sleep(500);
        assertEquals(0, StandIn.get().<int[]>setting(garden, "orderDevice")[0]);

        int now = (int) (System.currentTimeMillis() / 1000);
        // Puts an order for the garden camera on the server side. The second and third values are
        // now and now plus 30 days (30 * 86400 seconds).
        StandIn.get().put(garden, "orderServer", new int[]{1, now, now + 30 * 86400, 1});
        back(buy(list, rows, 1 - garageRow), list);
        // After this return, the order sync must copy the order to the device setting.
        SdkTestSupport.waitFor(() -> StandIn.get().<int[]>setting(garden, "orderDevice")[0] == 1);
    }

    /**
     * Taps a row and waits for the list to start the purchase page for a result, then checks the
     * target class. The page is built from the captured intent because the started activity is
     * only recorded, not launched.
     */
    private static ActivityCloudStoragePurchase buy(BuyCloudListActivity list, ListView rows, int row) throws Exception {
        MoreScreens.onMain(() -> rows.performItemClick(null, row, 0));
        AppSdk.waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(ActivityCloudStoragePurchase.class.getName(), started.getComponent().getClassName());
        return AppSdk.start(ActivityCloudStoragePurchase.class, started);
    }

    /**
     * Taps the store's back button and waits for the store to finish. It then hands the store's
     * result code to the list, together with the intent the list started it with, as happens on a
     * real return. getNextStartedActivityForResult consumes that intent, so every buy must be
     * followed by exactly one back.
     */
    private static void back(ActivityCloudStoragePurchase store, BuyCloudListActivity list) throws Exception {
        MoreScreens.click(store.findViewById(R.id.btn_bar_back));
        AppSdk.waitFor(store::isFinishing);
        final Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        MoreScreens.onMain(() -> shadowOf(list).receiveResult(started, shadowOf((Activity) store).getResultCode(), null));
    }
}

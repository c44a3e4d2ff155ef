package com.pelrelio.activity.addDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceConfigFailuredActivity;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceUserTipClose;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceWithoutTipActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceConfigSearchActivityTest {

    @After
    public void tearDown() {
        AddScreens.logout();
    }

    /** Job 2: the Wi-Fi settings reach the waiting camera, which joins, is found by the config search and binds. */
    @Test
    public void wifiConfigBindsTheCameraThatJoined() throws Exception {
        AddScreens.login();
        AddDeviceChoiceWayActivity chooser = AddScreens.start(AddDeviceChoiceWayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddDeviceChoiceWayActivity.class));
        // Each step clicks the given button and expects that screen class to be started next.
        AddDeviceWithoutTipActivity tip = AddScreens.clickToNext(chooser, R.id.lay_add_by_wifi,
                AddDeviceWithoutTipActivity.class);
        final AddDeviceSetNetworkActivity network = AddScreens.clickToNext(tip, R.id.btn_next,
                AddDeviceSetNetworkActivity.class);
        // The SSID and password are set on the main thread before Next is pressed, because the
        // network page reads them when Next is clicked.
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                ((EditText) network.findViewById(R.id.et_wifi_ssid)).setText("HomeNet");
                ((EditText) network.findViewById(R.id.et_wifi_psw)).setText("wifi-pass");
            }
        });
        AddDeviceUserTipClose country = AddScreens.clickToNext(network, R.id.btn_next, AddDeviceUserTipClose.class);
        AddDeviceConfigSearchActivity search = AddScreens.clickToNext(country, R.id.btn_set_net_next,
                AddDeviceConfigSearchActivity.class);

        Intent next = AppSdk.nextStarted(search);
        assertEquals(AddDeviceSetPswActivity.class.getName(), next.getComponent().getClassName());
        // The search hands the found camera to the password page in the "xmdevice" extra.
        XmDevice added = (XmDevice) next.getSerializableExtra("xmdevice");
        assertEquals(AddScreens.GARAGE, added.getmUuid());
        // The search page sets result code 2 when a camera is found.
        assertEquals(2, shadowOf(search).getResultCode());
        // FRONT stays unbound (0) while GARAGE is bound (1), so only the camera that joined was
        // added.
        assertEquals(0, StandIn.get().bindState(AddScreens.FRONT).intValue());
        assertEquals(1, StandIn.get().bindState(AddScreens.GARAGE).intValue());
        final int id = added.getmCameraId();
        // Waits until the SDK's own device list holds the camera under the id the intent carried.
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DeviceManager.getInstance().xmFindDevice(id) != null;
            }
        });
    }

    /** Job 2: with no camera waiting for the settings, the search runs out and opens the failure page. */
    @Test
    public void configTimeoutOpensTheFailurePage() throws Exception {
        // GARAGE is bound to the account before the search starts.
        AddScreens.login(AddScreens.GARAGE);
        // The extras ssid and psw are given directly, skipping the earlier pages.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceConfigSearchActivity.class);
        intent.putExtra("ssid", "HomeNet");
        intent.putExtra("psw", "wifi-pass");
        AddDeviceConfigSearchActivity search = AddScreens.start(AddDeviceConfigSearchActivity.class, intent);
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                // 121 one-second steps run every message due within 121 s of emulated time. Each
                // step also runs messages posted by earlier steps once they fall due, so the
                // search's timeout fires.
                for (int i = 0; i < 121; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
        });
        assertEquals(AddDeviceConfigFailuredActivity.class.getName(),
                AppSdk.nextStarted(search).getComponent().getClassName());
        // The search page sets result code 6 and finishes when it gives up.
        assertEquals(6, shadowOf(search).getResultCode());
        assertTrue(search.isFinishing());
    }
}

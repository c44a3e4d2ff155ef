package com.pelrelio;

import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.ConfigServer;
import com.pelrelio.service.XmInitMsgService;

import org.robolectric.Robolectric;

/** Test support: points the app at the config-server stand-in and lets XmInitMsgService initialise the SDK. */
public final class AppSdk {
    public static final String COUNTRY = "US";

    private AppSdk() {
    }

    public static void init(Context app) throws InterruptedException {
        ConfigServer.start();
        ConfigServer.pointApp(app);
        SdkTestSupport.countInitedEvents();
        app.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE).edit()
                .putString("keyCountryPolitical", COUNTRY).commit();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                Robolectric.buildService(XmInitMsgService.class).create().startCommand(0, 1);
            }
        });
        long deadline = System.currentTimeMillis() + 30000;
        while (!(XmInitMsgService.initialized && DeviceManager.getInstance().isInited())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }
}

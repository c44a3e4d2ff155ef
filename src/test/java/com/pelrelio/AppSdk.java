package com.pelrelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.stub.StandIn;
import com.nordaren.stub.ConfigServer;
import com.pelrelio.service.XmInitMsgService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Test support: points the app at the config-server stand-in and lets XmInitMsgService initialise the SDK. */
public final class AppSdk {
    public static final String COUNTRY = "US";
    public static final String PSW = "secret1";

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

    /** A new account owning the given seeded cameras, logged in through the SDK as LoginActivity does. */
    public static String login(String... uuids) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        init(app);
        IXmSystem sys = SdkTestSupport.setUp();
        String name = SdkTestSupport.newName();
        SdkTestSupport.register(sys, name, PSW);
        for (String uuid : uuids) {
            StandIn.get().bindTo(SdkTestSupport.encoded(name), uuid);
        }
        SdkTestSupport.login(sys, name, PSW);
        return name;
    }

    /** Builds and shows an activity on the main looper thread, as the system starts it. */
    public static <T extends Activity> T start(final Class<T> type, final Intent intent) {
        final List<T> built = new ArrayList<>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                built.add(Robolectric.buildActivity(type, intent).setup().get());
            }
        });
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        return built.get(0);
    }
}

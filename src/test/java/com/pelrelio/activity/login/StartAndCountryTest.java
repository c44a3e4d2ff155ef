/*
 * Drives the login flow under Robolectric from the app's start, through the country picker, to SDK
 * init. One test checks that the chosen country is saved and that running the init service brings
 * the SDK up. The other stores server addresses that lead nowhere and checks that the relocate
 * dialog returns and the SDK stays uninited. Each test first resets DeviceManager and
 * XmInitMsgService through freshInstall and then walks the screens with Screens helpers. The init
 * service is not run by the framework: the test takes the Intent it recorded and runs the service
 * by hand on the main thread.
 */
package com.pelrelio.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.stub.ConfigServer;
import com.nordaren.utils.AppFlags;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.StartApp;
import com.pelrelio.service.XmInitMsgService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StartAndCountryTest {

    /**
     * Runs after every test, pass or fail, so a screen left open by one test is gone before the
     * next test looks for activities or dialogs.
     */
    @After
    public void closeScreens() throws Exception {
        Screens.closeAll();
    }

    /**
     * A fresh install: no country saved (Robolectric gives each test empty preferences) and the SDK not inited yet,
     * though earlier tests of this JVM may have inited it. The user then picks a country no test has used, so the
     * SDK fetches that country's configuration afresh.
     */
    private static void freshInstall() throws Exception {
        IXmSystem sys = DeviceManager.getInstance();
        // Logs out first so an account from an earlier test in the same JVM does not outlive the
        // reset below.
        if (sys.xmGetCurAccount() != null) sys.xmLogout();
        // DeviceManager keeps its init state in a private field named initialized; clearing it by
        // reflection makes isInited read false again, which the later asserts rely on.
        Field inited = DeviceManager.class.getDeclaredField("initialized");
        inited.setAccessible(true);
        inited.setBoolean(sys, false);
        // Cleared as well because the first test waits for it to turn true; if it were left true
        // from an earlier test, that wait would pass before the service ran.
        XmInitMsgService.initialized = false;
    }

    /**
     * Clicks every lv_country row whose item equals the given display name, on the main thread,
     * then waits for the picker to finish; a name with no matching row never makes it finish.
     */
    private static void choose(ChoiseCountryCode choice, String country) throws Exception {
        final ListView list = choice.findViewById(R.id.lv_country);
        Screens.onMain(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                // A null view is passed, and the id is the position itself, so the item listener
                // gets the row index twice.
                if (country.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
            }
        });
        AppSdk.waitFor(choice::isFinishing);
    }

    @Test
    public void startReachesLoginAndTheChosenCountryInitsTheSdk() throws Exception {
        freshInstall();
        final AtomicInteger initedEvents = new AtomicInteger();
        // Counts OnInited events so the wait below sees the SDK itself report init, not only the
        // service's static flag.
        XmSysEvent.OnInitedListener counter = initedEvents::incrementAndGet;
        DeviceManager.getInstance().xmGetSysEventDistributor().registerOnInitedListener(counter);
        // A fresh install must land on LoginActivity whatever screens StartApp.launch passes
        // through.
        Activity login = Screens.shown(StartApp.launch());
        assertTrue(login instanceof LoginActivity);

        Screens.click(login, R.id.btn_login_register);
        // The register button asks for confirmation first; the picker is only looked for after
        // that dialog is confirmed.
        Screens.confirmDialog();
        ChoiseCountryCode choice = Screens.next(login, ChoiseCountryCode.class);
        choose(choice, "Canada");

        Context app = RuntimeEnvironment.getApplication();
        // Choosing Canada must store "CA" under keyCountryPolitical; the "" default turns a
        // missing value into a failed comparison rather than a null.
        assertEquals("CA", app.getSharedPreferences("SHAREDPERENCES_NAME", 0).getString("keyCountryPolitical", ""));
        // Robolectric only records started services, so the recorded Intent is replayed through a
        // service controller with flags 0 and startId 1.
        final Intent service = Screens.lastStartedService(XmInitMsgService.class);
        Screens.onMain(() -> Robolectric.buildService(XmInitMsgService.class, service).create().startCommand(0, 1));
        // Both conditions must hold: the inited event has fired and the service has set its own
        // flag.
        AppSdk.waitFor(() -> initedEvents.get() > 0 && XmInitMsgService.initialized);
        assertTrue(DeviceManager.getInstance().isInited());
    }

    @Test
    public void aCountryWhoseConfigurationCannotBeHadBringsTheRelocateDialogBack() throws Exception {
        freshInstall();
        Context app = RuntimeEnvironment.getApplication();
        LoginActivity login = Screens.open(LoginActivity.class);
        // Points both webcn and weben of the SDK's stored address JSON at loopback port 1, so the
        // configuration request for the new country has no server to reach.
        app.getSharedPreferences("__XM_SDK_SP" + AppFlags.getSuffix(app), 0).edit()
                .putString("__XM_SDK_IP_SP", "{\"webcn\":\"127.0.0.1:1\",\"weben\":\"127.0.0.1:1\"}").commit();
        try {
            // The experience button leads through the same confirm dialog and country picker as
            // register.
            Screens.click(login, R.id.btn_login_experience);
            Screens.confirmDialog();
            ChoiseCountryCode choice = Screens.next(login, ChoiseCountryCode.class);
            choose(choice, "Germany");
            final Intent service = Screens.lastStartedService(XmInitMsgService.class);
            Screens.onMain(() -> Robolectric.buildService(XmInitMsgService.class, service).create().startCommand(0, 1));
            // The dialog appears asynchronously, so the test polls until the latest dialog exists
            // and is showing.
            AppSdk.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The relocate tip must be among all visible texts of the dialog's decor view.
            assertTrue(StartApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(app.getString(R.string.add_relocate_tip)));
            assertFalse(DeviceManager.getInstance().isInited());
        } finally {
            // Runs even when an assert fails: it points the app back at the configuration server
            // and re-inits, so later tests do not keep the broken addresses.
            ConfigServer.pointApp(app);
            AppSdk.init(app);
        }
    }
}

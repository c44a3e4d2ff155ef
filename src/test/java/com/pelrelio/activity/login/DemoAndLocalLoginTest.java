/*
 * Covers the two ways into the main screen that need no registered account: the experience button,
 * which logs in a demo account, and a hidden local login that five taps reveal. open initializes
 * the SDK and its test support before showing LoginActivity through Screens. closeScreens then
 * ends every screen shown that way after each test.
 */
package com.pelrelio.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DemoAndLocalLoginTest {

    @After
    public void closeScreens() throws Exception {
        Screens.closeAll();
    }

    private static LoginActivity open() throws Exception {
        AppSdk.init(RuntimeEnvironment.getApplication());
        SdkTestSupport.setUp();
        return Screens.open(LoginActivity.class);
    }

    @Test
    public void demoLoginShowsTheDemoCamerasWithDemoPermissions() throws Exception {
        LoginActivity login = open();
        Screens.click(login, R.id.btn_login_experience);
        V2MainActivity main = Screens.next(login, V2MainActivity.class);
        // The list must show a demo camera name before the permission check, so the main screen
        // has finished loading.
        AppSdk.waitFor(() -> AppSdk.texts(main).contains("Demo hall"));
        assertTrue(DeviceManager.getInstance().xmGetCurAccount().isDemo());
        final TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Tab 3 is the user center holding modify_psw. For a demo account, tapping it only raises
        // the no-permission toast.
        Screens.onMain(() -> tabs.setCurrentTab(3));
        AppSdk.settle();
        Screens.click(main, R.id.modify_psw);
        AppSdk.waitForToast(main, R.string.you_do_not_have_this_permission);
    }

    @Test
    public void fiveTapsShowTheLocalLoginWhichEntersWithTheLocalAccount() throws Exception {
        LoginActivity login = open();
        View panel = login.findViewById(R.id.local_login);
        assertFalse(panel.getVisibility() == View.VISIBLE);
        // Runs the main-thread work queued for the next 2 seconds before the first tap.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Five clicks on the tap view; each Screens.click settles the app before the next one.
        for (int i = 0; i < 5; i++) {
            Screens.click(login, R.id.tap);
        }
        assertTrue(panel.getVisibility() == View.VISIBLE);
        Screens.click(login, R.id.btn_local_login);
        V2MainActivity main = Screens.next(login, V2MainActivity.class);
        assertTrue(DeviceManager.getInstance().xmGetCurAccount().isLocal());
        TabWidget tabs = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
        // A local account still gets four tabs, but the one at index 2 is GONE. Tab 3 must still
        // load its modify_psw view.
        assertEquals(4, tabs.getChildCount());
        assertEquals(View.GONE, tabs.getChildAt(2).getVisibility());
        Screens.onMain(() -> ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3));
        AppSdk.waitFor(() -> main.findViewById(R.id.modify_psw) != null);
    }
}

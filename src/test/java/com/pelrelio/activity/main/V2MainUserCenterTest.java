/*
 * Checks the user center tab at index 3. Each entry starts its page, and logout finishes the
 * screen and opens login. An account without cameras is refused cloud purchase with a no_camera
 * toast. A demo account sees the login label and is refused purchase and app settings with a
 * permission toast.
 */
package com.pelrelio.activity.main;

import android.content.Intent;
import android.widget.Button;

import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.login.LoginActivity;
import com.pelrelio.activity.login.ResetPswHaveLoginActivity;
import com.pelrelio.activity.more.ActivityAbout;
import com.pelrelio.activity.more.ActivityAppSetting;
import com.pelrelio.activity.more.ActivityProblemFeedback;
import com.pelrelio.activity.more.BuyCloudListActivity;
import com.pelrelio.activity.more.LoggerSetActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class V2MainUserCenterTest {
    private V2MainActivity main;

    @After
    public void tearDown() throws Exception {
        MainScreen.close(main);
    }

    private String opens(int rowId) {
        MainScreen.click(main.findViewById(rowId));
        // Reading the next started activity consumes it, so each call sees only what its own click
        // started; it returns null when nothing started.
        Intent next = MainScreen.nextStarted(main);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void entriesOpenTheirPagesAndLogOutLeadsToLogin() throws Exception {
        main = MainScreen.open("C0A80115A001");
        // Waits for the device row so the account's data has loaded before the entries are used.
        MainScreen.waitFor(() -> MainScreen.rows(main, R.id.lv_device_list).size() == 1);
        MainScreen.tab(main, 3);
        assertEquals(main.getString(R.string.quit), ((Button) main.findViewById(R.id.btn_log_out)).getText().toString());
        assertEquals(ResetPswHaveLoginActivity.class.getName(), opens(R.id.modify_psw));
        assertEquals(BuyCloudListActivity.class.getName(), opens(R.id.purchase));
        assertEquals(ActivityAbout.class.getName(), opens(R.id.about));
        assertEquals(ActivityProblemFeedback.class.getName(), opens(R.id.feedback));
        assertEquals(ActivityAppSetting.class.getName(), opens(R.id.app_setting));
        assertEquals(LoggerSetActivity.class.getName(), opens(R.id.logger_set));

        MainScreen.click(main.findViewById(R.id.btn_log_out));
        // Logout finishes the main screen before login is started.
        MainScreen.waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), MainScreen.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void cloudPurchaseNeedsAnOwnedCamera() throws Exception {
        // No UUIDs, so the account owns no camera.
        main = MainScreen.open();
        MainScreen.tab(main, 3);
        assertNull(opens(R.id.purchase));
        MainScreen.waitFor(() -> main.getString(R.string.no_camera).equals(AppSdk.toast()));
    }

    @Test
    public void demoAccountIsRefusedCloudPurchaseAndAppSettings() throws Exception {
        main = MainScreen.openDemo();
        // The demo account brings two devices.
        MainScreen.waitFor(() -> MainScreen.rows(main, R.id.lv_device_list).size() == 2);
        MainScreen.tab(main, 3);
        // For the demo account, the logout button reads login instead of quit.
        assertEquals(main.getString(R.string.login), ((Button) main.findViewById(R.id.btn_log_out)).getText().toString());
        assertNull(opens(R.id.purchase));
        MainScreen.waitFor(() -> main.getString(R.string.you_do_not_have_this_permission).equals(AppSdk.toast()));
        // Clears recorded toasts so the second wait cannot pass on the first refusal.
        ShadowToast.reset();
        assertNull(opens(R.id.app_setting));
        MainScreen.waitFor(() -> main.getString(R.string.you_do_not_have_this_permission).equals(AppSdk.toast()));
    }
}

/*
 * Changes the password from the user center tab of the main screen. A wrong old password shows the
 * incorrect-password toast and keeps the screen open. The right old password finishes it, and a
 * fresh SDK login with the new password must then succeed.
 */
package com.pelrelio.activity.login;

import static org.junit.Assert.assertFalse;

import android.widget.TabHost;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPswHaveLoginActivityTest {

    @After
    public void closeScreens() throws Exception {
        Screens.closeAll();
    }

    @Test
    public void changesThePasswordFromTheUserCenterWithTheRightOldOne() throws Exception {
        String name = AppSdk.login();
        V2MainActivity main = Screens.open(V2MainActivity.class);
        final TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Tab 3 is the user center holding modify_psw; settle lets it finish loading before the
        // click.
        Screens.onMain(() -> tabs.setCurrentTab(3));
        AppSdk.settle();
        Screens.click(main, R.id.modify_psw);
        ResetPswHaveLoginActivity change = Screens.next(main, ResetPswHaveLoginActivity.class);

        Screens.type(change, R.id.et_old_psw, "wrong-psw");
        Screens.type(change, R.id.et_new_psw, "newsecret2");
        Screens.type(change, R.id.et_new_psw_again, "newsecret2");
        Screens.click(change, R.id.btn_reset_psw);
        AppSdk.waitForToast(change, R.string.incorrect_password);
        assertFalse(change.isFinishing());

        // Only the old password is retyped; both new-password fields still hold "newsecret2" from
        // the first attempt.
        Screens.type(change, R.id.et_old_psw, AppSdk.PSW);
        Screens.click(change, R.id.btn_reset_psw);
        AppSdk.waitFor(change::isFinishing);
        IXmSystem sys = DeviceManager.getInstance();
        sys.xmLogout();
        // Logging in directly through the SDK with the new password is the final check that the
        // change took effect.
        SdkTestSupport.login(sys, name, "newsecret2");
    }
}

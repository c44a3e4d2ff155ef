/*
 * Checks how the login screen keeps accounts. After a login, the account dao stores the password
 * and the preferences keep the last account name. If the login state is kept, the next start fills
 * the name in and logs in again. After a full logout, the account is listed in the dropdown, and
 * its delete icon removes it from the dao and the list. logOut chooses between those two cases by
 * toggling LoginStateListener around xmLogout and waiting for the Logouted event.
 */
package com.pelrelio.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.sys.DeviceManager;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.base.AppConstants;
import com.pelrelio.base.LoginStateListener;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAccountDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SavedAccountsTest {

    @After
    public void closeScreens() throws Exception {
        Screens.closeAll();
    }


    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** Logs out and waits until the app has taken the Logouted event; a kept login state is what leaving the app does. */
    private static void logOut(boolean resetLoginState) throws InterruptedException {
        // The listener is registered before xmLogout so the event cannot be missed. The await
        // result is ignored, so LoginStateListener is switched back on and the listener removed
        // even if 10 s pass with no event.
        final CountDownLatch logouted = new CountDownLatch(1);
        XmSysEvent.OnLogoutedListener event = (account, reason) -> logouted.countDown();
        DeviceManager.getInstance().xmGetSysEventDistributor().registerOnLogoutedListener(event);
        LoginStateListener.setEnabled(resetLoginState);
        DeviceManager.getInstance().xmLogout();
        logouted.await(10, TimeUnit.SECONDS);
        LoginStateListener.setEnabled(true);
        DeviceManager.getInstance().xmGetSysEventDistributor().unregisterOnLogoutedListener(event);
    }

    /**
     * Returns -1 when there is no adapter yet or no row equals name.
     */
    private static int position(AutoCompleteTextView account, String name) {
        ListAdapter rows = account.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (name.equals(rows.getItem(i))) return i;
        }
        return -1;
    }

    @Test
    public void aSavedAccountIsFilledAutoLoggedInAndDeletedFromTheDropdown() throws Exception {
        String name = Screens.newAccount();
        LoginActivity login = Screens.open(LoginActivity.class);
        Screens.logIn(login, name, AppSdk.PSW);
        // The login screen finishing while an account is current means it has moved on after
        // logging in.
        AppSdk.waitFor(() -> DeviceManager.getInstance().xmGetCurAccount() != null && login.isFinishing());
        IAccountDao dao = DaoProvider.getAccountDao(login);
        assertEquals(AppSdk.PSW, dao.queryByName(name).getPassword());
        SharedPreferences prefs = login.getSharedPreferences("SHAREDPERENCES_NAME", 0);
        // Polled rather than read once, so a preference written after the screen finishes is still
        // seen.
        AppSdk.waitFor(() -> name.equals(prefs.getString(AppConstants.KEY_LAST_ACCOUNT, "")));

        // The app is left while logged in, as V2MainActivity's exit does, and started again.
        logOut(false);
        // With the login state kept, the new screen must fill in the account field and log in by
        // itself, finishing again.
        LoginActivity again = Screens.open(LoginActivity.class);
        assertEquals(name, text(again, R.id.et_login_account));
        AppSdk.waitFor(() -> DeviceManager.getInstance().xmGetCurAccount() != null && again.isFinishing());

        logOut(true);
        LoginActivity third = Screens.open(LoginActivity.class);
        AutoCompleteTextView account = third.findViewById(R.id.et_login_account);
        AppSdk.waitFor(() -> position(account, name) >= 0);
        // Builds the row through the adapter with a FrameLayout parent, on the main thread, and
        // clicks its delete icon as the dropdown would.
        Screens.onMain(() -> {
            View row = account.getAdapter().getView(position(account, name), null, new FrameLayout(third));
            row.findViewById(R.id.iv_delete_account).performClick();
        });
        // One delete must clear the dao entry, the dropdown row and the account field together.
        assertNull(dao.queryByName(name));
        assertEquals(-1, position(account, name));
        assertEquals("", text(third, R.id.et_login_account));
    }

    @Test
    public void logOutFromTheUserCenterReturnsToLoginWithTheAccountKept() throws Exception {
        String name = Screens.newAccount();
        LoginActivity login = Screens.open(LoginActivity.class);
        Screens.logIn(login, name, AppSdk.PSW);
        V2MainActivity main = Screens.next(login, V2MainActivity.class);
        final TabHost tabs = main.findViewById(android.R.id.tabhost);
        Screens.onMain(() -> tabs.setCurrentTab(3));
        AppSdk.settle();
        // btn_log_out on tab 3 must lead back to login with no current account, while the account
        // stays in the dao and is filled in.
        Screens.click(main, R.id.btn_log_out);
        LoginActivity back = Screens.next(main, LoginActivity.class);
        assertNull(DeviceManager.getInstance().xmGetCurAccount());
        assertNotNull(DaoProvider.getAccountDao(back).queryByName(name));
        assertEquals(name, text(back, R.id.et_login_account));
    }
}

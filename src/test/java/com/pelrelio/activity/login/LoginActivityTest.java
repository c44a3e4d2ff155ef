/*
 * Exercises the login screen against accounts made by Screens.newAccount. It covers a right login
 * reaching the main screen with the bound camera, the toasts for a wrong password, an unknown
 * account and a malformed name, and the retry behaviour. For retries, failLogins swaps the
 * screen's xmSystem field for a dynamic proxy over the real SDK. A chosen number of xmAmazonLogin
 * calls then fail with a given code, while every other call reaches the real SDK.
 */
package com.pelrelio.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void closeScreens() throws Exception {
        Screens.closeAll();
    }


    @Test
    public void logsInWithAccountAndPasswordAndShowsTheCameras() throws Exception {
        // The account is bound to that device, so the main screen must list its camera name "Front
        // door".
        String name = Screens.newAccount("C0A80115A001");
        LoginActivity login = Screens.open(LoginActivity.class);
        Screens.type(login, R.id.et_login_account, name);
        Screens.type(login, R.id.et_login_password, "12345");
        // With "12345" typed as the password, the login button must not take clicks; Screens.click
        // would skip it anyway.
        assertFalse(login.findViewById(R.id.btn_login_login).isClickable());
        Screens.logIn(login, name, AppSdk.PSW);
        V2MainActivity main = Screens.next(login, V2MainActivity.class);
        AppSdk.waitFor(() -> AppSdk.texts(main).contains("Front door"));
        assertEquals(name, DeviceManager.getInstance().xmGetCurAccount().getmUsername());
    }

    @Test
    public void refusesWrongPasswordUnknownAndMalformedAccounts() throws Exception {
        String name = Screens.newAccount();
        LoginActivity login = Screens.open(LoginActivity.class);
        Screens.logIn(login, name, "wrong-psw");
        AppSdk.waitForToast(login, R.string.incorrect_password);
        // Each attempt waits for its own toast before the next one is made; afterwards no account
        // may be current.
        Screens.logIn(login, "nobody@example.com", AppSdk.PSW);
        AppSdk.waitForToast(login, R.string.the_account_is_not_exist);
        Screens.logIn(login, "not an account", AppSdk.PSW);
        AppSdk.waitForToast(login, R.string.account_format_error);
        assertTrue(DeviceManager.getInstance().xmGetCurAccount() == null);
    }

    /** The SDK as the login screen sees it, answering the first logins with the given error code. */
    private static AtomicInteger failLogins(LoginActivity login, final long errCode, final int times) throws Exception {
        final IXmSystem real = DeviceManager.getInstance();
        // calls counts every xmAmazonLogin call, failed or passed on. Once it exceeds times, the
        // proxy forwards the call to the real SDK.
        final AtomicInteger calls = new AtomicInteger();
        Object sys = Proxy.newProxyInstance(IXmSystem.class.getClassLoader(), new Class<?>[]{IXmSystem.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("xmAmazonLogin") && calls.incrementAndGet() <= times) {
                        // args[4] is the call's listener. onErr runs on a fresh thread, so the
                        // error arrives after the call has returned true, not inside it.
                        final OnXmListener<?> listener = (OnXmListener<?>) args[4];
                        new Thread(() -> listener.onErr(new XmErrInfo(103, errCode, "stand-in"))).start();
                        return true;
                    }
                    return method.invoke(real, args);
                });
        // The field belongs to the opened screen instance, so the proxy must be installed after
        // open and before logIn.
        Field field = BaseActivity.class.getDeclaredField("xmSystem");
        field.setAccessible(true);
        field.set(login, sys);
        return calls;
    }

    @Test
    public void retriesWhileTheAccountIsBusyAndStopsWithoutNetwork() throws Exception {
        String name = Screens.newAccount();
        LoginActivity login = Screens.open(LoginActivity.class);
        // Two failures with 1201, then the third call reaches the real SDK and succeeds: 2 + 1 = 3
        // calls shows the screen retried twice.
        AtomicInteger calls = failLogins(login, 1201, 2);
        Screens.logIn(login, name, AppSdk.PSW);
        Screens.next(login, V2MainActivity.class);
        assertEquals(3, calls.get());

        DeviceManager.getInstance().xmLogout();
        login = Screens.open(LoginActivity.class);
        // Second round: one failure with 9999 while the shadow reports no active network. The
        // no-network toast appears, and after 300 ms more the count is still 1, so no retry
        // followed.
        calls = failLogins(login, 9999, 1);
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Screens.logIn(login, name, AppSdk.PSW);
        AppSdk.waitForToast(login, R.string.your_phone_have_no_net);
        Thread.sleep(300);
        assertEquals(1, calls.get());
    }
}

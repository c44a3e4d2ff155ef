/*
 * Runs the two-step code flows that start on the login screen. The register button and the
 * forgot-password button both lead to RegResetPswActivity for the account and verification code,
 * then to VerificationCodeActivity for the new password. The results are then handed back step by
 * step until the login screen logs in. codeAndPassword walks that whole path, reading the code
 * that StandIn holds for the encoded account name.
 */
package com.pelrelio.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegResetPswActivityTest {

    @After
    public void closeScreens() throws Exception {
        Screens.closeAll();
    }

    /** From the login screen's button through both code screens back to the login screen, which logs in. */
    private static V2MainActivity codeAndPassword(LoginActivity login, int button, String name, String psw) throws Exception {
        Screens.click(login, button);
        RegResetPswActivity first = Screens.next(login, RegResetPswActivity.class);
        Screens.type(first, R.id.et_account, name);
        Screens.click(first, R.id.btn_get_verifycode);
        // The code exists only after the request, so the test polls StandIn for it and then types
        // that same code.
        AppSdk.waitFor(() -> StandIn.get().verifyCodeOf(SdkTestSupport.encoded(name)) != null);
        Screens.type(first, R.id.et_verifycode, StandIn.get().verifyCodeOf(SdkTestSupport.encoded(name)));
        Screens.click(first, R.id.cb_agree);
        Screens.click(first, R.id.btn_check_verifycode);
        VerificationCodeActivity second = Screens.next(first, VerificationCodeActivity.class);
        Screens.type(second, R.id.et_password, psw);
        Screens.type(second, R.id.et_password_again, psw);
        Screens.click(second, R.id.btn_submit);
        // Results return innermost first, second to first and then first to login; only after that
        // does the login screen start the main screen.
        Screens.returnResult(second, first);
        Screens.returnResult(first, login);
        V2MainActivity main = Screens.next(login, V2MainActivity.class);
        assertEquals(name, DeviceManager.getInstance().xmGetCurAccount().getmUsername());
        return main;
    }

    @Test
    public void registersWithTheLoggedCodeAndLogsIn() throws Exception {
        AppSdk.init(RuntimeEnvironment.getApplication());
        SdkTestSupport.setUp();
        String name = SdkTestSupport.newName();
        LoginActivity login = Screens.open(LoginActivity.class);
        codeAndPassword(login, R.id.btn_login_register, name, AppSdk.PSW);
        // Registration is confirmed at StandIn under the encoded name, not only through the app.
        assertTrue(StandIn.get().accountExists(SdkTestSupport.encoded(name)));
    }

    @Test
    public void resetsAForgottenPassword() throws Exception {
        AppSdk.init(RuntimeEnvironment.getApplication());
        SdkTestSupport.setUp();
        String name = SdkTestSupport.newName();
        // Registered at the server itself: the SDK lets one account ask for a code only every 90 s.
        String encoded = SdkTestSupport.encoded(name);
        StandIn.get().sendCode(encoded);
        // The code from sendCode is used at once to register, so the account exists without the
        // app having asked for a code.
        StandIn.get().register(encoded, StandIn.get().verifyCodeOf(encoded), AppSdk.PSW);
        LoginActivity login = Screens.open(LoginActivity.class);
        V2MainActivity main = codeAndPassword(login, R.id.btn_login_forget_psw, name, "newsecret2");

        // Logging out makes the main screen start LoginActivity. The old password must then be
        // refused, which shows the reset took effect.
        DeviceManager.getInstance().xmLogout();
        login = Screens.next(main, LoginActivity.class);
        Screens.logIn(login, name, AppSdk.PSW);
        AppSdk.waitForToast(login, R.string.incorrect_password);
    }
}

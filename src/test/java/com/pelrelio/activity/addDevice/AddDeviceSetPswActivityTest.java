package com.pelrelio.activity.addDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceSetPswActivityTest {

    @After
    public void tearDown() {
        AddScreens.logout();
    }

    /** Job 4: the custom encryption level and password chosen after adding are written to the camera. */
    @Test
    public void customPasswordIsWrittenToTheCamera() throws Exception {
        // GARDEN is bound before login, so the SDK can look it up by camera id for the extra.
        AddScreens.login(AddScreens.GARDEN);
        final int id = StandIn.get().cameraIdOf(AddScreens.GARDEN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceSetPswActivity.class);
        intent.putExtra("xmdevice", DeviceManager.getInstance().xmFindDevice(id));
        final AddDeviceSetPswActivity screen = AddScreens.start(AddDeviceSetPswActivity.class, intent);
        // Custom encryption is chosen before the passwords are typed.
        AppSdk.click(screen, R.id.rev_custome_encryption);
        AppSdk.onMain(new Runnable() {
            @Override
            public void run() {
                ((EditText) screen.findViewById(R.id.ev_psw)).setText("cam12345");
                ((EditText) screen.findViewById(R.id.ev_repsw)).setText("cam12345");
            }
        });
        AppSdk.click(screen, R.id.btn_finish);
        // Confirms the dialog with an empty input.
        AppSdk.confirmDialog("");
        AppSdk.waitFinished(screen);
        // The write reaches the camera after the page finishes, so the test waits until the first
        // value is 2.
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandIn.get().encryption(id)[0] == 2;
            }
        });
        // The camera now reports 2 and 1.
        assertArrayEquals(new int[]{2, 1}, StandIn.get().encryption(id));
        // A wrong password is refused and "cam12345" is accepted, which shows the password itself
        // was stored.
        assertFalse(StandIn.get().setEncryption(id, 0, "other123", null));
        assertTrue(StandIn.get().setEncryption(id, 0, "cam12345", null));
    }
}

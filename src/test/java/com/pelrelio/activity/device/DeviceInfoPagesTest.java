/*
 * Robolectric tests for the device information pages and the pages that change access to a camera:
 * info, memory card, sharing, AP password and stream encryption. Each test logs in as the owner of
 * FRONT through DeviceScreens, drives the page with AppSdk clicks and dialog confirms, and checks
 * the result both on screen and in the StandIn store. Some tests toggle the camera's online state
 * or register a second account to use as the share target.
 */
package com.pelrelio.activity.device;

import static com.pelrelio.activity.device.DeviceScreens.FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPagesTest {
    /**
     * Logs out so the next test's login starts from an empty session.
     */
    @After
    public void tearDown() {
        AppSdk.logout();
    }

    @Test
    public void infoShowsTheCameraVersionAndNetwork() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceInfoActivity page = DeviceScreens.open(DeviceInfoActivity.class, id);
        // Waits for the network address first, since it means the page has loaded; the other texts
        // are then checked right away.
        AppSdk.waitForText(page, "192.168.1.21");
        assertTrue(AppSdk.texts(page).contains("IPC_C20(R1)_V3.05.10"));
        assertTrue(AppSdk.texts(page).contains("C20"));
        assertTrue(AppSdk.texts(page).contains("00:12:41:15:A0:01"));
    }

    @Test
    public void formatEmptiesTheCardAndItsRecordings() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceTfInfoActivity page = DeviceScreens.open(DeviceTfInfoActivity.class, id);
        // Before the format the card shows 30528 - 3 * 64 = 30336M, the total minus three 64M
        // blocks.
        AppSdk.waitForText(page, (30528 - 3 * 64) + "M");
        assertEquals(page.getString(R.string.normal), ((TextView) page.findViewById(R.id.tv_video_state)).getText().toString());
        assertEquals("30528M", ((TextView) page.findViewById(R.id.tv_video_all_zone)).getText().toString());
        AppSdk.click(page, R.id.tf_formate);
        // A null argument confirms a dialog that has no text field to fill.
        AppSdk.confirmDialog(null);
        AppSdk.waitFinished(page);
        // The range 0 to Long.MAX_VALUE covers every recording time, so an empty result means the
        // format removed them all.
        assertEquals(0, StandIn.get().recordings(id, 0, Long.MAX_VALUE).size());
        DeviceTfInfoActivity again = DeviceScreens.open(DeviceTfInfoActivity.class, id);
        // indexOf differs from lastIndexOf only when "30528M" appears at least twice, meaning the
        // second figure now equals the total; while the text is absent both are -1 and the wait
        // goes on.
        SdkTestSupport.waitFor(() -> AppSdk.texts(again).indexOf("30528M") != AppSdk.texts(again).lastIndexOf("30528M"));
    }

    @Test
    public void anOfflineCardShowsTheErrorAndOffersRefresh() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        // Set before opening so the card query fails on first load.
        StandIn.get().setOnline(id, false);
        DeviceTfInfoActivity page = DeviceScreens.open(DeviceTfInfoActivity.class, id);
        AppSdk.waitForText(page, page.getString(R.string.refresh));
        assertTrue(AppSdk.texts(page).contains(page.getString(R.string.exception)));
        // Formatting is disabled while the card state is an error.
        assertFalse(page.findViewById(R.id.tf_formate).isEnabled());
        StandIn.get().setOnline(id, true);
        // In the error state the title bar's next button acts as refresh, and after coming back
        // online it reloads the card sizes.
        AppSdk.click(page, R.id.btn_common_title_next);
        AppSdk.waitForText(page, "30528M");
    }

    @Test
    public void shareWithAnotherAccountAndRemoveIt() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        String friend = SdkTestSupport.newName();
        // A second account must exist before the camera can be shared with it.
        SdkTestSupport.register(DeviceManager.getInstance(), friend, AppSdk.PSW);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareDeviceActivity.class);
        intent.putExtra("cameraid", id);
        intent.putExtra("uuid", FRONT);
        ShareDeviceActivity page = AppSdk.start(ShareDeviceActivity.class, intent);
        AppSdk.click(page, R.id.imgbtn_common_title);
        // The dialog's text field takes the account name to share with.
        AppSdk.confirmDialog(friend);
        AppSdk.waitForToast(R.string.safe_add_suc);
        AppSdk.waitForText(page, friend);
        // A second page built from the same intent also lists the friend, so the share was stored
        // and not only shown locally.
        AppSdk.waitForText(AppSdk.start(ShareDeviceActivity.class, intent), friend);

        AppSdk.click(page, R.id.imgbtn_common_title);
        AppSdk.confirmDialog(friend);
        // Sharing with the same account again is refused with safe_name_already_exist.
        AppSdk.waitForToast(R.string.safe_name_already_exist);

        final ListView list = (ListView) page.findViewById(R.id.listview_share_dev);
        // Clicking the first listed user opens the remove dialog; the click runs on the main
        // thread.
        AppSdk.onMain(() -> list.performItemClick(list.getChildAt(0), 0, 0));
        AppSdk.confirmDialog(null);
        SdkTestSupport.waitFor(() -> page.findViewById(R.id.no_share_user).getVisibility() == View.VISIBLE);
        // The empty-list view alone could come from the UI, so StandIn is also checked for no
        // shared users.
        assertEquals(0, StandIn.get().sharedUsers(id).size());
    }

    @Test
    public void apPasswordIsWritten() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        final DeviceApSettingActivity page = DeviceScreens.open(DeviceApSettingActivity.class, id);
        // Both fields get the same value, since a mismatch would keep the page from saving.
        AppSdk.onMain(() -> {
            ((EditText) page.findViewById(R.id.et_ap_psw)).setText("newpass12");
            ((EditText) page.findViewById(R.id.et_ap_repsw)).setText("newpass12");
        });
        AppSdk.click(page, R.id.btn_save_ap_psw);
        AppSdk.waitFinished(page);
        assertEquals("newpass12", StandIn.get().setting(id, "apPsw"));
    }

    @Test
    public void customPasswordCanBeChangedAgainAndSetBackToDefault() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettindPswActivity.class);
        // This page takes the device object under "xmdevice" instead of a camera id.
        intent.putExtra("xmdevice", DeviceManager.getInstance().xmFindDevice(id));
        final DeviceSettindPswActivity page = AppSdk.start(DeviceSettindPswActivity.class, intent);
        AppSdk.click(page, R.id.rev_custome_encryption);
        AppSdk.onMain(() -> {
            ((EditText) page.findViewById(R.id.ev_psw)).setText("camera123");
            ((EditText) page.findViewById(R.id.ev_repsw)).setText("camera123");
        });
        AppSdk.click(page, R.id.btn_finish);
        AppSdk.waitFinished(page);
        // Custom encryption is stored as encryption(id)[0] = 2.
        assertEquals(2, StandIn.get().encryption(id)[0]);

        final DeviceSettindPswActivity again = AppSdk.start(DeviceSettindPswActivity.class, intent);
        // With custom encryption already on, the reopened page shows the password fields at once.
        SdkTestSupport.waitFor(() -> again.findViewById(R.id.rv_setPsw).getVisibility() == View.VISIBLE);
        AppSdk.onMain(() -> {
            ((EditText) again.findViewById(R.id.ev_psw)).setText("camera456");
            ((EditText) again.findViewById(R.id.ev_repsw)).setText("camera456");
        });
        AppSdk.click(again, R.id.btn_finish);
        AppSdk.waitFinished(again);
        // Changing the custom password keeps the mode at 2.
        assertEquals(2, StandIn.get().encryption(id)[0]);

        final DeviceSettindPswActivity third = AppSdk.start(DeviceSettindPswActivity.class, intent);
        SdkTestSupport.waitFor(() -> third.findViewById(R.id.rv_setPsw).getVisibility() == View.VISIBLE);
        AppSdk.click(third, R.id.rev_default_encryption);
        AppSdk.click(third, R.id.btn_finish);
        AppSdk.waitFinished(third);
        // Choosing default encryption stores mode 1.
        assertEquals(1, StandIn.get().encryption(id)[0]);
    }
}

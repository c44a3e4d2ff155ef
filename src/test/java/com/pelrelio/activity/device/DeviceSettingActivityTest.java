/*
 * Robolectric tests for DeviceSettingActivity, the settings hub for one camera: renaming,
 * rebooting, firmware upgrade, deletion, row navigation and permission refusals. Each test logs
 * in, registers the monitor through DeviceScreens, opens the hub and checks the result on screen,
 * in the monitor under "TAG_DEV_MONITOR" and in the StandIn store. Some tests log in with two
 * devices, switch to a shared account or use the demo login, so the monitor is rebuilt with
 * withMonitor after each change of account.
 */
package com.pelrelio.activity.device;

import static com.pelrelio.activity.device.DeviceScreens.FRONT;
import static com.pelrelio.activity.device.DeviceScreens.GARDEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.ResetDeviceActivity;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.widget.switchbtn.PwSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
    /**
     * Logs out so each test starts from no session.
     */
    @After
    public void tearDown() {
        AppSdk.logout();
    }

    /**
     * Looks up the monitor that DeviceScreens.withMonitor registered; the pages read device state
     * from this same instance.
     */
    private static DeviceMonitor monitor() {
        return MonitorFactory.getMonitor("TAG_DEV_MONITOR");
    }

    private static void online(final int id, final boolean online) throws Exception {
        // Waits until the monitor's copy of the device reaches the given online state, because
        // updates from StandIn reach it asynchronously.
        SdkTestSupport.waitFor(() -> monitor().getDeviceByCameraId(id).isOnline() == online);
    }

    @Test
    public void renameIsWrittenAndFollowedByTheDeviceList() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        assertTrue(AppSdk.texts(hub).contains("Front door"));
        AppSdk.click(hub, R.id.lay_rename);
        AppSdk.confirmDialog("Porch!");
        AppSdk.waitForText(hub, "Porch");
        // The device list follows the rename through the monitor, so the new name is waited for
        // there too.
        SdkTestSupport.waitFor(() -> "Porch".equals(monitor().getDeviceByCameraId(id).getDevice().getmName()));
        // A newly opened hub must also show the new name, so it was stored and not only shown.
        AppSdk.waitForText(DeviceScreens.open(DeviceSettingActivity.class, id), "Porch");
    }

    @Test
    public void rebootTakesTheCameraOfflineThenOnline() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        // Forced online and waited for first, so the offline step after the reboot can be seen.
        StandIn.get().setOnline(id, true);
        online(id, true);
        DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        AppSdk.click(hub, R.id.lay_reboot_dev);
        AppSdk.confirmDialog(null);
        AppSdk.waitFinished(hub);
        // The hub finishes with result code 1001 after a reboot is accepted.
        assertEquals(1001, shadowOf(hub).getResultCode());
        // The camera must first go offline and then come back online, in that order.
        online(id, false);
        online(id, true);
    }

    @Test
    public void offeredFirmwareIsShownAndUpgradedTo() throws Exception {
        final int id = DeviceScreens.loginOwning(FRONT);
        StandIn.get().setOnline(id, true);
        online(id, true);
        SdkTestSupport.Result<Void> signin = new SdkTestSupport.Result<>();
        // Signing in is what makes the offered firmware version reach the monitor.
        DeviceManager.getInstance().xmMgrSignin(signin);
        signin.get();
        String offered = "IPC_C20(R1)_V3.08.20";
        SdkTestSupport.waitFor(() -> offered.equals(monitor().getDeviceByCameraId(id).getVersion()));
        final DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        // While an upgrade is on offer, the hub must not say the firmware is the newest.
        assertFalse(AppSdk.texts(hub).contains(hub.getString(R.string.newest_firmware)));
        // The version row's first child is the upgrade control; the click runs on the main thread.
        AppSdk.onMain(() -> ((FrameLayout) hub.findViewById(R.id.lay_dev_version)).getChildAt(0).performClick());
        assertTrue(AppSdk.texts(hub).contains(hub.getString(R.string.device_upgrading_tip1)));
        AppSdk.waitForToast(R.string.upgrade_success);
        // After the upgrade StandIn reports the offered version as wifi(id)[0].
        assertEquals(offered, StandIn.get().wifi(id)[0]);
        AppSdk.waitForText(hub, hub.getString(R.string.newest_firmware));
    }

    @Test
    public void deleteLeavesTheListWithoutTheCamera() throws Exception {
        // Logs in with two devices so the list has one device left to check after the delete.
        AppSdk.login(FRONT, GARDEN);
        int id = DeviceScreens.withMonitor(FRONT);
        DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        AppSdk.click(hub, R.id.lay_delete_dev);
        AppSdk.confirmDialog(null);
        AppSdk.waitFinished(hub);
        // The monitor drops the deleted camera asynchronously, so its removal is polled.
        SdkTestSupport.waitFor(() -> monitor().getDeviceByCameraId(id) == null);
        SdkTestSupport.Result<List<XmDevice>> list = new SdkTestSupport.Result<>();
        DeviceManager.getInstance().xmGetDeviceList(list);
        assertEquals(1, list.get().size());
        assertEquals(GARDEN, list.get().get(0).getmUuid());
    }

    @Test
    public void rowsOpenTheirPages() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        AppSdk.waitForText(hub, hub.getString(R.string.wall));
        int[] rows = {R.id.lay_remind_voice, R.id.lay_language_timezone, R.id.lay_camera_info, R.id.lay_tf_info,
                R.id.lay_record_time, R.id.lay_alarm_switch, R.id.lay_view, R.id.lay_share, R.id.lay_add_reset,
                R.id.lay_device_setApPsw, R.id.lay_stream_psw};
        Class<?>[] pages = {DeviceSoundControlActivity.class, DeviceTimeZoneWithLnaguageActivity.class,
                DeviceInfoActivity.class, DeviceTfInfoActivity.class, DeviceRecordTimeSettingActivity.class,
                DeviceAlarmTypeSettingActivity2.class, DeviceViewSettingActivity.class, ShareDeviceActivity.class,
                ResetDeviceActivity.class, DeviceApSettingActivity.class, DeviceSettindPswActivity.class};
        for (int i = 0; i < rows.length; i++) {
            AppSdk.click(hub, rows[i]);
            // Each click only records a started intent, so the hub stays in front for the next
            // row.
            Intent next = AppSdk.nextStarted(hub);
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
        }
        AppSdk.click(hub, R.id.lay_view);
        final Intent view = AppSdk.nextStarted(hub);
        // Feeds the hub a view-page result of 90, the angle stored for top, which the hub must
        // then show as top.
        AppSdk.onMain(() -> shadowOf(hub).receiveResult(view, 1, new Intent().putExtra("DATA_RESULT_VIEW", 90)));
        AppSdk.waitForText(hub, hub.getString(R.string.top));
    }

    @Test
    public void sharedCameraRefusesWhatThePermissionCheckerRefuses() throws Exception {
        AppSdk.login(FRONT);
        IXmSystem sys = DeviceManager.getInstance();
        String friend = SdkTestSupport.newName();
        // The friend account receives the share, and its login then sees FRONT as a shared, not
        // owned, camera.
        SdkTestSupport.register(sys, friend, AppSdk.PSW);
        int id = StandIn.get().cameraIdOf(FRONT);
        SdkTestSupport.Result<Integer> share = new SdkTestSupport.Result<>();
        sys.xmShareDevice(id, FRONT, friend, share);
        share.get();
        sys.xmLogout();
        SdkTestSupport.login(sys, friend, AppSdk.PSW);
        // Rebuilds the monitor for the friend's device list after the account switch.
        DeviceScreens.withMonitor(FRONT);

        DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        AppSdk.click(hub, R.id.lay_rename);
        AppSdk.confirmDialog("Mine now");
        AppSdk.waitForToast(R.string.rename_dev_fail);
        assertFalse(AppSdk.texts(hub).contains("Mine now"));

        DeviceTimeZoneSettingActivity zone = DeviceScreens.open(DeviceTimeZoneSettingActivity.class, id);
        // Waits for the list to load before clicking; the returned row is not needed.
        DeviceScreens.checkedRow(zone);
        DeviceScreens.clickRow(zone, 3);
        AppSdk.click(zone, R.id.btn_common_title_next);
        AppSdk.waitForToast(R.string.operate_err);
        // The refused save leaves zone at 0 and the name unchanged in the device list.
        assertEquals(0, (int) StandIn.get().<Integer>setting(id, "zone"));
        assertEquals("Front door", sys.xmFindDevice(id).getmName());
    }

    @Test
    public void newerFirmwareAddsTheRecordAndStorageRows() throws Exception {
        final int id = DeviceScreens.loginOwning(GARDEN);
        // Stores cloud storage, then clears the cached states so the hub reads the new value
        // instead of a cached one.
        StandIn.get().put(id, "storage", 1);
        DeviceManager.getInstance().xmGetInfoManager(id).xmResetCacheStates();
        DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        AppSdk.waitForText(hub, hub.getString(R.string.dev_record_storagelocation_cloud));
        assertTrue(AppSdk.texts(hub).contains(hub.getString(R.string.set_record_time)));
        AppSdk.click(hub, R.id.lay_record_storagelocation);
        Intent next = AppSdk.nextStarted(hub);
        assertEquals(DeviceStorageLocationSettingActivity.class.getName(), next.getComponent().getClassName());
        // The storage page is started with the stored value, 1, under "mode".
        assertEquals(1, next.getIntExtra("mode", -1));
    }

    @Test
    public void motionTrackingRowFollowsThePtzFeatureAndItsSwitchTurnsTrackingOnAndOff() throws Exception {
        AppSdk.login(FRONT, GARDEN);
        DeviceSettingActivity front = DeviceScreens.open(DeviceSettingActivity.class, DeviceScreens.withMonitor(FRONT));
        // FRONT's hub must hide the motion-tracking row, as checked with isShown.
        SdkTestSupport.waitFor(() -> !front.findViewById(R.id.lay_shake_trace).isShown());
        final int id = DeviceScreens.withMonitor(GARDEN);
        DeviceSettingActivity garden = DeviceScreens.open(DeviceSettingActivity.class, id);
        FrameLayout holder = garden.findViewById(R.id.frm_lay_shaek_trace_switch);
        // The switch is added to the holder at run time, so its presence means the row has been
        // set up.
        SdkTestSupport.waitFor(() -> holder.getChildAt(0) instanceof PwSwitch);
        assertTrue(garden.findViewById(R.id.lay_shake_trace).isShown());
        assertTrue(AppSdk.texts(garden).contains(garden.getString(R.string.ptz_track)));
        // Clicks the switch twice: the first click must set bit 14 (16384) of volume[0], the
        // second must clear it.
        for (final boolean on : new boolean[]{true, false}) {
            AppSdk.onMain(() -> holder.getChildAt(0).performClick());
            SdkTestSupport.waitFor(() -> ((StandIn.get().<int[]>setting(id, "volume")[0] & (1 << 14)) != 0) == on);
        }
    }

    @Test
    public void demoAccountCannotDeleteOrRenameItsCamera() throws Exception {
        // The demo login goes straight through the SDK, so the app and system are set up by hand
        // instead of through AppSdk.login.
        AppSdk.init(RuntimeEnvironment.getApplication());
        IXmSystem sys = SdkTestSupport.setUp();
        SdkTestSupport.Result<XmAccount> demo = new SdkTestSupport.Result<>();
        sys.xmLoginDemo(demo);
        demo.get();
        // Registers the monitor for the demo account's device.
        int id = DeviceScreens.withMonitor("D0E0000D0001");
        DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        AppSdk.click(hub, R.id.lay_delete_dev);
        AppSdk.confirmDialog(null);
        AppSdk.waitForToast(R.string.delete_camera_failed);
        AppSdk.click(hub, R.id.lay_rename);
        AppSdk.confirmDialog("Mine now");
        AppSdk.waitForToast(R.string.rename_dev_fail);
        assertEquals("Demo hall", sys.xmFindDevice(id).getmName());
        // The delete was refused, so the monitor still holds the camera.
        assertTrue(monitor().getDeviceByCameraId(id) != null);
    }
}

/*
 * Robolectric tests for the single-setting device pages, each run against the StandIn store. Each
 * test logs in as the owner of FRONT through DeviceScreens, opens a page with the camera id in its
 * intent, changes one control and saves. It then reads the value StandIn recorded with setting(id,
 * key), reopens the page and checks that the saved choice is shown again. The tests share login
 * and monitor state, so tearDown logs out after each one.
 */
package com.pelrelio.activity.device;

import static com.pelrelio.activity.device.DeviceScreens.FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.SeekBar;

import com.nordaren.core.model.XmVolume;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.base.AppConstants;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.switchbtn.PwSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigPagesTest {
    /**
     * Every test logs in, and the next test's login expects a logged-out SDK, so the session must
     * end here.
     */
    @After
    public void tearDown() {
        AppSdk.logout();
    }

    @Test
    public void timeZoneIsReadWrittenAndShownAgain() throws Exception {
        // Logs in as owner and registers a fresh device monitor; the returned camera id is the key
        // for every StandIn lookup below.
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceTimeZoneSettingActivity page = DeviceScreens.open(DeviceTimeZoneSettingActivity.class, id);
        // Row 0 is checked before any change, so the later checks for row 5 can only pass if the
        // save took effect.
        assertEquals(0, DeviceScreens.checkedRow(page));
        DeviceScreens.clickRow(page, 5);
        // The title bar's next button is the save action on these pages; the page finishes only
        // after the write succeeds.
        AppSdk.click(page, R.id.btn_common_title_next);
        AppSdk.waitFinished(page);
        // The stored zone is the row index itself, so clicking row 5 stores 5.
        assertEquals(5, (int) StandIn.get().<Integer>setting(id, "zone"));
        assertEquals(5, DeviceScreens.checkedRow(DeviceScreens.open(DeviceTimeZoneSettingActivity.class, id)));
        DeviceTimeZoneWithLnaguageActivity both = DeviceScreens.open(DeviceTimeZoneWithLnaguageActivity.class, id);
        // The combined time zone and language page must show the name at the same index,
        // TIMEZONE_NAMES[5].
        AppSdk.waitForText(both, AppConstants.TIMEZONE_NAMES[5]);
    }

    @Test
    public void languageIsReadWrittenAndShownAgain() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceLanSettingActivity page = DeviceScreens.open(DeviceLanSettingActivity.class, id);
        assertEquals(0, DeviceScreens.checkedRow(page));
        DeviceScreens.clickRow(page, 1);
        AppSdk.click(page, R.id.btn_common_title_next);
        AppSdk.waitFinished(page);
        assertEquals(1, DeviceScreens.checkedRow(DeviceScreens.open(DeviceLanSettingActivity.class, id)));
        DeviceTimeZoneWithLnaguageActivity both = DeviceScreens.open(DeviceTimeZoneWithLnaguageActivity.class, id);
        // Row 1 of the language list is shown on the combined page as the chinese string.
        AppSdk.waitForText(both, both.getString(R.string.chinese));
    }

    @Test
    public void soundSaveChangesOnlyTheBitsThePageOwns() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        final DeviceSoundControlActivity page = DeviceScreens.open(DeviceSoundControlActivity.class, id);
        final SeekBar talk = (SeekBar) page.findViewById(R.id.ctrl_talk_seekBar);
        final PwSwitch video = (PwSwitch) page.findViewById(R.id.video_switch_btn);
        // Waits for the page to load the device's current values (talk volume 50, video switch on)
        // before changing anything, so the later check is not fooled by loading arriving late.
        SdkTestSupport.waitFor(() -> talk.getProgress() == 50 && video.getState());
        // Both widget changes must run on the main thread; performClick toggles the video switch
        // from on to off.
        AppSdk.onMain(() -> {
            talk.setProgress(70);
            video.performClick();
        });
        AppSdk.click(page, R.id.btn_common_title_next);
        // volume[2] holds the talk level; waiting for 70 shows the save reached StandIn.
        SdkTestSupport.waitFor(() -> StandIn.get().<int[]>setting(id, "volume")[2] == 70);
        // volume[0] is a bit field shared with settings this page does not show.
        int bits = StandIn.get().<int[]>setting(id, "volume")[0];
        // The video switch now off leaves the StreamType bit cleared.
        assertEquals(0, bits & XmVolume.TipVolumeType.StreamType.mType);
        // BreathLightState and DhcpErr were set before and are not controlled by this page, so
        // they must stay set after the save.
        assertTrue((bits & XmVolume.TipVolumeType.BreathLightState.mType) != 0);
        assertTrue((bits & XmVolume.TipVolumeType.DhcpErr.mType) != 0);
        final DeviceSoundControlActivity again = DeviceScreens.open(DeviceSoundControlActivity.class, id);
        SdkTestSupport.waitFor(() -> ((SeekBar) again.findViewById(R.id.ctrl_talk_seekBar)).getProgress() == 70);
        // The reopened page reads the cleared bit back as the switch being off.
        assertEquals(false, ((PwSwitch) again.findViewById(R.id.video_switch_btn)).getState());
    }

    @Test
    public void recordTimeNightPresetIsWritten() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceRecordTimeSettingActivity page = DeviceScreens.open(DeviceRecordTimeSettingActivity.class, id);
        // The all-day button is painted with this normal color once the page has loaded the
        // current schedule, which tells the test it is ready for clicks.
        final int normal = page.getResources().getColor(R.color.color_btn_normal);
        SdkTestSupport.waitFor(() -> page.findViewById(R.id.btn_all_day).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) page.findViewById(R.id.btn_all_day).getBackground()).getColor() == normal);
        AppSdk.click(page, R.id.btn_night);
        AppSdk.click(page, R.id.btn_common_title_next);
        AppSdk.waitForToast(R.string.set_success);
        // The window is in seconds from midnight: the night preset gives 18 * 3600 = 64800 for the
        // start and 8 * 3600 = 28800 for the end.
        int[] window = StandIn.get().setting(id, "recordTime");
        assertEquals(18 * 3600, window[0]);
        assertEquals(8 * 3600, window[1]);
    }

    @Test
    public void storageLocationGoesToTheCloudOnlyWithAnOrder() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceStorageLocationSettingActivity page = DeviceScreens.open(DeviceStorageLocationSettingActivity.class, id);
        // Without an order on record, choosing cloud is refused with a toast instead of being
        // selected.
        AppSdk.click(page, R.id.lay_cloud);
        AppSdk.waitForToast(R.string.dev_not_buy_cloud);
        // StandIn order times are in seconds, so the current time is taken in seconds too.
        int now = (int) (System.currentTimeMillis() / 1000);
        // The second and third entries bracket the current second, from a minute before to a day
        // after.
        StandIn.get().put(id, "orderDevice", new int[]{1, now - 60, now + 86400, 1});
        // The page is reopened because the first instance already loaded the earlier state with no
        // order.
        page = DeviceScreens.open(DeviceStorageLocationSettingActivity.class, id);
        final DeviceStorageLocationSettingActivity ordered = page;
        // Clicks cloud again on each poll until its check icon shows, because the order is loaded
        // asynchronously and an early click can still be refused.
        SdkTestSupport.waitFor(() -> {
            AppSdk.click(ordered, R.id.lay_cloud);
            return ordered.findViewById(R.id.iv_cloud).getVisibility() == View.VISIBLE;
        });
        AppSdk.click(page, R.id.btn_common_title_next);
        AppSdk.waitFinished(page);
        // Cloud is stored as storage value 1.
        assertEquals(1, (int) StandIn.get().<Integer>setting(id, "storage"));
    }

    @Test
    public void alarmTypeIsSavedOnTheSwitchAndShownAgain() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceAlarmTypeSettingActivity2 page = DeviceScreens.open(DeviceAlarmTypeSettingActivity2.class, id);
        final PwSwitch normal = (PwSwitch) page.findViewById(R.id.normal_alarm_switch);
        // This page has no save step; switching the normal alarm writes right away, so alarm[0][0]
        // becomes 1.
        AppSdk.onMain(() -> normal.performClick());
        SdkTestSupport.waitFor(() -> StandIn.get().<int[][]>setting(id, "alarm")[0][0] == 1);
        DeviceAlarmTypeSettingActivity2 again = DeviceScreens.open(DeviceAlarmTypeSettingActivity2.class, id);
        SdkTestSupport.waitFor(() -> ((PwSwitch) again.findViewById(R.id.normal_alarm_switch)).getState());
        DeviceSettingActivity hub = DeviceScreens.open(DeviceSettingActivity.class, id);
        // The settings hub sums up the alarm type in text, and it must now read alarm_type_normal.
        AppSdk.waitForText(hub, hub.getString(R.string.alarm_type_normal));
    }

    @Test
    public void brightLightModeIsWrittenAndShownAgain() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        // Built by hand instead of through DeviceScreens.open because this page also takes a
        // firmware version extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceBrightLightSettingActivity.class);
        intent.putExtra("device_camera_id", id);
        intent.putExtra("version", "IPC_C20(R1)_V3.05.10");
        DeviceBrightLightSettingActivity page = AppSdk.start(DeviceBrightLightSettingActivity.class, intent);
        // The auto icon shown means the page has loaded the current mode, which is auto.
        SdkTestSupport.waitFor(() -> page.findViewById(R.id.iv_auto).getVisibility() == View.VISIBLE);
        AppSdk.click(page, R.id.lay_manul);
        AppSdk.click(page, R.id.btn_common_title_next);
        AppSdk.waitFinished(page);
        // Manual mode is stored as led[0] = 0.
        assertEquals(0, StandIn.get().<int[]>setting(id, "led")[0]);
        DeviceBrightLightSettingActivity again = AppSdk.start(DeviceBrightLightSettingActivity.class, intent);
        SdkTestSupport.waitFor(() -> again.findViewById(R.id.iv_amnul).getVisibility() == View.VISIBLE);
        // Only one mode icon is visible at a time: manual visible, auto invisible.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.iv_auto).getVisibility());
        // Saving again with nothing changed must keep led[0] at 0.
        AppSdk.click(again, R.id.btn_common_title_next);
        AppSdk.waitFinished(again);
        assertEquals(0, StandIn.get().<int[]>setting(id, "led")[0]);
    }

    @Test
    public void viewAngleIsWrittenAndShownAgain() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceViewSettingActivity page = DeviceScreens.open(DeviceViewSettingActivity.class, id);
        // The wall icon appearing means the current angle has loaded.
        SdkTestSupport.waitFor(() -> page.findViewById(R.id.iv_wall).getVisibility() == View.VISIBLE);
        AppSdk.click(page, R.id.lay_top);
        AppSdk.click(page, R.id.btn_common_title_next);
        AppSdk.waitFinished(page);
        // The top position is stored as angle 90.
        assertEquals(90, (int) StandIn.get().<Integer>setting(id, "angle"));
        DeviceViewSettingActivity again = DeviceScreens.open(DeviceViewSettingActivity.class, id);
        SdkTestSupport.waitFor(() -> again.findViewById(R.id.iv_top).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.iv_wall).getVisibility());
        // With the top angle, the lay_card_straight row is gone entirely instead of only
        // invisible.
        assertEquals(View.GONE, again.findViewById(R.id.lay_card_straight).getVisibility());
        AppSdk.click(again, R.id.btn_common_title_next);
        AppSdk.waitFinished(again);
        assertEquals(90, (int) StandIn.get().<Integer>setting(id, "angle"));
    }

    @Test
    public void oldAlarmPageTurnsThePirAlarmOn() throws Exception {
        int id = DeviceScreens.loginOwning(FRONT);
        DeviceAlarmTypeSettingActivity page = DeviceScreens.open(DeviceAlarmTypeSettingActivity.class, id);
        final CheckGroup group = (CheckGroup) page.findViewById(R.id.alarm_switch);
        // Clicks the first item of the alarm CheckGroup on each poll until the PIR cover view
        // stops being visible, because the page may still be loading when the first click arrives.
        SdkTestSupport.waitFor(() -> {
            AppSdk.onMain(() -> group.performItemClick(group.getChildAt(0), 0, 0));
            return page.findViewById(R.id.hide_pir).getVisibility() != View.VISIBLE;
        });
        AppSdk.click(page, R.id.btn_common_title_next);
        AppSdk.waitFinished(page);
        // This older page writes alarm[0][0] = 2 for the PIR alarm, where the newer page writes 1.
        assertEquals(2, StandIn.get().<int[][]>setting(id, "alarm")[0][0]);
    }
}

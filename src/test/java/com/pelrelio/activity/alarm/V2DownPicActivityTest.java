/*
 * Checks the alarm picture page in three cases: its time display and playback window in a zone
 * east of UTC, decrypting and saving a picture guarded by a custom password, and the toasts shown
 * when the picture is gone from the card or no card is present. open wraps the alarm in an
 * AlarmItem2 and starts the page with today's range. The default time zone is captured at
 * construction and restored in tearDown, since one test changes it.
 */
package com.pelrelio.activity.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.model.AlarmItem2;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.widget.dialog.InfoDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class V2DownPicActivityTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        AppSdk.logout();
        TimeZone.setDefault(zone);
    }

    @Test
    public void eastOfUtcThePageShowsTheAlarmsRealTimeAndPlaysBackFromIt() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        int cameraId = AlarmScreens.loginOwning(AlarmScreens.FRONT);
        DbXmAlarm alarm = AlarmScreens.raise(cameraId);
        final V2DownPicActivity page = open(cameraId, alarm);

        // In Asia/Shanghai (UTC+8) the stored begin time, in seconds, reads 8 hours ahead of the
        // real instant; subtracting 8 hours gives the alarm moment, which must be within a minute
        // of now.
        long at = alarm.getBeginTime() * 1000 - 8 * 3600 * 1000L;
        assertEquals(System.currentTimeMillis(), at, 60000);
        // The page must show that instant formatted in the default zone, here Shanghai.
        AppSdk.waitForText(page, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(at)));
        AppSdk.onMain(() -> page.findViewById(R.id.btn_alarm_playback).performClick());
        Intent play = AppSdk.nextStarted(page);
        assertEquals(at, play.getLongExtra("RemoteBeginTime", 0));
        // Playback spans the 10 seconds from the alarm instant.
        assertEquals(at + 10000, play.getLongExtra("RemoteEndTime", 0));

        IXmPlaybackCameraCtrl back = DeviceManager.getInstance().xmGetPlaybackController();
        V2DevicePlayActivity player = AppSdk.start(V2DevicePlayActivity.class, play);
        TextView title = player.findViewById(R.id.tv_bar_title);
        // The player's title must show a percentage from 1% to 99%, which is all the regex allows,
        // so 0% and 100% do not pass.
        AlarmScreens.waitFor(() -> back.isPlaying() && title.getText().toString().matches("[1-9][0-9]?%"));
        AppSdk.onMain(player::finish);
    }

    /**
     * Native graphics decode real bitmaps, so the shown picture's width can be checked as 640.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aProtectedPictureShowsAndSavesPlainAfterTheCustomPassword() throws Exception {
        int cameraId = AlarmScreens.loginOwning(AlarmScreens.FRONT);
        // Protects the camera's pictures with the custom password "secret77" that the dialog below
        // is given.
        StandIn.get().setEncryption(cameraId, 2, null, "secret77");
        DbXmAlarm alarm = AlarmScreens.raise(cameraId);
        final V2DownPicActivity page = open(cameraId, alarm);
        final ImageView pic = (ImageView) page.findViewById(R.id.iv_alarm_pic);
        AlarmScreens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AppSdk.onMain(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ((InfoDialog) d).setInputText("secret77");
            d.findViewById(R.id.dialog_ok).performClick();
        });
        // A decoded bitmap 640 wide shows the password was accepted; shownWidth reports 0 until
        // then.
        AlarmScreens.waitFor(() -> shownWidth(pic) == 640);

        AppSdk.onMain(() -> page.findViewById(R.id.btn_save_alarm_pic).performClick());
        AppSdk.waitForToast(R.string.save_picture_success);
        File saved = new File(CacheDirUtil.getCaptureDir(DeviceManager.getInstance().xmGetCurAccount().getmUsername()),
                new File(alarm.getPath()).getName());
        try (FileInputStream in = new FileInputStream(saved)) {
            // 0xFF 0xD8 is the JPEG start marker, so the saved file is a plain picture rather than
            // protected bytes.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    private static int shownWidth(ImageView pic) {
        Drawable d = pic.getDrawable();
        // Yields 0 for no drawable or a non-bitmap drawable, so the wait keeps polling.
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b == null ? 0 : b.getWidth();
    }

    @Test
    public void aPictureGoneFromTheCardOrNoCardIsReportedAndNothingIsWritten() throws Exception {
        int cameraId = AlarmScreens.loginOwning(AlarmScreens.FRONT);
        DbXmAlarm wiped = AlarmScreens.raise(cameraId);
        DbXmAlarm noCard = AlarmScreens.raise(cameraId);

        // Formatting the card removes the picture the first alarm points to.
        StandIn.get().formatCard(cameraId);
        open(cameraId, wiped);
        AppSdk.waitForToast(R.string.file_notexit);
        // No file may be left at the alarm's path after the failure.
        assertFalse(new File(wiped.getPath()).exists());

        // This tf state is the one the test expects the page to report as no card.
        StandIn.get().put(cameraId, "tf", new int[]{0, 0, 0});
        open(cameraId, noCard);
        AppSdk.waitForToast(R.string.no_tf_card_was_detected);
        assertFalse(new File(noCard.getPath()).exists());
    }

    private static V2DownPicActivity open(int cameraId, DbXmAlarm alarm) throws Exception {
        AlarmItem2 item = new AlarmItem2();
        item.setAlarm(alarm);
        Intent intent = AlarmScreens.today(V2DownPicActivity.class, cameraId).putExtra("cur_alarm", item);
        return AppSdk.start(V2DownPicActivity.class, intent);
    }
}

/*
 * Runs V2DevicePlayActivity live view against StandIn. The main test changes the stream mode,
 * captures a picture and checks the path sent in the broadcast, records until it gets both the
 * too-short and the saved result, swipes the player to send a move, then backs out and checks that
 * play stops and the camera lock is released. The other tests cover recovery after the camera
 * drops offline, a camera that is offline from the start, the custom password prompt, and the
 * screen band setting with rotation. Each test starts with PlayScreens.login and
 * PlayScreens.intent.
 */
package com.pelrelio.activity.play;

import static com.pelrelio.AppSdk.waitForToast;
import static com.pelrelio.activity.play.PlayScreens.FRONT_DOOR;
import static com.pelrelio.activity.play.PlayScreens.GARAGE_OFFLINE;
import static com.pelrelio.activity.play.PlayScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.myutil.cache.CacheDirUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class V2DevicePlayActivityTest {

    @Test
    public void liveViewSwitchesCapturesRecordsMovesAndBackUnlocks() throws Exception {
        String user = PlayScreens.login(FRONT_DOOR);
        IXmRealplayCameraCtrl ctrl = DeviceManager.getInstance().xmGetRealplayController();
        V2DevicePlayActivity page = AppSdk.start(V2DevicePlayActivity.class, PlayScreens.intent(V2DevicePlayActivity.class, FRONT_DOOR));
        // The wait covers both the controller playing and the stream rate panel showing, because
        // the rate text is read next.
        SdkTestSupport.waitFor(() -> ctrl.isPlaying() && PlayScreens.shown(page, R.id.fl_main_streamrate));
        // Once playing, no dialog may still be open.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView rate = page.findViewById(R.id.tv_main_streamrate);
        // A live stream shows its rate as digits followed by " KB/S", for example "128 KB/S".
        SdkTestSupport.waitFor(() -> rate.getText().toString().matches("\\d+ KB/S"));

        click(page, R.id.btn_stream_mode);
        waitForToast(R.string.hd_mode);
        click(page, R.id.btn_stream_mode);
        waitForToast(R.string.sd_mode);
        // The first tap switches to HD and the second back to SD, which the controller reports as
        // ModeFluency.
        assertEquals(XmStreamMode.ModeFluency, ctrl.getStreamMode());

        click(page, R.id.btn_ctrl_capture);
        waitForToast(R.string.save_picture_success);
        // The capture folder is keyed by the name that login returned; the just-saved picture is
        // expected first.
        File[] shots = new File(CacheDirUtil.getCaptureDir(user)).listFiles();
        assertTrue(shots[0].getName().endsWith(".jpg"));
        SdkTestSupport.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The first broadcast must carry the saved file's path in "camera_capture_path".
        assertEquals(shots[0].getPath(), told.getStringExtra("camera_capture_path"));

        String tooShort = page.getString(R.string.recording_time_is_too_short);
        // The loop ends as soon as the toast reads recording_time_is_too_short, and runs at most
        // five rounds.
        for (int i = 0; i < 5 && !tooShort.equals(AppSdk.toast()); i++) {
            // Start and stop run in one main-thread task with nothing between them, so the clip is
            // as short as possible.
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                page.findViewById(R.id.btn_ctrl_record).performClick();
                assertTrue(ctrl.isRecording());
                page.findViewById(R.id.btn_ctrl_record).performClick();
            });
            // Waits for recording to stop and for the toast to move off the earlier capture
            // message before the loop condition reads it.
            SdkTestSupport.waitFor(() -> !ctrl.isRecording() && !AppSdk.toast().equals(page.getString(R.string.save_picture_success)));
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        }
        waitForToast(R.string.recording_time_is_too_short);
        click(page, R.id.btn_ctrl_record);
        // Unlike the back-to-back taps above, a 400 ms gap gives save_video_success.
        Thread.sleep(400);
        click(page, R.id.btn_ctrl_record);
        waitForToast(R.string.save_video_success);
        assertTrue(new File(CacheDirUtil.getRecordDir(user)).listFiles()[0].getName().endsWith(".mp4"));

        View gl = ((ViewGroup) page.findViewById(R.id.play_playcontainer)).getChildAt(0);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            long t = SystemClock.uptimeMillis();
            // A swipe from x=10 to x=90 over 50 ms; a rightward swipe must produce a move with a
            // positive x.
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 90, 10, 0));
        });
        SdkTestSupport.waitFor(() -> PlayScreens.session(ctrl).lastMove() != null);
        assertTrue(PlayScreens.session(ctrl).lastMove().getX() > 0);

        PlayScreens.back(page);
        assertFalse(ctrl.isPlaying());
        // Leaving the page must both stop playing and clear the camera's lockedBy in StandIn.
        assertNull(PlayScreens.lockOf(FRONT_DOOR));
    }

    @Test
    public void liveViewStartsAgainAfterTheStreamDrops() throws Exception {
        PlayScreens.login(FRONT_DOOR);
        IXmRealplayCameraCtrl ctrl = DeviceManager.getInstance().xmGetRealplayController();
        V2DevicePlayActivity page = AppSdk.start(V2DevicePlayActivity.class, PlayScreens.intent(V2DevicePlayActivity.class, FRONT_DOOR));
        TextView rate = page.findViewById(R.id.tv_main_streamrate);
        SdkTestSupport.waitFor(() -> ctrl.isPlaying() && rate.getText().toString().matches("\\d+ KB/S"));

        int id = StandIn.get().cameraIdOf(FRONT_DOOR);
        StandIn.get().setOnline(id, false);
        // While offline the rate reads "0KB/s", a different form from the live " KB/S" text.
        SdkTestSupport.waitFor(() -> rate.getText().toString().equals("0KB/s"));
        StandIn.get().setOnline(id, true);
        SdkTestSupport.waitFor(() -> {
            // Idling the main looper 500 ms on each poll lets delayed restart work run until
            // playback and the rate come back.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return ctrl.isPlaying() && rate.getText().toString().matches("\\d+ KB/S");
        });
        // The page recovers in place and does not finish.
        assertFalse(page.isFinishing());
    }

    @Test
    public void offlineCameraShowsTheOfflineErrorAndLeaves() throws Exception {
        PlayScreens.login(GARAGE_OFFLINE);
        V2DevicePlayActivity page = AppSdk.start(V2DevicePlayActivity.class, PlayScreens.intent(V2DevicePlayActivity.class, GARAGE_OFFLINE));
        // The offline page closes by itself, and idling the looper lets its delayed steps run.
        SdkTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return page.isFinishing();
        });
        waitForToast(R.string.camera_is_not_online);
        // Failing to play must not leave the camera locked.
        assertNull(PlayScreens.lockOf(GARAGE_OFFLINE));
    }

    @Test
    public void customPasswordIsAskedForAndTheRightOnePlays() throws Exception {
        PlayScreens.login(FRONT_DOOR);
        XmEncryption custom = new XmEncryption();
        custom.setLevel(2);
        SdkTestSupport.Result<Void> set = new SdkTestSupport.Result<>();
        // Sets encryption level 2 with "door1234" as the password the page must later accept; the
        // empty string is passed as it stands.
        DeviceManager.getInstance().xmGetInfoManager(StandIn.get().cameraIdOf(FRONT_DOOR)).xmSetEncryptionInfo(custom, "", "door1234", set);
        // Blocks until the setting is stored, so the page opens against the encrypted camera.
        set.get();
        IXmRealplayCameraCtrl ctrl = DeviceManager.getInstance().xmGetRealplayController();
        V2DevicePlayActivity page = AppSdk.start(V2DevicePlayActivity.class, PlayScreens.intent(V2DevicePlayActivity.class, FRONT_DOOR));
        EditText input = page.findViewById(R.id.play_security_input);
        String ask = page.getString(R.string.device_encryption_enter_psw);
        SdkTestSupport.waitFor(() -> PlayScreens.shown(page, R.id.play_security_input_layout) && ask.equals(String.valueOf(input.getHint())));

        enterPassword(page, input, "wrong123");
        String wrong = page.getString(R.string.incorrect_password);
        // A wrong password keeps the prompt open and changes its hint to incorrect_password.
        SdkTestSupport.waitFor(() -> PlayScreens.shown(page, R.id.play_security_input_layout) && wrong.equals(String.valueOf(input.getHint())));
        enterPassword(page, input, "door1234");
        // The right password hides the prompt, and playback is running by then.
        SdkTestSupport.waitFor(() -> !PlayScreens.shown(page, R.id.play_security_input_layout));
        assertTrue(ctrl.isPlaying());
        PlayScreens.back(page);
    }

    @Test
    public void screenBandSettingAndLandscapeTakeEffectOnThePlayer() throws Exception {
        PlayScreens.login(FRONT_DOOR);
        // The setting is off before the page opens, so the renderer starts without the band.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHAREDPERENCES_NAME", 0).edit()
                .putBoolean("screen_band_switch", false).commit();
        V2DevicePlayActivity page = AppSdk.start(V2DevicePlayActivity.class, PlayScreens.intent(V2DevicePlayActivity.class, FRONT_DOOR));
        assertFalse(PlayScreens.screenBand(page));
        View player = page.findViewById(R.id.play_playcontainer_outer);
        // The portrait height is saved so the return to portrait can be checked against it.
        int portraitHeight = player.getLayoutParams().height;

        // The setting is turned on while the page is open; the renderer reports it only after the
        // rotation, so the change is applied when the orientation changes.
        RuntimeEnvironment.getApplication().getSharedPreferences("SHAREDPERENCES_NAME", 0).edit()
                .putBoolean("screen_band_switch", true).commit();
        rotate(page, Configuration.ORIENTATION_LANDSCAPE);
        assertTrue(PlayScreens.screenBand(page));
        assertFalse(PlayScreens.shown(page, R.id.play_titlebar));
        assertFalse(PlayScreens.shown(page, R.id.play_timelinecontainner));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        // Landscape hides the title bar and timeline, fills the height and sets FLAG_FULLSCREEN on
        // the window.
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        rotate(page, Configuration.ORIENTATION_PORTRAIT);
        assertTrue(PlayScreens.shown(page, R.id.play_titlebar));
        assertEquals(portraitHeight, player.getLayoutParams().height);
        PlayScreens.back(page);
    }

    /**
     * Copies the current configuration, changes only the orientation and calls
     * onConfigurationChanged directly, so the same page and views stay in place.
     */
    private static void rotate(V2DevicePlayActivity page, int orientation) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            Configuration c = new Configuration(page.getResources().getConfiguration());
            c.orientation = orientation;
            page.onConfigurationChanged(c);
        });
    }

    /**
     * Sets the text and taps confirm in one main-thread task, so the tap reads the new text.
     */
    private static void enterPassword(V2DevicePlayActivity page, EditText input, String psw) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            input.setText(psw);
            page.findViewById(R.id.security_psw_sure).performClick();
        });
    }
}

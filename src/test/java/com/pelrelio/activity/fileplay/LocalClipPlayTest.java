/*
 * Records two clips from one camera through the SDK's live controller, one before and one after
 * the device's encryption level is raised, and then plays them back. Both clips are fed to the
 * media monitor through the app's capture broadcast, and the media viewer is opened on them by day
 * and position. record waits until no recording is running, records for a set time and returns the
 * file that the stop call reported. show opens the viewer and taps the play view once it is
 * visible. The monitor registered under TAG_Media_MONITOR is shared state, and tearDown destroys
 * it after each test.
 */
package com.pelrelio.activity.fileplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.photo.MediaShowActivity;
import com.pelrelio.monitor.MediaMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.cache.CacheDirUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The video path of the media viewer: a clip recorded from the live view plays, pauses, resumes and ends. */
@RunWith(RobolectricTestRunner.class)
public class LocalClipPlayTest {
    /**
     * Device uuid that the account logs in with; StandIn maps it to the camera id that the live
     * view starts.
     */
    private static final String FRONT_DOOR = "C0A80115A001";

    /**
     * Runs even when an assertion fails midway, so the next test never finds this test's monitor
     * still registered.
     */
    @After
    public void tearDown() {
        MonitorFactory.destroyMonitor("TAG_Media_MONITOR");
    }

    /**
     * Runs r on the main thread and returns only after it has finished; every view call and looper
     * idle in this class goes through here.
     */
    private static void onMain(Runnable r) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
    }

    /**
     * Precondition: live is already playing a camera. The first wait keeps a new recording from
     * starting while the previous one is still open. The returned path is the one read back from
     * the Result handed to xmStopRecord.
     */
    private static File record(IXmRealplayCameraCtrl live, String user, String name, long ms) throws Exception {
        SdkTestSupport.waitFor(() -> !live.isRecording());
        assertTrue(live.xmRecord(CacheDirUtil.getRecordDir(user), name));
        Thread.sleep(ms);
        SdkTestSupport.Result<String> clip = new SdkTestSupport.Result<>();
        live.xmStopRecord(clip);
        return new File(clip.get());
    }

    /**
     * The position indexes the day's list through the media_position extra. The play view is the
     * last child of play_container. The loop idles the main looper 100 ms at a time until that
     * view becomes visible, and only then clicks it.
     */
    private static MediaShowActivity show(String day, int position) throws Exception {
        MediaShowActivity page = AppSdk.start(MediaShowActivity.class,
                new Intent().putExtra("media_day", day).putExtra("media_position", position));
        ViewGroup container = page.findViewById(R.id.play_container);
        View play = container.getChildAt(container.getChildCount() - 1);
        SdkTestSupport.waitFor(() -> {
            onMain(() -> ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS));
            return play.getVisibility() == View.VISIBLE;
        });
        onMain(play::performClick);
        return page;
    }

    @Test
    public void aRecordedClipPlaysPausesResumesAndEndsAndAnEncryptedOneAsksForItsPassword() throws Exception {
        String user = AppSdk.login(FRONT_DOOR);
        // Registers 1<<20 (1048576) blocks at "/", all of them free and available, so any
        // free-space query on the root path reports room while recording.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        int id = StandIn.get().cameraIdOf(FRONT_DOOR);
        IXmRealplayCameraCtrl live = DeviceManager.getInstance().xmGetRealplayController();
        // The one-slot arrays let the main-thread lambda and the start listener hand values back
        // to the test thread. The view itself has to be built on the main thread.
        XmGlView[] view = new XmGlView[1];
        onMain(() -> view[0] = new XmGlView(RuntimeEnvironment.getApplication(), null));
        int[] playId = {-1};
        CountDownLatch started = new CountDownLatch(1);
        // onStartErr is empty, so a failed start shows up only as the 10-second await returning
        // false in the assert below.
        live.xmStart(view[0], id, 0, new OnXmStartResultListener() {
            @Override
            public void onStartErr(XmErrInfo info) {
            }

            @Override
            public void onStartSuc(boolean audio, int definition, int p) {
                // This play id is what xmStop needs once both clips are recorded.
                playId[0] = p;
                started.countDown();
            }
        });
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // A 2000 ms clip, recorded before the encryption change.
        File clip = record(live, user, "clip", 2000);
        // Level 2 with the password "door-psw" is set before the second, 400 ms recording. The
        // viewer later has to ask for a password for that clip.
        XmEncryption custom = new XmEncryption();
        custom.setLevel(2);
        SdkTestSupport.Result<Void> set = new SdkTestSupport.Result<>();
        DeviceManager.getInstance().xmGetInfoManager(id).xmSetEncryptionInfo(custom, "", "door-psw", set);
        set.get();
        File locked = record(live, user, "locked", 400);
        // Live view stops only after both files exist; everything below works on the files alone.
        live.xmStop(playId[0]);

        Context app = RuntimeEnvironment.getApplication();
        // The monitor is registered, on the main thread, before the broadcasts go out, because it
        // is the receiver of those broadcasts.
        onMain(() -> MonitorFactory.registerMonitor("TAG_Media_MONITOR", new MediaMonitor(new HashMap<>(), app)));
        // Each broadcast carries one path in camera_capture_path and is limited to the app's own
        // package. waitForIdleSync then lets the monitor handle both.
        for (File f : new File[]{clip, locked}) {
            app.sendBroadcast(new Intent("com.SIGHTLIGHT.new_capture").setPackage(app.getPackageName())
                    .putExtra("camera_capture_path", f.getPath()));
        }
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        // The test assumes both clips fall on the day of the first one. The assert pins the order:
        // the newer locked clip is at index 0, so the plain clip is at index 1.
        String day = TimeUtils.formatDate(clip.lastModified());
        assertEquals(locked.getPath(), ((MediaMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR")).getMediaByDay(day).get(0).getPath());

        IXmFilePlayCtrl files = DeviceManager.getInstance().xmGetFilePlayController();
        // Position 1 is the unencrypted clip, as the assert above established.
        MediaShowActivity page = show(day, 1);
        ProgressBar progress = page.findViewById(R.id.play_progress);
        // Requiring progress above 0 shows that playback has actually advanced, not merely
        // started.
        SdkTestSupport.waitFor(() -> files.isFileplaying() && progress.getProgress() > 0);
        // The first tap pauses playback: the progress read right after it must be unchanged 600 ms
        // later.
        onMain(() -> page.findViewById(R.id.playcontrl_btn).performClick());
        int at = progress.getProgress();
        Thread.sleep(600);
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        assertEquals(at, progress.getProgress());
        // The second tap resumes playback. The 2-second clip then runs to its end, when the
        // controller stops reporting playing and the bar returns to 0.
        onMain(() -> page.findViewById(R.id.playcontrl_btn).performClick());
        SdkTestSupport.waitFor(() -> {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            return !files.isFileplaying() && progress.getProgress() == 0;
        });
        onMain(page::finish);

        // Position 0 is the locked clip, opened without tapping play; the password row
        // rev_encryption_psw must appear on its own.
        MediaShowActivity lockedPage = AppSdk.start(MediaShowActivity.class,
                new Intent().putExtra("media_day", day).putExtra("media_position", 0));
        SdkTestSupport.waitFor(() -> {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            return lockedPage.findViewById(R.id.rev_encryption_psw).getVisibility() == View.VISIBLE;
        });
        onMain(lockedPage::finish);
        // Leaves the SDK without a current account for the next test.
        DeviceManager.getInstance().xmLogout();
    }
}

/*
 * Sets up a logged-in camera session with live view running on a GL view, then takes pictures and
 * clips into the user's capture and record directories. end() stops the play, removes the media
 * monitor and logs out. The constructor must finish before pictures or clip is called, since both
 * use the controller while its play is running.
 */
package com.pelrelio.activity.photo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.cache.CacheDirUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Logs in with the front-door camera and takes pictures and clips through its live view, as the play screen does. */
final class Captures {
    static final String FRONT_DOOR = "C0A80115A001";
    String user;
    int cameraId;
    private IXmRealplayCameraCtrl ctrl;
    private int playId = -1;

    Captures() throws Exception {
        // Removes any media monitor left by an earlier test before logging in.
        MonitorFactory.destroyMonitor("TAG_Media_MONITOR");
        user = AppSdk.login(FRONT_DOOR);
        cameraId = StandIn.get().cameraIdOf(FRONT_DOOR);
        // Reports 1 << 20 (1048576) blocks for the root path, all of them free and available, so
        // storage queries see room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        ctrl = DeviceManager.getInstance().xmGetRealplayController();
        XmGlView[] view = new XmGlView[1];
        // The view is created on the main thread, as Android views require.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                view[0] = new XmGlView(RuntimeEnvironment.getApplication(), null));
        CountDownLatch started = new CountDownLatch(1);
        // Start errors are ignored here; a failed start shows up as the latch timing out after 10
        // seconds.
        ctrl.xmStart(view[0], cameraId, 0, new OnXmStartResultListener() {
            @Override
            public void onStartErr(XmErrInfo info) {
            }

            @Override
            public void onStartSuc(boolean audio, int definition, int id) {
                // playId stays -1 until this callback runs, and end() uses that to decide whether
                // there is a play to stop.
                playId = id;
                started.countDown();
            }
        });
        if (!started.await(10, TimeUnit.SECONDS)) throw new AssertionError("live view did not start");
    }

    List<File> pictures(String... names) throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : names) {
            String path = null;
            // When a capture's result throws AssertionError, the capture is retried every 20 ms.
            // The error is rethrown on the try with i = 51, which is the 52nd attempt.
            for (int i = 0; path == null; i++) {
                SdkTestSupport.Result<String> shot = new SdkTestSupport.Result<>();
                ctrl.xmCapture(CacheDirUtil.getCaptureDir(user), name, shot);
                try {
                    path = shot.get();
                } catch (AssertionError stillBusy) {
                    if (i > 50) throw stillBusy;
                    Thread.sleep(20);
                }
            }
            files.add(new File(path));
        }
        return files;
    }

    File clip(String name) throws Exception {
        // Waits for any earlier recording to end, records for about 400 ms, then stops the
        // recording. The stop call's result is the clip's path.
        SdkTestSupport.waitFor(() -> !ctrl.isRecording());
        ctrl.xmRecord(CacheDirUtil.getRecordDir(user), name);
        Thread.sleep(400);
        SdkTestSupport.Result<String> clip = new SdkTestSupport.Result<>();
        ctrl.xmStopRecord(clip);
        return new File(clip.get());
    }

    void end() {
        if (playId >= 0) ctrl.xmStop(playId);
        MonitorFactory.destroyMonitor("TAG_Media_MONITOR");
        DeviceManager.getInstance().xmLogout();
    }
}

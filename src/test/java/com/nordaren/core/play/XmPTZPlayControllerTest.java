/*
 * Tests panorama capture. Run listens to one panorama: it counts sub-pictures, keeps the thread
 * that first reports position 100, and opens its over latch on either the union or an error. The
 * first test runs a SmallPtz panorama and checks 15 sub-pictures and a union file that is wider
 * than tall. The second keeps a live-capture callback blocked so the panorama's step has to wait,
 * then releases it and expects the full run to finish.
 */
package com.nordaren.core.play;

import static com.nordaren.core.play.PlayTestSupport.FRONT_DOOR;
import static com.nordaren.core.play.PlayTestSupport.cameraId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPtzMode;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmPTZPlayCtrl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnPTZProcessListener;
import com.nordaren.core.sysInterface.OnXmListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class XmPTZPlayControllerTest {

    /** One panorama run: its sub-pictures, its end (union or error) and the thread its steps run on. */
    private static final class Run implements OnPTZProcessListener {
        /**
         * Atomic because the count is raised from callback threads and read by the test thread.
         */
        final AtomicInteger subPictures = new AtomicInteger();
        /**
         * Count 1: the first of onUnionOver or onPTZError ends the wait for the run.
         */
        final CountDownLatch over = new CountDownLatch(1);
        volatile String union;
        volatile XmErrInfo error;
        /**
         * Set once, to the thread that first reports position 100, so the second test can watch
         * that thread's state.
         */
        volatile Thread steps;

        @Override
        public void onGetPTZPos(int position) {
            // Only position 100 is recorded, and only the first time, so later reports from other
            // threads do not replace it.
            if (position == 100 && steps == null) steps = Thread.currentThread();
        }

        @Override
        public void onGetPTZSubPicture(Bitmap bitmap, byte[] jpgData) {
            subPictures.incrementAndGet();
        }

        @Override
        public void onPTZError(XmErrInfo info) {
            error = info;
            over.countDown();
        }

        @Override
        public void onPictureFetchOver() {
        }

        @Override
        public void onSecurityEventCb(XmSecurityEvent event) {
        }

        @Override
        public void onUnionOver(String path) {
            union = path;
            over.countDown();
        }
    }

    @Test
    public void panoramaCollectsTheSubPicturesAndReportsTheUnion() throws Exception {
        IXmPTZPlayCtrl ctrl = PlayTestSupport.loginWith(FRONT_DOOR).xmGetPTZPlayController();
        Run run = new Run();
        ctrl.registerOnPTZProcessListener(run);
        String out = new File(PlayTestSupport.dir("pano"), "union.jpg").getPath();
        // The union is asked for at out; the test later compares the reported path with it.
        assertTrue(ctrl.startPTZ(cameraId(FRONT_DOOR), out, XmPtzMode.SmallPtz, false));
        // The whole panorama gets up to 60 s.
        assertTrue(run.over.await(60, TimeUnit.SECONDS));
        ctrl.unregisterOnPTZProcessListener(run);

        assertEquals(null, run.error);
        // In this setup, a SmallPtz run yields exactly 15 sub-pictures.
        assertEquals(15, run.subPictures.get());
        assertEquals(out, run.union);
        Bitmap picture = BitmapFactory.decodeFile(out);
        assertNotNull(picture);
        // The union must decode as an image and be wider than tall.
        assertTrue(picture.getWidth() > picture.getHeight());
        assertFalse(ctrl.isPTZPlaying());
    }

    /** A capture whose listener has not returned yet still holds the capture task: the step waits for it. */
    @Test
    public void aStepWaitsForTheRunningCaptureToEnd() throws Exception {
        IXmSystem sys = PlayTestSupport.loginWith(FRONT_DOOR);
        CountDownLatch inListener = new CountDownLatch(1), release = new CountDownLatch(1);
        File dir = PlayTestSupport.dir("pano");
        // onSuc routes to onErr, so on either outcome the callback signals inListener and then
        // blocks on release, holding the capture until the test lets it go. An interrupt ends the
        // block and is ignored.
        assertTrue(sys.xmGetRealplayController().xmCapture(dir.getPath(), "held", new OnXmListener<String>() {
            @Override
            public void onSuc(String path) {
                onErr(null);
            }

            @Override
            public void onErr(XmErrInfo info) {
                inListener.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        }));
        // Makes sure the capture callback is already blocked before the panorama starts.
        assertTrue(inListener.await(30, TimeUnit.SECONDS));

        IXmPTZPlayCtrl ctrl = sys.xmGetPTZPlayController();
        Run run = new Run();
        ctrl.registerOnPTZProcessListener(run);
        assertTrue(ctrl.startPTZ(cameraId(FRONT_DOOR), new File(dir, "held-union.jpg").getPath(), XmPtzMode.SmallPtz, false));
        // The first step has turned the camera; it now either waits or has asked for its picture.
        SdkTestSupport.waitFor(() -> run.steps != null && (run.steps.getState() == Thread.State.WAITING
                || run.steps.getState() == Thread.State.TERMINATED || run.error != null));
        // The capture is released only after the step thread is seen waiting, done, or the run has
        // failed.
        release.countDown();
        assertTrue(run.over.await(60, TimeUnit.SECONDS));
        ctrl.unregisterOnPTZProcessListener(run);

        // No error and all 15 sub-pictures show that the step that waited still took its picture.
        assertEquals(null, run.error);
        assertEquals(15, run.subPictures.get());
    }
}

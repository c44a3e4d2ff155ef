/*
 * Prepares Robolectric play tests. loginWith sets up the SDK, registers a fresh user, binds each
 * given camera to that user on the StandIn, logs in, waits for the device list and registers free
 * space on "/". Screen builds an XmGlView on the main thread and records every region size it
 * reports. Started turns the start callback into a blocking wait. cameraId is only useful after
 * loginWith, because the ids come from the bindings loginWith makes.
 */
package com.nordaren.core.play;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.OnGlRegionChangeListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.stub.StandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A logged-in account owning seeded cameras, a play view and a writable folder with free space. */
final class PlayTestSupport {
    /**
     * Camera uuids the StandIn knows; the realplay tests use the second one as the offline camera.
     */
    static final String FRONT_DOOR = "C0A80115A001", GARAGE_OFFLINE = "C0A80117A003";

    private PlayTestSupport() {
    }

    /**
     * The stored camera passwords are cleared, then the cameras are bound between register and
     * login. list.get() blocks until the device list answer arrives, so the devices are loaded
     * before the system is returned.
     */
    static IXmSystem loginWith(String... uuids) throws Exception {
        IXmSystem sys = SdkTestSupport.setUp();
        SecurityPswStore.clear();
        String name = SdkTestSupport.newName();
        SdkTestSupport.register(sys, name, "secret1");
        for (String uuid : uuids) StandIn.get().bindTo(SdkTestSupport.encoded(name), uuid);
        SdkTestSupport.login(sys, name, "secret1");
        SdkTestSupport.Result<List<XmDevice>> list = new SdkTestSupport.Result<>();
        sys.xmGetDeviceList(list);
        list.get();
        // Gives "/" 1 << 20 = 1,048,576 total, free and available blocks, so free-space checks
        // before recording or capture find room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        return sys;
    }

    static int cameraId(String uuid) {
        return StandIn.get().cameraIdOf(uuid);
    }

    /**
     * Makes a named folder under the app cache dir; the mkdirs result is ignored, so an existing
     * folder is reused.
     */
    static File dir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** An XmGlView noting the size of every first frame it reports. */
    static final class Screen implements OnGlRegionChangeListener {
        /**
         * Assigned inside runOnMainSync, which blocks until the lambda has run, so view is set
         * before the listener is attached.
         */
        XmGlView view;
        /**
         * Written by the view's size callback and read by the test's waiting loop, hence a
         * thread-safe list; each entry is {width, height}.
         */
        final List<int[]> firstFrames = new CopyOnWriteArrayList<>();

        Screen() {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                    view = new XmGlView(RuntimeEnvironment.getApplication(), null));
            view.setOnGlRegionChangeListener(this);
        }

        @Override
        public void onGlOriginRegion() {
        }

        @Override
        public void onGlRegionChange(int index, int windowPoint, int windowsPanoranicPoint, int[] showPoints,
                                     int[] panoranicPoints, float[] width, float[] height) {
        }

        @Override
        public void onGlRegionSize(int width, int height) {
            // Every size report is kept in arrival order; awaitFrameWidth looks only at the newest
            // one.
            firstFrames.add(new int[]{width, height});
        }

        /** Waits for a first frame of this width (clearing the screen anew while older frames arrive). */
        void awaitFrameWidth(int width) throws Exception {
            // Only the newest entry counts. If the list holds {1280, 720} and 640 is awaited,
            // clearScreen is called and the poll repeats until a later 640-wide entry is last.
            // With no entries yet, it just waits.
            SdkTestSupport.waitFor(() -> {
                int n = firstFrames.size();
                if (n > 0 && firstFrames.get(n - 1)[0] == width) return true;
                if (n > 0) view.clearScreen();
                return false;
            });
        }
    }

    static final class Started implements OnXmStartResultListener {
        /**
         * A one-shot latch: whichever callback comes first releases await, and later callbacks
         * only overwrite the fields.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays -1 until onStartSuc; volatile because callbacks may set it from another thread
         * than the waiting test.
         */
        volatile int playId = -1;
        volatile XmErrInfo error;

        @Override
        public void onStartErr(XmErrInfo info) {
            error = info;
            done.countDown();
        }

        @Override
        public void onStartSuc(boolean audio, int definition, int playId) {
            this.playId = playId;
            done.countDown();
        }

        Started await() throws InterruptedException {
            // Waits at most 10 s and then fails the test. It returns this, so callers can write
            // started.await().error.
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("no start answer in 10 s");
            return this;
        }
    }
}

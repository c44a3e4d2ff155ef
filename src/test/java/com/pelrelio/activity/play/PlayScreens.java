/*
 * Helpers shared by the play page tests. login prepares everything the pages read: the signed-in
 * account, a connected device list holding the first camera, free space on "/", a clock fixed at
 * 20:00 today and storage permissions. The other helpers tap or swipe on the main thread and
 * synchronously, or read private fields through field() to check state that the views do not show.
 * todayAt and dragTimelineTo use the same local day, so the times tests pass line up with the
 * timeline.
 */
package com.pelrelio.activity.play;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Logged-in account owning seeded cameras, free disk, the wall clock, and the play pages opened as the app opens them. */
final class PlayScreens {
    /**
     * Both are uuids; StandIn.cameraIdOf turns each into the numeric camera id that the intents
     * and controllers use.
     */
    static final String FRONT_DOOR = "C0A80115A001", GARAGE_OFFLINE = "C0A80117A003";

    private PlayScreens() {
    }

    /**
     * At least one uuid must be given, because only the first one is awaited before returning. The
     * returned name is the one the capture and record folders are keyed by.
     */
    static String login(String... uuids) throws Exception {
        String name = AppSdk.login(uuids);
        DeviceManager.getInstance().xmRefreshDeviceList(new SdkTestSupport.Result<>());
        SdkTestSupport.waitFor(() -> DeviceManager.getInstance().isXmMgrConnected()
                && DeviceManager.getInstance().xmFindDevice(StandIn.get().cameraIdOf(uuids[0])) != null);
        // Registers 1 << 20 (1,048,576) blocks as total, free and available on "/", so checks for
        // free storage pass.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // 20:00 comes after the last recording of the day ends at 18:10, so all three recordings
        // lie in the past, and a later time like 21:00 is "now".
        SystemClock.setCurrentTimeMillis(todayAt(20, 0));
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        return name;
    }

    static Intent intent(Class<? extends Activity> type, String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Play pages read the camera from the "ID" extra; DevCloudActivity uses "device_camera_id"
        // instead.
        intent.putExtra("ID", StandIn.get().cameraIdOf(uuid));
        return intent;
    }

    static void click(Activity activity, int id) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> activity.findViewById(id).performClick());
    }

    /**
     * isShown is false when the view or any ancestor is not visible, so this also returns false
     * for views inside a hidden container.
     */
    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * Sends a full down/up pair, as a real key press does, and returns only once the activity is
     * finishing.
     */
    static void back(Activity activity) throws Exception {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        });
        SdkTestSupport.waitFor(activity::isFinishing);
    }

    /** Who holds the camera's play lock in the stand-in (null when free). */
    static Object lockOf(String uuid) throws Exception {
        Object camera = StandIn.get().camera(StandIn.get().cameraIdOf(uuid), false);
        // lockedBy is read from the camera object's own class, since field() finds only fields
        // declared on the class it is given.
        return field(camera, camera.getClass(), "lockedBy");
    }

    /** The stand-in session behind a play controller. */
    static com.nordaren.stub.Session session(Object controller) throws Exception {
        // Shadow.extract returns the Robolectric shadow of the controller, and the session is
        // stored there, not on the controller.
        Object shadow = org.robolectric.shadow.api.Shadow.extract(controller);
        return (com.nordaren.stub.Session) field(shadow, shadow.getClass(), "session");
    }

    /** Today at h:m, local time; the stand-in's cameras hold recordings today from 8:00, 12:00 and 18:00, ten minutes each. */
    static long todayAt(int h, int m) {
        // Calendar.getInstance uses the default zone and today's date. For example, todayAt(12, 5)
        // is today at 12:05:00.000 local time.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(java.util.Calendar.HOUR_OF_DAY, h);
        day.set(java.util.Calendar.MINUTE, m);
        day.set(java.util.Calendar.SECOND, 0);
        day.set(java.util.Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** The recordings marked on the page's timeline. */
    static int marks(android.support.v4.app.FragmentActivity page) throws Exception {
        Object fragment = page.getSupportFragmentManager().findFragmentByTag("TimeLine");
        // The timeline field is declared on XmTimeLineFragment, so that class is passed rather
        // than the fragment's runtime class.
        return ((com.nordaren.core.view.widget.timeline.TimelineView) field(fragment, XmTimeLineFragment.class, "timeline")).getSignRects().size();
    }

    /** Drags the timeline with one finger until its center line shows timeMs. */
    static void dragTimelineTo(Activity page, long timeMs) throws Exception {
        View host = ((android.view.ViewGroup) page.findViewById(com.pelrelio.R.id.timeline_view_container)).getChildAt(0);
        String shown = ((android.widget.TextView) page.findViewById(com.pelrelio.R.id.tv_timeline_date)).getText().toString();
        // The date label must read exactly "yyyy-MM-dd HH:mm:ss", or parse throws and the drag
        // fails. It is read in the default zone, as todayAt is.
        long center = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).parse(shown).getTime();
        // The formula treats the view's width as four hours. For a 1000 px view centered at 20:00
        // with a target of 12:05, that is 28,500,000 ms × 1000 / 14,400,000 ≈ 1979 px to the
        // right, which brings earlier times toward the center.
        float dx = (center - timeMs) * host.getWidth() / (4 * 3600000F);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            long t = SystemClock.uptimeMillis();
            float x = host.getWidth() / 2F;
            // One gesture starting at the horizontal center, 20 ms between events, and y fixed at
            // 10 so only the x offset counts.
            host.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
            host.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, x + dx, 10, 0));
            host.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, x + dx, 10, 0));
        });
    }

    /** Whether the GL renderer behind the page's player view draws the screen band. */
    static boolean screenBand(Activity page) throws Exception {
        Object view = ((android.view.ViewGroup) page.findViewById(com.pelrelio.R.id.play_playcontainer)).getChildAt(0);
        // The chain goes from the player container's first child through XmGlView.renderer and
        // TextureRenderer.nativeRenderer, and each step names the class that declares the field.
        Object renderer = field(view, com.nordaren.core.view.decoderView.XmGlView.class, "renderer");
        Object gl = field(renderer, com.nordaren.core.view.decoderView.TextureRenderer.class, "nativeRenderer");
        return (Boolean) field(gl, gl.getClass(), "screenBand");
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField does not search superclasses, which is why every caller names the
        // declaring class.
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}

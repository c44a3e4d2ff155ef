/*
 * Builds a picture, a clip and a password-locked copy of the picture, announces each one through
 * the new-capture broadcast to a fresh media monitor, and opens the media viewer at the first item
 * of the day. It then checks the password page, swipes to the clip, plays it, shares it and
 * deletes it, expecting the viewer to close. swipeLeft and onMain push touch events and UI work
 * through the main thread.
 */
package com.pelrelio.activity.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.Session;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.model.MediaItem;
import com.pelrelio.monitor.MediaMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.cache.CacheDirUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaShowTest {
    private Captures captures;

    @After
    public void tearDown() {
        if (captures != null) captures.end();
    }

    private static void onMain(Runnable r) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(r);
    }

    /**
     * Sends a down event, three moves and an up event from x 300 to x 60 at y 200, 20 ms apart,
     * straight to the activity's onTouchEvent. It then idles the main looper for 400 ms so the
     * page change can settle.
     */
    private static void swipeLeft(MediaShowActivity a) {
        long t = SystemClock.uptimeMillis();
        float[] xs = {300, 260, 200, 120, 60};
        for (int i = 0; i < xs.length; i++) {
            // The first event is DOWN, the last is UP, and the ones between are MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xs[i], 200, 0);
            a.onTouchEvent(e);
            // MotionEvent.obtain draws from a pool, so each event is recycled after it is sent.
            e.recycle();
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void viewerAsksThePasswordOfALockedPictureSwipesPlaysSharesAndDeletes() throws Exception {
        MediaStoreRows store = MediaStoreRows.install();
        captures = new Captures();
        File picture = captures.pictures("door1").get(0);
        File clip = captures.clip("clip1");
        File locked = new File(CacheDirUtil.getCaptureDir(captures.user), "locked.jpg");
        // Writes the picture's bytes as a locked picture with the password door-psw. The 2 is
        // passed as it stands.
        Session.writePicture(locked, Files.readAllBytes(picture.toPath()), 2, "door-psw");
        Context app = RuntimeEnvironment.getApplication();
        // The monitor is built on the main thread and starts with no media, so only the broadcasts
        // below fill it.
        onMain(() -> MonitorFactory.registerMonitor("TAG_Media_MONITOR", new MediaMonitor(new HashMap<>(), app)));
        for (File f : new File[]{picture, clip, locked}) {
            // setPackage makes the broadcast explicit to this app's own package.
            app.sendBroadcast(new Intent("com.SIGHTLIGHT.new_capture").setPackage(app.getPackageName())
                    .putExtra("camera_capture_path", f.getPath()));
        }
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        String day = TimeUtils.formatDate(picture.lastModified());
        ArrayList<MediaItem> items = ((MediaMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR")).getMediaByDay(day);
        // The locked picture comes first in the day's list, so position 0 opens it and the
        // password page must show.
        assertEquals(locked.getPath(), items.get(0).getPath());

        MediaShowActivity a = AppSdk.start(MediaShowActivity.class,
                new Intent().putExtra("media_day", day).putExtra("media_position", 0));
        TextView title = a.findViewById(R.id.tv_bar_title);
        View pswPage = a.findViewById(R.id.rev_encryption_psw);
        // The title shows position over total, here 1 of 3.
        assertEquals("1/3", title.getText().toString());
        assertEquals(View.VISIBLE, pswPage.getVisibility());
        onMain(() -> {
            ((EditText) a.findViewById(R.id.ev_psw)).setText("door-psw");
            a.findViewById(R.id.encryption_down).performClick();
        });
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        assertEquals(View.GONE, pswPage.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_err).getVisibility());

        // One swipe left moves to the clip, 2 of 3.
        onMain(() -> swipeLeft(a));
        assertEquals("2/3", title.getText().toString());
        ViewGroup container = a.findViewById(R.id.play_container);
        // The play button is taken as the last child of the play container.
        ImageButton play = (ImageButton) container.getChildAt(container.getChildCount() - 1);
        // The button only appears after the main looper runs, so each poll idles the looper for
        // 100 ms.
        SdkTestSupport.waitFor(() -> {
            onMain(() -> ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS));
            return play.getVisibility() == View.VISIBLE;
        });
        onMain(play::performClick);
        ProgressBar progress = a.findViewById(R.id.play_progress);
        SdkTestSupport.waitFor(() -> {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            return progress.getProgress() > 0;
        });
        // The clip length varies, so total_second is only checked to end with "s".
        assertTrue(((TextView) a.findViewById(R.id.total_second)).getText().toString().endsWith("s"));

        onMain(() -> a.findViewById(R.id.imgbtn_share).performClick());
        // Share starts a chooser that wraps an ACTION_SEND intent, and that intent's stream is the
        // clip's file URI.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(clip), send.getParcelableExtra(Intent.EXTRA_STREAM));

        onMain(() -> {
            a.findViewById(R.id.imgbtn_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        });
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        assertFalse(clip.exists());
        // items is the list fetched before the viewer opened, and it must shrink from 3 to 2 after
        // the delete.
        assertEquals(2, items.size());
        assertEquals(clip.getPath(), store.deletedPaths.get(0));
        // Deleting the shown item closes the viewer. It is then destroyed on the main thread,
        // before tearDown stops the live view and logs out.
        assertTrue(a.isFinishing());
        onMain(() -> InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a));
    }
}

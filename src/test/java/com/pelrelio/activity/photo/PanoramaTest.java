/*
 * Logs in with one camera and runs the small panorama flow. The chooser page starts the shake page
 * with union type 101. The shake page shows a grid of 15, and once its progress reaches 15 it
 * starts the union picture page with the saved file. That page is pinch-zoomed, and its play
 * button must open live view for the same camera. scaleOf reads the image matrix, and pinchOut
 * builds the two-finger gesture.
 */
package com.pelrelio.activity.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.widget.progressbar.PwLandProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {
    private static final String FRONT_DOOR = "C0A80115A001";

    @After
    public void tearDown() {
        DeviceManager.getInstance().xmLogout();
    }

    /**
     * Reads the horizontal scale from the view's image matrix, which is the value a pinch zoom
     * changes.
     */
    private static float scaleOf(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    /** Two fingers spread apart over the view's middle. */
    private static void pinchOut(View v) {
        long t = SystemClock.uptimeMillis();
        // Both fingers are placed symmetrically about the centre, so each spread value is one
        // finger's distance from it.
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // These are the per-step distances from the centre. Step 0 puts the first finger down 100
        // left of centre and step 1 adds the second 100 right. Steps 2 to 4 move both fingers out
        // to 160, 220 and 280, and the last step lifts the second finger at 280. The gap between
        // the fingers grows from 200 to 560 pixels.
        int[] spreads = {100, 100, 160, 220, 280, 280};
        for (int step = 0; step < spreads.length; step++) {
            int count = step == 0 ? 1 : 2;
            int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == spreads.length - 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = cx + (i == 0 ? -spreads[step] : spreads[step]);
                at[i].y = cy;
                at[i].pressure = 1;
                at[i].size = 1;
            }
            // Events are 30 ms apart. The remaining arguments are meta state, button state, x and
            // y precision of 1, device, edge flags, source and flags, all 0 except the precisions.
            MotionEvent e = MotionEvent.obtain(t, t + step * 30L, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void smallPanoramaCountsFifteenPicturesSavesAndZoomsTheUnionAndOpensLiveView() throws Exception {
        MediaStoreRows store = MediaStoreRows.install();
        String user = AppSdk.login(FRONT_DOOR);
        int cameraId = StandIn.get().cameraIdOf(FRONT_DOOR);
        // Root-path storage stats and the two storage permissions are set up before any page runs.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        GotoUnionActivity choose = AppSdk.start(GotoUnionActivity.class,
                new Intent().putExtra("device_camera_id", cameraId));
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            // Picks the small panorama and finishes. The chooser only records the started
            // activity, so its intent is read back to build the next page.
            choose.findViewById(R.id.btn_small).performClick();
            choose.findViewById(R.id.btn_finish).performClick();
        });
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(V2ShakeMashineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("shakemashine_union_type", 0));

        V2ShakeMashineActivity shake = AppSdk.start(V2ShakeMashineActivity.class, next);
        PwLandProgressBar progress = shake.findViewById(R.id.progress);
        assertEquals(15, ((GridView) shake.findViewById(R.id.grid_img)).getAdapter().getCount());
        // Waits until the shake page has started the next page; by then its progress must be at
        // 15.
        SdkTestSupport.waitFor(() -> shadowOf(shake).peekNextStartedActivity() != null);
        assertEquals(15, progress.getProgress());
        Intent show = shadowOf(shake).getNextStartedActivity();
        // The shake page is destroyed on the main thread before the picture page it started is
        // opened.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(shake));
        assertEquals(ShowUnionPicActivity.class.getName(), show.getComponent().getClassName());
        // The saved file is the camera id followed by ptz.jpg in the user's capture directory, so
        // an id of 7 gives 7ptz.jpg. Its length must match the file passed as FromPath.
        File saved = new File(com.pelrelio.myutil.cache.CacheDirUtil.getCaptureDir(user), cameraId + "ptz.jpg");
        assertEquals(new File(show.getStringExtra("FromPath")).length(), saved.length());
        assertTrue(saved.length() > 0);
        // Saving also drops the media store row for that path, which is the first delete recorded.
        assertEquals(saved.getPath(), store.deletedPaths.get(0));

        ShowUnionPicActivity union = AppSdk.start(ShowUnionPicActivity.class, show);
        ImageView picture = union.findViewById(R.id.problem_pic);
        float before = scaleOf(picture);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            pinchOut(picture);
            union.findViewById(R.id.goto_play).performClick();
        });
        // The pinch must raise the scale by more than half.
        assertTrue(scaleOf(picture) > before * 1.5f);
        Intent live = shadowOf(union).getNextStartedActivity();
        assertEquals(V2DevicePlayActivity.class.getName(), live.getComponent().getClassName());
        // Live view must get the same camera id under the ID extra.
        assertEquals(cameraId, live.getIntExtra("ID", 0));
    }
}

/*
 * Checks that the motion detail page and the drag-to-set area page write back to the camera. A tap
 * at the right end of the level picker must store detection sense 4. Dragging the box left by an
 * eighth of the view must move its left edge while keeping its size and frame. touch builds and
 * dispatches one MotionEvent per action.
 */
package com.pelrelio.activity.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nordaren.core.model.XmMotionParam;
import com.nordaren.stub.StandIn;
import com.pelrelio.AppSdk;
import com.pelrelio.R;
import com.pelrelio.widget.dragView.dragScaleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlarmAreaSetShowActivityTest {
    @After
    public void tearDown() {
        AppSdk.logout();
    }

    @Test
    public void theDraggedRegionAndTheChosenSensitivityAreWrittenToTheCamera() throws Exception {
        final int cameraId = AlarmScreens.loginOwning(AlarmScreens.FRONT);
        XmMotionParam param = StandIn.get().setting(cameraId, "motion");
        // As the asserts below read it, the first four values are the box corners and the last two
        // the frame size: a 640 by 360 box at 320,180 in a 1280 by 720 frame.
        param.setRegion(new int[]{320, 180, 960, 540, 1280, 720});
        StandIn.get().put(cameraId, "motion", param);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmAreaSetDetailActivity.class)
                .putExtra("device_camera_id", cameraId).putExtra("param", StandIn.copy(param));
        final AlarmAreaSetDetailActivity detail = AppSdk.start(AlarmAreaSetDetailActivity.class, intent);

        final View levels = detail.findViewById(R.id.mLevel_pick);
        // The tap lands at width-1, the right end of the picker; the test expects it to yield
        // sense 4.
        AppSdk.onMain(() -> touch(levels, MotionEvent.ACTION_UP, levels.getWidth() - 1, 1));
        AppSdk.onMain(() -> detail.findViewById(R.id.btn_alarm_set).performClick());
        final AlarmAreaSetShowActivity area = AppSdk.start(AlarmAreaSetShowActivity.class,
                AppSdk.nextStarted(detail));
        final View done = area.findViewById(R.id.btn_area_set_done);
        // Waits for the done button to turn visible before dragging, since the drag reads the
        // view's laid-out size.
        AlarmScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.getVisibility() == View.VISIBLE;
            }
        });
        final dragScaleView drag = (dragScaleView) area.findViewById(R.id.dragView);
        AppSdk.onMain(() -> {
            int cx = drag.getWidth() / 2, cy = drag.getHeight() / 2;
            touch(drag, MotionEvent.ACTION_DOWN, cx, cy);
            // A shift of width/8 maps to about 1280/8 = 160 frame units, taking the left edge from
            // 320 to about 160, inside the 0..300 range asserted.
            touch(drag, MotionEvent.ACTION_MOVE, cx - drag.getWidth() / 8, cy);
            touch(drag, MotionEvent.ACTION_UP, cx - drag.getWidth() / 8, cy);
            done.performClick();
        });
        // isFinishing turning true marks the page closed after done, so the stored parameters are
        // read only after that.
        AlarmScreens.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return area.isFinishing();
            }
        });

        XmMotionParam stored = StandIn.get().setting(cameraId, "motion");
        int[] region = stored.getRegion();
        assertEquals(4, stored.getDetectionSense());
        assertTrue(Arrays.toString(region), region[0] < 300 && region[0] > 0);
        // The size must stay 640 by 360 within 8 units, so the drag moved the box without resizing
        // it.
        assertEquals(640, region[2] - region[0], 8);
        assertEquals(360, region[3] - region[1], 8);
        assertEquals(1280, region[4]);
        assertEquals(720, region[5]);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // recycle returns the event to MotionEvent's pool once the view has handled it.
        e.recycle();
    }
}

/*
 * Checks that a drag on XmGlView becomes one relative PTZ move scaled by the view size, that a
 * near-still tap adds none, and that the view's render target is a TextureRenderer.
 */
package com.nordaren.core.view.decoderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordaren.core.model.Xm3DPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmGlViewTest {
    private XmGlView view;

    @Test
    public void dragMovesThePtzByTheDraggedShareOfTheView() {
        List<Xm3DPoint> moves = new ArrayList<>();
        // Built and touched on the main thread, with every event sent synchronously inside that
        // block.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            view = new XmGlView(RuntimeEnvironment.getApplication(), null);
            // A 400 by 200 view, so a move is divided by 400 across and 200 down.
            view.layout(0, 0, 400, 200);
            view.setOnPtzCtrlListener(new OnPtzCtrlListener() {
                @Override
                public void onPTZVideo(Xm3DPoint point) {
                }

                @Override
                public void onPTZMoveBy(Xm3DPoint point) {
                    moves.add(point);
                }

                @Override
                public void onPTZMoveTo(Xm3DPoint point) {
                }
            });
            long t = SystemClock.uptimeMillis();
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
            view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 150, 0));
            // From down at 300,100 to up at 100,150, x moves -200 of 400 = -0.5 and y moves 50 of
            // 200 = 0.25, the values the assertions expect.
            view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 150, 0));
            // A 1 pixel tap after the drag must not produce a second move.
            view.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.onTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 51, 50, 0));
        });

        assertEquals(1, moves.size());
        assertEquals(-0.5f, moves.get(0).getX(), 1e-4);
        assertEquals(0.25f, moves.get(0).getY(), 1e-4);
        assertTrue(view.getRenderTarget() instanceof TextureRenderer);
    }
}

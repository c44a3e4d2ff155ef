/*
 * Runs a marquee by posting a runnable every 30 ms that advances the horizontal scroll offset by
 * step pixels. The offset starts at minus the larger of the screen width and the view width, so
 * the text enters from the right. Once the offset passes the measured text width, it wraps back to
 * that start. Call setWindowManager before startScroll; otherwise screenWidth is 0 and only the
 * view width sets the start.
 */
package com.pelrelio.widget.editview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * One-line text that scrolls from right to left while started: it enters at the right edge of
 * the screen, leaves at the left and starts over. stopScroll puts it back in place.
 */
public class AutoScrollTextView extends TextView {
    private static final long FRAME_MS = 30;

    private int screenWidth;
    /**
     * Step is 2 dp per frame; at density 2 that is 4 px every 30 ms.
     */
    private float step;
    private int offset;
    private boolean scrolling;

    private final Runnable scrollFrame = new Runnable() {
        @Override
        public void run() {
            if (!scrolling) {
                return;
            }
            int textWidth = (int) getPaint().measureText(getText().toString());
            // The step is at least 1 px, so the text still moves at densities below 0.5.
            offset += (int) Math.max(1, step);
            if (offset > textWidth) {
                offset = -Math.max(screenWidth, getWidth());
            }
            scrollTo(offset, 0);
            postDelayed(this, FRAME_MS);
        }
    };

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setHorizontallyScrolling(true);
        step = 2 * context.getResources().getDisplayMetrics().density;
    }

    public void setWindowManager(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    public void startScroll() {
        // A repeated call while scrolling returns early, so only one frame runnable is ever
        // queued.
        if (scrolling) {
            return;
        }
        scrolling = true;
        offset = -Math.max(screenWidth, getWidth());
        post(scrollFrame);
    }

    public void stopScroll() {
        scrolling = false;
        removeCallbacks(scrollFrame);
        // Resetting the offset puts the text back at its normal, unscrolled place.
        offset = 0;
        scrollTo(0, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Queued frames are removed when the view leaves its window; the scrolling flag is left
        // unchanged.
        removeCallbacks(scrollFrame);
        super.onDetachedFromWindow();
    }
}

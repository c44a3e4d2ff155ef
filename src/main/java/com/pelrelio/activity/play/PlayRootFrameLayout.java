/*
 * Records the time of every touch before the touch reaches any child, so touches that children
 * consume still count. When a stream times out, the play page subtracts getLastTouchTime from the
 * current time to judge how long the page has sat idle.
 */
package com.pelrelio.activity.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root of the play pages. It notes the time of the last touch anywhere on the page and lets the
 * touch go on to the children.
 */
public class PlayRootFrameLayout extends FrameLayout {
    /**
     * Starts at construction time, so an untouched page counts its idle time from creation.
     */
    private long lastTouchTime = System.currentTimeMillis();

    public PlayRootFrameLayout(Context context) {
        super(context);
    }

    public PlayRootFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayRootFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
    }

    public long getLastTouchTime() {
        return lastTouchTime;
    }
}

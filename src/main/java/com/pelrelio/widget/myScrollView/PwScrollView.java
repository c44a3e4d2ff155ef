/*
 * Animates its own scroll position with a Scroller. moveBy starts each scroll from the previous
 * target, not from where the view is now, so calls made in quick succession add up; for example,
 * moveBy(100, 0) twice ends at 200. computeScroll runs during drawing and steps scrollTo until the
 * scroller is done.
 */
package com.pelrelio.widget.myScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Holds the media page and slides it sideways under program control: moveBy scrolls smoothly by
 * an offset from where the last move ends, getScrollerX is that end position.
 */
public class PwScrollView extends FrameLayout {
    private final Scroller scroller;

    public PwScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void moveBy(int dx, int dy) {
        scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), dx, dy);
        invalidate();
    }

    public int getScrollerX() {
        return scroller.getFinalX();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the scroll has finished; until then,
        // postInvalidate asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}

/*
 * Keeps one rectangle in view coordinates. A down event picks a drag mode from where the touch
 * lands: near an edge or corner within touchSlop, or inside the rectangle to move it. Each move
 * then applies the pointer delta in that mode, kept within the view bounds and the minimum size.
 * Every change, including setRect, reaches the location listener, and release drops the listener.
 */
package com.pelrelio.widget.dragView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A rectangle over the picture that is moved by dragging its inside and resized by dragging an
 * edge or corner. Each change goes to the location listener as left, top, right, bottom.
 */
public class dragScaleView extends View {

    public interface LocationListener {
        void onLocationChange(int left, int top, int right, int bottom);
    }

    /**
     * Edge flags are OR-ed together for corners, so LEFT|TOP is 3; MOVE is only ever used alone.
     */
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;
    private static final int MOVE = 16;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private final Rect rect = new Rect();
    private final int touchSlop;
    private final int minSize;
    private LocationListener locationListener;
    private int dragMode;
    private float lastX;
    private float lastY;

    public dragScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Touch tolerance is 24 dp and the minimum side is 40 dp, in pixels; at density 3 that is
        // 72 px and 120 px.
        touchSlop = (int) (24 * density);
        minSize = (int) (40 * density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(0xffe53935);
        fillPaint.setColor(0x33e53935);
    }

    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    public void setRect(int left, int top, int right, int bottom) {
        rect.set(left, top, right, bottom);
        invalidate();
        // setRect does not clamp to the view or to minSize, so the listener receives the values
        // exactly as given.
        notifyLocation();
    }

    public void release() {
        locationListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!rect.isEmpty()) {
            canvas.drawRect(rect, fillPaint);
            canvas.drawRect(rect, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = modeAt(x, y);
                lastX = x;
                lastY = y;
                // A down outside the enlarged rectangle returns false, so the view does not claim
                // the gesture and its later events do not arrive here.
                return dragMode != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragMode != 0) {
                    // Deltas are rounded to whole pixels and the last position is updated every
                    // event, so the rounded-off fraction is lost. For example, steady 0.4 px steps
                    // move nothing.
                    drag(Math.round(x - lastX), Math.round(y - lastY));
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private int modeAt(float x, float y) {
        // A touch outside the rectangle grown by touchSlop on every side starts no drag.
        if (x < rect.left - touchSlop || x > rect.right + touchSlop
                || y < rect.top - touchSlop || y > rect.bottom + touchSlop) {
            return 0;
        }
        int mode = 0;
        // Left is tested before right, and top before bottom. On a rectangle narrower than twice
        // the slop, a touch near both edges picks left (or top).
        if (Math.abs(x - rect.left) < touchSlop) {
            mode |= LEFT;
        } else if (Math.abs(x - rect.right) < touchSlop) {
            mode |= RIGHT;
        }
        if (Math.abs(y - rect.top) < touchSlop) {
            mode |= TOP;
        } else if (Math.abs(y - rect.bottom) < touchSlop) {
            mode |= BOTTOM;
        }
        // A touch inside the enlarged area but near no edge moves the whole rectangle.
        return mode == 0 ? MOVE : mode;
    }

    private void drag(int dx, int dy) {
        int w = getWidth();
        int h = getHeight();
        if (dragMode == MOVE) {
            // The move delta is clamped so the rectangle stays within 0..w and 0..h; for example,
            // with left at 10 a dx of -30 becomes -10.
            dx = Math.max(-rect.left, Math.min(w - rect.right, dx));
            dy = Math.max(-rect.top, Math.min(h - rect.bottom, dy));
            rect.offset(dx, dy);
        } else {
            if ((dragMode & LEFT) != 0) {
                // Left stays at or above 0 and at least minSize left of right. For example, with
                // right 300 and minSize 120, dragging left to 250 stops it at 180. The other edges
                // follow the same rule.
                rect.left = Math.max(0, Math.min(rect.right - minSize, rect.left + dx));
            }
            if ((dragMode & RIGHT) != 0) {
                rect.right = Math.min(w, Math.max(rect.left + minSize, rect.right + dx));
            }
            if ((dragMode & TOP) != 0) {
                rect.top = Math.max(0, Math.min(rect.bottom - minSize, rect.top + dy));
            }
            if ((dragMode & BOTTOM) != 0) {
                rect.bottom = Math.min(h, Math.max(rect.top + minSize, rect.bottom + dy));
            }
        }
        invalidate();
        notifyLocation();
    }

    private void notifyLocation() {
        if (locationListener != null) {
            locationListener.onLocationChange(rect.left, rect.top, rect.right, rect.bottom);
        }
    }
}

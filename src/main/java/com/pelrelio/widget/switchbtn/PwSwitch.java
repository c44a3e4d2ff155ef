/*
 * Draws a pill-shaped on/off switch and flips it on each click. The constructor wires a click
 * listener that toggles state, redraws and notifies the registered listener, while setState and
 * setIsDrawText only store their value and redraw. onDraw reads state, drawText and the enabled
 * flag on every paint, and onMeasure asks for 60 by 30 dp unless the parent sets the size.
 */
package com.pelrelio.widget.switchbtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch. A tap flips the state and then tells the listener; setState changes the state
 * without telling it. A disabled switch ignores taps.
 */
public class PwSwitch extends View {

    public interface OnStateChangeListener {
        void onStateChanged(boolean state);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean state;
    private boolean drawText = true;
    private OnStateChangeListener stateListener;

    public PwSwitch(Context context) {
        this(context, null);
    }

    public PwSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(0xffffffff);
        textPaint.setColor(0xffffffff);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // State flips before the listener runs, so calling getState inside the callback
                // already returns the new value.
                state = !state;
                invalidate();
                if (stateListener != null) {
                    stateListener.onStateChanged(state);
                }
            }
        });
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
        invalidate();
    }

    public void setIsDrawText(boolean drawText) {
        this.drawText = drawText;
        invalidate();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 60 by 30 dp scaled to pixels, for example 120 by 60 at density 2.
        // resolveSize keeps an exact size from the parent and shrinks to an at-most limit.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (60 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float radius = h / 2f;
        trackPaint.setColor(state ? 0xff43a047 : 0xffbdbdbd);
        // setColor also resets alpha to opaque, so the half alpha for a disabled switch has to be
        // applied after it.
        trackPaint.setAlpha(isEnabled() ? 255 : 128);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        float pad = h * 0.1f;
        float cx = state ? w - radius : radius;
        canvas.drawCircle(cx, radius, radius - pad, thumbPaint);
        if (drawText) {
            textPaint.setTextSize(h * 0.4f);
            float y = radius - (textPaint.descent() + textPaint.ascent()) / 2;
            // The label is centered in the part of the track that the thumb leaves free. With w
            // 120 and h 60, ON is drawn at x 30, left of the thumb, and OFF at x 90, right of it.
            float tx = state ? (w - h) / 2f : h + (w - h) / 2f;
            canvas.drawText(state ? "ON" : "OFF", tx, y, textPaint);
        }
    }
}

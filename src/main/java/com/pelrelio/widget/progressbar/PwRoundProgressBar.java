/*
 * Draws in the top-left square whose side is the smaller of width and height. It paints a grey
 * full ring, a coloured arc for progress over max starting at the top, and the raw progress number
 * in the centre at a third of the side. Setters only store values and redraw.
 */
package com.pelrelio.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress with the progress value in its middle. The arc starts at the top and runs
 * clockwise, or anticlockwise when reversed (a countdown).
 */
public class PwRoundProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private boolean reverse;

    public PwRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0xffe0e0e0);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(0xff1e88e5);
        textPaint.setColor(0xff1e88e5);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both paints share one stroke width; insetting by half of it keeps the ring's outer edge
        // inside the square.
        float inset = arcPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        oval.set(inset, inset, size - inset, size - inset);
        canvas.drawOval(oval, ringPaint);
        // For example, progress 25 of max 100 gives a quarter, a 90-degree arc. The text below
        // shows the raw progress, so 150 of 100 reads "150" over a full ring.
        float fraction = max > 0 ? Math.max(0f, Math.min(1f, (float) progress / max)) : 0f;
        float sweep = 360f * fraction;
        // In Canvas angles 0 is three o'clock and positive angles run clockwise, so -90 is the top
        // and a negative sweep runs anticlockwise.
        canvas.drawArc(oval, -90f, reverse ? -sweep : sweep, false, arcPaint);
        textPaint.setTextSize(size / 3);
        // Ascent is negative, so this baseline puts the number's middle at the centre of the
        // square.
        float y = size / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(progress), size / 2, y, textPaint);
    }
}

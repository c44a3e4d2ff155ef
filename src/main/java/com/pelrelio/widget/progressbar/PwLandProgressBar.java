/*
 * Draws a pill-shaped track over the whole view and then a bar of the same height whose width is
 * progress over max of the view. With showProgress it also writes the percentage in the centre, at
 * 80% of the height. Setters only store values and redraw; clamping happens only while drawing.
 */
package com.pelrelio.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Horizontal progress bar; with showProgress the percentage is written on the bar. */
public class PwLandProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int max = 100;
    private int progress;
    private boolean showProgress;

    public PwLandProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xffe0e0e0);
        barPaint.setColor(0xff1e88e5);
        textPaint.setColor(0xff212121);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // The fraction is clamped to 0..1, and a max of 0 or less gives an empty bar. For example,
        // progress 30 of max 120 gives 0.25: the bar covers a quarter of the width and the text
        // reads "25%".
        float fraction = max > 0 ? Math.max(0f, Math.min(1f, (float) progress / max)) : 0f;
        // The track's rect is reused; only its right edge changes for the bar.
        rect.right = getWidth() * fraction;
        canvas.drawRoundRect(rect, radius, radius, barPaint);
        if (showProgress) {
            textPaint.setTextSize(getHeight() * 0.8f);
            // Ascent is negative, so this baseline puts the text's middle on the bar's middle.
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(Math.round(fraction * 100) + "%", getWidth() / 2f, y, textPaint);
        }
    }
}

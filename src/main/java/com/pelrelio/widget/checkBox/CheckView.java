/*
 * Draws a check box's box, a circle or a square, and redraws it whenever its state changes. The
 * constructor reads the colours, stroke width, shape and starting state once from the styleable.
 * toggle and setChecked change the state at once and can add a short scale-up. onDraw paints the
 * fill, then the outline, then a white tick when checked, all sized from the view's current width
 * and height.
 */
package com.pelrelio.widget.checkBox;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelrelio.R;

/** The box of a check box: a circle or a square, filled with a tick when checked. */
public class CheckView extends View {
    public static final int SHAPE_CIRCLE = 0;
    public static final int SHAPE_SQUARE = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private boolean checked;
    private int checkedColor;
    private final int uncheckedColor;
    private final int strokeColor;
    private final float strokeWidth;
    private int shape;

    /** attrs are the enclosing PwCheckBox's: only its box attributes (indexes 4-9) are read here. */
    public CheckView(Context context, AttributeSet attrs) {
        // attrs is not passed on to View, so only the indexes read below take effect from this
        // attribute set.
        super(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PwCheckBox);
        checkedColor = a.getColor(4, Color.rgb(0x1E, 0x90, 0xFF));
        // The unchecked colour defaults to transparent, so an unchecked box shows only its
        // outline.
        uncheckedColor = a.getColor(5, Color.TRANSPARENT);
        strokeColor = a.getColor(6, Color.GRAY);
        strokeWidth = a.getDimension(7, 0f);
        shape = a.getInt(8, SHAPE_CIRCLE);
        checked = a.getBoolean(9, false);
        a.recycle();
    }

    public void toggle(boolean animate) {
        setChecked(!checked, animate);
    }

    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        if (animate) {
            // The view jumps to 80% size and grows back to full size over 150 ms; the checked
            // state has already changed before the animation starts.
            setScaleX(0.8f);
            setScaleY(0.8f);
            animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setCheckedColor(int color) {
        this.checkedColor = color;
        invalidate();
    }

    public void setShape(int shape) {
        this.shape = shape;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // A positive attribute width wins; otherwise the stroke is a twelfth of the shorter side
        // and never below 2 px. For example, a 48x48 view gets 4 px and an 18x18 view gets 2 px.
        float stroke = strokeWidth > 0 ? strokeWidth : Math.max(2f, Math.min(w, h) / 12f);
        paint.setStrokeWidth(stroke);
        for (int pass = 0; pass < 2; pass++) {
            paint.setStyle(pass == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
            // Pass 0 fills and pass 1 outlines. When checked, both passes use checkedColor, so the
            // outline merges into the fill.
            paint.setColor(pass == 0 ? (checked ? checkedColor : uncheckedColor) : (checked ? checkedColor : strokeColor));
            // Any shape value other than SHAPE_SQUARE draws a circle.
            if (shape == SHAPE_SQUARE) {
                // Both shapes are inset by the stroke width, so the outline, which is centred on
                // the edge, stays inside the view.
                canvas.drawRect(stroke, stroke, w - stroke, h - stroke, paint);
            } else {
                canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - stroke, paint);
            }
        }
        if (checked) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            // The tick is rebuilt on each draw from fractions of the width and height, so it
            // follows size changes. It reuses the outline's stroke width.
            tick.reset();
            tick.moveTo(w * 0.27f, h * 0.52f);
            tick.lineTo(w * 0.44f, h * 0.68f);
            tick.lineTo(w * 0.74f, h * 0.36f);
            canvas.drawPath(tick, paint);
        }
    }
}

/*
 * Draws only a white outline, one dp wide, around the whole view.
 */
package com.pelrelio.widget.img;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Frame of the area the alarm region can take: a thin border around the whole picture. */
public class AreaSetView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AreaSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The inset is half the stroke width because a stroke is centred on the rectangle's edge;
        // without it, half the line would be clipped. At density 2 the stroke is 2 px and the
        // inset is 1 px.
        float inset = paint.getStrokeWidth() / 2;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
    }
}

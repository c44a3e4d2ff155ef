/*
 * Shrinks its own text size until the text fits the width inside its padding, and checks again
 * after every draw. Each onDraw measures the current text with a copy of the view's paint. It
 * lowers the size by one pixel at a time until the text fits or the size reaches 1. It then
 * applies the result in pixels through setTextSize(0, ...). The size only ever decreases, because
 * each pass starts from the current text size.
 */
package com.pelrelio.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordaren.utils.log.Logger2;

public class AutoFitTextView extends TextView {
    private Paint paint;
    private float textSize;

    public AutoFitTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AutoFitTextView(Context context) {
        super(context);
    }

    /**
     * textViewWidth only guards against a view that has not been laid out. The target width is
     * computed from getWidth minus the padding.
     */
    private void autoFitText(String str, int textViewWidth) {
        Logger2.info("AutoFitTextView", "text:" + str + ";;;;;;");
        if (str != null && textViewWidth > 0) {
            this.paint = new Paint();
            Paint paint = this.paint;
            paint.set(getPaint());
            int availableTextViewWidth = (getWidth() - getPaddingLeft()) - getPaddingRight();
            Logger2.info("AutoFitTextView", "getWidth():" + getWidth() + ",getPaddingLeft():" + getPaddingLeft() + ",getPaddingRight():" + getPaddingRight());
            Rect bounds = new Rect();
            // The first width comes from getTextBounds, while the loop uses measureText, so the
            // two measures can differ slightly for the same size.
            this.paint.getTextBounds(str, 0, str.length(), bounds);
            int textWidth = bounds.width();
            this.textSize = getTextSize();
            Logger2.info("AutoFitTextView", "===1=== mTextSize:" + this.textSize + ",textWidth:" + textWidth + ",availableTextViewWidth:" + availableTextViewWidth + ",textViewWidth:" + textViewWidth);
            // shrink the text size until the text fits into the available width
            while (textWidth > availableTextViewWidth && this.textSize > 1) {
                this.textSize--;
                this.paint.setTextSize(this.textSize);
                textWidth = (int) this.paint.measureText(str);
            }
            // For example, 40px text that measures 500px in 400px of space steps down until
            // measureText returns 400 or less. The next draw starts from that reduced size.
            setTextSize(0, this.textSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        autoFitText(getText().toString(), getWidth());
    }
}

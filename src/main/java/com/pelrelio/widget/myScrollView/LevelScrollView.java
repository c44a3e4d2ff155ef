/*
 * Draws levelCount equal cells across the view, labelled from 1, with the current one highlighted,
 * and maps a finger lift to the cell under it. Neither setter clamps, so a current level outside
 * 0..count-1 highlights no cell. A selection happens only on ACTION_UP, and the listener is told
 * even when the same level is picked again.
 */
package com.pelrelio.widget.myScrollView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of level cells (0 to count - 1) with one current level; a tap on a cell makes it current
 * and tells the select listener.
 */
public class LevelScrollView extends View {

    public interface OnSelectListener {
        void onSelect(int level);
    }

    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int levelCount;
    private int currentLevel;
    private OnSelectListener selectListener;

    public LevelScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLevel(int count) {
        levelCount = count;
        invalidate();
    }

    public void setCurrentLevel(int level) {
        currentLevel = level;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no cells, or when the view is disabled, touches get the default View handling.
        // Otherwise every event is consumed so the up arrives here.
        if (levelCount <= 0 || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The index is x times count divided by width, truncated; for example, width 500, 5
            // levels and x 260 give 2, the cell labelled 3. Math.max(1, width) avoids dividing by
            // zero, and the clamp covers an up that lands outside the view.
            int level = (int) (event.getX() * levelCount / Math.max(1, getWidth()));
            level = Math.max(0, Math.min(levelCount - 1, level));
            currentLevel = level;
            invalidate();
            if (selectListener != null) {
                selectListener.onSelect(level);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (levelCount <= 0) {
            return;
        }
        float cellWidth = (float) getWidth() / levelCount;
        // 2 dp is trimmed from each side of every cell, so neighbouring cells sit 4 dp apart.
        float gap = getResources().getDisplayMetrics().density * 2;
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline until
        // the text's middle sits on the view's middle.
        float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < levelCount; i++) {
            boolean current = i == currentLevel;
            cellPaint.setColor(current ? 0xff1e88e5 : 0xffe0e0e0);
            canvas.drawRect(i * cellWidth + gap, 0, (i + 1) * cellWidth - gap, getHeight(), cellPaint);
            textPaint.setColor(current ? 0xffffffff : 0xff212121);
            canvas.drawText(String.valueOf(i + 1), (i + 0.5f) * cellWidth, textY, textPaint);
        }
    }
}

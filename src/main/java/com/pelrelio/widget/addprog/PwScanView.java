/*
 * A frame runnable reposts itself to turn the beam for as long as scanning is true. onDraw draws
 * three rings and a 45° wedge that ends at the current angle.
 */
package com.pelrelio.widget.addprog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar shown while the LAN is searched: rings and a beam that turns while scanning. init() puts
 * the beam back at its start.
 */
public class PwScanView extends View {
    private static final long FRAME_MS = 30;
    /**
     * 6° every 30 ms is 200° per second, one full turn in 1.8 s.
     */
    private static final float DEGREES_PER_FRAME = 6f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint beamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float angle;
    private boolean scanning;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                // The modulo keeps the angle in [0, 360).
                angle = (angle + DEGREES_PER_FRAME) % 360f;
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public PwScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xff1e88e5);
        beamPaint.setColor(0x661e88e5);
    }

    public void init() {
        angle = 0f;
        invalidate();
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScan() {
        // The guard stops a second start from queuing a parallel frame loop, which would double
        // the turning speed.
        if (!scanning) {
            scanning = true;
            post(frame);
        }
    }

    public void stopScan() {
        scanning = false;
        // Removing the pending frame means no stray frame stays queued after the stop.
        removeCallbacks(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so no frames are posted for a view that has left the window.
        stopScan();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting the stroke width keeps the outer ring inside the view. A 300x200 view at
        // density 2 gives radius 98 and rings at about 32.7, 65.3 and 98.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, radius * i / 3, ringPaint);
        }
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, angle - 45f, 45f, true, beamPaint);
    }
}

/*
 * Takes over an ImageView's scale type and touch listener and draws it through a matrix.
 * baseMatrix fits the drawable centred in the view, zoomMatrix holds the pinch and drag in view
 * coordinates, and drawMatrix is the two combined. Every change goes through apply(), which
 * centres the picture or pins it to the view's edges before setting the matrix. Call update()
 * after a new drawable is set, since it resets both matrices.
 */
package com.pelrelio.widget.img.zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch zoom and drag for an ImageView. update() fits the current picture into the view again;
 * zoom stays between that fit and maxScale times it.
 */
public class ImageZoomer implements View.OnTouchListener {
    private final ImageView imageView;
    private final ScaleGestureDetector scaleDetector;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private float maxScale = 3f;
    private float lastX;
    private float lastY;

    public ImageZoomer(ImageView imageView) {
        this.imageView = imageView;
        // The MATRIX scale type is what makes setImageMatrix take effect.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Scale is read from zoomMatrix alone, so 1 means fitted. The target is
                        // clamped to 1..maxScale and the factor recomputed so the total lands
                        // exactly on the bound. For example, current 2.8 with factor 1.2 gives
                        // target 3 and an applied factor of about 1.07.
                        float current = currentScale();
                        float factor = detector.getScaleFactor();
                        float target = Math.max(1f, Math.min(maxScale, current * factor));
                        factor = target / current;
                        zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        apply();
                        return true;
                    }
                });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void update() {
        // Before layout the size is 0. The update is retried once from the view's message queue,
        // and runs only if the width is positive by then.
        if (imageView.getWidth() == 0 || imageView.getHeight() == 0) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    if (imageView.getWidth() > 0) {
                        update();
                    }
                }
            });
            return;
        }
        Drawable d = imageView.getDrawable();
        baseMatrix.reset();
        zoomMatrix.reset();
        // Drawables with no intrinsic size keep an identity base matrix.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, imageView.getWidth(), imageView.getHeight());
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first, so isInProgress below already reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch. The last position is updated on every
                // move, so ending a pinch causes no jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    apply();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking moves to a remaining pointer: pointer 1 if pointer
                // 0 lifted, otherwise pointer 0. Without this, the next move would jump by the
                // distance between the fingers.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
        }
        // Always returns true, so the view receives the whole gesture.
        return true;
    }

    private float currentScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Keeps the picture over the view: no empty edge where the zoomed picture could cover it. */
    private void apply() {
        // Maps the drawable's bounds through both matrices and adds fix's correction to
        // zoomMatrix. drawMatrix is then rebuilt so it includes the correction.
        Drawable d = imageView.getDrawable();
        if (d != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            zoomMatrix.postTranslate(fix(rect.left, rect.right, imageView.getWidth()),
                    fix(rect.top, rect.bottom, imageView.getHeight()));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    /**
     * Returns a translation along one axis. A picture no longer than the view is centred; a longer
     * one has any gap at its start or end closed. For example, start 50, end 150 and size 300 give
     * 50, placing it at 100..200; length 600 with start 20 gives -20.
     */
    private static float fix(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}

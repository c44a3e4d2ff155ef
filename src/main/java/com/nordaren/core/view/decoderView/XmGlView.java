/*
 * The renderer is an anonymous TextureRenderer subclass: its setBitmap reports the bitmap's size
 * at once, and its setDecoder resets the first-frame state whenever a non-null decoder is
 * attached, which starts a new play. framePlayed, frameWidth and frameHeight are guarded by the
 * view's monitor, because onFrameDrawn runs on the GL thread while setBitmap and resets can come
 * from other threads. The listeners are plain fields called outside the lock, so they run on
 * whichever thread reached the first frame.
 */
package com.nordaren.core.view.decoderView;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.view.decoderView.api.Decoder;

/**
 * The play view: a GLSurfaceView drawn by a TextureRenderer. The first picture of each play is
 * reported to the listeners (region size, model availability, image played) as soon as it
 * reaches the render target, or when the GL thread has drawn it, whichever comes first. While a
 * PTZ listener is set, a drag moves the camera by the dragged share of the view and a double tap
 * moves it to the tapped point (both as fractions of the view size).
 */
public class XmGlView extends GLSurfaceView implements IXmDecoderView, IXmGlView, TextureRenderer.FrameListener {
    private final TextureRenderer renderer;
    /**
     * Each reader copies it to a local once, so a listener cleared mid-gesture is never called
     * through a null field.
     */
    private volatile OnPtzCtrlListener ptzCtrlListener;
    private OnGlModelEnableListener modelEnableListener;
    private OnGlRegionChangeListener regionChangeListener;
    private OnImagePlayListener imagePlayListener;
    /**
     * True once the current play's first frame has been reported; resetFirstFrame clears it.
     */
    private boolean framePlayed;
    /**
     * Last known frame size, 0x0 until a frame reports one; onFrameDrawn reuses it.
     */
    private int frameWidth;
    private int frameHeight;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX;
    private float downY;

    public XmGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A release closer than this to the press point is not treated as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                OnPtzCtrlListener listener = ptzCtrlListener;
                if (listener != null) {
                    listener.onPTZMoveTo(toPoint(e.getX(), e.getY()));
                }
                return true;
            }
        });
        // GLSurfaceView needs the client version set before setRenderer, and setRenderer may be
        // called only once.
        setEGLContextClientVersion(2);
        renderer = new TextureRenderer(context, this) {
            @Override
            public boolean setBitmap(Bitmap bitmap) {
                boolean ret = super.setBitmap(bitmap);
                // Only a non-null bitmap counts as a reached frame, reporting its own width and
                // height.
                if (bitmap != null) {
                    onFrameReached(bitmap.getWidth(), bitmap.getHeight());
                }
                return ret;
            }

            @Override
            public void setDecoder(Decoder decoder) {
                super.setDecoder(decoder);
                // A non-null decoder starts a new play, so the next frame is reported as a first
                // frame again; passing null keeps the current state.
                if (decoder != null) {
                    resetFirstFrame();
                }
            }
        };
        renderer.setFrameListener(this);
        setRenderer(renderer);
    }

    @Override
    public RenderTarget getRenderTarget() {
        return renderer;
    }

    @Override
    public void setOnPtzCtrlListener(OnPtzCtrlListener listener) {
        this.ptzCtrlListener = listener;
    }

    @Override
    public void setOnGLModelEnableListener(OnGlModelEnableListener listener) {
        this.modelEnableListener = listener;
    }

    @Override
    public void setOnGlRegionChangeListener(OnGlRegionChangeListener listener) {
        this.regionChangeListener = listener;
    }

    public void setOnPtzPlayListener(OnImagePlayListener listener) {
        this.imagePlayListener = listener;
    }

    @Override
    public void setScreenBandEnabled(boolean enabled) {
        // These setters call the native renderer directly on the calling thread, not through the
        // GL thread.
        renderer.nativeRenderer.setScreenBand(enabled);
    }

    @Override
    public void setEdgeMargin(int margin) {
        renderer.nativeRenderer.setEdgeMargin(margin);
    }

    @Override
    public void setPTZPanoEnable(boolean enable) {
        renderer.nativeRenderer.setPtzPanoEnable(enable);
    }

    @Override
    public void switchModel(int model) {
        renderer.nativeRenderer.setModel(model);
    }

    /**
     * Blanks the still picture; the next picture counts as a first one again.
     */
    public void clearScreen() {
        renderer.requestRedraw();
        resetFirstFrame();
    }

    @Override
    public void stopRender() {
        renderer.setRenderEnable(false);
        // With rendering disabled, RENDERMODE_WHEN_DIRTY stops the continuous draw loop, so frames
        // are drawn only when a render is requested.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void release() {
        renderer.release();
        resetFirstFrame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        OnPtzCtrlListener listener = ptzCtrlListener;
        // Without a PTZ listener, or before layout gives the view a size, touches go to the normal
        // View handling; the size check also prevents division by zero in toPoint.
        if (listener == null || getWidth() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        // Every event goes to the detector so it can spot double taps, while drags are measured
        // separately from ACTION_DOWN to ACTION_UP.
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // Example: with a touch slop of 24 px, a release 10 px right and 30 px down (about
            // 31.6 px) is a drag, while 10 and 20 (about 22.4 px) is not.
            if (Math.hypot(dx, dy) > touchSlop) {
                // The move is the whole drag from press to release; ACTION_MOVE events are not
                // used.
                listener.onPTZMoveBy(toPoint(dx, dy));
            }
        }
        // Consuming every event keeps the gesture stream coming to this view while a PTZ listener
        // is set.
        return true;
    }

    /**
     * Example: x = 270 in a 1080 px wide view gives 0.25; drags pass deltas, so a leftward or
     * upward drag gives negative fractions.
     */
    private Xm3DPoint toPoint(float x, float y) {
        Xm3DPoint point = new Xm3DPoint();
        point.setX(x / getWidth());
        point.setY(y / getHeight());
        return point;
    }

    @Override
    public void onFrameDrawn() {
        int width;
        int height;
        synchronized (this) {
            width = frameWidth;
            height = frameHeight;
        }
        onFrameReached(width, height);
    }

    private synchronized void resetFirstFrame() {
        framePlayed = false;
        frameWidth = 0;
        frameHeight = 0;
    }

    private void onFrameReached(int width, int height) {
        XmGLNative nativeRenderer = renderer.nativeRenderer;
        synchronized (this) {
            // A zero size keeps the previous size and skips the native update, but still counts as
            // the first frame.
            if (width > 0 && height > 0) {
                frameWidth = width;
                frameHeight = height;
                nativeRenderer.setFrameSize(width, height);
            }
            // Only the first frame of a play gets past here; later frames only update the size
            // above.
            if (framePlayed) {
                return;
            }
            framePlayed = true;
        }
        // If the first frame had no size, as with a drawn frame before any bitmap, the region size
        // is skipped, and later frames of that play do not send it either.
        if (regionChangeListener != null && width > 0 && height > 0) {
            regionChangeListener.onGlRegionSize(width, height);
        }
        if (modelEnableListener != null) {
            modelEnableListener.onGlModelEnable(nativeRenderer.isModelEnable());
        }
        if (imagePlayListener != null) {
            imagePlayListener.onImagePlayed(nativeRenderer.isPtzPicture());
        }
    }
}

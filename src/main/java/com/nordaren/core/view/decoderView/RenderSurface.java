/*
 * The invalid flag is volatile, so a decoder thread sees an invalidation set on another thread
 * without locking. HardwareVideoDecoder refuses a RenderSurface that is invalid or holds a null
 * Surface.
 */
package com.nordaren.core.view.decoderView;

import android.view.Surface;

/**
 * A decoder output Surface of one texture slot. Once invalid it is never used again: the slot
 * gets a new RenderSurface when its texture is rebuilt.
 */
public class RenderSurface {
    private final Surface surface;
    private volatile boolean invalid;

    public RenderSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    /**
     * Releases the Surface only; it does not set invalid, so marking it is up to the caller.
     */
    public void clear() {
        if (surface != null) {
            surface.release();
        }
    }
}

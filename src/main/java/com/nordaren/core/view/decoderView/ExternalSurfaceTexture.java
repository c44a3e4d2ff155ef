/*
 * Adds nothing to SurfaceTexture beyond passing the texture id through its constructor.
 */
package com.nordaren.core.view.decoderView;

import android.graphics.SurfaceTexture;

/**
 * A SurfaceTexture on an external (OES) texture id of the native renderer.
 */
public class ExternalSurfaceTexture extends SurfaceTexture {
    public ExternalSurfaceTexture(int textureId) {
        super(textureId);
    }
}

/*
 * Image helpers decode a file path, a byte array or a resource into a Bitmap, upload it to a
 * GL_TEXTURE_2D id, then recycle the Bitmap. Every upload goes through bindTexture, which binds
 * the id and sets filtering and wrap modes, and then checkGlError drains and logs the GL error
 * queue. The GL calls act on the current EGL context, so these methods must be called on the
 * thread that owns it.
 */
package com.nordaren.core.view.decoderView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.nordaren.utils.log.Logger2;

import java.nio.ByteBuffer;

/**
 * Uploads still images into the native renderer's 2D textures. Runs on the GL thread.
 */
public final class GlTextureUtils {
    private GlTextureUtils() {
    }

    public static void checkGlError(String op) {
        int error;
        // glGetError returns one queued error per call, so the loop repeats until GL_NO_ERROR,
        // which logs and clears every pending flag.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Logger2.log("GlTextureUtils", op + ": glError " + error);
        }
    }

    public static void loadTextureFromBitmap(int textureId, Bitmap bitmap) {
        // A recycled Bitmap has no pixels to upload, so it is skipped like null and the texture
        // keeps its old content.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        bindTexture(textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        checkGlError("loadTextureFromBitmap");
    }

    public static void loadTextureFromPath(Context context, int textureId, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        // decodeFile returns null for a missing or undecodable file; loadAndRecycle then logs the
        // failure and leaves the texture unchanged.
        loadAndRecycle(textureId, BitmapFactory.decodeFile(path));
    }

    public static void loadTextureFromData(Context context, int textureId, byte[] data) {
        if (data == null) {
            return;
        }
        loadAndRecycle(textureId, BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    public static void loadTextureFromResource(Context context, int textureId, int resId) {
        loadAndRecycle(textureId, BitmapFactory.decodeResource(context.getResources(), resId));
    }

    /**
     * Replaces the texture with one black pixel.
     */
    public static void clearTexture(int textureId) {
        bindTexture(textureId);
        // allocateDirect gives four zeroed bytes, the one RGBA pixel of the 1x1 image.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.allocateDirect(4));
        checkGlError("clearTexture");
    }

    private static void loadAndRecycle(int textureId, Bitmap bitmap) {
        if (bitmap == null) {
            Logger2.log("GlTextureUtils", "image not decoded for texture " + textureId);
            return;
        }
        loadTextureFromBitmap(textureId, bitmap);
        // Recycling happens only here, after upload, because these helpers created the Bitmap;
        // loadTextureFromBitmap leaves a caller's Bitmap untouched.
        bitmap.recycle();
    }

    private static void bindTexture(int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Linear filtering without mipmaps and clamp-to-edge wrapping also let non-power-of-two
        // images sample correctly under GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}

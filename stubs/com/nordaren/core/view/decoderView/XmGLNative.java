// Stand-in for the native GL renderer (XmGLNative of the native SDK): keeps the draw mode, texture ids and display
// settings and answers the lens questions from the frame geometry; it draws nothing.
package com.nordaren.core.view.decoderView;

import android.opengl.GLES20;

public class XmGLNative {
    private static final int STREAM_TEXTURE = 0;
    private static final int TEXTURE_2D = 1;
    private static final int PANO_TEXTURE = 2;
    private static final int TIME_TEXTURE = 3;
    private static final int BORDER_TEXTURE = 4;

    private final int[] textureIds = new int[5];
    private volatile int drawMode;
    private boolean timeboardDrawable = true;
    private boolean surfaceCreated;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean screenBand;
    private int model;
    private int edgeMargin;
    private boolean ptzPanoEnable;
    private int frameWidth;
    private int frameHeight;

    public XmGLNative(float glVersion) {
    }

    /**
     * 0 draws the stream textures, 1 the still 2D texture, 2 the software-decoded frame.
     */
    public void setDrawMode(int mode) {
        drawMode = mode;
    }

    public int getDrawMode() {
        return drawMode;
    }

    public void setTimeboardDrawable(boolean drawable) {
        timeboardDrawable = drawable;
    }

    public synchronized void onSurfaceCreate(float version) {
        GLES20.glGenTextures(textureIds.length, textureIds, 0);
        surfaceCreated = true;
    }

    public synchronized void onSurfaceChange(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    public synchronized void onSurfaceDestory() {
        surfaceCreated = false;
    }

    /**
     * Negative while there is no surface to draw on.
     */
    public synchronized int onDrawFrame(float version) {
        return surfaceCreated && surfaceWidth > 0 && surfaceHeight > 0 ? 0 : -1;
    }

    /**
     * With refresh a new texture id replaces the stream one.
     */
    public synchronized int getStreamTextureId(boolean refresh) {
        if (refresh) {
            int[] id = new int[1];
            GLES20.glGenTextures(1, id, 0);
            textureIds[STREAM_TEXTURE] = id[0];
        }
        return textureIds[STREAM_TEXTURE];
    }

    public synchronized int get2DTextureId() {
        return textureIds[TEXTURE_2D];
    }

    public synchronized int getPanoTextureId() {
        return textureIds[PANO_TEXTURE];
    }

    public synchronized int getTimeTextureId() {
        return textureIds[TIME_TEXTURE];
    }

    public synchronized int getBorderTextureId() {
        return textureIds[BORDER_TEXTURE];
    }

    public synchronized void setScreenBand(boolean enabled) {
        screenBand = enabled;
    }

    public synchronized void setModel(int model) {
        this.model = model;
    }

    public synchronized void setEdgeMargin(int margin) {
        edgeMargin = margin;
    }

    public synchronized void setPtzPanoEnable(boolean enable) {
        ptzPanoEnable = enable;
    }

    public synchronized void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    /**
     * Display models apply to fisheye pictures, which are about square (no wider than 6:5).
     */
    public synchronized boolean isModelEnable() {
        return frameHeight > 0 && frameWidth * 5 <= frameHeight * 6;
    }

    /**
     * A still picture at least twice as wide as high is a stitched PTZ panorama.
     */
    public synchronized boolean isPtzPicture() {
        return drawMode == 1 && frameHeight > 0 && frameWidth >= 2 * frameHeight;
    }
}

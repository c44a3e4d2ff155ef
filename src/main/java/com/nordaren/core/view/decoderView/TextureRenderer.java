/*
 * Bridges decoded video frames and still images to OpenGL drawing, with the GLSurfaceView.Renderer
 * callbacks running on the GL thread. Callers get RenderSurfaces from texture slots built in
 * onSurfaceCreated. A frame arriving on a slot's SurfaceTexture marks that slot dirty and promotes
 * the pending texture type, and onDrawFrame then latches the current slot and asks the native
 * renderer to draw. Image sources (path, bytes, bitmap, panorama, time bitmap) are stored by
 * setters on any thread and uploaded later inside onDrawFrame, where a GL context is current.
 * Surface rebuilds use a handshake: a caller sets rebuildRequested and may wait on rebuildLock
 * until the GL thread rebuilds and notifies.
 */
package com.nordaren.core.view.decoderView;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.Surface;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.log.LogCallback;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.view.decoderView.api.Decoder;
import com.nordaren.utils.ResourceUtils;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.timer.DelayedTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TextureRenderer implements RenderTarget, GLSurfaceView.Renderer {
    /**
     * Static, so one lock is shared by every instance. It guards the rebuild handshake between
     * callers of rebuildTextureSurface and onDrawFrame.
     */
    private static final Object rebuildLock = new Object();
    /**
     * Keyed by texture type. createTextures fills only keys 1 and 2, so lookups for any other type
     * return null.
     */
    protected SparseArray<TextureSlot> surfaceSlots = new SparseArray<>();
    private GLSurfaceView glView;
    private Context context;
    private LogCallback logger = DeviceManager.getInstance().getLogger();
    private FrameListener frameListener;
    private Decoder decoder;
    private boolean paused = true;
    /**
     * True until onSurfaceCreated runs and again after onSurfaceDestroy. While it is set,
     * getSurface returns null and onDrawFrame only clears the screen.
     */
    private boolean surfaceDestroyed = true;
    XmGLNative nativeRenderer;
    /**
     * Set by rebuildTextureSurface and consumed by onDrawFrame while holding rebuildLock.
     */
    boolean rebuildRequested = false;

    /**
     * Clearing every dirty flag keeps draw mode 0 from drawing until a new frame arrives. The
     * SurfaceTextures are then released while the slots themselves stay in the array.
     */
    public void release() {
        paused = true;
        for (int i = 0; i < surfaceSlots.size(); i++) {
            int textureType = surfaceSlots.keyAt(i);
            TextureSlot slot = surfaceSlots.get(textureType);
            if (slot != null) {
                slot.dirty = false;
            }
        }
        refreshSurfaces(true);    // destory opengl textures
    }

    /**
     * With rebuild false the surfaces are only cleared and marked invalid; with true each
     * SurfaceTexture is also released. Slots without a texture are skipped.
     */
    private void refreshSurfaces(boolean rebuild) {
        for (int i = 0; i < surfaceSlots.size(); i++) {
            int textureType = surfaceSlots.keyAt(i);
            TextureSlot slot = surfaceSlots.get(textureType);
            if (slot == null || slot.texture == null) {
                continue;
            }

            slot.surface.clear();
            slot.surface.setInvalid(true);
            if (rebuild) {
                slot.texture.release();
            }
        }
    }

    /**
     * Accepts 0 through 5, so for example 6 or -1 is rejected.
     */
    private boolean isValidTexType(int texType) {
        return texType >= 0 && texType < 6;
    }

    private DrawCallback drawCallback = null;

    //是否应该渲染
    boolean renderEnabled = true;

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    boolean encrypted = false;
    private boolean errorLogged = false;

    @Override
    public void setEncryption(boolean isEncryption) {
        this.encrypted = isEncryption;
    }

    /**
     * Only enabling changes the draw mode, to 2; passing false leaves the current mode as it is.
     */
    @Override
    public void setDecodeWithFFmpeg(boolean enable) {
        if (enable) {
            nativeRenderer.setDrawMode(2);
        }
    }

    @Override
    public void setRenderEnable(boolean enable) {
        this.renderEnabled = enable;
    }

    /**
     * Slot type whose SurfaceTexture is latched each frame. pendingTexType becomes current once
     * its surface delivers a frame or switchTask fires.
     */
    private int currentTexType = 0;
    private int pendingTexType;

    /**
     * Holds one stream texture id, the SurfaceTexture bound to it and the RenderSurface handed out
     * by getSurface. dirty records that a frame has arrived since the last reset.
     */
    private static class TextureSlot {
        int textureId;
        SurfaceTexture texture;
        RenderSurface surface;
        boolean dirty;

        TextureSlot(int textureId, SurfaceTexture texture, Surface surface) {
            this.textureId = textureId;
            this.texture = texture;
            this.surface = new RenderSurface(surface);
            dirty = false;
        }
    }

    public interface DrawCallback {
        void onBeforeDraw();

        void onAfterDraw();
    }

    public interface FrameListener {
        void onFrameDrawn();
    }

    /**
     * Each valid argument applies on its own: a valid from becomes current at once and a valid to
     * becomes pending. If either was valid, the fallback timer restarts with a delay argument of
     * 2000, so the pending type becomes current even if no frame arrives. Returns true even when
     * both are invalid; for example switchTexType(-1, 7) changes nothing.
     */
    @Override
    public boolean switchTexType(int from, int to) {
        boolean suc = false;
        if (isValidTexType(from)) {
            currentTexType = from;
            suc = true;
        }
        if (isValidTexType(to)) {
            pendingTexType = to;
            suc = true;
        }
        if (suc) {
            switchTask.cancel();
            switchTask.start(2000L, false);
        }
        Logger2.log("SurfaceLife", "SwitchTexType from " + from + " to " + to + " cur " + currentTexType);
        return true;
    }

    private String texturePath = null;
    private byte[] textureData = null;
    private Bitmap textureBitmap = null;
    /**
     * Set by requestRedraw; onDrawFrame then clears the 2D texture and forgets any stored image
     * source.
     */
    private boolean redrawPending = false;
    /**
     * Marks that the stored path, data or bitmap still has to be uploaded to the 2D texture.
     */
    private boolean texturesDirty = false;

    /**
     * Makes the bitmap the only 2D source, cancels a pending type switch and sets draw mode 1. It
     * also drops any earlier redraw request, so the upload is not cleared right away. The upload
     * itself happens on the next onDrawFrame.
     */
    @Override
    public boolean setBitmap(Bitmap bitmap) {
        texturePath = null;
        texturesDirty = true;
        textureData = null;
        textureBitmap = bitmap;
        switchTask.cancel();
        nativeRenderer.setDrawMode(1);
        redrawPending = false;
        glView.postInvalidate();
        return true;
    }

    /**
     * Returns true for every argument; the time is not read.
     */
    public synchronized boolean isTimeReady(Time time) {
        return true;
    }

    @Override
    public void disableTimeboard() {
        nativeRenderer.setTimeboardDrawable(false);
    }

    /**
     * Parses the OpenGL ES version the system reports, for example "3.0" becomes 3.0f, and uses it
     * to build the native renderer. If parsing throws, the value stays 2f.
     */
    public TextureRenderer(Context context, GLSurfaceView view) {
        glView = view;
        this.context = context;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
        float gVersion = 2f;
        try {
            gVersion = Float.valueOf(configurationInfo.getGlEsVersion());
            DeviceManager.getInstance().getLogger().log("==opengl version fromAc:" + configurationInfo.getGlEsVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

        nativeRenderer = new XmGLNative(gVersion);
    }

    private boolean timeboardDirty;
    Bitmap timeBitmap;

    /**
     * Same contract as setBitmap, with the file path as the only 2D source.
     */
    @Override
    public synchronized boolean setTexturePath(String path) {
        texturePath = path;
        texturesDirty = true;
        textureData = null;
        textureBitmap = null;
        switchTask.cancel();
        nativeRenderer.setDrawMode(1);
        redrawPending = false;
        glView.postInvalidate();
        return true;
    }

    /**
     * Same contract as setBitmap, with the byte array as the only 2D source.
     */
    @Override
    public synchronized boolean setTextureData(byte[] data) {
        textureData = data;
        texturePath = null;
        textureBitmap = null;
        texturesDirty = true;
        switchTask.cancel();
        nativeRenderer.setDrawMode(1);
        redrawPending = false;
        glView.postInvalidate();
        return true;
    }

    /**
     * Requests a surface rebuild and blocks for at most the wait timeout used in
     * rebuildTextureSurface.
     */
    public void pause() {
        paused = false;
        rebuildTextureSurface(true);
    }

    @Override
    public void rebuildTextureSurface(boolean wait) {
        rebuildRequested = true;
        glView.postInvalidate();
        if (wait) {
            synchronized (rebuildLock) {
                if (rebuildRequested) {
                    try {
                        rebuildLock.wait(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger2.log("RenderLife", "==rebuildTextureSurface out of time===");
                        return;
                    } catch (Exception ex) {
                    }
                }
            }
        }
        Logger2.log("RenderLife", "==rebuildTextureSurface suc===");
    }

    private boolean pendingFlag = false;

    /**
     * Stores the panorama source and marks it for upload on the next onDrawFrame. Unlike the 2D
     * setters, it leaves the draw mode unchanged.
     */
    @Override
    public synchronized boolean setPanoUrl(String url) {
        panoUrl = url;
        panoDirty = true;
        switchTask.cancel();
        glView.postInvalidate();
        return true;
    }

    private String panoUrl = "";
    private boolean panoDirty = false;
    private final Object bitmapLock = new Object();

    /**
     * Returns null while the GL surface is destroyed or when no slot exists for the type, so
     * callers must handle null.
     */
    @Override
    public synchronized RenderSurface getSurface(int texType) {
        if (surfaceDestroyed) {
            return null;
        } else {
            TextureSlot slot = surfaceSlots.get(texType);
            return slot == null ? null : slot.surface;
        }
    }

    /**
     * Marks the surface gone before notifying the native side, then clears the surfaces and
     * releases the SurfaceTextures. onSurfaceCreated builds new ones.
     */
    public void onSurfaceDestroy() {
        surfaceDestroyed = true;
        nativeRenderer.onSurfaceDestory();
        refreshSurfaces(true);
    }

    /**
     * Called from onDrawFrame while holding rebuildLock. Slots 1 and 2 each get a new
     * SurfaceTexture on the same texture id, the shared frame listener and a new RenderSurface, so
     * callers must fetch surfaces again through getSurface. dirty is reset so draw mode 0 waits
     * for a fresh frame.
     */
    public void realRebuildTextureSurface() {
        DeviceManager.getInstance().getLogger().log("###realRebuildTextureSurface");

        TextureSlot slot = surfaceSlots.get(1);
        if (slot != null) {
            slot.texture.release();
            slot.surface.clear();
            slot.surface.setInvalid(true);
            slot.dirty = false;

            slot.texture = new ExternalSurfaceTexture(slot.textureId);
            slot.texture.setOnFrameAvailableListener(frameAvailableListener);
            slot.surface = new RenderSurface(new Surface(slot.texture));
        }

        slot = surfaceSlots.get(2);
        if (slot != null) {
            slot.texture.release();
            slot.surface.clear();
            slot.surface.setInvalid(true);
            slot.dirty = false;
            slot.texture = new ExternalSurfaceTexture(slot.textureId);
            slot.texture.setOnFrameAvailableListener(frameAvailableListener);
            slot.surface = new RenderSurface(new Surface(slot.texture));
        }
    }

    /**
     * The clear runs on the GL thread in onDrawFrame. Any later image setter cancels this request.
     */
    public synchronized boolean requestRedraw() {
        redrawPending = true;
        glView.postInvalidate();
        return true;
    }

    @Override
    public void setDecoder(Decoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        DeviceManager.getInstance().getLogger().log("==opengl version:" + GLES20.glGetString(GLES20.GL_VERSION));
        surfaceSlots.clear();
        nativeRenderer.onSurfaceCreate(getGlVersion());
        createTextures();
        GlTextureUtils.checkGlError("onSurfaceCreated");
        surfaceDestroyed = false;
        paused = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger2.log("RenderLife", "---onSurfaceChanged---");
        nativeRenderer.onSurfaceChange(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        if (drawCallback != null) drawCallback.onBeforeDraw();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (surfaceDestroyed || encrypted) return;
        synchronized (rebuildLock) {
            // Consuming the flag and notifying under the same lock wakes a caller waiting in
            // rebuildTextureSurface only after the new surfaces exist.
            if (rebuildRequested) {
                rebuildRequested = false;
                realRebuildTextureSurface();
                rebuildLock.notifyAll();
                if (!renderEnabled) rebuildLock.notifyAll();
                return;
            }
        }

        if (!renderEnabled) {
            return;
        }

        // in mode 0 draw only once a stream surface has received a frame
        if (nativeRenderer.getDrawMode() == 0) {
            TextureSlot slot = surfaceSlots.get(1);
            TextureSlot slot1 = surfaceSlots.get(2);
            if (slot == null || slot1 == null) return;
            if (!slot.dirty && !slot1.dirty) return;
        }

        // timeBitmap is read again under bitmapLock before the upload.
        if (timeboardDirty && timeBitmap != null) {
            timeboardDirty = false;
            synchronized (bitmapLock) {
                if (timeBitmap != null)
                    GlTextureUtils.loadTextureFromBitmap(nativeRenderer.getTimeTextureId(), timeBitmap);
            }
        }

        if (panoDirty && panoUrl != null) {
            panoDirty = false;
            GlTextureUtils.loadTextureFromPath(context, nativeRenderer.getPanoTextureId(), panoUrl);
        }
        // At most one 2D source uploads per frame because the first match clears texturesDirty.
        // The setters already leave only one of path, data and bitmap non-null.
        if (texturesDirty && texturePath != null) {
            texturesDirty = false;
            GlTextureUtils.loadTextureFromPath(context, nativeRenderer.get2DTextureId(), texturePath);
        }
        if (texturesDirty && textureData != null) {
            texturesDirty = false;
            GlTextureUtils.loadTextureFromData(context, nativeRenderer.get2DTextureId(), textureData);
        }
        if (texturesDirty && textureBitmap != null) {
            texturesDirty = false;
            GlTextureUtils.loadTextureFromBitmap(nativeRenderer.get2DTextureId(), textureBitmap);
        }

        // Runs after the uploads, so a redraw request in the same frame wins and leaves the 2D
        // texture cleared.
        if (redrawPending) {
            redrawPending = false;
            GlTextureUtils.clearTexture(nativeRenderer.get2DTextureId());
            texturePath = null;
            textureData = null;
            textureBitmap = null;
        }

        TextureSlot slot = surfaceSlots.get(currentTexType);

        // updateTexImage latches the newest frame into the slot's texture. Exceptions are
        // swallowed, so a failure there does not stop the native draw.
        if (slot != null && slot.texture != null) {
            try {
                slot.texture.updateTexImage();
            } catch (Exception e) {
            }
        }
        int suc = nativeRenderer.onDrawFrame(getGlVersion());
        // A non-negative result counts as a drawn frame and fires the trackers and listeners. A
        // negative code reaches the device logger only the first time, while every one goes to
        // Logger2.
        if (suc >= 0) {
            LoginTracker.updateAction(ActionType.Playback, new LogParam("drawsuc", ""));
            LoginTracker.updateAction(ActionType.Realplay, new LogParam("drawsuc", ""));
            DrawStats.countFrame();
            if (frameListener != null) {
                frameListener.onFrameDrawn();
            }
            if (drawCallback != null) {
                drawCallback.onAfterDraw();
            }
        } else {
            if (!errorLogged) {
                errorLogged = true;
                DeviceManager.getInstance().getLogger().log("===onDrawframe Error:" + suc);
            }
            Logger2.log("onDrawFRame", "---onDrawFrame err----- " + suc);
        }
    }

    /**
     * Needs a current GL context, so it runs from onSurfaceCreated. Both stream slots wrap the
     * same native texture id, each with its own SurfaceTexture and one shared frame listener. The
     * border texture loads only when the resource id is non-negative, and stored image sources are
     * uploaded again into the textures of the new context.
     */
    private void createTextures() {
        int textureId = nativeRenderer.getStreamTextureId(false);
        GlTextureUtils.checkGlError("gen texture id");

        SurfaceTexture st = new ExternalSurfaceTexture(textureId);
        st.setOnFrameAvailableListener(frameAvailableListener);
        surfaceSlots.put(1, new TextureSlot(textureId, st, new Surface(st)));
        Logger2.log("RenderLife", "---initSurfaceInfoFromNative---2");

        st = new ExternalSurfaceTexture(textureId);
        st.setOnFrameAvailableListener(frameAvailableListener);
        surfaceSlots.put(2, new TextureSlot(textureId, st, new Surface(st)));

        int frameId = nativeRenderer.getBorderTextureId();
        int idResId = ResourceUtils.getResourceId(context, "xm_frame");
        if (idResId >= 0) {
            GlTextureUtils.loadTextureFromResource(context, frameId, idResId);
        }

        if (panoUrl != null) {
            GlTextureUtils.loadTextureFromPath(context, nativeRenderer.getPanoTextureId(), panoUrl);
        }

        if (timeBitmap != null) {
            synchronized (bitmapLock) {
                if (timeBitmap != null)
                    GlTextureUtils.loadTextureFromBitmap(nativeRenderer.getTimeTextureId(), timeBitmap);
            }
        }

        if (panoUrl != null) {
            GlTextureUtils.loadTextureFromPath(context, nativeRenderer.getPanoTextureId(), panoUrl);
        }
        if (texturePath != null) {
            GlTextureUtils.loadTextureFromPath(context, nativeRenderer.get2DTextureId(), texturePath);
        }
        if (textureData != null) {
            GlTextureUtils.loadTextureFromData(context, nativeRenderer.get2DTextureId(), textureData);
        }
        if (textureBitmap != null) {
            GlTextureUtils.loadTextureFromBitmap(nativeRenderer.get2DTextureId(), textureBitmap);
        }
    }

    /**
     * Parses the third space-separated token of GL_VERSION: "OpenGL ES 3.2 build" splits into four
     * tokens and yields 3.2f. Fewer than three tokens, or a non-numeric third token, falls back to
     * 2f. Must run where a GL context is current.
     */
    private float getGlVersion() {
        String gString = android.opengl.GLES20.glGetString(android.opengl.GLES20.GL_VERSION);
        try {
            String[] vs = gString.split(" ");
            if (vs != null && vs.length >= 3) {
                float g = Float.valueOf(vs[2]);
                return g;
            } else {
                return 2f;
            }
        } catch (Exception e) {
            return 2f;
        }

    }

    /**
     * Called for frames on either slot's SurfaceTexture. Only a frame from the slot of
     * pendingTexType promotes that type to current, sets draw mode 0 and marks the slot dirty,
     * which opens the mode 0 gate in onDrawFrame.
     */
    public class FrameAvailableHandler implements SurfaceTexture.OnFrameAvailableListener {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            TextureSlot slot = surfaceSlots.get(pendingTexType);
            if (slot != null && slot.texture == surfaceTexture) {
                currentTexType = pendingTexType;
                nativeRenderer.setDrawMode(0);
                slot.dirty = true;
            }
        }
    }

    /**
     * Fallback for switchTexType: when the delay elapses without a qualifying frame, the pending
     * type becomes current anyway, provided it is valid.
     */
    DelayedTask switchTask = new DelayedTask(false) {
        @Override
        public void onTick() {
            if (isValidTexType(pendingTexType))
                currentTexType = pendingTexType;
        }
    };
    private FrameAvailableHandler frameAvailableListener = new FrameAvailableHandler();
}

/*
 * Subclasses supply setSecurity. This class keeps the last password and owner account and owns one
 * VideoDecoderRenderer per controller. The decoder lifecycle runs bindDecoder or startDecoder,
 * then prepareDecoder, then releaseDecoder. A static activeRenderer, guarded by the class lock,
 * records which controller's renderer the native decoder controller currently calls, so only the
 * last bound controller receives the stream. Renderer events come back into this controller's
 * listener methods and pass on to the app's listeners.
 */
package com.nordaren.core.play;

import android.graphics.Bitmap;

import com.nordaren.core.log.LogCallback;
import com.nordaren.core.settings.PasswordHelper;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.RenderTarget;
import com.nordaren.core.view.decoderView.VideoDecoderRenderer;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the play controllers: the decoder chain of the session, the security passwords, and
 * the stream rate and stream detail notifications forwarded to the app.
 */
public abstract class XmBasePlayController implements OnStreamRateListener, OnGetDetailStreamListener, OnJpgDecodedListener {

    /**
     * The renderer the native stream callback currently feeds, whichever controller bound it.
     */
    private static VideoDecoderRenderer activeRenderer;

    /**
     * Both references are fetched from DeviceManager when the controller is constructed;
     * deviceManager is the same object as xmSystem.
     */
    protected LogCallback logger = DeviceManager.getSystemInterface().getLogger();
    protected IXmSystem xmSystem = DeviceManager.getInstance();
    protected IXmSystem deviceManager = xmSystem;

    protected String customPsw = "";
    protected String securityUsername = "";
    protected String ownerAccount = "";

    /**
     * Created once per controller and reused across every bind and release cycle.
     */
    private final VideoDecoderRenderer renderer = new VideoDecoderRenderer();
    /**
     * Written only under the class lock, together with activeRenderer.
     */
    private boolean decoderBound = false;
    private OnGetDetailStreamListener detailStreamListener;
    private final CopyOnWriteArrayList<OnStreamRateListener> streamRateListeners = new CopyOnWriteArrayList<>();

    protected abstract boolean setSecurity(String psw, boolean isDefault);

    public void setSecurityPsw(String psw) {
        // Stored before setSecurity runs, and kept even when that call returns false.
        customPsw = psw;
        setSecurity(psw, false);
    }

    /**
     * The password of a camera shared to this account is derived from its owner's account name.
     */
    public boolean setOwnerAccount(int cameraId, String username) {
        // Both names are set before the password is derived, whatever setSecurity then returns.
        ownerAccount = username;
        securityUsername = username;
        String psw = PasswordHelper.makeDefaultPsw(username, xmSystem.xmFindDevice(cameraId));
        return setSecurity(psw, true);
    }

    public void setOnGetDetailStreamListener(OnGetDetailStreamListener listener) {
        detailStreamListener = listener;
    }

    @Override
    public void onGetStream() {
        // Copying the field into a local means a concurrent setOnGetDetailStreamListener(null)
        // between the check and the call cannot cause a null dereference.
        OnGetDetailStreamListener l = detailStreamListener;
        if (l != null) {
            l.onGetStream();
        }
    }

    @Override
    public void onGetDetailStream(int level, int encryptType) {
        OnGetDetailStreamListener l = detailStreamListener;
        if (l != null) {
            l.onGetDetailStream(level, encryptType);
        }
    }

    public void registerOnStreamRateListener(OnStreamRateListener listener) {
        if (listener != null) {
            // addIfAbsent keeps one entry per listener, so registering twice still delivers each
            // rate once; null is ignored.
            streamRateListeners.addIfAbsent(listener);
        }
    }

    public void unregisterOnStreamRateListener(OnStreamRateListener listener) {
        streamRateListeners.remove(listener);
    }

    @Override
    public void onStreamRate(long videoRate, long audioRate) {
        // Iterates a snapshot of the list, so listeners added or removed during dispatch do not
        // affect this pass.
        for (OnStreamRateListener l : streamRateListeners) {
            l.onStreamRate(videoRate, audioRate);
        }
    }

    @Override
    public void onJpgDecoded(Bitmap bitmap) {
    }

    public void closePlayAudio() {
        renderer.setAudioEnable(false);
    }

    /**
     * Builds the decoders for a camera stream on the view's render target and makes the renderer
     * the native stream callback. Without a view nothing is bound.
     */
    protected void bindDecoder(DecoderView view, VideoDecoderRenderer.DecoderType type, int cameraId) {
        // The camera id is set even when the view turns out to be null, so the renderer keeps the
        // last requested id.
        renderer.setCameraId(cameraId);
        attachRenderer(view, type);
    }

    /**
     * As bindDecoder, for a file.
     */
    protected void startDecoder(DecoderView view, VideoDecoderRenderer.DecoderType type, String fileName) {
        renderer.setFileName(fileName);
        attachRenderer(view, type);
    }

    private void attachRenderer(DecoderView view, VideoDecoderRenderer.DecoderType type) {
        // The early returns leave decoderBound false, so a following prepareDecoder returns false.
        if (view == null) {
            return;
        }
        RenderTarget target = view.getRenderTarget();
        if (target == null) {
            return;
        }
        renderer.registerRenderTarget(target, type);
        // Points the renderer's events back at this controller, which relays them to the app's
        // listeners.
        renderer.setDetailStreamListener(this);
        renderer.setStreamRateListener(this);
        renderer.setJpgDecodedListener(this);
        // The class lock guards the static activeRenderer: when two controllers bind, the last one
        // takes the native callback.
        synchronized (XmBasePlayController.class) {
            decoderBound = true;
            activeRenderer = renderer;
            DeviceManager.getDecoderController().setStreamCallback(renderer);
        }
    }

    protected boolean prepareDecoder() {
        // Without a bound decoder, nothing is started. Because of &&, startDecode is skipped when
        // initDecode fails.
        if (!decoderBound) {
            return false;
        }
        return renderer.initDecode() && renderer.startDecode();
    }

    /**
     * Stops and frees the decoders and detaches the render target; the native stream callback is
     * cleared when it still points at this controller's renderer.
     */
    protected void releaseDecoder() {
        // Uses the same class lock as attachRenderer. If another controller bound after this one,
        // activeRenderer differs and the native callback stays with that controller.
        synchronized (XmBasePlayController.class) {
            if (!decoderBound) {
                return;
            }
            decoderBound = false;
            if (activeRenderer == renderer) {
                activeRenderer = null;
                DeviceManager.getDecoderController().setStreamCallback(null);
            }
        }
        // Runs outside the lock, in the order stop, free, detach, only after the bound state was
        // cleared.
        renderer.stopDecode();
        renderer.unitDecode();
        renderer.unregisterRenderTarget();
    }

    /**
     * Pauses decoding around a native stop (false) and resumes it when the stop failed (true).
     */
    protected void setDecodeEnabled(boolean enabled) {
        // Does nothing when unbound; pauseDecode takes the inverse flag, so false pauses decoding.
        if (decoderBound) {
            renderer.pauseDecode(!enabled);
        }
    }

    /**
     * dir/name, creating dir when missing; null when it cannot be created.
     */
    protected String buildFilePath(String dir, String name) {
        File folder = new File(dir);
        // The exists check stops mkdirs from returning false for a folder that is already there.
        // For example, dir /a/b and name x.jpg give /a/b/x.jpg, and dir /a/b/ is not given a
        // second separator.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        return dir + name;
    }
}

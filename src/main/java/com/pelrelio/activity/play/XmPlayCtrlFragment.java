/*
 * Puts the stream-mode, capture, record and panorama-exit buttons of the play pages on screen and
 * keeps their state in step with the system's realplay, playback and file-play controllers. Clicks
 * go through onClick: capture, record and exit go straight to the optional listeners, while stream
 * mode is switched here through an asynchronous request guarded by switchingMode. Every result
 * leads back to refresh, which reads all three controllers and sets labels, enabled states and
 * visibility. refresh and refreshCaptureState must run on the UI thread, so asynchronous results
 * reach refresh through handler.
 */
package com.pelrelio.activity.play;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrelio.R;
import com.pelrelio.base.BaseFragment;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnXmSimpleListener;

/**
 * Control bar of the play pages: stream mode, capture, record and the panorama exit. Capture,
 * record and exit are handed to the page's listeners; the stream mode is switched here on the
 * realplay controller and the result is reported to the StreamModeListener.
 */
public class XmPlayCtrlFragment extends BaseFragment {
    private int cameraId;
    /**
     * Every listener is optional: each call site checks for null, so an unset listener turns its
     * button into a no-op apart from any refresh that follows.
     */
    private StreamModeListener streamModeListener;
    private CaptureListener captureListener;
    private RecordListener recordListener;
    private ExitListener exitListener;
    private Button streamModeButton;
    private Button captureButton;
    private Button recordButton;
    private Button unionButton;
    /**
     * True from the moment a switch request is sent until either callback runs; while it is set,
     * further stream-mode clicks are dropped.
     */
    private boolean switchingMode = false;

    /**
     * Used only by refresh for the permission and feature checks, so it should be set before
     * onCreateView, which refreshes once.
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setStreamModeListener(StreamModeListener listener) {
        this.streamModeListener = listener;
    }

    public void setCaptureListener(CaptureListener listener) {
        this.captureListener = listener;
    }

    public void setRecordListener(RecordListener listener) {
        this.recordListener = listener;
    }

    public void setExitListener(ExitListener listener) {
        this.exitListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_ctrl, container, false);
        streamModeButton = (Button) view.findViewById(R.id.btn_stream_mode);
        captureButton = (Button) view.findViewById(R.id.btn_ctrl_capture);
        recordButton = (Button) view.findViewById(R.id.btn_ctrl_record);
        unionButton = (Button) view.findViewById(R.id.btn_ctrl_union);
        streamModeButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        unionButton.setOnClickListener(this);
        // Sets the first labels, enabled states and panorama visibility from the controllers
        // before the view is shown.
        refresh();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_stream_mode:
                switchStreamMode();
                break;
            case R.id.btn_ctrl_capture:
                if (captureListener != null) {
                    captureListener.onCapture();
                }
                break;
            case R.id.btn_ctrl_record:
                if (recordListener != null) {
                    recordListener.onRecordToggle();
                }
                // Re-reads the three controllers' recording flags right after the toggle so the
                // label switches between stop_record and record.
                refreshCaptureState();
                break;
            case R.id.btn_ctrl_union:
                if (exitListener != null) {
                    exitListener.onExit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps through auto, HD and SD. Only a running live view can switch, one request at a time.
     */
    private void switchStreamMode() {
        final IXmRealplayCameraCtrl realplayCtrl = xmSystem.xmGetRealplayController();
        // Nothing is sent while a request is still outstanding or while the live view is stopped;
        // refresh also keeps the button disabled in that second case.
        if (switchingMode || !realplayCtrl.isPlaying()) {
            return;
        }
        XmStreamMode[] modes = XmStreamMode.values();
        // Takes the next enum constant and wraps at the end: with three constants, ordinal 2 gives
        // (2 + 1) % 3 = 0, which is the first one again.
        final XmStreamMode next = modes[(realplayCtrl.getStreamMode().ordinal() + 1) % modes.length];
        // Set before the request goes out, so a second click during the call is ignored.
        switchingMode = true;
        realplayCtrl.xmSwitchStream(next, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo err) {
                // Cleared on both outcomes; if it were not cleared here, the button would stay
                // locked after a failed switch.
                switchingMode = false;
                postRefresh();
                if (streamModeListener != null) {
                    streamModeListener.onError(err);
                }
            }

            @Override
            public void onSuc() {
                switchingMode = false;
                postRefresh();
                if (streamModeListener != null) {
                    streamModeListener.onModeChanged(next);
                }
            }
        });
    }

    /**
     * refresh must run on the UI thread, so the switch callbacks post it through handler instead
     * of calling it directly.
     */
    private void postRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Must run on the UI thread. The buttons follow whichever controller plays: stream mode only
     * for the live view, capture and record for any stream. The panorama button shows only for a
     * camera with the 360 union feature.
     */
    public void refresh() {
        // Before onCreateView the buttons are still null and refresh does nothing; onCreateView
        // then calls it itself.
        if (streamModeButton == null) {
            return;
        }
        IXmRealplayCameraCtrl realplayCtrl = xmSystem.xmGetRealplayController();
        boolean livePlaying = realplayCtrl.isPlaying();
        // Capture and record work with any of the three players, so live view, memory-card
        // playback or cloud file play enables them.
        boolean anyPlaying = livePlaying || xmSystem.xmGetPlaybackController().isPlaying()
                || xmSystem.xmGetFilePlayController().isCloudFileplaying();
        streamModeButton.setText(modeTextId(realplayCtrl.getStreamMode()));
        // Stream mode needs both a running live view and the Ctrl_SwitchStream permission for
        // cameraId.
        streamModeButton.setEnabled(livePlaying && xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_SwitchStream, cameraId));
        captureButton.setEnabled(anyPlaying);
        recordButton.setEnabled(anyPlaying);
        unionButton.setVisibility(xmSystem.xmCheckFeature(XmFeatureAction.Feature_360union, cameraId) ? View.VISIBLE : View.GONE);
        refreshCaptureState();
    }

    /**
     * Must run on the UI thread. Shows whether a recording is running on any of the controllers.
     */
    public void refreshCaptureState() {
        // Returns early before the view exists, so the click path and refresh can call this at any
        // time.
        if (recordButton == null) {
            return;
        }
        IXmRealplayCameraCtrl realplayCtrl = xmSystem.xmGetRealplayController();
        IXmPlaybackCameraCtrl playbackCtrl = xmSystem.xmGetPlaybackController();
        IXmFilePlayCtrl filePlayCtrl = xmSystem.xmGetFilePlayController();
        boolean recording = realplayCtrl.isRecording() || playbackCtrl.isRecording() || filePlayCtrl.isRecording();
        recordButton.setText(recording ? R.string.stop_record : R.string.record);
    }

    private int modeTextId(XmStreamMode mode) {
        // ModeHd and ModeFluency have their own labels; every other mode falls through to ap_mode.
        switch (mode) {
            case ModeHd:
                return R.string.hd_mode;
            case ModeFluency:
                return R.string.sd_mode;
            default:
                return R.string.ap_mode;
        }
    }
}

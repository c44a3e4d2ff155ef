/*
 * Plays one camera in a GL view and switches between live and memory-card playback as the timeline
 * fragment asks; the control fragment asks for capture, record, stream mode and exit through small
 * listener interfaces. Streams start and stop on looperHandler, and UI changes come back through
 * playHandler or handler. Each start request takes the playLock permit with tryAcquire and
 * releases it on every outcome, so a request that arrives while another runs is simply dropped.
 * Once exitPlayback sets exiting, no new start is accepted, and both streams are stopped on the
 * looper before the page finishes.
 */
package com.pelrelio.activity.play;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.dialog.KeyDialog;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sysInterface.INordaRenRecordCtrl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSecurityPlayCtrl;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.IXmDecoderView;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.MediaUtil;
import com.nordaren.utils.NetUtil;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Live view of one camera ("ID"), with capture, record, stream mode and PTZ (the GL view's
 * gestures reach the realplay controller). Dragging the timeline onto a memory-card recording
 * plays it; the live point returns to the live view. With "NeedPlayBack" the page opens in
 * playback at "RemoteBeginTime" (ms).
 */
@ContentView(R.layout.activity_cloud_play_back)
public class V2DevicePlayActivity extends BaseActivity implements TimeLineListener, OnXmRecordEventListener,
        XmSysDataDef.XmPlaybackPosCallback, OnGetDetailStreamListener, OnStreamRateListener {

    @ViewInject(R.id.security_psw_sure)
    private ImageButton securityPswSure;
    @ViewInject(R.id.play_security_input)
    private EditText securityInput;
    @ViewInject(R.id.play_security_input_layout)
    private ViewGroup securityInputLayout;
    @ViewInject(R.id.play_root_container)
    private PlayRootFrameLayout rootContainer;
    @ViewInject(R.id.fl_main_streamrate)
    private LinearLayout streamRateLayout;
    @ViewInject(R.id.play_playcontainer_outer)
    private FrameLayout playContainerOuter;
    @ViewInject(R.id.play_playcontainer)
    private FrameLayout playContainer;
    @ViewInject(R.id.play_ctrlcontainer)
    private FrameLayout ctrlContainer;
    @ViewInject(R.id.play_timelinecontainner)
    private FrameLayout timeLineContainer;
    @ViewInject(R.id.tv_main_streamrate)
    private TextView mainStreamRateText;
    @ViewInject(R.id.tv_audio_main_streamrate)
    private TextView audioStreamRateText;
    @ViewInject(R.id.play_titlebar)
    private RelativeLayout titleBar;
    @ViewInject(R.id.play_capture_ly)
    private FrameLayout captureContainer;

    /**
     * Saved before any rotation, so the portrait layout can be restored after landscape has
     * replaced it.
     */
    private RelativeLayout.LayoutParams portraitLayoutParams;
    private XmAccount account;
    private XmDevice device;
    private int cameraId;
    private IXmRealplayCameraCtrl realplayCtrl;
    private IXmPlaybackCameraCtrl playbackCtrl;
    private IXmDecoderView glView;
    private NetUtil netUtil;
    private XmPlayCtrlFragment playCtrlFragment;
    private XmTimeLineFragment timeLineFragment;
    private InfoDialog storagePermissionDialog;
    /**
     * Ids from the controllers' start callbacks, handed back to xmStop; -1 means no stream of that
     * kind was started, or it was stopped.
     */
    private int realPlayId = -1;
    private int playbackId = -1;
    /**
     * Counts offline answers across the retries of one startRealplay call; only a new start resets
     * it.
     */
    private int noDeviceRetryCount = 0;
    /**
     * Set once by exitPlayback and never cleared; every start path and start callback checks it.
     */
    private boolean exiting = false;
    /**
     * Set by the back key on the loading dialog or by exiting; the next start error then ends the
     * retry loop instead of scheduling another attempt.
     */
    private boolean userCancelled = false;
    /**
     * True while a password prompt is open; recording is refused in that state.
     */
    private boolean securityActive = false;
    /**
     * Blocks a second capture until CaptureCallback reports back.
     */
    private boolean capturing = false;
    /**
     * One permit for any start (live or playback); a second request is dropped while one runs.
     */
    private Semaphore playLock = new Semaphore(1);

    /**
     * Holds the activity weakly, so a queued message does not keep a finished page alive.
     */
    private static class PlayHandler extends WeakHandler<V2DevicePlayActivity> {

        PlayHandler(V2DevicePlayActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(V2DevicePlayActivity activity, Message msg) {
            switch (msg.what) {
                case 100:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 101:
                    // Message 101 arrives 2 s after live starts and lets the device choose the
                    // orientation again.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 102:
                    // Message 102 refreshes the title and the control fragment after a start, a
                    // rename or a network change.
                    activity.setBarTitleText(activity.getDeviceName());
                    activity.playCtrlFragment.refresh();
                    break;
                default:
                    break;
            }
        }
    }

    private Handler playHandler = new PlayHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = xmSystem.xmGetCurAccount();
        // Nothing can play without an account; the return keeps the rest of onCreate from running
        // on a finishing page.
        if (null == account) {
            finish();
            return;
        }
        resetLooper();
        netUtil = new NetUtil(this);
        // Fills the @ViewInject fields; initPlayView needs playContainer, so this call must come
        // first.
        ViewUtils.inject(this);
        cameraId = getIntent().getIntExtra("ID", 0);
        device = xmSystem.xmFindDevice(cameraId);
        // An unknown camera ends the page before the controllers are fetched, so onDestroy finds
        // realplayCtrl null and skips unregistering.
        if (device == null) {
            finish();
            return;
        }
        realplayCtrl = xmSystem.xmGetRealplayController();
        playbackCtrl = xmSystem.xmGetPlaybackController();
        // The GL view created here is used by the screen band setting and by every start below, so
        // it must be created first.
        initPlayView();
        initFragments();
        registerListeners();
        glView.setScreenBandEnabled(sharedPreferences.getBoolean("screen_band_switch", true));
        keepScreenOn();
        if (getIntent().getBooleanExtra("NeedPlayBack", false)) {
            // Playback entry: the timeline plays from the given time, which defaults to now, and
            // live is not started.
            timeLineFragment.playAt(getIntent().getLongExtra("RemoteBeginTime", System.currentTimeMillis()));
        } else {
            startRealplay();
        }
    }

    private void initPlayView() {
        setBarTitleText(getDeviceName());
        glView = new XmGlView(this, null);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        playContainer.addView((View) glView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Captured before any rotation has changed them.
        portraitLayoutParams = (RelativeLayout.LayoutParams) playContainerOuter.getLayoutParams();
        findAndBindClick(R.id.play_capture_ly);
        findAndBindClick(R.id.btn_land_play_capture);
    }

    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Fragments the system restored are found by tag and reused, so a recreated page does not
        // add them twice; camera id and listeners are set on both reused and new ones.
        playCtrlFragment = (XmPlayCtrlFragment) fragmentManager.findFragmentByTag("playctrl");
        if (null == playCtrlFragment) {
            playCtrlFragment = new XmPlayCtrlFragment();
            ft.add(R.id.play_ctrlcontainer, playCtrlFragment, "playctrl");
        }
        timeLineFragment = (XmTimeLineFragment) fragmentManager.findFragmentByTag("TimeLine");
        if (null == timeLineFragment) {
            timeLineFragment = new XmTimeLineFragment();
            ft.add(R.id.play_timelinecontainner, timeLineFragment, "TimeLine");
        }
        ft.commit();
        timeLineFragment.setCameraId(cameraId);
        playCtrlFragment.setCameraId(cameraId);
        timeLineFragment.setTimeLineListener(this);
        playCtrlFragment.setStreamModeListener(new StreamModeListenerImpl());
        playCtrlFragment.setCaptureListener(new CaptureListener() {
            @Override
            public void onCapture() {
                capture();
            }
        });
        playCtrlFragment.setRecordListener(new RecordListener() {
            @Override
            public void onRecordToggle() {
                toggleRecord();
            }
        });
        playCtrlFragment.setExitListener(new ExitListener() {
            @Override
            public void onExit() {
                // The control fragment's exit leads to this camera's panorama page.
                exitPlayback(true);
            }
        });
    }

    private void registerListeners() {
        IXmSysEventDistributor ed = xmSystem.xmGetSysEventDistributor();
        // One listener object handles all four system events, and unregisterListeners removes that
        // same instance.
        ed.registerOnDevDeleteListener(sysEventListener);
        ed.registerOnDevRenameListener(sysEventListener);
        ed.registerOnPlayDisconnectListener(sysEventListener);
        ed.registerOnRealPlayWanToLanListener(sysEventListener);
        realplayCtrl.setOnGetDetailStreamListener(this);
        realplayCtrl.registerOnStreamRateListener(this);
        realplayCtrl.reigsterOnXmRecordEventListener(this);
        realplayCtrl.xmAddSecurityListener(realplaySecurityListener);
        playbackCtrl.xmSetPlaybackCachePosListener(this);
        playbackCtrl.setOnGetDetailStreamListener(this);
        playbackCtrl.registerOnStreamRateListener(this);
        playbackCtrl.reigsterOnXmRecordEventListener(this);
        playbackCtrl.xmAddSecurityListener(playbackSecurityListener);
    }

    private void unregisterListeners() {
        IXmSysEventDistributor ed = xmSystem.xmGetSysEventDistributor();
        ed.unregisterOnDevDeleteListener(sysEventListener);
        ed.unregisterOnDevRenameListener(sysEventListener);
        ed.unregisterOnPlayDisconnectListener(sysEventListener);
        ed.unregisterRealPlayWanToLanListener(sysEventListener);
        if (realplayCtrl != null) {
            realplayCtrl.setOnGetDetailStreamListener(null);
            realplayCtrl.unregisterOnStreamRateListener(this);
            realplayCtrl.unregisterOnXmRecordEventListener(this);
            realplayCtrl.xmRemoveSecurityListener(realplaySecurityListener);
        }
        if (playbackCtrl != null) {
            playbackCtrl.xmSetPlaybackCachePosListener(null);
            playbackCtrl.setOnGetDetailStreamListener(null);
            playbackCtrl.unregisterOnStreamRateListener(this);
            playbackCtrl.unregisterOnXmRecordEventListener(this);
            playbackCtrl.xmRemoveSecurityListener(playbackSecurityListener);
        }
    }

    /**
     * Starts the live view on the looper thread (the controller waits for its permit there). An
     * error retries at most once a second until the user cancels; five offline answers in a row
     * end the page with the offline message.
     */
    private void startRealplay() {
        // tryAcquire does not wait: if another start or a playback holds the permit, this request
        // is dropped. The permit stays held through all retries and is released on success or on
        // any ending.
        if (exiting || !playLock.tryAcquire()) {
            return;
        }
        // Both are reset, so a fresh start gets the full retry count even after an earlier cancel.
        userCancelled = false;
        noDeviceRetryCount = 0;
        showLoadingDialog(backKeyListener);
        LoginTracker.beginAction(ActionType.Realplay,
                new LogParam("cameraid", "" + cameraId),
                new LogParam("mac", "" + device.getmUuid()),
                new LogParam("username", account.getmUsername()));
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                tryStartRealplay();
            }
        });
    }

    private void tryStartRealplay() {
        // Taken for each attempt and used to pace the next retry.
        final long beginTime = System.currentTimeMillis();
        // Without a network there is no retry: the permit is released and the page closes.
        if (!netUtil.isNetworkAvailable()) {
            closeLoadingDialog(backKeyListener);
            ToastUtils.showShort(getUiContext(), R.string.your_phone_have_no_net);
            LoginTracker.finishAction(ActionType.Realplay, true, new LogParam("log", "#no network valid!! end play"));
            playLock.release();
            exitPage();
            return;
        }
        realplayCtrl.xmStart(glView, cameraId, 0, new OnXmStartResultListener() {
            @Override
            public void onStartSuc(boolean isSupportAudio, int definition, int playId) {
                // The page began closing while this attempt ran, so the new stream is stopped at
                // once instead of being left running.
                if (isDestroyed || exiting) {
                    realplayCtrl.xmStop(playId);
                    playLock.release();
                    return;
                }
                realPlayId = playId;
                LoginTracker.finishAction(ActionType.Realplay, true, new LogParam("playsuc", ""));
                closeLoadingDialog(backKeyListener);
                timeLineFragment.setPlaying(false);
                timeLineFragment.setModeText(R.string.realTime);
                // Message 102 refreshes the title and controls now; message 101 frees the
                // orientation 2 s later.
                playHandler.sendEmptyMessage(102);
                playHandler.sendEmptyMessageDelayed(101, 2000);
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        streamRateLayout.setVisibility(View.VISIBLE);
                    }
                });
                // Released last, after the UI updates are queued.
                playLock.release();
            }

            @Override
            public void onStartErr(XmErrInfo err) {
                LoginTracker.updateAction(ActionType.Realplay, new LogParam("errcode", "" + err.errCode));
                // A cancel or an exit during the attempt ends the loop and closes the page.
                if (userCancelled || isDestroyed || exiting) {
                    closeLoadingDialog(backKeyListener);
                    LoginTracker.finishAction(ActionType.Realplay, true, new LogParam("log", "#cancelled end play"));
                    playLock.release();
                    exitPage();
                    return;
                }
                // This code ends the attempt quietly: the dialog closes and the permit is
                // released, but the page stays and no retry follows.
                if (err.errCode == 500001L) {
                    closeLoadingDialog(backKeyListener);
                    playLock.release();
                    return;
                }
                if (err.errCode == 12005L) {
                    // The counter is checked before it is incremented, so counts 0 to 3 pass and
                    // rise to 4; the fifth offline answer in one start then exits.
                    if (noDeviceRetryCount > 3) {
                        closeLoadingDialog(backKeyListener);
                        ToastUtils.showShort(getUiContext(), R.string.camera_is_not_online);
                        LoginTracker.finishAction(ActionType.Realplay, true, new LogParam("log", "#device offline end play"));
                        playLock.release();
                        exitPage();
                        return;
                    }
                    noDeviceRetryCount++;
                } else {
                    // Any other error is reported through handleError and then retried.
                    handleError(err.errId, err.errCode);
                }
                // Attempts are spaced at least 1 s from their start: one that failed after 300 ms
                // waits 700 ms more, while one that took 2500 ms waits only 100 ms.
                long interval = System.currentTimeMillis() - beginTime;
                long delay = interval < 1000 ? 1000 - interval : 100;
                Handler looper = looperHandler;
                // With no looper left nothing can retry, so only the permit is released.
                if (looper == null) {
                    playLock.release();
                    return;
                }
                looper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryStartRealplay();
                    }
                }, delay);
            }
        });
    }

    /**
     * Must run off the UI thread: the controller waits for its permit.
     */
    private synchronized void stopRealplay() {
        // synchronized so that stops from the exit, seek and disconnect paths do not interleave.
        // It acts only while live is playing, and a running recording is stopped first, while its
        // stream still exists.
        if (realplayCtrl != null && realplayCtrl.isPlaying()) {
            stopRecordIfStarted(realplayCtrl);
            if (realplayCtrl.xmStop(realPlayId)) {
                // The id is kept if the controller reports that the stop failed.
                realPlayId = -1;
            }
            resetRates();
        }
    }

    private synchronized void stopPlayback() {
        if (playbackCtrl != null && playbackCtrl.isPlaying()) {
            stopRecordIfStarted(playbackCtrl);
            if (playbackCtrl.xmStop(playbackId)) {
                playbackId = -1;
                // The playback action begun in onFileSeek is closed here, on a successful stop.
                LoginTracker.finishAction(ActionType.Playback, true);
            }
            resetRates();
        }
        // The timeline is reset even when nothing was playing.
        if (timeLineFragment != null) {
            timeLineFragment.setPlaying(false);
            timeLineFragment.reset();
        }
    }

    private void resetRates() {
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                mainStreamRateText.setText("0KB/s");
                audioStreamRateText.setText("0KB/s");
                // Also hides the password prompt, which belonged to the stopped stream.
                securityInputLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onFileSeek(final XmRemoteFile file, final int position) {
        // Ignored while the controller is still handling an earlier play request.
        if (isDestroyed || exiting || playbackCtrl.isPlayProcessing()) {
            return;
        }
        // Checked before the permit is taken, so a refused user holds nothing.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
            ToastUtils.showShort(this, R.string.you_do_not_have_this_permission);
            return;
        }
        if (!playLock.tryAcquire()) {
            return;
        }
        // Timeline controls stay disabled until the start answers.
        timeLineFragment.setControlsEnabled(false);
        showLoadingDialog(backKeyListener);
        LoginTracker.beginAction(ActionType.Playback,
                new LogParam("cameraid", "" + cameraId),
                new LogParam("filename", file.getFileName()),
                new LogParam("playpos", "" + position));
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both kinds are stopped first, so only the new playback draws into glView.
                stopRealplay();
                stopPlayback();
                playbackCtrl.xmStartPlayback(glView, cameraId, file, position, new OnXmListener<Integer>() {
                    @Override
                    public void onErr(XmErrInfo err) {
                        LoginTracker.finishAction(ActionType.Playback, true, new LogParam("errcode", "" + err.errCode));
                        closeLoadingDialog(backKeyListener);
                        timeLineFragment.setControlsEnabled(true);
                        // The permit must be released before startRealplay, which needs it;
                        // released later, the fallback to live would be dropped.
                        playLock.release();
                        handleError(err.errId, err.errCode);
                        startRealplay();
                    }

                    @Override
                    public void onSuc(Integer playId) {
                        // Same guard as for live: a stream that started during the exit is stopped
                        // at once.
                        if (isDestroyed || exiting) {
                            playbackCtrl.xmStop(playId);
                            playLock.release();
                            return;
                        }
                        playbackId = playId;
                        closeLoadingDialog(backKeyListener);
                        timeLineFragment.setPlaying(true);
                        timeLineFragment.setControlsEnabled(true);
                        timeLineFragment.setModeText(R.string.playback);
                        playHandler.sendEmptyMessage(102);
                        playLock.release();
                    }
                });
            }
        });
    }

    @Override
    public void onFileSelected(final XmRemoteFile file, final int position) {
        // Moves the running playback (playbackId) to another file without stopping it.
        if (isDestroyed || exiting || playbackCtrl.isPlayProcessing() || !playLock.tryAcquire()) {
            return;
        }
        timeLineFragment.setControlsEnabled(false);
        playbackCtrl.xmContinewPlayback(playbackId, file, position, new OnXmListener<Integer>() {
            @Override
            public void onErr(XmErrInfo err) {
                // On failure the permit is released and a full seek is posted, which stops
                // everything and starts a new playback of the same file and position.
                playLock.release();
                timeLineFragment.setControlsEnabled(true);
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFileSeek(file, position);
                    }
                });
            }

            @Override
            public void onSuc(Integer playId) {
                playLock.release();
                timeLineFragment.setControlsEnabled(true);
            }
        });
    }

    @Override
    public void onPlayFileList(final List<XmRemoteFile> list) {
        // No loading dialog here; after both streams stop, the timeline starts the list itself.
        if (isDestroyed || exiting || !playLock.tryAcquire()) {
            return;
        }
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRealplay();
                stopPlayback();
                timeLineFragment.startPlaybackList(list, glView, cameraId, new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo err) {
                        // Released before startRealplay for the same reason as in onFileSeek.
                        playLock.release();
                        startRealplay();
                    }

                    @Override
                    public void onSuc() {
                        playHandler.sendEmptyMessage(102);
                        playLock.release();
                    }
                });
            }
        });
    }

    /**
     * Back to the live point: the playback stops and the live view starts again.
     */
    @Override
    public void onStopPlay() {
        backToLive();
    }

    @Override
    public void onPlaybackStopped() {
        backToLive();
    }

    @Override
    public void onTimeLineHidden() {

    }

    /**
     * Playback is stopped on the looper, and live restarts only if it isn't already playing;
     * startRealplay is posted back to the UI thread because it shows the loading dialog.
     */
    private void backToLive() {
        if (isDestroyed || exiting) {
            return;
        }
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                stopPlayback();
                if (realplayCtrl.isPlaying()) {
                    return;
                }
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startRealplay();
                    }
                });
            }
        });
    }

    private class CaptureCallback implements OnXmListener<String> {
        @Override
        public void onErr(XmErrInfo err) {
            capturing = false;
            // The generic failure toast shows only when handleError did not take the error and the
            // code isn't 500001.
            if (!handleError(err.errId, err.errCode) && err.errCode != 500001L) {
                ToastUtils.showShort(getUiContext(), R.string.save_picture_failed);
            }
        }

        @Override
        public void onSuc(String path) {
            capturing = false;
            ToastUtils.showShort(getUiContext(), R.string.save_picture_success);
            MediaUtil.scanFile(getUiContext(), path);
            // Other pages learn of the new file from this broadcast, which carries its path.
            Intent intent = new Intent("com.SIGHTLIGHT.new_capture");
            intent.putExtra("camera_capture_path", path);
            sendBroadcast(intent);
        }
    }

    private void capture() {
        // Without storage permission, an earlier denial (AppFlags.isStorageDenied) opens the
        // settings dialog; otherwise the system asks, with request code 100. Either way no capture
        // is taken.
        if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
            if (AppFlags.isStorageDenied()) {
                showStoragePermissionDialog();
            } else {
                requestPermission(this, PermissionHelper.PermissionType.Storage, 100);
            }
            return;
        }
        if (capturing) {
            return;
        }
        Time t = new Time();
        t.setToNow();
        // The name comes from the current local time: year, month (Time counts months from 0,
        // hence the +1), day, hour, minute and second, each followed by a letter.
        String filename = t.year + "y" + (t.month + 1) + "M" + t.monthDay + "d" + t.hour + "h" + t.minute + "m" + t.second + "s.jpg";
        String captureDir = CacheDirUtil.getCaptureDir(account.getmUsername());
        // Live takes precedence; when neither plays nothing happens and capturing stays false.
        if (realplayCtrl.isPlaying()) {
            capturing = true;
            realplayCtrl.xmCapture(captureDir, filename, new CaptureCallback());
        } else if (playbackCtrl.isPlaying()) {
            capturing = true;
            playbackCtrl.xmCapture(captureDir, filename, new CaptureCallback());
        }
    }

    private void toggleRecord() {
        // Picks the controller that is playing, live first; null when nothing plays.
        INordaRenRecordCtrl ctrl = realplayCtrl.isPlaying() ? realplayCtrl : (playbackCtrl.isPlaying() ? playbackCtrl : null);
        if (ctrl == null) {
            return;
        }
        // While a password prompt is open, recording is refused and any running recording is
        // stopped.
        if (securityActive) {
            ToastUtils.showShort(this, R.string.recording_fail);
            stopRecordIfStarted(ctrl);
            return;
        }
        if (ctrl.isRecording()) {
            stopRecordIfStarted(ctrl);
            return;
        }
        // The US locale keeps the digits ASCII whatever the device language is.
        String filename = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".mp4";
        if (!ctrl.xmRecord(CacheDirUtil.getRecordDir(account.getmUsername()), filename)) {
            // xmRecord reports only true or false, so the reason is read from the system's last
            // error.
            XmErrInfo err = xmSystem.xmGetErrInfo();
            if (!handleError(err.errId, err.errCode)) {
                ToastUtils.showShort(this, R.string.recording_fail);
            }
        }
    }

    /**
     * Does nothing when not recording, so callers can call it without checking first.
     */
    private void stopRecordIfStarted(INordaRenRecordCtrl ctrl) {
        if (!ctrl.isRecording()) {
            return;
        }
        // The loading view can't be cancelled, and either callback hides it.
        showLoadingWithoutCancel();
        ctrl.xmStopRecord(new OnXmListener<String>() {
            @Override
            public void onErr(XmErrInfo err) {
                hideLoading();
                // This code gets the recording-too-short message instead of the general error
                // handling.
                if (err.errCode == 600012L) {
                    ToastUtils.showShort(V2DevicePlayActivity.this, R.string.recording_time_is_too_short);
                } else {
                    handleError(err.errId, err.errCode);
                }
                // Both outcomes refresh the record button state on the UI thread.
                refreshCaptureState();
            }

            @Override
            public void onSuc(final String path) {
                hideLoading();
                ToastUtils.showShort(V2DevicePlayActivity.this, R.string.save_video_success);
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.SIGHTLIGHT.new_capture");
                        intent.putExtra("camera_capture_path", path);
                        sendBroadcast(intent);
                        MediaUtil.scanFile(getUiContext(), path);
                    }
                });
                refreshCaptureState();
            }
        });
    }

    private void refreshCaptureState() {
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                playCtrlFragment.refreshCaptureState();
            }
        });
    }

    private void showStoragePermissionDialog() {
        // Built once and reused; its only button opens the app settings, and a touch outside does
        // not close it.
        if (storagePermissionDialog == null) {
            storagePermissionDialog = new InfoDialog(this);
            storagePermissionDialog.setContentText(R.string.permission_storage);
            storagePermissionDialog.setOkButton(R.string.go_to_settings, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    AppFlags.openAppSettings(V2DevicePlayActivity.this);
                }
            });
            storagePermissionDialog.hideCancelButton();
            storagePermissionDialog.setCanceledOnTouchOutside(false);
        }
        storagePermissionDialog.show();
    }

    /**
     * Each controller has its own listener, so the password goes back to the controller that asked
     * for it.
     */
    private OnSecurityListener realplaySecurityListener = new OnSecurityListener() {
        @Override
        public void onSecurityNotify(XmSecurityEvent e) {
            handleSecurityEvent(realplayCtrl, e);
        }
    };

    private OnSecurityListener playbackSecurityListener = new OnSecurityListener() {
        @Override
        public void onSecurityNotify(XmSecurityEvent e) {
            handleSecurityEvent(playbackCtrl, e);
        }
    };

    /**
     * Type 2 asks for the owner account password, 3 for the device password, 4 says the password
     * was wrong, 0 ends the prompt.
     */
    private void handleSecurityEvent(final IXmSecurityPlayCtrl ctrl, XmSecurityEvent e) {
        final int type = e.getmEventType();
        if (type == 0) {
            // Type 0 lifts the recording block and hides the prompt.
            securityActive = false;
            playHandler.post(new Runnable() {
                @Override
                public void run() {
                    securityInputLayout.setVisibility(View.GONE);
                }
            });
            return;
        }
        final int hint;
        if (type == 2) {
            // For type 2, local accounts get the default-password message and other accounts the
            // decryption failure message.
            hint = account.isLocal() ? R.string.play_file_default_psw_err : R.string.decryption_fail;
        } else if (type == 3) {
            hint = R.string.device_encryption_enter_psw;
        } else if (type == 4) {
            hint = R.string.incorrect_password;
        } else {
            // Other types are ignored and leave securityActive unchanged.
            return;
        }
        securityActive = true;
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                showPasswordInput(ctrl, hint, type == 2);
            }
        });
    }

    private void showPasswordInput(final IXmSecurityPlayCtrl ctrl, int hint, final boolean isOwnerAccountErr) {
        // When the prompt is already visible, e.g. for a type 4 after a wrong password, the typed
        // text is kept; only a newly shown prompt is cleared.
        boolean shown = securityInputLayout.getVisibility() == View.VISIBLE;
        securityInputLayout.setVisibility(View.VISIBLE);
        securityInput.setHint(hint);
        if (!shown) {
            securityInput.setText("");
        }
        // Each call replaces the click listener, so the latest controller and type decide where
        // the password goes.
        securityPswSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String psw = securityInput.getText().toString();
                // A password in an invalid format is rejected here and never reaches the
                // controller.
                if (!StringUtil.isPasswordValid(psw)) {
                    ToastUtils.showShort(getUiContext(), R.string.psw_format_error);
                    return;
                }
                // Type 2 prompts set the owner account for this camera; all other types set the
                // security password.
                if (isOwnerAccountErr) {
                    ctrl.setOwnerAccount(cameraId, psw);
                } else {
                    ctrl.setSecurityPsw(psw);
                }
                hideKeyboard(securityInput);
                securityInputLayout.setVisibility(View.GONE);
            }
        });
    }

    private class BackKeyListener implements KeyDialog.OnBackKeyListener {
        @Override
        public void onBackKey(KeyDialog keyDialog) {
            AppLog.log("====V2DevicePlayActivity==onBackKey==");
            // Only raises the flag; the running attempt is not stopped, and its next error ends
            // the loop.
            userCancelled = true;
        }
    }

    private BackKeyListener backKeyListener = new BackKeyListener();

    private class StreamModeListenerImpl implements StreamModeListener {
        @Override
        public void onModeChanged(XmStreamMode newMode) {
            // Modes not listed here show no toast.
            switch (newMode) {
                case ModeAdapter:
                    ToastUtils.showShort(getUiContext(), R.string.ap_mode);
                    break;
                case ModeHd:
                    ToastUtils.showShort(getUiContext(), R.string.hd_mode);
                    break;
                case ModeFluency:
                    ToastUtils.showShort(getUiContext(), R.string.sd_mode);
                    break;
            }
        }

        @Override
        public void onError(XmErrInfo err) {
            handleError(err.errId, err.errCode);
        }
    }

    private class SysEventListener implements XmSysEvent.OnDevDeleteListener, XmSysEvent.OnDevRenameListener,
            XmSysEvent.OnPlayDisconnectListener, XmSysEvent.OnRealPlayWanToLanListener {

        @Override
        public void onDevDelete(int id) {
            // Events for other cameras are ignored.
            if (id == cameraId) {
                exitPage();
            }
        }

        @Override
        public void onDevRename(XmRenameDev xmRenameDev) {
            if (xmRenameDev.getCameraId() == cameraId) {
                // The new name is stored on the device object, so getDeviceName returns it when
                // message 102 refreshes the title.
                device.setmName(xmRenameDev.getNewName());
                playHandler.sendEmptyMessage(102);
            }
        }

        /**
         * The stream timed out: a page untouched for more than 299 s is left, otherwise the live
         * view starts again.
         */
        @Override
        public void onDisconnect() {
            long idle = System.currentTimeMillis() - rootContainer.getLastTouchTime();
            // For example, a last touch 300000 ms ago exceeds 299000 and the page closes, while
            // one 120000 ms ago restarts the stream; if neither stream plays, nothing happens.
            if (isDestroyed || idle > 299000) {
                exitPage();
            } else if (realplayCtrl.isPlaying() || playbackCtrl.isPlaying()) {
                // Both runnables go to the same looper in order, so live is stopped before
                // backToLive's task checks realplayCtrl.isPlaying, and live restarts whichever
                // mode was playing.
                looperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopRealplay();
                    }
                });
                backToLive();
            }
        }

        @Override
        public void onWanToLan() {
            // On a WanToLan event, audio is closed and the title and controls are refreshed.
            realplayCtrl.closePlayAudio();
            playHandler.sendEmptyMessage(102);
        }
    }

    private SysEventListener sysEventListener = new SysEventListener();

    @Override
    public void onGetStream() {

    }

    @Override
    public void onGetDetailStream(int type, int security) {
    }

    @Override
    public void onStreamRate(final long first, final long second) {
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rates are shown as received with a KB/S suffix; resetRates puts them back to
                // 0KB/s.
                mainStreamRateText.setText(first + " KB/S");
                audioStreamRateText.setText(second + " KB/S");
            }
        });
    }

    @Override
    public void onPlaybackPos(final int pos) {
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                // A negative position restores the device name; otherwise the title shows the
                // value as a percent, e.g. 42 becomes "42%".
                setBarTitleText(pos < 0 ? getDeviceName() : pos + "%");
            }
        });
    }

    @Override
    public void onRecordFormatChange() {
        // Picks live if it records, else playback; stopRecordIfStarted does nothing if that
        // controller isn't recording either.
        stopRecordIfStarted(realplayCtrl.isRecording() ? realplayCtrl : playbackCtrl);
    }

    @Override
    protected void onViewClick(int id) {
        // The base class handles the click first, then this page's cases.
        super.onViewClick(id);
        switch (id) {
            case R.id.play_capture_ly:
            case R.id.btn_land_play_capture:
                capture();
                break;
            case R.id.btn_bar_back:
                exitPage();
                break;
            default:
                break;
        }
    }

    private void exitPage() {
        exitPlayback(false);
    }

    /**
     * Stops whatever plays on the looper thread (this also unlocks the camera), then finishes.
     * With isTo360Union the panorama page of this camera opens first.
     */
    private void exitPlayback(final boolean isTo360Union) {
        // Once set, repeat calls from the back key, key-up or going to the background do nothing.
        if (exiting) {
            return;
        }
        exiting = true;
        // Ends any running live retry loop at its next error.
        userCancelled = true;
        if (timeLineFragment != null) {
            timeLineFragment.stopTimeLine();
        }
        Handler looper = looperHandler;
        // With no looper nothing can be stopped on it, so the page finishes at once.
        if (looper == null) {
            finish();
            return;
        }
        showLoadingWithoutCancel();
        looper.post(new Runnable() {
            @Override
            public void run() {
                // Playback, then live, are stopped on the looper; the finish is posted to the UI
                // thread only after both have returned.
                stopPlayback();
                stopRealplay();
                hideLoading();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isTo360Union) {
                            Intent it = new Intent(V2DevicePlayActivity.this, GotoUnionActivity.class);
                            // The union page receives this camera's id under "device_camera_id".
                            it.putExtra("device_camera_id", cameraId);
                            startActivity(it);
                            finish();
                            applyEnterAnim();
                        } else {
                            finish();
                            applyExitAnim();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
        }
        // Returns true for every key, so this page consumes all key-up events.
        return true;
    }

    @Override
    protected void sendAppBackgroundBroadcast() {
        super.sendAppBackgroundBroadcast();
        // Going to the background leaves the play page through the normal exit.
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape hides the title, timeline and controls, lets the player fill the screen and
        // shows the capture overlay; portrait reverses each step using the saved layout params.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleBar.setVisibility(View.GONE);
            timeLineContainer.setVisibility(View.GONE);
            ctrlContainer.setVisibility(View.GONE);
            playContainerOuter.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            setFullScreen(false);
            captureContainer.setVisibility(View.VISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            titleBar.setVisibility(View.VISIBLE);
            timeLineContainer.setVisibility(View.VISIBLE);
            ctrlContainer.setVisibility(View.VISIBLE);
            playContainerOuter.setLayoutParams(portraitLayoutParams);
            setFullScreen(true);
            captureContainer.setVisibility(View.GONE);
        }
        super.onConfigurationChanged(newConfig);
        if (glView != null) {
            // Read again after each rotation, so a setting changed in the meantime takes effect.
            glView.setScreenBandEnabled(sharedPreferences.getBoolean("screen_band_switch", true));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != glView) {
            glView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != glView) {
            glView.onResume();
        }
    }

    /**
     * The listeners go first, so the stop does not call back into a destroyed page.
     */
    @Override
    protected void onDestroy() {
        // realplayCtrl is null when onCreate ended early, and in that case nothing was registered.
        if (realplayCtrl != null) {
            unregisterListeners();
        }
        // Copied into finals for the thread, so the stop runs off the UI thread; both stops are
        // called whichever stream is playing.
        final IXmRealplayCameraCtrl realCtrl = realplayCtrl;
        final IXmPlaybackCameraCtrl backCtrl = playbackCtrl;
        final int realId = realPlayId;
        final int backId = playbackId;
        if (realCtrl != null && (realCtrl.isPlaying() || backCtrl.isPlaying())) {
            new Thread() {
                @Override
                public void run() {
                    realCtrl.xmStop(realId);
                    backCtrl.xmStop(backId);
                }
            }.start();
        }
        if (glView != null) {
            // Released after the stop thread is started, not after it ends.
            glView.release();
        }
        super.onDestroy();
    }

    /**
     * Owner type 1 shows the name up to its first '@'.
     */
    private String getDeviceName() {
        String name = device == null ? "" : device.getmName();
        if (name == null) {
            return "";
        }
        // indexOf > 0 requires text before the '@': "ab@cd" shows "ab", while "@cd" stays whole;
        // only owner type 1 is trimmed.
        if (device.getmOwnerType() == 1 && name.indexOf('@') > 0) {
            name = name.substring(0, name.indexOf('@'));
        }
        return name;
    }
}

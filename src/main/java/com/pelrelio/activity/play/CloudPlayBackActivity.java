/*
 * Plays back recorded video for one camera, chosen by the "ID" intent extra, into a GL decoder
 * view, driven by a timeline fragment and a control fragment that call back into this activity.
 * The timeline callbacks for file lists, file selection and seeks each take the single-permit
 * playLock with tryAcquire. They then stop any current session and start a new one through the
 * playback or file-play controller, and every success, failure or give-up path releases the
 * permit, so only one start is in flight at a time. Controller events for stream rate, security
 * prompts, stream details, recording and disconnects are posted to playHandler or handler before
 * they touch views. exitPlayback sets exiting and userCancelled first so late callbacks abandon
 * their work, then stops playback through looperHandler and finishes.
 */
package com.pelrelio.activity.play;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.WifiStateBroadcastReciever;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.dialog.KeyDialog;
import com.pelrelio.widget.editview.AutoScrollTextView;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sysInterface.INordaRenCtrl;
import com.nordaren.core.sysInterface.INordaRenRecordCtrl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSecurityPlayCtrl;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.IXmDecoderView;
import com.nordaren.core.view.decoderView.OnGlModelEnableListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.DisplayUtil;
import com.nordaren.utils.MediaUtil;
import com.nordaren.utils.NetUtil;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.timer.DelayedTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Implements the timeline callbacks itself and also acts as the playback controller's
 * cache-position, detail-stream, stream-rate and record-event listener. The same instance is
 * therefore registered with several controllers in registerListeners and has to be removed from
 * each of them in unregisterListeners or onDestroy.
 */
@ContentView(R.layout.activity_cloud_play_back)
public class CloudPlayBackActivity extends BaseActivity
        implements TimeLineListener, ErrorCallback, XmSysEvent.OnDebugListener,
        OnXmRecordEventListener, XmSysDataDef.XmPlaybackPosCallback,OnGetDetailStreamListener,OnStreamRateListener {


    /**
     * Shown or hidden by the GL view's model-enable callback installed in initPlayView; it holds
     * the views that switch the GL model.
     */
    @ViewInject(R.id.play_model_ly)
    private FrameLayout modelContainer;
    /**
     * Captured from the inflated layout in initPlayView so onConfigurationChanged can put the
     * outer player container back when returning to portrait; landscapeLayoutParams is rebuilt as
     * full match-parent on each switch to landscape.
     */
    private RelativeLayout.LayoutParams portraitLayoutParams;
    private RelativeLayout.LayoutParams landscapeLayoutParams;

    /**
     * Its click listener is replaced on every showPasswordInput call, so a confirm tap goes to the
     * controller and mode of the most recent prompt.
     */
    @ViewInject(R.id.security_psw_sure)
    private ImageButton securityPswSure;
    @ViewInject(R.id.play_security_input)
    private EditText securityInput;
    @ViewInject(R.id.play_security_input_layout)
    private ViewGroup securityInputLayout;
    @ViewInject(R.id.iv_title_icon)
    private ImageView titleIcon;
    /**
     * Supplies the last touch time that onDisconnect uses to decide whether the user has been idle
     * long enough to leave the page.
     */
    @ViewInject(R.id.play_root_container)
    private PlayRootFrameLayout rootContainer;
    @ViewInject(R.id.fm_encryptionTip)
    private FrameLayout encryptionTip;
    @ViewInject(R.id.tv_encryption)
    private AutoScrollTextView encryptionText;




    @ViewInject(R.id.btn_play_model_switch)
    private ImageButton modelSwitchButton;

    @ViewInject(R.id.fl_main_streamrate)
    private LinearLayout streamRateLayout;

    private FragmentManager fragmentManager;
    private XmAccount account;
    private XmPlayCtrlFragment playCtrlFragment;
    private XmTimeLineFragment timeLineFragment;
    private IXmPlaybackCameraCtrl playbackCtrl;
    private IXmFilePlayCtrl filePlayCtrl;
    private IXmDecoderView glView;
    private NetUtil netUtil;
    /**
     * Read once from shared preferences in onCreate, defaulting to true; applyScreenBand pushes it
     * to the GL view after creation, after each rotation and after a record update for this
     * camera.
     */
    private boolean screenBandSwitch;
    private WifiStateBroadcastReciever wifiReceiver;
    /**
     * SSID at creation, replaced when WifiListener sees a different one; comparing against it is
     * how a switch to another network is detected.
     */
    private String lastSsid;
    private InfoDialog storagePermissionDialog;
    private InfoDialog wifiChangeDialog;
    /**
     * Set once the encryption banner has been shown, so later encrypted-stream reports do not show
     * it again for this activity instance.
     */
    boolean tipShown;
    HideTipTimer hideTipTimer;
    /**
     * Taken from the "ID" intent extra, 0 when absent, and used as the key for the device lookup,
     * its database record, permission checks and every playback start.
     */
    private int cameraId;
    private XmDevice device;
    /**
     * Local record for this camera. getDeviceName reads its name for owner type 3, and
     * dbChangeListener replaces it when the stored record changes.
     */
    private DbXmDevice dbDevice;
    private IDeviceDao deviceDao;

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
     * Recenters the GL view inside the player container after each global layout. In landscape it
     * fills the width. In portrait, when the outer container is wider than tall but less than
     * twice as wide as tall, the width becomes height minus one: 1080x720 gives 719, while
     * 1080x500 or a taller-than-wide container keeps match-parent. It returns early while the
     * container has not been measured yet.
     */
    private void adjustPlayerLayout() {
        if (playContainer.getWidth() <=0 || playContainer.getHeight() <=0) {
            return;
        }
        try {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View)glView).getLayoutParams();

            int gravity = lp.gravity;
            int oldWidth = lp.width;
            int oldHeight = lp.height;

            int newWidth;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                newWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                if (playContainerOuter.getWidth() > playContainerOuter.getHeight() && playContainerOuter.getWidth() < playContainerOuter.getHeight()*2) {
                    newWidth = playContainerOuter.getHeight()-1;
                } else {
                    newWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
            // Params are written only when something differs, because setLayoutParams and
            // requestLayout cause another global layout pass that calls this method again; the
            // comparison ends that loop once the values settle.
            if (Gravity.CENTER != lp.gravity || newWidth != lp.width || ViewGroup.LayoutParams.MATCH_PARENT != lp.height) {
                lp.gravity = Gravity.CENTER;
                lp.width = newWidth;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                ((View)glView).setLayoutParams(lp);
                playContainerOuter.requestLayout();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs orientation and title updates by message code: 100 locks portrait, 101 lets the sensor
     * decide the orientation again, and 102 restores the device name in the title unless the
     * decode-slow warning is showing, then refreshes the control fragment. The owning activity is
     * passed in as the first argument of handleMessage.
     */
    private static class PlayHandler extends WeakHandler<CloudPlayBackActivity> {

        PlayHandler(CloudPlayBackActivity owner) {

            super(owner);
        }

        @Override
        public void handleMessage(CloudPlayBackActivity acticity, Message msg) {
            switch (msg.what) {
                case 100:
                    acticity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 101:
                    acticity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case 102:
                    if (!acticity.decodeSlowFlag) {
                        acticity.setBarTitleText(acticity.getDeviceName());
                    }
                    acticity.playCtrlFragment.refresh();
            }
        }
    }

    /**
     * Most view updates from controller callbacks are posted here, together with the delayed 101
     * message that frees the orientation two seconds after a stream starts.
     */
    private Handler playHandler = new PlayHandler(this);

    /**
     * Builds the GL decoder view, adds it to playContainer at full size, binds the click ids and
     * installs the global layout listener that drives adjustPlayerLayout. onCreate runs it before
     * applyScreenBand and the edge-margin calls, which dereference glView.
     */
    private void initPlayView() {
        setBarTitleText(getDeviceName());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;

        glView = new XmGlView(this, null);
        findAndBindClick(R.id.btn_play_model_switch);
        findAndBindClick(R.id.play_model_ly);
        findAndBindClick(R.id.btn_calibrate);
        findAndBindClick(R.id.btn_ptzangel);
        findAndBindClick(R.id.ipc_calibrate_ly);
        findAndBindClick(R.id.btn_light);
        glView.setOnGLModelEnableListener(new OnGlModelEnableListener() {
            @Override
            public void onGlModelEnable(final boolean enable) {
                // The model-enable callback is posted to playHandler, so the container's
                // visibility changes on the handler's thread and not on whatever thread the GL
                // view reports from.
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (enable) {
                            modelContainer.setVisibility(View.VISIBLE);
                        } else {
                            modelContainer.setVisibility(View.INVISIBLE);
                        }
                    }
                });

            }
        });
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        playContainer.addView((View)glView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        playContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Saved before any rotation has changed the outer container, so these are the portrait
        // params from the layout file.
        portraitLayoutParams = (RelativeLayout.LayoutParams)playContainerOuter.getLayoutParams();
        landscapeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        findAndBindClick(R.id.play_capture_ly);
        findAndBindClick(R.id.btn_land_play_capture);


    }

    /**
     * Looks up the control and timeline fragments by tag first, so after the activity is recreated
     * the existing instances are reused instead of being added a second time; only missing ones
     * are added, in a single transaction. Camera id and listeners are set on the instances
     * directly, so they are wired whether the fragments are new or reused.
     */
    private void initFragments() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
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
        playCtrlFragment.setCaptureListener(new CaptureListenerImpl());
        playCtrlFragment.setRecordListener(new RecordListenerImpl());
        playCtrlFragment.setExitListener(new ExitListenerImpl());
    }

    /**
     * Shows the scrolling encryption banner once and starts HideTipTimer, which begins the scroll
     * on its second tick and hides the banner after its tenth.
     */
    private void showEncryptionTip() {
        if (!tipShown) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    encryptionText.setWindowManager(getWindowManager());
                    tipShown = true;
                    encryptionTip.setVisibility(View.VISIBLE);
                    hideTipTimer = new HideTipTimer();
                    hideTipTimer.start(1000,true);
                }
            });
        }
    }

    /**
     * Needs playbackCtrl, filePlayCtrl and deviceDao to be assigned, so onCreate calls it after
     * obtaining them. The manager-connection listener is added only for non-local accounts, and
     * unregisterListeners uses the same test so registration and removal stay paired.
     */
    private void registerListeners() {
        IXmSysEventDistributor ed = xmSystem.xmGetSysEventDistributor();
        ed.registerOnDevDeleteListener(sysEventListener);
        ed.registerOnDevRenameListener(sysEventListener);
        ed.registerOnPlayDisconnectListener(sysEventListener);
        ed.registerOnDebugListener(this);
        ed.registerOnRealPlayWanToLanListener(sysEventListener);
        ed.registerOnXmFFmpegDecodeErrListener(decodeErrListener);
        playbackCtrl.xmSetPlaybackCachePosListener(this);
        playbackCtrl.setOnGetDetailStreamListener(this);
        filePlayCtrl.setOnGetDetailStreamListener(this);
        playbackCtrl.registerOnStreamRateListener(this);
        playbackCtrl.reigsterOnXmRecordEventListener(this);
        filePlayCtrl.reigsterOnXmRecordEventListener(this);
        deviceDao.registerOnDbChangeListener(dbChangeListener);
        playbackCtrl.xmAddSecurityListener(securityListener);
        filePlayCtrl.registerFileReadListener(fileReadListener);
        if (null != account && !account.isLocal()) {
            xmSystem.registerOnMgrConnectChangeListener(mgrConnectListener);
        }
    }

    /**
     * The null checks on the controllers and the dao cover onDestroy after an onCreate that
     * returned early for a missing account or device, before these fields were set. Passing null
     * is how the single-slot cache-position and detail-stream listeners are removed.
     */
    private void unregisterListeners() {
        IXmSysEventDistributor ed = xmSystem.xmGetSysEventDistributor();
        ed.unregisterOnDevDeleteListener(sysEventListener);
        ed.unregisterOnDevRenameListener(sysEventListener);
        ed.unregisterOnPlayDisconnectListener(sysEventListener);
        ed.unregisterRealPlayWanToLanListener(sysEventListener);
        ed.unregisterOnXmFFmpegDecodeErrListener(decodeErrListener);
        ed.unregisterOnDebugListener(this);
        if (null != account && !account.isLocal()) {
            xmSystem.unregisterOnMgrConnectChangeListener(mgrConnectListener);
        }
        if (playbackCtrl != null) {
            playbackCtrl.xmSetPlaybackCachePosListener(null);
            playbackCtrl.unregisterOnStreamRateListener(this);
            playbackCtrl.unregisterOnXmRecordEventListener(this);
            playbackCtrl.xmRemoveSecurityListener(securityListener);
            playbackCtrl.setOnGetDetailStreamListener(null);
        }
        if (filePlayCtrl != null) {
            filePlayCtrl.unregisterFileReadListener(fileReadListener);
        }
        if (deviceDao != null) {
            deviceDao.unregisterOnDbChangeListener(dbChangeListener);
        }
    }

    // Stops a realplay or playback left running with the play id passed in the intent
    private void stopOtherPlayback() {
        IXmRealplayCameraCtrl realplayCtrl = xmSystem.xmGetRealplayController();
        // Realplay is checked first and only one of the two is stopped; a missing playid extra
        // gives 0.
        if (realplayCtrl.isPlaying()) {
            Logger2.log("checkIsOnRealPlay", "realplay:" + getIntent().getIntExtra("playid", 0));
            realplayCtrl.xmStop(getIntent().getIntExtra("playid", 0));
        } else if (playbackCtrl.isPlaying()) {
            Logger2.log("checkIsOnRealPlay", "playback:" + getIntent().getIntExtra("playid", 0));
            playbackCtrl.xmStop(getIntent().getIntExtra("playid", 0));
        }
    }

    /**
     * Completion of a snapshot from either controller. Both outcomes clear capturing so the next
     * capture can start. On success the path is toasted, added to the media store and sent in a
     * broadcast under camera_capture_path; on error a failure toast appears unless handleError
     * consumes it or the code is 500001.
     */
    private class CaptureCallback implements OnXmListener<String> {
        @Override
        public void onErr(XmErrInfo err) {
            capturing = false;
            if (!handleError(err.errId, err.errCode) && err.errCode != 500001L) {
                ToastUtils.showShort(getUiContext(), R.string.save_picture_failed);
            }
        }

        @Override
        public void onSuc(String s) {
            capturing = false;
            ToastUtils.showShort(getUiContext(), R.string.save_picture_success);
            MediaUtil.scanFile(getUiContext(), s);
            Intent intent = new Intent("com.SIGHTLIGHT.new_capture");
            intent.putExtra("camera_capture_path",s);
            sendBroadcast(intent);
        }
    }

    /**
     * Blocks a second capture while one is in progress; set just before the controller call and
     * cleared by CaptureCallback or when nothing is playing.
     */
    private boolean capturing = false;

    /**
     * Requests storage permission with code 109 when it is missing; otherwise writes a JPEG named
     * from the current time into the account's capture directory. The name joins year, month, day,
     * hour, minute and second with unit letters and no zero padding, and Time.month counts from
     * zero, hence the plus one. Stream playback wins over cloud file playback when both report
     * active; with neither playing the flag is reset and nothing is captured.
     */
    private void capture() {
        if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
            requestPermission(this, PermissionHelper.PermissionType.Storage, 109);
        } else {
            if (capturing) {
                return;
            }
            Time t = new Time();
            t.setToNow();
            int year = t.year;
            int month = t.month + 1;
            int date = t.monthDay;
            int hour = t.hour;
            int min = t.minute;
            int sec = t.second;
            String filename = year + "y"
                    + month + "M"
                    + date + "d" + hour + "h" + min + "m" + sec
                    + "s.jpg";
            XmAccount account = xmSystem.xmGetCurAccount();
            if (account != null){
                String captureDir = CacheDirUtil.getCaptureDir(account.getmUsername());
                capturing = true;
                Logger2.log("PlaySem","------mRealplayCtrl.isPlaying()6--------");

                if (playbackCtrl.isPlaying()) {
                    playbackCtrl.xmCapture(captureDir, filename, new CaptureCallback());
                } else if (filePlayCtrl.isCloudFileplaying()) {
                    filePlayCtrl.xmCapture(captureDir, filename, new CaptureCallback());
                } else {
                    capturing = false;
                }
            }
        }
    }

    /**
     * True from any security or file-read event other than type 0 until a type 0 event arrives;
     * RecordListenerImpl refuses to record while it is set.
     */
    private boolean securityActive = false;

    /**
     * The only caller of handleSecurityEvent, passing inPlay as false, so a type 2 event from here
     * always picks the default-password hint.
     */
    private OnSecurityListener securityListener = new OnSecurityListener() {
        @Override
        public void onSecurityNotify(XmSecurityEvent e) {
            handleSecurityEvent(playbackCtrl, e, false);
        }
    };

    private OnXmFileReadListener fileReadListener = new OnXmFileReadListener() {
        @Override
        public void onFileReadEvent(XmFileReadEvent e) {
            handleFileReadEvent(filePlayCtrl, e);
        }
    };

    /**
     * Built on first use and reused afterwards. It has no cancel button and outside touches do not
     * close it; confirming leaves the page.
     */
    private void showWifiChangedDialog() {
        if (wifiChangeDialog == null) {
            wifiChangeDialog = new InfoDialog(this);
            wifiChangeDialog.hideCancelButton();
            wifiChangeDialog.setCanceledOnTouchOutside(false);
            wifiChangeDialog.setContentText(R.string.wifi_state_change_when_play);
            wifiChangeDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener(){
                @Override
                public void onConfirm() {
                    exitPage();
                }
            } );

        }
        wifiChangeDialog.show();
    }

    /**
     * Applies the preference value held in screenBandSwitch, not a field of dbDevice.
     */
    private void applyScreenBand() {
        glView.setScreenBandEnabled(screenBandSwitch);
    }

    /**
     * Exit requested by the control fragment; unlike exitPage, it goes on to GotoUnionActivity
     * once playback has stopped.
     */
    private class ExitListenerImpl implements ExitListener {
        @Override
        public void onExit() {
            exitPlayback(true);
        }
    }

    private void exitPage() {
        exitPlayback(false);
    }

    /**
     * Registered only for non-local accounts; it stores each reported manager connection state in
     * mgrConnected.
     */
    private class MgrConnectListener implements OnXmMgrConnectStateChangeListener {
        @Override
        public void onChange(final boolean isConnected) {
            mgrConnected = isConnected;
            Logger2.log("MGRSTATE","--playactivity--onChange-- "+isConnected);
        }
    }
    private MgrConnectListener mgrConnectListener = new MgrConnectListener();

    /**
     * Works with either controller through the record interface and does nothing unless it is
     * recording. A non-cancellable loading dialog covers the asynchronous stop. Error code 600012
     * gives the too-short toast and a capture-state refresh; success announces the saved path by
     * broadcast, refreshes the fragment and media-scans the file. stopPlayback,
     * onRecordFormatChange and the record toggle all route through here.
     */
    private void stopRecordIfStarted(INordaRenRecordCtrl playCtrl) {
        Logger2.log("RecordFormat","------stopRecordIfStarted----  "+playCtrl.isRecording());
        if (playCtrl.isRecording()) {
            showLoadingWithoutCancel();
            playCtrl.xmStopRecord(new OnXmListener<String>() {
                @Override
                public void onErr(XmErrInfo err) {
                    hideLoading();
                    // handleError in this class returns false, so the error-code check below
                    // always runs.
                    if (!handleError(err.errId, err.errCode)) {
                        if (err.errCode == 600012L) {
                            ToastUtils.showShort(CloudPlayBackActivity.this, R.string.recording_time_is_too_short);
                            playHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playCtrlFragment.refreshCaptureState();
                                }
                            });
                        }
                    }
                }
                @Override
                public void onSuc(final String path) {
                    hideLoading();
                    ToastUtils.showShort(CloudPlayBackActivity.this, R.string.save_video_success);
                    // The broadcast, fragment refresh and media scan are posted to playHandler so
                    // the fragment is touched from the handler's thread.
                    playHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("com.SIGHTLIGHT.new_capture");
                            intent.putExtra("camera_capture_path",path);
                            sendBroadcast(intent);
                            playCtrlFragment.refreshCaptureState();
                            MediaUtil.scanFile(getUiContext(), path);
                        }
                    });
                }
            });
        }
    }

    /**
     * Maps a stream controller security event onto the password prompt. When the prompt is hidden,
     * a runnable on playHandler shows it with a type-specific hint and mode. When it is already
     * visible with a different hint, only the hint changes through showHint, and the typed text
     * and confirm binding stay as they were. Type 0 clears securityActive and hides the prompt;
     * any other type leaves securityActive set.
     */
    private void handleSecurityEvent(final INordaRenCtrl playCtrl, XmSecurityEvent e, final boolean inPlay) {
        int type = e.getmEventType();
        int strId = 0;

        securityActive = true;
        if (type == 2) {
            if (securityInputLayout.getVisibility() != View.VISIBLE) {
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Type 2 opens the prompt in owner-account mode, so confirming calls
                        // setOwnerAccount with the camera id instead of setSecurityPsw.
                        if (inPlay && !account.isLocal())
                            showPasswordInput(playCtrl, R.string.decryption_fail, true);
                        else
                            showPasswordInput(playCtrl, R.string.play_file_default_psw_err, true);
                    }
                });
            } else if (!securityInput.getHint().equals(getString(R.string.play_file_default_psw_err))) {
                // With the prompt already visible, the hint is replaced unless it currently shows
                // the default-password message.
                if (inPlay && !account.isLocal())
                    strId = R.string.decryption_fail;
                else
                    strId = R.string.play_file_default_psw_err;
            }
        } else if (type == 3) {
            if (securityInputLayout.getVisibility() != View.VISIBLE) {
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPasswordInput(playCtrl, R.string.device_encryption_enter_psw, false);
                    }
                });
            } else if (!securityInput.getHint().equals(getString(R.string.device_encryption_enter_psw))) {
                strId = R.string.device_encryption_enter_psw;
            }
        } else if (type == 4) {
            if (securityInputLayout.getVisibility() != View.VISIBLE) {
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPasswordInput(playCtrl, R.string.incorrect_password, false);
                    }
                });
            } else if (!securityInput.getHint().equals(getString(R.string.incorrect_password))) {
                strId = R.string.incorrect_password;
            }
        } else if (type == 0) {
            // Cleared before the visibility check, so recording is allowed again even when the
            // prompt was never shown.
            securityActive = false;
            if (securityInputLayout.getVisibility() == View.VISIBLE) {
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (securityInputLayout != null)
                            securityInputLayout.setVisibility(View.GONE);
                    }
                });
            }
            return;
        }
        if (strId != 0) {
            showHint(strId);
        }
    }

    /**
     * File-play counterpart of handleSecurityEvent, with event types 6, 7 and 8 taking the place
     * of 2, 3 and 4. Type 6 picks its hint only from whether the account is local and opens the
     * prompt in owner-account mode. It shares securityActive and the single prompt with the stream
     * path, so the latest event from either controller decides what the prompt shows.
     */
    private void handleFileReadEvent(final IXmFilePlayCtrl ctrl, XmFileReadEvent e) {
        int type = e.getmEventType();
        int strId = 0;

        securityActive = true;
        if (type == 6) {
            if (securityInputLayout.getVisibility() != View.VISIBLE) {
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!account.isLocal())
                            showPasswordInput(ctrl, R.string.decryption_fail, true);
                        else
                            showPasswordInput(ctrl, R.string.play_file_default_psw_err, true);
                    }
                });
            } else if (!securityInput.getHint().equals(getString(R.string.play_file_default_psw_err))) {
                if (!account.isLocal())
                    strId = R.string.decryption_fail;
                else
                    strId = R.string.play_file_default_psw_err;
            }
        } else if (type == 7) {
            if (securityInputLayout.getVisibility() != View.VISIBLE) {
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPasswordInput(ctrl, R.string.device_encryption_enter_psw, false);
                    }
                });
            } else if (!securityInput.getHint().equals(getString(R.string.device_encryption_enter_psw))) {
                strId = R.string.device_encryption_enter_psw;
            }
        } else if (type == 8) {
            if (securityInputLayout.getVisibility() != View.VISIBLE) {
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPasswordInput(ctrl, R.string.incorrect_password, false);
                    }
                });
            } else if (!securityInput.getHint().equals(getString(R.string.incorrect_password))) {
                strId = R.string.incorrect_password;
            }
        } else if (type == 0) {
            securityActive = false;
            if (securityInputLayout.getVisibility() == View.VISIBLE) {
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (securityInputLayout != null)
                            securityInputLayout.setVisibility(View.GONE);
                    }
                });
            }
            return;
        }
        if (strId != 0) {
            showHint(strId);
        }
    }

    /**
     * Set before each playback start; the first detail-stream report of type 0 clears it and
     * schedules the orientation unlock, so later type 0 reports do not schedule it again.
     */
    private boolean waitingStreamFlag = false;
    /**
     * Must run on the UI thread. Callers reach it through playHandler. It shows the prompt with an
     * empty field and rebinds the confirm button to this ctrl and mode, replacing any earlier
     * binding.
     */
    private void showPasswordInput(final IXmSecurityPlayCtrl ctrl, final int stringId, final boolean isOwnerAccountErr) {
        securityInputLayout.setVisibility(View.VISIBLE);
        securityInput.setHint(stringId);
        securityInput.setText("");

        securityPswSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String psw = securityInput.getText().toString();
                // An invalid format only shows a toast; the prompt stays open with the typed text
                // and the controller is not called.
                if (!isPasswordValid(psw)) {
                    ToastUtils.showShort(getUiContext(), R.string.psw_format_error);
                    return;
                }
                if (!isOwnerAccountErr)
                    ctrl.setSecurityPsw(psw);
                else
                    ctrl.setOwnerAccount(cameraId, psw);
                hideKeyboard(securityInput);
                securityInputLayout.setVisibility(View.GONE);
            }
        });
    }

    private boolean isPasswordValid(String psw) {
        return StringUtil.isPasswordValid(psw);
    }

    /**
     * Changes only the hint. It is posted to playHandler like the other prompt updates, so it runs
     * after any pending runnable that shows the prompt.
     */
    private void showHint(final int stringId) {
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                securityInput.setHint(stringId);
            }
        });
    }

    /**
     * exiting and userCancelled are set by exitPlayback, and userCancelled also by the loading
     * dialog's back key; the guards in the timeline callbacks and in the start callbacks read them
     * to drop new work.
     */
    private boolean exiting = false;
    /**
     * Set on the first decode error and never reset in this class; while it is set, name and
     * position updates to the title are skipped so the red warning stays visible.
     */
    private boolean decodeSlowFlag = false;
    private boolean userCancelled = false;

    /**
     * Stops the timeline, shows a non-cancellable loading dialog, then runs stopPlayback from a
     * runnable on looperHandler. Afterwards it either posts to handler the start of
     * GotoUnionActivity with the camera id, or finishes with the exit animation. Setting the flags
     * first means a start that succeeds meanwhile stops its new session in onSuc.
     */
    private void exitPlayback(boolean isTo360Union) {
        exiting = true;
        userCancelled = true;
        if (timeLineFragment != null) {
            timeLineFragment.stopTimeLine();
        }
        showLoadingWithoutCancel();
        AppLog.log("==V2DevicePlayActivity onBackPress");
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                AppLog.log("==V2DevicePlayActivity finish post isTo360Union:{}", isTo360Union);
                Logger2.log("StopReal", " cameraStop onBackPress " + hashCode());
                stopPlayback();
                hideLoading();
                if (isTo360Union) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent it = new Intent(CloudPlayBackActivity.this, GotoUnionActivity.class);
                            it.putExtra("device_camera_id", cameraId);
                            startActivity(it);
                            finish();
                            applyEnterAnim();
                        }
                    });
                } else {
                    finish();
                    applyExitAnim();
                }
            }
        });
    }

    private boolean mgrConnected = true;
    /**
     * Starts stream playback of one remote file at a position and retries on failure through
     * looperHandler until it succeeds, is cancelled or gives up. It runs while playLock is held
     * and releases it exactly once on each terminal path: already playing, no network, cancel or
     * manager loss, error 500001, the offline limit, or success. A scheduled retry keeps the
     * permit held.
     */
    private void startPlayback(final XmRemoteFile xmRemoteFile, final int start) {
        // Taken before the request so the retry delay is measured from the start of this attempt.
        long curTime = System.currentTimeMillis();
        if (playbackCtrl.isPlaying()) {
            closeLoadingDialog(backKeyListener);
            LoginTracker.finishAction(ActionType.Playback, true, new LogParam("log", "#mPlaybackCtrl.isPlaying!! end play"));
            playLock.release();
        } else if (!netUtil.isNetworkAvailable()) {
            closeLoadingDialog(backKeyListener);
            ToastUtils.showShort(getUiContext(), R.string.your_phone_have_no_net);
            LoginTracker.finishAction(ActionType.Playback, true, new LogParam("log", "#no network valid!! end play"));
            exitPage();
            playLock.release();
        } else {
            playbackCtrl.xmStartPlayback(glView, cameraId, xmRemoteFile, start, new OnXmListener<Integer>() {

                @Override
                public void onErr(final XmErrInfo errInfo) {
                    LoginTracker.updateAction(ActionType.Playback, new LogParam("errcode", "" + errInfo.errCode));
                    // A back press on the loading dialog or a lost manager connection ends the
                    // attempt and leaves the page instead of retrying.
                    if (userCancelled || !xmSystem.isXmMgrConnected()) {
                        if (!xmSystem.isXmMgrConnected()) {
                            ToastUtils.showShort(getUiContext(), R.string.communication_failed);
                        }
                        closeLoadingDialog(backKeyListener);
                        exitPage();
                        LoginTracker.finishAction(ActionType.Playback, true, new LogParam("log", "#mbCalcelStartCamera：" + userCancelled
                                + "isMgrConnected:" + xmSystem.isXmMgrConnected() + " end play"));
                        playLock.release();
                    } else {
                        if (errInfo.errCode == 500001L) {
                            AppLog.log("====deviceplayActivity realPlayback ERR_NO_TASK_ALREADY_RUNNING==");
                            closeLoadingDialog(backKeyListener);
                            timeLineFragment.setControlsEnabled(true);
                            LoginTracker.finishAction(ActionType.Playback, true, new LogParam("log", "XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING!! end play"));
                            playLock.release();
                            return;
                        }
                        // Offline errors are counted across retries since onFileSeek last reset
                        // the count to 0. After four such errors the counter holds 4, so the fifth
                        // gives up, shows the offline toast and leaves the page.
                        if (errInfo.errCode == 12005L) {
                            if (noDeviceRetryCount > 3) {
                                ToastUtils.showShort(getUiContext(), R.string.camera_is_not_online);
                                closeLoadingDialog(backKeyListener);
                                AppLog.log("xmStartPlayback ERR_NO_DEVICE_OFFLINE");
                                exitPage();

                                LoginTracker.finishAction(ActionType.Playback, true, new LogParam("log", "XmErrInfo.ERR_NO_DEVICE_OFFLINE!! end play"));
                                playLock.release();
                                return;
                            }
                            noDeviceRetryCount++;
                        }

                        Runnable nextTry = new Runnable() {
                            @Override
                            public void run() {
                                startPlayback(xmRemoteFile, start);
                            }
                        };
                        long curtime2 = System.currentTimeMillis();
                        long interval = curtime2 - curTime;
                        // Keeps attempts about a second apart: an error 300 ms after the request
                        // retries after 700 ms, while one arriving after 1500 ms retries after 100
                        // ms.
                        final long delay = interval < 1000 ? 1000 - interval : 100;
                        looperHandler.postDelayed(nextTry, delay);
                    }
                }

                @Override
                public void onSuc(final Integer playId) {
                    // A success that arrives after the page started closing stops the new session
                    // at once, so no stream keeps running behind a finishing activity.
                    if (isDestroyed || exiting) {
                        playbackCtrl.xmStop(playId);
                        playLock.release();
                        return;
                    }
                    LoginTracker.updateAction(ActionType.Playback, new LogParam("playsuc", ""));

                    resetStreamRate();
                    closeLoadingDialog(backKeyListener);
                    playHandler.sendEmptyMessageDelayed(101, 2000);
                    timeLineFragment.setControlsEnabled(true);
                    timeLineFragment.setPlaying(true);
                    timeLineFragment.setModeText(R.string.playback);
                    playHandler.sendEmptyMessage(102);
                    // Stored for stopPlayback and for onFileSelected, which continues this session
                    // instead of starting a new one.
                    mPlayId = playId;
                    playHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            streamRateLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    playLock.release();
                }
            });
        }
    }

    /**
     * A back press on the loading dialog only marks userCancelled. A later start error then exits
     * instead of retrying, while a success is still kept, because onSuc checks only isDestroyed
     * and exiting.
     */
    private class BackKeyListener implements KeyDialog.OnBackKeyListener {
        @Override
        public void onBackKey(KeyDialog keyDialog) {
            AppLog.log("====deviceplayActivity==onBackKeyPress==");
            Logger2.log("PlayIpc","====deviceplayActivity==onBackKeyPress==");
            userCancelled = true;
        }
    }
    private BackKeyListener backKeyListener = new BackKeyListener();

    /**
     * -1 until the first successful start.
     */
    private int mPlayId = -1;
    /**
     * One permit: the timeline callbacks take it with tryAcquire and return when another start or
     * continue is still in flight, so rapid seeks are dropped rather than queued.
     */
    Semaphore playLock = new Semaphore(1);
    private int noDeviceRetryCount = 0;
    /**
     * Synchronized because it is reached both directly from callbacks and from a runnable on
     * looperHandler in exitPlayback. Recording is asked to stop before the stream is stopped.
     * Whatever was playing, it then locks portrait with message 100, resets the timeline and rate
     * averages, and posts zero rate text and a hidden password prompt. The null check lets
     * onDestroy call it after an early onCreate exit.
     */
    private synchronized void stopPlayback() {
        if (playbackCtrl != null) {
            if (playbackCtrl.isPlaying()) {
                stopRecordIfStarted(playbackCtrl);
                boolean isSuc = playbackCtrl.xmStop(mPlayId);
                LoginTracker.finishAction(ActionType.Playback, isSuc);
                if (isSuc) {
                    if (null != timeLineFragment) {
                        timeLineFragment.setPlaying(false);
                    }
                }
            }
            if (filePlayCtrl.isCloudFileplaying()) {
                stopRecordIfStarted(filePlayCtrl);
                // For cloud file playback the timeline is told it is no longer playing only while
                // it reports itself busy.
                if (null != timeLineFragment && timeLineFragment.isTimeLineBusy()) {
                    timeLineFragment.setPlaying(false);
                }
            }
            playHandler.sendEmptyMessage(100);
            if (timeLineFragment != null) {
                timeLineFragment.reset();
            }
            resetStreamRate();
            playHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainStreamRateText.setText("0KB/s");
                    audioStreamRateText.setText("0KB/s");
                    if (securityInputLayout != null)
                        securityInputLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Timeline request to stop playback; unlike exitPage it does not close the page.
     */
    @Override
    public void onStopPlay() {
        stopPlayback();
    }

    /**
     * Both capture views check storage first: when AppFlags reports storage as denied the settings
     * dialog opens, otherwise permission is requested with code 100, and capture runs only when
     * permission is already granted. Both model-switch views step the GL model, and the bar back
     * button leaves the page.
     */
    @Override
    protected void onViewClick(int id) {
        super.onViewClick(id);
        switch (id) {
            case R.id.play_capture_ly:
            case R.id.btn_land_play_capture:
                if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
                    if (AppFlags.isStorageDenied()) {
                        showStoragePermissionDialog();
                    } else {
                        requestPermission(this, PermissionHelper.PermissionType.Storage, 100);
                    }
                } else {
                    capture();
                }
                break;
            case R.id.play_model_ly:
            case R.id.btn_play_model_switch:
                Logger2.log("Capture","play_model_ly");
                sWitchModelFunction(modelSwitchButton);
                break;
            case R.id.btn_bar_back:
                exitPage();
                break;
            default:
                break;
        }
    }

    /**
     * Posted to handler; it changes visibility only when the icon is showing.
     */
    private void hideLockIcon() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (titleIcon.getVisibility() == View.VISIBLE) {
                    titleIcon.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The lock drawable and white tint are applied only when switching from hidden, so repeated
     * encrypted reports do no extra work.
     */
    private void showLockIcon() {
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                if (titleIcon.getVisibility() != View.VISIBLE) {
                    titleIcon.setVisibility(View.VISIBLE);
                    titleIcon.setImageResource(R.drawable.encryption_lock);
                    titleIcon.setColorFilter(getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_IN);
                }
            }
        });
    }


    @Override
    public void onDebug(XmSysEvent.XmSysDebugEventInfo xSysEventInfo) {

    }

    /**
     * Reports every error as unhandled, so the callers in this class go on to their own toasts or
     * error-code checks.
     */
    @Override
    public boolean handleError(int errId, int errCode) {
        return false;
    }

    /**
     * Reacts to changes from the receiver registered in onCreate. Wifi turned off, when netUtil
     * confirms it is disabled, or connectivity moving to a different SSID both show the dialog
     * whose confirm leaves the page; lastSsid is updated on handler just before the dialog shows.
     */
    class WifiListener implements WifiStateBroadcastReciever.OnWifiStateListener {

        @Override
        public void onWifiEnableChanged(boolean isEnable) {
            if (!isEnable && !netUtil.isWifiEnabled()) {
                Logger2.log("onWifiEnableChanged","onWifiEnableChanged");

                AppLog.log("==onWifiEnableChanged");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showWifiChangedDialog();
                    }
                });
            }
        }

        @Override
        public void onWifiConnectivityChanged(boolean connected) {
            if (!netUtil.getCurrentSsid().equals(lastSsid)) {
                Logger2.log("onWifiConnectivityChanged","==onWifiEnableChanged changewifi");
                AppLog.log("==onWifiEnableChanged changewifi");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lastSsid = netUtil.getCurrentSsid();
                        showWifiChangedDialog();
                    }
                });
            }
        }
    }

    /**
     * Starts playback of a list of files through the timeline fragment. It returns without acting
     * while the page is closing, after a cancel, without a manager connection, while the
     * controller is processing, or when another start holds playLock. Both outcomes of the
     * timeline start release the permit.
     */
    @Override
    public void onPlayFileList(List<XmRemoteFile> list) {
        if (isDestroyed || exiting || userCancelled || !xmSystem.isXmMgrConnected()) {
            return;
        }
        if (playbackCtrl.isPlayProcessing()) {
            return;
        }
        if (!playLock.tryAcquire()) {
            return;
        }
        stopPlayback();
        AppLog.log("====deviceplayActivity==onPlayback===");
        if (null != device) {
            LoginTracker.beginAction(ActionType.CloudPlayback,
                    new LogParam("cameraid", "" + device.getmCameraId()),
                    new LogParam("mac", "" + device.getmUuid()),
                    new LogParam("name", "" + device.getmName()),
                    new LogParam("filelen", "" + list.size()),
                    new LogParam("username", account == null ? "" : account.getmUsername()),
                    new LogParam("userid", account == null ? "-1" : "" + account.getmUserId()),
                    new LogParam("countryCode", xmSystem.xmGetUserLoginCountry())
            );
        }
        waitingStreamFlag = true;
        timeLineFragment.startPlaybackList(list, glView, cameraId, new OnXmSimpleListener(){

            @Override
            public void onErr(XmErrInfo err) {
                playLock.release();
            }

            // A list start also schedules the orientation unlock and the title refresh. It hides
            // the rate panel, which only startPlayback makes visible.
            @Override
            public void onSuc() {
                playHandler.sendEmptyMessageDelayed(101, 2000);
                playHandler.sendEmptyMessage(102);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        streamRateLayout.setVisibility(View.INVISIBLE);
                    }
                });
                playLock.release();
            }
        });
    }

    /**
     * Continues the current session, identified by mPlayId, at a new file and position instead of
     * restarting, after also checking playback permission for this camera. On error the permit is
     * released before falling back to onFileSeek, which has to acquire it again for a full
     * restart.
     */
    @Override
    public void onFileSelected(final XmRemoteFile file, final int position) {
        if (isDestroyed || exiting || userCancelled || !xmSystem.isXmMgrConnected()) {
            return;
        }
        if (playbackCtrl.isPlayProcessing()) {
            return;
        }
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
            ToastUtils.showShort(this, R.string.you_do_not_have_this_permission);
            return;
        }
        if (!playLock.tryAcquire()) {
            return;
        }
        timeLineFragment.setControlsEnabled(false);
        showLoadingDialog(backKeyListener);

        Logger2.log("ContinuePlayback","==xmContinewPlayback begin======");
        playbackCtrl.xmContinewPlayback(mPlayId,file,position, new OnXmListener<Integer>() {
            @Override
            public void onErr(XmErrInfo err) {
                Logger2.log("ContinuePlayback","==xmContinewPlayback onErr:"+err.errCode);
                playLock.release();
                timeLineFragment.setControlsEnabled(true);
                hideLoading();
                onFileSeek(file,position);
            }

            @Override
            public void onSuc(Integer play) {
                Logger2.log("ContinuePlayback","==xmContinewPlayback onSuc:"+play);
                playLock.release();
                timeLineFragment.setControlsEnabled(true);
                hideLoading();
            }
        });
    }


    /**
     * Zeroes both histories and both counters so the next onStreamRate average starts from its
     * first sample instead of mixing in rates from the previous session.
     */
    public void resetStreamRate() {
        for (int i = 0; i < rateHistoryFirst.length; i++) {
            rateHistoryFirst[i] = 0;
            rateHistorySecond[i] = 0;
        }
        rateSampleCount = 0;
        rateSampleIndex = 0;
    }
    /**
     * Full restart at a file and position. After the same guards and permission check as
     * onFileSelected it takes playLock, disables the timeline controls, stops any current
     * playback, resets the offline retry count and opens a new analytics action, then calls
     * startPlayback, which is responsible for releasing the permit.
     */
    @Override
    public synchronized void onFileSeek(final XmRemoteFile file, final int position) {
        if (isDestroyed || exiting || userCancelled || !xmSystem.isXmMgrConnected()) {
            return;
        }
        if (playbackCtrl.isPlayProcessing()) {
            return;
        }
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
            ToastUtils.showShort(this, R.string.you_do_not_have_this_permission);
            return;
        }
        if (!playLock.tryAcquire()) {
            return;
        }
        timeLineFragment.setControlsEnabled(false);
        stopPlayback();
        userCancelled = false;
        AppLog.log("====deviceplayActivity==onPlayback===");
        showLoadingDialog(backKeyListener);
        noDeviceRetryCount = 0;
        if (null != device) {
            LoginTracker.beginAction(ActionType.Playback,
                    new LogParam("cameraid", "" + device.getmCameraId()),
                    new LogParam("mac", "" + device.getmUuid()),
                    new LogParam("name", "" + device.getmName()),
                    new LogParam("filename", file.getFileName()),
                    new LogParam("filelen", "" + file.getFileSize()),
                    new LogParam("playpos", "" + position),
                    new LogParam("username", account == null ? "" : account.getmUsername()),
                    new LogParam("userid", account == null ? "-1" : "" + account.getmUserId()),
                    new LogParam("countryCode", xmSystem.xmGetUserLoginCountry())
            );
        }
        waitingStreamFlag = true;
        startPlayback(file, position);
    }

    @Override
    public void onTimeLineHidden() {

    }

    /**
     * Stops playback and restores the title with message 102, unless the page is closing,
     * cancelled or without a manager connection.
     */
    @Override
    public void onPlaybackStopped() {
        if (isDestroyed || exiting || userCancelled || !xmSystem.isXmMgrConnected()) {
            return;
        }
        stopPlayback();
        playHandler.sendEmptyMessage(102);
    }

    /**
     * Adds a back press to the base behaviour, so a background broadcast also runs this activity's
     * back handling.
     */
    @Override
    protected void sendAppBackgroundBroadcast() {
        super.sendAppBackgroundBroadcast();
        Logger2.log("PlayAc","======");
        onBackPressed();
    }
    /**
     * Only request code 1 is acted on here: result codes 1001 and 1002 leave the page. Every
     * result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 1001:
                    case 1002:
                        exitPage();
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Landscape hides the title, timeline and controls, stretches the outer player to fill the
     * window and shows the capture overlay; portrait restores the saved params and views.
     * setFullScreen gets false for landscape and true for portrait. The screen band setting is
     * reapplied after super.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            titleBar.setVisibility(View.GONE);
            timeLineContainer.setVisibility(View.GONE);
            ctrlContainer.setVisibility(View.GONE);
            landscapeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            playContainerOuter.setLayoutParams(landscapeLayoutParams);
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
        applyScreenBand();
    }

    /**
     * Finishes early when there is no current account or no device for the camera id, so onDestroy
     * has to cope with fields left unset. Order matters here: views are injected before use,
     * controllers are obtained before stopOtherPlayback and registerListeners, and initPlayView
     * creates glView before applyScreenBand and the edge-margin calls. Device type 2 gets no edge
     * margin, every other type 25 dp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = xmSystem.xmGetCurAccount();
        if (null == account) {
            Logger2.log("relocate","----mCurAccount==null--- ");
            finish();
            return;
        }
        wifiReceiver = new WifiStateBroadcastReciever(this);
        wifiReceiver.setOnWifiStateListener(new WifiListener());
        wifiReceiver.register();
        Logger2.log("StopReal", " onCreateonCreate " + hashCode());

        Logger2.log("PlayBug","-----### playactivity oncreate");
        resetLooper();
        netUtil = new NetUtil(this);
        lastSsid = netUtil.getCurrentSsid();

        ViewUtils.inject(this);
        cameraId = getIntent().getIntExtra("ID",0);
        screenBandSwitch = sharedPreferences.getBoolean("screen_band_switch", true);
        device = xmSystem.xmFindDevice(cameraId);
        deviceDao = DaoProvider.getDeviceDao(this);
        account = xmSystem.xmGetCurAccount();

        if(account==null || device==null) {
            Logger2.log("relocate","----mCurAccount==null--- mCameraId:"+cameraId);
            finish();
            return;
        } else {
            dbDevice = deviceDao.queryByKey(account.getmUserId(), cameraId);
            if (dbDevice == null) {
                // When no record is stored, a default is built in memory with screen band on;
                // nothing in this method inserts it.
                dbDevice = new DbXmDevice(account.getmUserId(), cameraId, "", 1);
                dbDevice.setScreenBand(true);
            }
        }
        fragmentManager = getSupportFragmentManager();
        playbackCtrl = xmSystem.xmGetPlaybackController();
        filePlayCtrl = xmSystem.xmGetFilePlayController();
        filePlayCtrl.setCurCameraId(cameraId);
        AppLog.log("==V2CloudPlayActivity onCreate " + hashCode() + " savedInstanceState " +
                savedInstanceState + " mPlaybackCtrl " + playbackCtrl.isPlaying());
        stopOtherPlayback();
        initPlayView();
        initFragments();
        registerErrorCallback(this);
        registerListeners();
        applyScreenBand();
        keepScreenOn();

        if (device.getmDevType() == 2) {
            glView.setEdgeMargin(0);
        } else {
            glView.setEdgeMargin(DisplayUtil.dpToPx(getUiContext(), 25.0F));
        }
        glView.setPTZPanoEnable(false);
        ToastUtils.showLong(this, R.string.scroll_time_to_play);
    }

    /**
     * Each tick is posted to handler, so tickCount only changes there. Scrolling starts on the
     * second tick; on the eleventh, the first above 10, scrolling stops, the banner hides and the
     * timer cancels itself.
     */
    private class HideTipTimer extends DelayedTask {

        int tickCount;

        public HideTipTimer() {
            super(true);
        }

        @Override public void onTick() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tickCount++;
                    if (tickCount==2) {
                        encryptionText.startScroll();
                    }
                    if (tickCount>10) {
                        encryptionText.stopScroll();
                        encryptionTip.setVisibility(View.GONE);
                        cancel();
                    }
                }
            });
        }
    };

    /**
     * Deleting this camera's record leaves the page. An update for it replaces dbDevice, so
     * getDeviceName sees the new name, and reapplies the screen band preference; updates arriving
     * before glView exists are ignored.
     */
    IDeviceDao.OnDevDbChangeListener dbChangeListener = new IDeviceDao.OnDevDbChangeListener() {
        @Override
        public void onDbInsert(DbXmDevice device) {

        }

        @Override
        public void onDbDelete(DbXmDevice device) {
            if (device.getCameraId() == cameraId) {
                exitPage();
            }
        }

        @Override
        public void onDbUpdate(DbXmDevice device) {
            if (device.getCameraId() != cameraId || null==glView) {
                return;
            }
            dbDevice = device;
            applyScreenBand();
        }
    };

    /**
     * One instance handles device delete, rename, stream disconnect and WAN-to-LAN events for this
     * page; delete and rename act only on the matching camera id.
     */
    private class SysEventListener implements
            XmSysEvent.OnDevDeleteListener,
            XmSysEvent.OnDevRenameListener,
            XmSysEvent.OnPlayDisconnectListener,
            XmSysEvent.OnRealPlayWanToLanListener {

        // 设备删除事件
        @Override
        public void onDevDelete(int cameraId) {
            if (cameraId == CloudPlayBackActivity.this.cameraId) {
                exitPage();
            }
        }

        // 设备重命名事件
        @Override
        public void onDevRename(final XmRenameDev xmRenameDev) {
            if (xmRenameDev.getCameraId() == cameraId) {
                // The shared device object is renamed so getDeviceName returns the new name; the
                // title follows unless the decode warning is showing.
                device.setmName(xmRenameDev.getNewName());
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!decodeSlowFlag) {
                            setBarTitleText(getDeviceName());
                        }
                    }
                });
            }
        }

        //码流超时断开
        @Override
        public void onDisconnect() {
            // Decides what to do when the stream times out. A destroyed activity, or no touch on
            // the root container for more than 299000 ms, leaves the page. Otherwise playback
            // stops and the timeline controls are disabled, except when the controller is no
            // longer playing or the user is dragging the timeline, in which case nothing changes.
            boolean stopToReal = true;
            long lastTouch = System.currentTimeMillis() - rootContainer.getLastTouchTime();
            LoginTracker.updateAction(ActionType.Playback, new LogParam("log", "#onDisconnect stream"));
            LoginTracker.updateAction(ActionType.Realplay, new LogParam("log", "#onDisconnect stream"));
            if (isActivityDestroyed()){
                exitPage();
            } else {
                if (lastTouch > 299000) {
                    Logger2.log("Disconnect","==========Disconnect====onBackPress===");
                    exitPage();
                } else {
                    AppLog.log("====cloudplayactivity==onDisconnect===mPlaybackCtrl.isPlaying:{} mPlaybackCtrl.isPlayProcessing:{}", playbackCtrl.isPlaying(), playbackCtrl.isPlayProcessing());
                    if (!playbackCtrl.isPlaying() || timeLineFragment.isDragging()) {
                        stopToReal = false;
                    }
                    AppLog.log("====deviceplayActivity==onDisconnect===stopToReal:" + stopToReal);
                    if (stopToReal) {
                        timeLineFragment.setControlsEnabled(false);
                        stopPlayback();
                    }
                }
            }
        }

        @Override
        public void onWanToLan() {
            // Closes playback audio, then refreshes the title and controls through message 102.
            playbackCtrl.closePlayAudio();
            playHandler.sendEmptyMessage(102);
            LoginTracker.updateAction(ActionType.Realplay, new LogParam("local", "true"));
        }
    }

    private SysEventListener sysEventListener = new SysEventListener();

    /**
     * Only the first decode error acts: it sets decodeSlowFlag and rewrites the title bar in small
     * red text with the decode warning. Because the flag blocks later title updates, the warning
     * stays for the rest of the page's life.
     */
    private XmSysEvent.OnXmFFmpegDecodeErrListener decodeErrListener = new XmSysEvent.OnXmFFmpegDecodeErrListener() {
        @Override
        public void onDecodeErr(int callIndex, int decodeError) {
            if (!decodeSlowFlag) {
                decodeSlowFlag = true;
                playHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView titleText = (TextView) findViewById(R.id.tv_bar_title);
                        titleText.setTextSize(12);
                        titleText.setText(R.string.decode_too_slow);
                        titleText.setTextColor(Color.RED);
                    }
                });
            }
        }
    };

    /**
     * Shown when storage access is marked as denied; built once, and confirming opens this app's
     * system settings.
     */
    private void showStoragePermissionDialog() {
        if (storagePermissionDialog == null) {
            storagePermissionDialog = new InfoDialog(this);
            storagePermissionDialog.setContentText(R.string.permission_storage);
            storagePermissionDialog.setOkButton(R.string.go_to_settings, new InfoDialog.ConfirmListener(){
                @Override
                public void onConfirm() {
                    AppFlags.openAppSettings(CloudPlayBackActivity.this);
                }
            });
            storagePermissionDialog.hideCancelButton();
            storagePermissionDialog.setCanceledOnTouchOutside(false);
        }
        storagePermissionDialog.show();
    }

    /**
     * Undoes what onCreate set up: listeners, playback, the layout listener and GL view, the tip
     * timer, the wifi receiver and the error callback. Most steps check their field first, since
     * onCreate may have returned before assigning it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.log("==V2DevicePlayActivity onDestroy " + hashCode());
        unregisterListeners();
        Logger2.log("StopReal", " cameraStop onDestroy " + hashCode());
        stopPlayback();
        if (glView != null) {
            playContainer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            glView.release();
        }
        if (playbackCtrl != null) {
            playbackCtrl.xmRemoveSecurityListener(securityListener);
        }
        if (filePlayCtrl != null) {
            filePlayCtrl.unregisterFileReadListener(fileReadListener);
            filePlayCtrl.setOnGetDetailStreamListener(null);
            filePlayCtrl.unregisterOnXmRecordEventListener(this);
        }
        if (hideTipTimer != null) {
            hideTipTimer.cancel();
        }
        if (wifiReceiver != null) {
            wifiReceiver.unregister();
        }
        unregisterErrorCallback(this);
        Logger2.log("PlayBug","-----### playactivity ondestory");

    }

    /**
     * Back leaves the page through exitPage; returning true for every key marks all key-up events
     * as consumed here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            exitPage();
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Forwards the pause to the GL view when it exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != glView) {
            glView.onPause();
        }
    }

    /**
     * A negative position restores the device name; otherwise the title shows the position as a
     * percentage, so 37 becomes "37%". Nothing changes while the decode warning is showing.
     */
    @Override
    public void onPlaybackPos(final int pos) {
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!decodeSlowFlag) {
                    if (pos < 0) {
                        setBarTitleText(getDeviceName());
                    } else {
                        setBarTitleText(pos + "%");
                    }
                }
            }
        });
    }

    /**
     * Stops recording on the stream playback controller only.
     */
    @Override
    public void onRecordFormatChange() {
        Logger2.log("RecordFormat","------onRecordFormatChange----");
        stopRecordIfStarted(playbackCtrl);
    }

    /**
     * Forwards the resume to the GL view when it exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != glView) {
            glView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.log("==V2DevicePlayActivity--onSaveInstanceState--");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    private String getDeviceName() {
        String name = "";
        if (null != device) {
            if (device.getmOwnerType() == 3) {
                if (null != dbDevice)
                    name = dbDevice.getName();
            } else {
                name = device.getmName();
                if (device.getmOwnerType() == 1) {
                    String devName = name;
                    int atIndex = 0;
                    for (int i = 0; i < devName.length(); i++) {
                        if (devName.charAt(i) == '@') {
                            atIndex = i;
                            break;
                        }
                    }
                    if (atIndex != 0) {
                        name = devName.substring(0, atIndex);
                    }
                }
            }
        }
        return name;
    }

    /**
     * Ring buffers of the last three samples for the two streams; rateSampleIndex is the next slot
     * to write and rateSampleCount the number of samples since the last reset.
     */
    private long[] rateHistoryFirst = new long[3];
    private long[] rateHistorySecond = new long[3];
    private int rateSampleCount = 0;
    private int rateSampleIndex = 0;
    /**
     * Shows a moving average of the last three samples per stream, kept in ring buffers on
     * playHandler.
     */
    @Override
    public void onStreamRate(final long streamFirst, final long streamSecond) {
        playHandler.post(new Runnable() {
            @Override
            public void run() {
                rateHistoryFirst[rateSampleIndex] = streamFirst;
                rateHistorySecond[rateSampleIndex] = streamSecond;
                rateSampleIndex++;
                rateSampleCount++;

                long rateFirst = 0;
                long rateSecond = 0;
                int tVal = rateHistoryFirst.length;

                for (int i = 0; i < rateHistoryFirst.length; i++) {
                    rateFirst += rateHistoryFirst[i];
                    rateSecond += rateHistorySecond[i];
                }
                // Until three samples have arrived only the filled slots are averaged: samples 30,
                // 60 and 90 show 30, 45 and 60, then a fourth sample of 120 overwrites slot 0 and
                // shows (120+60+90)/3 = 90.
                int denominator = (rateSampleCount > rateHistoryFirst.length) ? rateHistoryFirst.length : rateSampleCount;
                rateFirst = rateFirst / denominator;
                rateSecond = rateSecond / denominator;
                tVal = (int)rateFirst + (int)rateSecond;

                if (rateSampleIndex >= rateHistoryFirst.length) {
                    rateSampleIndex = 0;
                }

                mainStreamRateText.setText(rateFirst + " KB/S");
                audioStreamRateText.setText(rateSecond + " KB/S");
            }
        });
    }

    @Override
    public void onGetStream() {

    }

    /**
     * Type 0 while a start is waiting schedules the orientation unlock once. Security level 0
     * hides the lock icon; levels 1 and 2 show it and the one-time encryption banner; other values
     * change nothing.
     */
    @Override
    public void onGetDetailStream(int type, final int security) {
        if (type == 0 && waitingStreamFlag) {
            waitingStreamFlag = false;
            playHandler.sendEmptyMessageDelayed(101, 2000);
        }
        switch (security) {
            case 0:
                hideLockIcon();
                break;
            case 1:
            case 2:
                showLockIcon();
                showEncryptionTip();
                break;
        }
    }

    /**
     * Cycles the GL view through models 0 to 4: modelIndex starts at 1, so successive clicks
     * request 1, 2, 3, 4, 0, 1 and so on. The view argument is not used.
     */
    public void sWitchModelFunction(View v) {
        glView.switchModel(modelIndex%5);
        modelIndex++;
    }
    int modelIndex = 1;


    private class CaptureListenerImpl implements CaptureListener {

        @Override
        public void onCapture() {
            Logger2.log("OnCapture","------OnCapture-------------");
            capture();
        }
    }

    /**
     * Toggles recording on whichever source is active, cloud file playback before stream playback.
     * While a security prompt is active it refuses and stops any recording on both controllers.
     * New files go to the account's record directory, named yyyy-MM-dd-HH-mm-ss.mp4 with Locale.US
     * so the digits stay ASCII; a failed start passes the system's last error to handleError.
     */
    private class RecordListenerImpl implements RecordListener {
        @Override
        public void onRecordToggle() {
            if (securityActive) {
                ToastUtils.showShort(CloudPlayBackActivity.this, R.string.recording_fail);
                stopRecordIfStarted(playbackCtrl);
                stopRecordIfStarted(filePlayCtrl);
                return;
            }
            XmAccount account = xmSystem.xmGetCurAccount();
            if (null == account) {
                return;
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            String curDate = formatter.format(new Date());
            String filename = curDate + ".mp4";

            if (filePlayCtrl.isCloudFileplaying()) {
                if (!filePlayCtrl.isRecording()) {
                    String recordDir = CacheDirUtil.getRecordDir(account.getmUsername());
                    if (!filePlayCtrl.xmRecord(recordDir, filename)) {
                        XmErrInfo err = xmSystem.xmGetErrInfo();
                        handleError(err.errId, err.errCode);
                    }
                } else {
                    stopRecordIfStarted(filePlayCtrl);
                }
            } else if (playbackCtrl.isPlaying()) {
                if (!playbackCtrl.isRecording()) {
                    String recordDir = CacheDirUtil.getRecordDir(account.getmUsername());
                    if (!playbackCtrl.xmRecord(recordDir, filename)) {
                        XmErrInfo err = xmSystem.xmGetErrInfo();
                        handleError(err.errId, err.errCode);
                    }
                } else {
                    stopRecordIfStarted(playbackCtrl);
                }
            }
        }
    }

    /**
     * Toasts the newly selected stream mode; modes without a case are ignored, and errors go to
     * handleError.
     */
    private class StreamModeListenerImpl implements StreamModeListener {
        @Override
        public void onModeChanged(XmStreamMode newMode) {
            switch (newMode) {
                case ModeAdapter:
                    ToastUtils.showShort(getUiContext(),R.string.ap_mode);
                    break;
                case ModeHd:
                    ToastUtils.showShort(getUiContext(),R.string.hd_mode);
                    break;
                case ModeFluency:
                    ToastUtils.showShort(getUiContext(),R.string.sd_mode);
                    break;
            }
        }

        @Override
        public void onError(XmErrInfo err) {
            handleError(err.errId, err.errCode);
        }
    }

    /**
     * Kept as a field so onDestroy removes the same instance that initPlayView added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            adjustPlayerLayout();
        }
    };




}

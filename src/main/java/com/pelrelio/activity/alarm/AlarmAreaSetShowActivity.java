/*
 * Shows a camera picture and lets the user drag a rectangle over it, then saves that rectangle to
 * the device as the motion-detection region. onCreate builds the views and first tries to show the
 * cached cover JPEG <cameraId>.jpg in the GL view. If there is no cover or it fails to play, it
 * starts the live stream, retrying on errors. Once the live stream reports a usable stream, a
 * thumbnail is captured and the live stream is swapped for that JPEG. The GL view reports the
 * region size into regionWidth and regionHeight, and the drag listener scales screen pixels into
 * regionValues against that size. The done button copies regionValues into motionParam and sends
 * it, then finishes with result 100001.
 */
package com.pelrelio.activity.alarm;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.widget.dialog.InfoDialog;
import com.pelrelio.widget.dialog.KeyDialog;
import com.pelrelio.widget.dragView.dragScaleView;
import com.pelrelio.widget.img.AreaSetButton;
import com.pelrelio.widget.img.AreaSetView;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFwParams;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmNetTypeInfo;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.settings.NetUtils;
import com.nordaren.core.sysInterface.INordaRenCtrl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.IXmGlView;
import com.nordaren.core.view.decoderView.OnGlRegionChangeListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.NetworkChecker;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.io.File;

public class AlarmAreaSetShowActivity extends BaseActivity implements ErrorCallback, OnGetDetailStreamListener {
    /**
     * Holds x1, y1, x2, y2 in region coordinates, then the region width and height. Only the drag
     * listener fills it, and only after the region size is known, so it stays all zeros until
     * then. saveRegion truncates it into the int region array.
     */
    private float[] regionValues = new float[6];
    private int[] panoramicValues = new int[2];
    private XmDevice device;
    /**
     * Set by onGlRegionSize. The drag listener drops moves while either value is still zero.
     */
    private int regionWidth;
    private int regionHeight;
    private FrameLayout playContainer;
    private IXmGlView glView;
    private int cameraId;
    private RelativeLayout remindLayout;
    private IXmRealplayCameraCtrl realplayCtrl;
    /**
     * Handle returned by onStartSuc and passed to xmStop when the live stream is stopped.
     */
    private int playHandle;
    private IXmInfoManager infoManager;
    private dragScaleView dragView;
    private XmMotionParam motionParam;
    private boolean remindShown = false;
    private boolean remindDismissed = false;
    private AreaSetButton doneButton;
    private NetworkChecker netChecker;
    /**
     * Screen size from the default display. The drag view's pixel coordinates are scaled against
     * these, so a point at displayWidth maps to regionWidth.
     */
    private int displayWidth;
    private int displayHeight;
    private IXmFilePlayCtrl filePlayCtrl;
    private DbXmDevice dbDevice;
    /**
     * Stays -1 until playAlarmJpg returns a positive handle. stopJpg receives this value on back
     * press and on destroy.
     */
    private int jpgPlayHandle = -1;

    /**
     * Forwards every device security event to showSecurityDialog with realplayCtrl as the player.
     * It is added in onCreate and removed in onDestroy.
     */
    private OnSecurityListener securityListener = new OnSecurityListener() {

        @Override
        public void onSecurityNotify(XmSecurityEvent arg0) {
            showSecurityDialog(realplayCtrl, arg0);
        }
    };

    /**
     * Pushes motionParam to the device, so motionParam must be non-null, because onSuc
     * dereferences it. The success path logs six region entries and four panoramic entries, so
     * getRegion needs at least six elements and getPanoranic at least four. Finishing is posted to
     * uiHandler rather than done inside the SDK callback.
     */
    private void sendMotionParams() {
        infoManager.xmSetMotionParams(new OnXmSimpleListener() {

            @Override
            public void onErr(XmErrInfo arg0) {
                // handleError in this class always returns false, so every failure shows the
                // operate_err toast.
                if (!handleError(arg0.errId, (int) arg0.errCode)) {
                    ToastUtils.showShort(AlarmAreaSetShowActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onSuc() {
                AppLog.log("XmMotionParam regin setFinish{}", "XmMotionParam regin"
                        + motionParam.getRegion()[0] + "--"
                        + motionParam.getRegion()[1] + "--"
                        + motionParam.getRegion()[2] + "--"
                        + motionParam.getRegion()[3] + "--"
                        + motionParam.getRegion()[4] + "--"
                        + motionParam.getRegion()[5]);

                AppLog.log("XmMotionParam panoranic setFinish{}", "XmMotionParam"
                        + motionParam.getPanoranic()[0] + "--"
                        + motionParam.getPanoranic()[1] + "--"
                        + motionParam.getPanoranic()[2] + "--"
                        + motionParam.getPanoranic()[3]);
                uiHandler.post(new Runnable() {
                    public void run() {
                        ToastUtils.showShort(getUiContext(), R.string.area_set_success);
                        setResult(100001);
                        finish();
                    }
                });
            }
        }, motionParam);
    }

    /**
     * Created on the first security event that reaches the handler and reused for later ones.
     */
    private InfoDialog securityDialog = null;

    /**
     * Event type 2, 3 or 4 opens password input with a different message for each. Type 0
     * dismisses the dialog. Any other type shows the dialog without changing its input mode.
     * Confirm hands the typed text to player.setSecurityPsw, and cancel leaves through
     * onBackPressed.
     */
    private void showSecurityDialog(final INordaRenCtrl player, XmSecurityEvent event) {
        // The outer check avoids posting when the dialog is already up, unless the event closes
        // it. The inner check repeats it on the handler thread, because several events may have
        // been queued before the dialog showed.
        if ((securityDialog == null) || (!securityDialog.isShowing()) || (event.getmEventType() == 0)) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    if ((securityDialog == null) || (!securityDialog.isShowing()) || (event.getmEventType() == 0)) {
                        if (securityDialog == null) {
                            securityDialog = new InfoDialog(getUiContext());
                            securityDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {

                                @Override
                                public void onConfirm() {
                                    String psw = securityDialog.getInputText();
                                    player.setSecurityPsw(psw);
                                }
                            });
                            // Not cancelable, so the dialog closes only through its buttons or a
                            // type 0 event.
                            securityDialog.setCancelable(false);
                            securityDialog.setCancelButton(R.string.cancel, new InfoDialog.CancelListener() {

                                @Override
                                public void onCancel() {
                                    onBackPressed();
                                }
                            });
                        }
                        // Clears any earlier entry before each showing.
                        securityDialog.setInputText("");
                        if (event.getmEventType() == 2) {
                            securityDialog.setInput(true, R.string.play_file_default_psw_err);
                        } else if (event.getmEventType() == 3) {
                            securityDialog.setInput(true, R.string.device_encryption_enter_psw);
                        } else if (event.getmEventType() == 4) {
                            securityDialog.setInput(true, R.string.incorrect_password);
                        } else if (event.getmEventType() == 0) {
                            securityDialog.dismiss();
                            return;
                        }

                        securityDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Set by the loading dialog's back key and reset in startCameraFallback. While it is true, a
     * start error closes the dialog and leaves instead of retrying.
     */
    private boolean startCancelled = false;
    private boolean fileCleared = false;
    private LoadingBackListener cancelListener = new LoadingBackListener();

    /**
     * Guards requestThumbnail so it runs once, although onGetDetailStream keeps firing.
     */
    private boolean streamReady = false;

    // 判断该摄像机的封面图是否已存在
    private boolean registerAlarmReceiver() {
        XmAccount account = xmSystem.xmGetCurAccount();
        if (account == null) {
            return false;
        }

        File cover = new File(CacheDirUtil.getUserCacheDir(account.getmUserId())
                + File.separator + cameraId + ".jpg");
        if (cover.exists()) {
            return true;
        } else {
            return false;
        }
    }

    private GlRegionListener regionListener = new GlRegionListener();

    // 初始化界面控件
    private void cancelLoading() {
        findAndBindClick(R.id.back);
        findAndBindClick(R.id.area_set_next);
        findAndBindClick(R.id.btn_area_set_done);

        doneButton = (AreaSetButton) findViewById(R.id.btn_area_set_done);

        outView = (AreaSetView) findViewById(R.id.area_set_outview);
        remindLayout = (RelativeLayout) findViewById(R.id.remind);
        // A tap on the reminder overlay acts like the area_set_next button.
        remindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outView.setVisibility(View.VISIBLE);
                remindLayout.setVisibility(View.GONE);
                if (remindShown) {
                }
                remindDismissed = true;
            }
        });
        playContainer = (FrameLayout) findViewById(R.id.play_container);
        glView = new XmGlView(this, null);

        glView.setOnGlRegionChangeListener(regionListener);
        playContainer.addView((View) glView);

        // Only logs the saved region and panoramic values. The four-entry reads need arrays of
        // that length.
        if (motionParam != null) {
            AppLog.log("getRegin{}", motionParam.getRegion()[0] + "--"
                    + motionParam.getRegion()[1] + "--"
                    + motionParam.getRegion()[2] + "--"
                    + motionParam.getRegion()[3]);
            AppLog.log("getPanoranic{}", motionParam.getPanoranic()[0] + "--"
                    + motionParam.getPanoranic()[1] + "--"
                    + motionParam.getPanoranic()[2] + "--"
                    + motionParam.getPanoranic()[3]);
        }
        dragView = (dragScaleView) findViewById(R.id.dragView);
        dragView.setLocationListener(new dragScaleView.LocationListener() {
            @Override
            public void onLocationChange(int x, int y, int z, int w) {
                // Before the GL view reports its size, scaling would yield zeros, so the move is
                // ignored.
                if (regionHeight == 0 || regionWidth == 0) {
                    return;
                }

                // Example: with a 1080x1920 display and a 352x288 region, x=540 becomes
                // 540/1080*352=176 and y=960 becomes 960/1920*288=144.
                regionValues[0] = (float) x / displayWidth * regionWidth;
                regionValues[1] = (float) y / displayHeight * regionHeight;
                regionValues[2] = (float) z / displayWidth * regionWidth;
                regionValues[3] = (float) w / displayHeight * regionHeight;
                // The last two entries record the size the coordinates are relative to, so the
                // receiver can interpret them.
                regionValues[4] = regionWidth;
                regionValues[5] = regionHeight;
            }
        });
    }

    /**
     * Only marks the start as cancelled. A pending xmStart keeps running, and its next error
     * triggers the exit.
     */
    private class LoadingBackListener implements KeyDialog.OnBackKeyListener {
        @Override
        public void onBackKey(KeyDialog dialog) {
            startCancelled = true;
        }
    }

    /**
     * Only the size callback is used. The origin and change callbacks do nothing.
     */
    private class GlRegionListener implements OnGlRegionChangeListener {
        @Override
        public void onGlOriginRegion() {
            //ignore
        }

        @Override
        public void onGlRegionChange(int index, int windowPoint, int windowsPanoranicPoint, int[] showPoints,
                                     int[] panoranicPoints, float[] width, float[] height) {
            //ignore
        }

        /**
         * Stores the region size. When motionParam came with the intent and the drag view exists,
         * it posts a redraw of the saved rectangle in screen pixels and shows the done button.
         * Without motionParam, the done button is never made visible here.
         */
        @Override
        public void onGlRegionSize(int width, int height) {
            regionWidth = width;
            regionHeight = height;
            if (motionParam != null && dragView != null) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 以下为重画矩形
                        int regionStartX = (int) ((float) motionParam.getRegion()[0] / regionWidth * displayWidth);
                        // Inverse of the drag listener's scaling. A saved x2 of 352 with
                        // regionWidth 352 on a 1080-wide display gives 1080.
                        int regionStartY = (int) ((float) motionParam.getRegion()[1] / regionHeight * displayHeight);
                        int regionEndX = (int) ((float) motionParam.getRegion()[2] / regionWidth * displayWidth);
                        int regionEndY = (int) ((float) motionParam.getRegion()[3] / regionHeight * displayHeight);

                        // This case covers a rectangle that starts at (0,0), reaches at least the
                        // display width and ends no lower than the display height. Such a
                        // rectangle is inset 10 px on every side, so 0,0,1080,1920 becomes
                        // 10,10,1070,1910.
                        if (regionStartX == 0 && regionStartY == 0 && regionEndX >= displayWidth
                                && regionEndY <= displayHeight) {
                            regionStartX = 10;
                            regionStartY = 10;
                            regionEndX = regionEndX - 10;
                            regionEndY = regionEndY - 10;
                        }
                        dragView.setRect(regionStartX, regionStartY, regionEndX, regionEndY);
                        doneButton.setVisibility(View.VISIBLE);
                    }
                });

            }
        }
    }

    /**
     * Handler holding the activity through WeakHandler. handleMessage only delegates, so it serves
     * just for post.
     */
    private UiHandler uiHandler = new UiHandler(this);

    private class UiHandler extends WeakHandler<AlarmAreaSetShowActivity> {

        public UiHandler(AlarmAreaSetShowActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(AlarmAreaSetShowActivity owner, Message msg) {
            super.handleMessage(owner, msg);
        }
    }

    /**
     * Used when no motion parameters came with the intent. It fetches them from the device, stores
     * them in motionParam and calls sendMotionParams. Errors go only to handleError, which shows
     * nothing.
     */
    private void loadMotionParams() {
        infoManager.xmGetMotionParams(new OnXmListener() {
            // Helper called from onSuc after casting the SDK's Object result.
            public void onMotionParamsLoaded(XmMotionParam result) {
                motionParam = result;
                sendMotionParams();
            }

            @Override
            public void onErr(XmErrInfo arg0) {
                handleError(arg0.errId, (int) arg0.errCode);
            }

            @Override
            public void onSuc(Object arg0) {
                onMotionParamsLoaded((XmMotionParam) arg0);
            }
        });
    }


    /**
     * Runs only while the live stream plays and an account exists. It asks the SDK to save a
     * thumbnail into the user cache dir under <cameraId>_thumbail.jpg and <cameraId>.jpg.
     */
    private void requestThumbnail() {
        if (realplayCtrl.isPlaying()) {
            XmAccount account = xmSystem.xmGetCurAccount();
            if (account != null) {
                final String dir = CacheDirUtil.getUserCacheDir(account.getmUserId());
                realplayCtrl.xmThumbnail(dir, cameraId + "_thumbail.jpg",
                        cameraId + ".jpg", new OnXmListener() {
                            public void onThumbnailSaved(String filePath) {
                                String imgPath = dir + File.separator + cameraId
                                        + ".jpg";

                                if ((new File(imgPath)).exists()) {
                                    //暂通过文件是否存在判断回调是否成功。

                                    if (realplayCtrl.isPlaying()) {
                                        // The live stream is stopped before the JPEG is played
                                        // into the same glView.
                                        realplayCtrl.xmStop(playHandle);
                                    }

                                    //以下直接用图片进行显示 。
                                    int bres = filePlayCtrl.playAlarmJpg(cameraId, glView, imgPath);
                                    Logger2.debug("Thumbnail", "---playJpg bres--- " + jpgPlayHandle);
                                    // A result above zero is the JPEG play handle. Zero or below
                                    // means failure, and the screen is left.
                                    if (bres <= 0) {
                                        AppLog.log("------Alarm area play thumbnail err--- " + cameraId);
                                        onBackPressed();
                                    } else {
                                        jpgPlayHandle = bres;
                                        // The database is updated only when onCreate found a
                                        // record for this camera.
                                        if (dbDevice != null) {
                                            XmAccount xmAccount = xmSystem.xmGetCurAccount();
                                            if (xmAccount != null) {
                                                // The row is re-read so the latest stored values are
                                                // updated. If it is gone, a new record is built and
                                                // marked with setScreenBand(true).
                                                dbDevice = deviceDao.queryByKey(xmAccount.getmUserId(), cameraId);
                                                if (dbDevice == null) {
                                                    dbDevice = new DbXmDevice(xmAccount.getmUserId(), cameraId, "", 1);
                                                    dbDevice.setScreenBand(true);
                                                }
                                                // Stores the path given by the callback, not
                                                // imgPath.
                                                dbDevice.setTinyImgFilePath(filePath);
                                                deviceDao.insertOrUpdate(dbDevice);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onErr(XmErrInfo err) {
                                //ignore
                            }

                            @Override
                            public void onSuc(Object arg0) {
                                onThumbnailSaved((String) arg0);
                            }
                        });
            }
        }
    }

    private IDeviceDao deviceDao;

    /**
     * Order matters. Controllers, listeners, cameraId, database row, motionParam and the display
     * size are set up before cancelLoading creates glView. Only then does playback start: the
     * cover JPEG first, or the live stream as fallback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_area_set_show);
        // The cache dirs and database keys all use the account's user id, so nothing works without
        // an account.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }

        resetLooper();
        setFullScreen(false);
        netChecker = new NetworkChecker(this);
        realplayCtrl = xmSystem.xmGetRealplayController();
        // The detail-stream callback starts the thumbnail capture. Both listeners are detached in
        // onDestroy.
        realplayCtrl.setOnGetDetailStreamListener(this);
        realplayCtrl.xmAddSecurityListener(securityListener);
        // Without the extra, cameraId defaults to 0.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        deviceDao = DaoProvider.getDeviceDao(this);
        XmAccount xmAccount = xmSystem.xmGetCurAccount();
        if (xmAccount == null) {
            finish();
            return;
        }

        dbDevice = deviceDao.queryByKey(xmAccount.getmUserId(), cameraId);
        // May be null. Then saveRegion takes the loadMotionParams path, and onGlRegionSize skips
        // the redraw.
        motionParam = (XmMotionParam) getIntent().getSerializableExtra("param");
        infoManager = xmSystem.xmGetInfoManager(cameraId);


        filePlayCtrl = xmSystem.xmGetFilePlayController();

        filePlayCtrl.setCurCameraId(cameraId);

        device = xmSystem.xmFindDevice(cameraId);
        WindowManager windowManager = getWindowManager();
        displayWidth = windowManager.getDefaultDisplay().getWidth();
        displayHeight = windowManager.getDefaultDisplay().getHeight();
        cancelLoading();
        // With a cover on disk, playback tries the JPEG first. A result of zero or less falls back
        // to the live camera.
        if (registerAlarmReceiver() && filePlayCtrl != null) {
            final String imgPath = CacheDirUtil.getUserCacheDir(xmSystem.xmGetCurAccount().getmUserId())
                    + File.separator + cameraId + ".jpg";
            int bres = filePlayCtrl.playAlarmJpg(cameraId, glView, imgPath);
            AppLog.log("alarmarea set show playJpg{}", Integer.valueOf(jpgPlayHandle));
            //播放失败，进行startcamera操作。
            if (bres <= 0) {
                startCameraFallback();
            } else {
                jpgPlayHandle = bres;
            }
        } else {
            //无封面
            startCameraFallback();
        }

        // Registers this activity as the error callback, and its handleError always returns false.
        registerErrorCallback(this);

        Logger2.info("AAAAAEEEEE", "this is AlarmAreaSetShowActivity");
    }

    /**
     * When xmFindDevice returned null, only a toast appears and nothing plays. Otherwise it clears
     * the cancel flag, shows the loading dialog and starts the camera.
     */
    private void startCameraFallback() {
        AppLog.log("alarmarea set show playJpg fail start camera");
        if (device == null) {
            ToastUtils.showShort(this, "设备不存在！");
            return;
        }
        startCancelled = false;
        showLoadingDialog(cancelListener);
        realStartCamera();
    }

    /**
     * Also the retry entry point from startCamera. With no network it closes the loading dialog
     * and leaves. Otherwise it chains local network type, then firmware params, into a start type.
     */
    private void realStartCamera() {
        Logger2.debug("XmStartLife", "---realStartCamera-----");
        if (!netChecker.isNetworkAvailable()) {
            closeLoadingDialog(cancelListener);
            onBackPressed();
            return;
        }

        xmSystem.xmGetLocalNetType(new OnXmListener() {
            public void onNetTypeLoaded(final XmNetTypeInfo result) {
                final int type = result.getNet_type();

                xmSystem.xmGetInfoManager(cameraId).xmGetFwParams(new OnXmListener() {

                    public void onFwParamsLoaded(XmFwParams result) {
                        // value1 is turned into an IP string and then into an operator code.
                        // NetUtils.combine merges that code with the network type.
                        int ratio = NetUtils.getOperatorCode(NetUtils.ipToString(result.getValue1()));
                        final int startType = NetUtils.combine(type, ratio);

                        // startCamera is always posted to uiHandler, never called from inside the
                        // SDK callback.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                startCamera(startType);
                            }
                        });
                    }

                    @Override
                    public void onErr(XmErrInfo arg0) {
                        // Either lookup failing starts the camera with type 0 instead of aborting.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                startCamera(0);
                            }
                        });
                    }

                    @Override
                    public void onSuc(Object arg0) {
                        onFwParamsLoaded((XmFwParams) arg0);
                    }
                });
            }

            public void onErr(XmErrInfo err) {
                uiHandler.post(new Runnable() {
                    public void run() {
                        startCamera(0);
                    }
                });
            }

            @Override
            public void onSuc(Object arg0) {
                onNetTypeLoaded((XmNetTypeInfo) arg0);
            }
        });
    }

    /**
     * curtime marks this attempt's start for the retry delay. Every start error other than cancel
     * or 12005 retries through realStartCamera, with no attempt limit.
     */
    private void startCamera(int type) {
        final long curtime = System.currentTimeMillis();
        realplayCtrl.xmStart(glView, cameraId, type, new OnXmStartResultListener() {

            public void onStartErr(XmErrInfo err) {
                AppLog.log("alarmarea set show start camera err");
                if (startCancelled) {
                    closeLoadingDialog(cancelListener);
                    onBackPressed();
                } else {
                    // Error code 12005 shows the camera_is_not_online toast and leaves without
                    // retrying.
                    if (err.errCode == 12005) {
                        ToastUtils.showShort(getUiContext(), R.string.camera_is_not_online);
                        closeLoadingDialog(cancelListener);
                        onBackPressed();
                    } else {
                        Runnable task = new Runnable() {
                            public void run() {
                                realStartCamera();
                            }
                        };

                        // 距上次启动不足1秒时延迟重试
                        final long nowTime = System.currentTimeMillis();
                        // Retries are spaced at least one second from the attempt's start. A
                        // failure after 300 ms waits 700 ms, and one after 1500 ms retries at
                        // once.
                        if (nowTime - curtime < 1000) {
                            looperHandler.postDelayed(task, 1000 - (nowTime - curtime));
                        } else {
                            looperHandler.post(task);
                        }
                    }
                }
            }

            // Keeps the handle for xmStop and closes the loading dialog. Audio is closed whenever
            // the stream supports it.
            public void onStartSuc(boolean isSupportAudio, int definition, int handle) {
                AppLog.log("alarmarea set show start camera success");
                playHandle = handle;
                closeLoadingDialog(cancelListener);
                if (isSupportAudio) {
                    realplayCtrl.closePlayAudio();
                }
            }
        });
    }

    /**
     * Stops the live stream only if it is playing, using the last handle from onStartSuc.
     */
    private void stopRealplay() {
        if (realplayCtrl != null) {
            if (realplayCtrl.isPlaying()) {
                realplayCtrl.xmStop(playHandle);
            }
        }
    }

    /**
     * Casting truncates each value, so 176.7 becomes 176. The last two panoramic entries are reset
     * to 0 and the first two are kept. Without motionParam, the parameters are fetched from the
     * device instead.
     */
    private void saveRegion() {
        int[] areaBuf = new int[6];
        for (int i = 0; i < regionValues.length; i++) {
            areaBuf[i] = (int) regionValues[i];
        }

        if (motionParam != null) {
            motionParam.setRegion(areaBuf);
            motionParam.setPanoranic(motionParam.getPanoranic()[0],
                    motionParam.getPanoranic()[1], 0, 0);
            sendMotionParams();
        } else {
            loadMotionParams();
        }
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.area_set_next:
                outView.setVisibility(View.VISIBLE);
                remindLayout.setVisibility(View.GONE);
                remindDismissed = true;
                break;
            case R.id.btn_area_set_done:
                saveRegion();
                break;
            case R.id.back:
                onBackPressed();
                finish();
                applyExitAnim();
                break;
        }
    }


    @Override
    public boolean handleError(int errorId, int errorCode) {
        return false;
    }

    @Override
    public void onGetStream() {

    }

    @Override
    public void onGetDetailStream(int streamQuality, int frameRate) {
        if (frameRate != 1) {
            if (!streamReady) {
                streamReady = true;
                requestThumbnail();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        filePlayCtrl.stopJpg(jpgPlayHandle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != realplayCtrl) {
            realplayCtrl.setOnGetDetailStreamListener(null);
            realplayCtrl.xmRemoveSecurityListener(securityListener);
        }
        stopRealplay();
        if (null != filePlayCtrl) { // 防止空指针
            if (filePlayCtrl.isJpgPlaying()) {
                filePlayCtrl.stopJpg(jpgPlayHandle);
            }
        }
        if (glView != null) {
            glView.stopRender();
            glView.release();
        }
        if (dragView != null) {
            dragView.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glView != null) glView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glView != null) glView.onPause();
    }

    /**
     * Area overlay, made visible once the reminder layout is dismissed.
     */
    private AreaSetView outView;
}

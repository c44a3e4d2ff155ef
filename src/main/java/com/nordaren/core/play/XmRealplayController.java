/*
 * Runs a live-view session for one camera through native calls. xmStart checks login and device,
 * takes a one-permit semaphore and binds a decoder. A pool task then locks the camera, starts the
 * native stream, applies the default and then any cached custom password, forces HD and reports a
 * play id, which xmStop needs to stop, unlock and release the decoder under the same semaphore.
 * Stream-rate callbacks drive an adaptive downgrade, and xmSwitchStream changes the mode on
 * request. Capture and thumbnail each allow one outstanding background task, and PTZ gestures and
 * native security events are forwarded or handled here.
 */
package com.nordaren.core.play;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.settings.PasswordHelper;
import com.nordaren.core.settings.log.CallerLogger;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnStreamModeChangeListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.OnPtzCtrlListener;
import com.nordaren.core.view.decoderView.VideoDecoderRenderer;
import com.nordaren.utils.BitmapUtil;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.RequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Overrides the protected record, capture and security hooks of XmRecordController with native
 * calls, and registers itself as the stream-rate and PTZ listener for the decoder view it binds.
 */
public class XmRealplayController extends XmRecordController implements IXmRealplayCameraCtrl, OnStreamRateListener, OnPtzCtrlListener {
    /**
     * True only from a successful native_xmStart until a successful stop in xmStop.
     */
    private boolean playing = false;
    /**
     * True from the moment xmStart accepts a request until its background task finishes, fails or
     * is abandoned; a second start is refused while it is set.
     */
    private boolean playProcessing = false;
    /**
     * Single permit guarding start and stop transitions. xmStart takes it on the caller thread and
     * holds it across the asynchronous task, so every exit path of that task must release it.
     */
    private Semaphore playSemaphore = new Semaphore(1);
    /**
     * Id of the current session, returned through onStartSuc; xmStop ignores any other id.
     */
    private int currentPlayId = -1;
    /**
     * Static, so ids keep increasing across all controller instances rather than restarting per
     * instance.
     */
    private static int lastPlayId = -1;
    private DecoderView decoderView;
    /**
     * Set only after native_xmStart succeeds and reset to 0 by a successful stop; PTZ moves and
     * the version query do nothing while it is not positive.
     */
    private int cameraId;
    /**
     * Outstanding start task; while it is not done, further xmStart calls are rejected.
     */
    private RequestTask.ChainedFuture startTask = null;

    RequestTask.ChainedFuture thumbnailTask;
    RequestTask.ChainedFuture paramsCaptureTask;

    /**
     * Counters for the adaptive average, reset after every 10 samples and at each successful
     * start.
     */
    private int adaptiveSampleCount = 0;
    private long adaptiveRateSum = 0;
    /**
     * Mode the caller asked for, which can be ModeAdapter; it is what listeners and getStreamMode
     * see.
     */
    private XmStreamMode streamMode = XmStreamMode.ModeAdapter;
    /**
     * Concrete mode last sent to native code, HD or fluency, which the adaptive logic compares
     * against.
     */
    private XmStreamMode switchedStreamMode;
    private List<OnStreamModeChangeListener> streamModeListeners = new ArrayList<>();
    private OnSecurityListener securityListener = null;


    @Override
    public void onGetDetailStream(int level, int playMode) {
        // The firmware check runs only for level 0 with play mode 0; the superclass handler is
        // called in every case.
        if(level == 0 && playMode == 0){
            queryCameraVersion();
        }
        super.onGetDetailStream(level, playMode);
    }

    private XmRealplayController() {
        super();
    }

    // Falls back to the default security when the camera firmware does not pass the version check.
    private void queryCameraVersion() {
        // A positive cameraId means a session has started, so the info manager can be looked up
        // for it.
        if (cameraId > 0) {
            final IXmInfoManager infoManager = deviceManager.xmGetInfoManager(cameraId);
            infoManager.xmGetCameraVersion(new OnXmListener() {
                public void handleVersion(String version) {
                    // handleVersion receives the onSuc result cast to String; errors are ignored,
                    // so the security change happens only on a successful version read that fails
                    // the support check.
                    if (!FirmwareVersionChecker.isFirmwareSupported(0, version)) {
                        changeTargetDevToDefaultSecurity(infoManager);
                    }
                }

                @Override
                public void onErr(XmErrInfo info) {
                }

                @Override
                public void onSuc(Object o) {
                    handleVersion((String) o);
                }
            });
        }
    }

    /**
     * Sets encryption level 1, type 0 with a default password built from the account username and
     * the device. It is skipped for local accounts or when the device is not found, and both
     * callbacks are empty, so the result is not reported anywhere.
     */
    private void changeTargetDevToDefaultSecurity(IXmInfoManager manager) {
        logger.log("@changeTargetDevToDefaultSecurity mCameraId:{}", cameraId);
        XmDevice device = deviceManager.xmFindDevice(cameraId);
        XmAccount account = deviceManager.xmGetCurAccount();
        if (device != null && !account.isLocal()) {
            XmEncryption encryption = new XmEncryption();
            encryption.setLevel(1);
            encryption.setType(0);
            manager.xmSetEncryptionInfo(encryption, "", PasswordHelper.makeDefaultPsw(account.getmUsername(), device),
                    new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo info) {
                        }

                        @Override
                        public void onSuc() {
                        }
                    });
        }
    }

    private native void native_setSecurityListener(OnSecurityListener l);

    private native boolean native_setRecordListener(OnXmRecordEventListener l);

    private native boolean native_capture(String pathname);

    private native boolean native_capture(String pathname, int quality);

    /**
     * Overload used by captureWithParams, passing the wanted, request id and quality values
     * through unchanged.
     */
    private native boolean native_capture(String pathname,int wanted, int requestid, int quality);

    public native byte[] native_getJpgTail();

    private native boolean native_xmSwitchStream(int mode);

    protected native boolean native_xmResetRealStreamCallBack(boolean b);


    private native boolean native_xmSetSecurity(String newSecurity, boolean setDefaultPassword);

    private native boolean native_startRecord(String pathName);

    private native long native_stopRecord();

    private native XmSysDataDef.XmDeviceStartedInfo native_xmStart(String para, int streamType);

    private native boolean native_xmStop();

    protected native boolean native_xmLockCamera(int id);

    protected native boolean native_xmUnlockCamera();

    private native boolean native_ipc_moveByPoint(int id, Xm3DPoint point);

    private native boolean native_ipc_moveToPoint(int id, Xm3DPoint point);


    @Override
    protected boolean setRecordListener(OnXmRecordEventListener l) {
        return native_setRecordListener(l);
    }

    @Override
    protected boolean capture(String pathname) {
        logger.log("---XmRealplayController xmCapture---pathname:{}", pathname);
        return native_capture(pathname);
    }

    /**
     * Public entry used by xmCapture's background task; it runs on whatever thread calls it.
     */
    public boolean captureWithParams(String pathname, int wanted, int requestid, int quality) {
        logger.log("---XmRealplayController xmCapture---pathname:{}", pathname);
        return native_capture(pathname, wanted, requestid, quality);
    }

    // A custom (non-default) password is also cached for the current camera.
    @Override
    protected boolean setSecurity(String newSecurity, boolean setDefaultPassword) {
        Logger2.debug("SetSecurity", "======setSecurity *** isdefault " + setDefaultPassword);
        if (!setDefaultPassword)
            SecurityPswStore.saveCustomPsw(cameraId, newSecurity);
        // The password itself is never logged; only a masked placeholder and the default flag are
        // written.
        logger.log("@setSecurity realplay securitypsw:{} isdefault:{}", "***", setDefaultPassword);
        return native_xmSetSecurity(newSecurity, setDefaultPassword);
    }

    @Override
    protected boolean startRecord(String pathName) {
        return native_startRecord(pathName);
    }

    @Override
    protected long stopRecord() {
        return native_stopRecord();
    }

    @Override
    public void clearSecurityPsw() {
        // Clears both the default and the custom password slot by sending an empty string with
        // each flag; the cached custom password in SecurityPswStore is left as it is.
        native_xmSetSecurity("", true);
        native_xmSetSecurity("", false);
    }

    /**
     * Listeners receive streamMode, the requested mode, so during adaptive play they see
     * ModeAdapter even after a downgrade to fluency.
     */
    public void notifyStreamModeChanged(){
        for( OnStreamModeChangeListener l: streamModeListeners){
            l.onStreamModeChange(streamMode);
        }
    }

    @Override
    public void onPTZVideo(final Xm3DPoint point) {
    }

    @Override
    public void onPTZMoveBy(final Xm3DPoint point) {
        Logger2.info("AAAAAEEEEE", "realPlay===onPTZMoveBy=== "+ Logger2.getCallStack());
        // The move runs on a RequestTask thread. cameraId is read when the task runs, so a gesture
        // queued just before a stop that set it to 0 is dropped.
        RequestTask.postTask(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("onPTZMoveBy thread");
                if (cameraId <= 0)
                    return;

                Logger2.debug("PtzCtrl", "onPTZMoveBy " + point.getX() + " " + point.getY());
                native_ipc_moveByPoint(cameraId, point);
            }
        });
    }

    @Override
    public void onPTZMoveTo(final Xm3DPoint point) {
        Logger2.info("AAAAAEEEEE", "realPlay===onPTZMoveTo=== "+ Logger2.getCallStack());
        // Same threading and cameraId rule as onPTZMoveBy, for absolute moves.
        RequestTask.postTask(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("onPTZMoveTo thread");
                if (cameraId <= 0)
                    return;

                native_ipc_moveToPoint(cameraId, point);
            }
        });
    }


    // In adaptive mode, drop from HD to fluency when the average of 10 rate samples is low.
    private void adjustStreamForRate(long rate){
        // Samples count only in adaptive mode while playing. Example: ten samples summing to 399
        // average 39 by integer division and switch HD to fluency; a sum of 400 averages 40 and
        // does not. Nothing here switches back up to HD.
        if(streamMode == XmStreamMode.ModeAdapter && playing ){
            adaptiveSampleCount++;
            adaptiveRateSum += rate;
            if(adaptiveSampleCount == 10){
                // streamMode stays ModeAdapter, so no mode-change notification is sent for this
                // downgrade.
                if(switchedStreamMode == XmStreamMode.ModeHd && (adaptiveRateSum/10) < 40){
                    native_xmSwitchStream(XmStreamMode.ModeFluency.value);
                    switchedStreamMode = XmStreamMode.ModeFluency;
                }
                adaptiveSampleCount = 0;
                adaptiveRateSum = 0;
            }
        }
    }

    @Override
    public void onStreamRate(long videoRate, long audioRate) {
        super.onStreamRate(videoRate, audioRate);
        // The adaptive check uses the combined video and audio rate.
        adjustStreamForRate(videoRate + audioRate);
    }

    @Override
    public void registerOnStreamModeChangeListener(OnStreamModeChangeListener l) {
        if(l != null){
            streamModeListeners.add(l);
        }
    }

    @Override
    public void unregisterOnStreamModeChangeListener(OnStreamModeChangeListener l) {
        if(l != null){
            streamModeListeners.remove(l);
        }
    }

    @Override
    public boolean xmAddSecurityListener(OnSecurityListener l) {
        // Only one listener is kept, so a new call replaces the previous one; each call also
        // installs a fresh wrapper in native code.
        securityListener = l;
        native_setSecurityListener(new OnSecurityListener() {
            @Override
            public void onSecurityNotify(XmSecurityEvent xmSecurityEvent) {
                // Event type 1 regenerates and applies the default password and is not forwarded.
                // Types 2 and 4 are handled and then forwarded, and every other type is forwarded
                // unchanged.
                if (xmSecurityEvent.getmEventType() == 1) {
                    String newSecurity = PasswordHelper.makeDefaultPsw(deviceManager.xmGetCurAccount().getmUsername(),
                            deviceManager.xmFindDevice(cameraId));
                    setSecurity(newSecurity, true);
                } else {
                    if (xmSecurityEvent.getmEventType() == 4) {
                        // Type 4 clears the cached custom password for the current camera.
                        SecurityPswStore.saveCustomPsw(cameraId, "");
                    } else if (xmSecurityEvent.getmEventType() == 2) {
                        logger.log("=onSecurityNotify==DefaultPswError==");
                        // For type 2, a non-empty customPsw is used in place of the account
                        // username when generating the password for the event's security version.
                        String username = TextUtils.isEmpty(customPsw) ? deviceManager.xmGetCurAccount().getmUsername() : customPsw;
                        String newpsw = PasswordHelper.generateDefaultPsw(xmSecurityEvent.getmSecurityVersion(), username,
                                deviceManager.xmFindDevice(cameraId));
                        setSecurity(newpsw, true);
                    }
                    if(securityListener != null){
                        securityListener.onSecurityNotify(xmSecurityEvent);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean xmCapture( final String pathname,final String dirPath, final int wanted, final int requestid, final int quality, final OnXmListener<String> listener) {
        // Only one capture can be outstanding; a second call gets an error callback and false.
        if (paramsCaptureTask != null && !paramsCaptureTask.isDone() ){
                listener.onErr(new XmErrInfo(153L, 500001L, "task already running"));
            return false;
        }

        // Needs both the free-space check and a valid path; the error is cached natively and then
        // read back through xmGetErrInfo, so the listener gets that cached error.
        if (!FileUtils.hasFreeSpace(pathname, 1) || !FileUtils.isPathValid(pathname, false)) {
            ErrDataCache.native_cacheErrData(0, 600010, "have no enough memory in your phone or error path!!");
            listener.onErr(deviceManager.xmGetErrInfo());
            logger.log("@xmCapture XmErrInfo.ERR_NO_HAVE_NO_MEMERY");
            return false;
        }

        // A null combined path is reported with error code 12 before any task is submitted.
        final String capturePath = buildFilePath(pathname,dirPath);

        if(capturePath == null) {
            listener.onErr(new XmErrInfo(0L, 12L, ""));
            return false;
        }

        paramsCaptureTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmCapture thread");
                boolean suc = captureWithParams(capturePath, wanted, requestid, quality);
                // The task reference is cleared before the callbacks run, so a listener may start
                // another capture from inside onSuc or onErr.
                paramsCaptureTask = null;

                if (suc) {
                    File f = new File(capturePath);
                    // Files under 2048 bytes count as failed captures and are deleted; for example
                    // a 1500-byte file produces onErr, while a 3000-byte file produces onSuc with
                    // its path.
                    if (f.length() < 2048) {
                        logger.log("@xmCapture file.length err " + f.length());
                        f.delete();
                        listener.onErr(DeviceManager.getInstance().xmGetErrInfo());
                    } else {
                        listener.onSuc(capturePath);
                    }
                } else {
                    logger.log("@xmCapture capture err " + DeviceManager.getInstance().xmGetErrInfo().errCode);
                    listener.onErr(DeviceManager.getInstance().xmGetErrInfo());
                }
            }
        });
        return true;
    }


    @Override
    public boolean xmThumbnail(final String mediaPath,final String createfilename, final String cachDir, final OnXmListener<String> callBack) {
        // Same single-task rule as xmCapture, tracked separately, so a capture and a thumbnail can
        // run at once.
        if( thumbnailTask != null && !thumbnailTask.isDone() ){
            callBack.onErr(new XmErrInfo(153L, 500001L, "task already running"));
            return false;
        }

        final String capturePath = buildFilePath(mediaPath, cachDir);
        if(capturePath == null){
            callBack.onErr(new XmErrInfo(0L, 12L, ""));
            return true;
        }

        thumbnailTask = RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmThumbnail thread");
                logger.log("---XmRealplayController xmThumbnail---pathname:{}", capturePath);
                // A full frame is captured to capturePath at quality 0 first; the thumbnail is
                // derived from that file and written to a second path built from mediaPath and
                // createfilename.
                if( native_capture(capturePath, 0)) {
                    String thumbPath = buildFilePath(mediaPath, createfilename);
                    File file = new File(thumbPath);
                    // An existing thumbnail at the target path is deleted so saveBitmap writes a
                    // fresh file.
                    if(file.exists()){
                        file.delete();
                    }
                    // The frame is decoded within 128 by 128 bounds; when readRatio returns -1 a
                    // ratio of 1.0 gives a square thumbnail.
                    Bitmap bmp = BitmapUtil.decodeScaled(capturePath, 128,128);
                    float bmpRatio = BitmapUtil.readRatio(capturePath);
                    if( bmpRatio == -1 ){
                        bmpRatio = 1.0f;   // Use the default ratio value
                    }
                    // A frame that cannot be decoded has its capture file deleted and is reported
                    // with error code 13.
                    if(bmp == null){
                        new File(capturePath).delete();
                        callBack.onErr(new XmErrInfo(0L, 13L, ""));
                    }else{
                        // Width is fixed at 128 and height is 128 times the ratio, truncated by
                        // the int cast; for example a ratio of 0.5625 gives 72.
                        bmp = ThumbnailUtils.extractThumbnail(bmp, 128, (int)(128*bmpRatio));
                        BitmapUtil.saveBitmap(bmp, thumbPath);
                        callBack.onSuc(thumbPath);
                    }
                }else {
                    callBack.onErr(DeviceManager.getInstance().xmGetErrInfo());
                }
                // Cleared only after the callbacks have run, unlike xmCapture, which clears before
                // its callbacks.
                thumbnailTask = null;
            }
        });
        return true;
    }

    @Override
    public byte[] xmGetJpgTail() {
        return native_getJpgTail();
    }

    @Override
    public boolean xmRemoveSecurityListener(OnSecurityListener l) {
        // Only the listener currently set is removed. The native wrapper stays installed, so
        // password handling for event types 1, 2 and 4 continues and only forwarding stops.
        if(l == securityListener){
            securityListener = null;
        }
        return true;
    }

    @Override
    public boolean xmStart(DecoderView decoderView, final int cameraId, final int streamType, final OnXmStartResultListener listener) {
        logger.log("jdoe ==@xmStart\u3000in===");
        // Rejects the call while an earlier start task is still queued or running.
        if (startTask != null && !startTask.isDone()) {
            logger.log("jdoe ==@xmStart\u3000ERR_NO_TASK_ALREADY_RUNNING===");
            if (listener != null) {
                listener.onStartErr(new XmErrInfo(112L, 500001L, "task already running"));
            }
            return false;
        }

        // A login is required; for non-local accounts the device must also be known, while local
        // accounts skip this lookup.
        if (deviceManager.xmGetCurAccount() == null) {
            logger.log("jdoe ==@xmStart\u3000have not login===");
            listener.onStartErr(new XmErrInfo(109L, 5000010L, "you must login first!!"));
            return false;
        } else if (! deviceManager.xmGetCurAccount().isLocal() && deviceManager.xmFindDevice(cameraId) == null) {
            logger.log("jdoe ==@xmStart\u3000ERR_NO_DEVICE_NOT_EXIST===");
            listener.onStartErr(new XmErrInfo(109L, 50001L, ""));
            return false;
        }

        boolean bsemacquire = false;
        try {
            // Waits up to 3 seconds for the permit, which a start in progress or a stop may hold.
            // An interrupt is caught and treated as a failed acquire.
            bsemacquire = playSemaphore.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(!bsemacquire){
            logger.log("jdoe ==@xmStart\u3000ERR_NO_ILLEGAL_STATE===");
            if (listener != null) {
                listener.onStartErr(new XmErrInfo(112L, 500000L, "camera already playing"));
            }
            return false;
        }

        // The permit is released here because no task will be submitted to release it.
        if (playing || playProcessing) {
            logger.log("=jdoe =@xmStart\u3000camera already playing===");
            if (listener != null) {
                listener.onStartErr(new XmErrInfo(112L, 500001L, "camera already playing"));
            }
            playSemaphore.release();
            return false;
        }

        // Ids wrap: if lastPlayId is MAX_VALUE - 1, this session gets MAX_VALUE, lastPlayId resets
        // to 0 and the next session gets 1.
        currentPlayId = ++lastPlayId;
        if (lastPlayId == Integer.MAX_VALUE) {
            lastPlayId = 0;
        }
        playProcessing = true;
        this.decoderView = decoderView;

        logger.log("jdoe ==@xmStart===\u3000mCurPlayId:{} cameraId:{}",  currentPlayId, cameraId);
        ThreadPoolExecutor pool = (ThreadPoolExecutor)RequestTask.THREAD_POOL_EXECUTOR;
        logger.log("jdoe ==@xmStart===   pool.execute --- pool isShutdown:"+ pool.isShutdown() +" pool poolsize:"+ pool.getCorePoolSize()+ " pool activeCount:"+ pool.getActiveCount() + " pool maxPoolsize:"+ pool.getMaximumPoolSize()+
                " pool largestPoolsize:"+pool.getLargestPoolSize()+ " cpu count:"+ Runtime.getRuntime().availableProcessors());



        // Without a view, native stream callbacks are switched off and no decoder is bound; with
        // one, callbacks are on and an audio-and-video decoder is bound for the camera.
        if(decoderView == null){
            native_xmResetRealStreamCallBack(false);
        }else{
            native_xmResetRealStreamCallBack(true);
            bindDecoder(decoderView,
                    VideoDecoderRenderer.DecoderType.VedioAndAudioDecoder, cameraId);
        }


        // Submitted with an abandon listener and a limit of 15, which the abandon log calls 15
        // seconds. Either the task body or onAbandoned must release the permit and clear
        // playProcessing.
        startTask = RequestTask.submitDelayed(new Runnable() {
            @Override
            public void run() {
                logger.log("==@xmStart=task exec== mCurPlayId:{} cameraId:{}", currentPlayId, cameraId);

                prepareDecoder();
                XmDevice device = deviceManager.xmFindDevice(cameraId);
                // The device is looked up again on the task thread; if it is gone, the same
                // cleanup as other failures runs and the permit is released before the listener is
                // called.
                if(device == null){
                    playing = false;
                    releaseDecoder();
                    playProcessing = false;
                    playSemaphore.release();
                    listener.onStartErr(new XmErrInfo(112L, 50001L, "device not exist"));
                    XmRealplayController.this.decoderView = null;
                    startTask = null;
                    return;
                }

                final AtomicBoolean checkResult = new AtomicBoolean(false);
                // The lock runs on a separate thread that is joined at once, so the task thread
                // blocks until it returns. An interrupted join is ignored and the result read as
                // it stands, false if unset.
                Thread checkThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        boolean ret = native_xmLockCamera(cameraId);
                        checkResult.set(ret);
                    }
                };

                checkThread.start();
                try {
                    checkThread.join();
                } catch (Exception e) {
                }
                logger.log("==@xmStart=native_xmLockCamera exec==");
                // If the lock fails, the decoder is released and the error cached by DeviceManager
                // is reported.
                if(!checkResult.get()){
                    playing = false;
                    releaseDecoder();
                    playProcessing = false;
                    playSemaphore.release();
                    listener.onStartErr(DeviceManager.getInstance().xmGetErrInfo());
                    XmRealplayController.this.decoderView = null;
                    startTask = null;
                    return;
                }

                LoginTracker.updateAction(ActionType.Realplay, new LogParam("log", "#lockCamera suc"));
                // The stream starts with the device's parameter string and the requested stream
                // type; a null result means failure.
                XmSysDataDef.XmDeviceStartedInfo info = native_xmStart(device.getmDevPara(), streamType);
                if(info != null) {
                    XmRealplayController.this.cameraId = cameraId;
                    // The default password is applied first, and a cached custom password, if
                    // present, is then set on top of it.
                    String newSecurity = PasswordHelper.makeDefaultPsw(deviceManager.xmGetCurAccount().getmUsername(),
                            deviceManager.xmFindDevice(cameraId));
                    setSecurity(newSecurity, true);
                    String customPsw = SecurityPswStore.getCustomPsw(cameraId);
                    logger.log("@xmStart ==DefaultSecurityPsw *** mCustomPsw:" + (TextUtils.isEmpty(customPsw) ? "" : "***"));
                    if (! TextUtils.isEmpty(customPsw))
                        setSecurity(customPsw, false);

                    LoginTracker.updateAction(ActionType.Realplay, new LogParam("log", "#native_xmStart suc" ));

                    playing = true;


                    // Every successful start forces HD and resets the adaptive counters;
                    // streamMode is not changed, so listeners are notified with the mode the
                    // caller last requested.
                    native_xmSwitchStream(XmStreamMode.ModeHd.value);
                    switchedStreamMode = XmStreamMode.ModeHd;
                    notifyStreamModeChanged();
                    adaptiveSampleCount = 0;
                    adaptiveRateSum = 0;

                    logger.log("---XmRealplayController \u3000native_xmStart---mCameraId:{} cameraId:{},net:{} playid:{}", XmRealplayController.this.cameraId, cameraId, info.playNetType, currentPlayId);

                    if (XmRealplayController.this.decoderView != null) {
                        // The bound view now sends PTZ gestures to this controller.
                        XmRealplayController.this.decoderView.setOnPtzCtrlListener(XmRealplayController.this);
                    }

                    playProcessing = false;

                    // The permit is released before onStartSuc, so the callback can call xmStop
                    // with the id it receives.
                    playSemaphore.release();
                    listener.onStartSuc(info.playNetType != 0, info.playCameraId, currentPlayId);
                }else{
                    XmErrInfo error = DeviceManager.getInstance().xmGetErrInfo();
                    logger.log("@xmStart native_xmStart fai== "+error.toString());
                    playing = false;
                    native_xmUnlockCamera();
                    releaseDecoder();
                    playProcessing = false;
                    playSemaphore.release();
                    listener.onStartErr(error);
                    XmRealplayController.this.decoderView = null;
                }

                startTask = null;
            }
        }, new RequestTask.AbandonListener() {
            @Override
            public void onAbandoned(RequestTask.ChainedFuture future) {
                // The task never ran, so no native stop or unlock is needed; only the decoder,
                // flags and permit are reset before the timeout error is reported.
                releaseDecoder();
                playProcessing = false;
                startTask = null;
                playSemaphore.release();
                logger.log("######your pool put in too many task,realplay task timeout,limit:15 second!!");

                if (listener != null)
                    listener.onStartErr(new XmErrInfo(112L, 15000L, ""));

            }
        }, 15);


        return true;
    }

    @Override
    public boolean xmStop(int playid) {

        LoginTracker.updateAction(ActionType.Realplay, new LogParam("playstop", ""));

        logger.log("@xmStop begin playid:{}\u3000mCurPlayId:{}", playid, currentPlayId);
        // A mismatched id is rejected, so a stop for an earlier session cannot end the current
        // one.
        if (currentPlayId != playid)
            return false;

        // The view is detached before waiting on the permit, so PTZ forwarding ends even if the
        // stop later fails.
        if (decoderView != null) {
            decoderView.setOnPtzCtrlListener(null);
            decoderView = null;
        }


        boolean bsemacquire = false;
        try {
            // Waits up to 10 seconds, long enough for a start task that holds the permit to
            // finish.
            bsemacquire = playSemaphore.tryAcquire(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log( "@xmStop mPlaySem.tryAcquire\u3000over bsemacquire:{} mIsPlaying:{}", bsemacquire,playing);
        if (!bsemacquire)
            return false;

        // Nothing is playing, so the call succeeds without any native calls.
        if (!playing) {
            playSemaphore.release();
            return true;
        }

        // Decoding is paused before the native stop and turned back on if the stop or the unlock
        // fails.
        setDecodeEnabled(false);

        CallerLogger.debug("AAAAA ===native_xmStop===1");
        boolean ret = native_xmStop();
        CallerLogger.debug("AAAAA ===native_xmStop===2");

        // Unlock and security clearing happen only after the stop succeeds, and ret then becomes
        // the unlock result.
        if(ret) {
            customPsw="";
            LoginTracker.updateAction(ActionType.Realplay, new LogParam("log", "#native_xmStop suc"));
            logger.log("---XmRealplayController native_xmStop::native_xmUnlockCamera---{} playid:{}", cameraId, playid);
            ret = native_xmUnlockCamera();
            native_xmSetSecurity("",false);
        }

        if (ret) {
            LoginTracker.updateAction(ActionType.Realplay, new LogParam("log", "#native_xmUnlockCamera suc"));
            LoginTracker.updateAction(ActionType.Realplay, new LogParam("stopsuc", ""));

            releaseDecoder();
            logger.log( "---XmRealplayController native_xmStop---{} playid:{}", cameraId, playid);
            playing = false;
            // Setting cameraId to 0 turns later PTZ tasks and version queries into no-ops.
            cameraId = 0;
        } else {
            setDecodeEnabled(true);
            logger.log("---XmRealplayController native_xmStop error----");
        }
        playSemaphore.release();

        return ret;
    }


    @Override
    public boolean xmSwitchStream(final XmStreamMode value, final OnXmSimpleListener listener) {
        // Permission is checked against the camera of the current session.
        if(!deviceManager.xmCheckPermisson(XmPermissonAction.Ctrl_SwitchStream,cameraId)){
            listener.onErr(new XmErrInfo(114L, 40002L, ""));
            return false;
        }

        // The requested mode is compared, not the concrete one, so asking again for ModeAdapter
        // after an adaptive downgrade succeeds at once without a native call.
        if(streamMode == value){
            listener.onSuc();
            return true;
        }

        RequestTask.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSwitchStream thread");
                XmStreamMode targetMode = value;
                // Adaptive mode starts at HD; adjustStreamForRate may later lower it to fluency.
                if(value == XmStreamMode.ModeAdapter){
                    targetMode = XmStreamMode.ModeHd;
                }

                boolean ret = native_xmSwitchStream(targetMode.value);

                if(ret){
                    // The requested mode and the concrete mode are stored separately, and
                    // listeners are told the requested one.
                    streamMode = value;
                    switchedStreamMode = targetMode;
                    notifyStreamModeChanged();
                    listener.onSuc();
                }else{
                    listener.onErr(DeviceManager.getInstance().xmGetErrInfo());
                }
            }
        });
        return true;
    }


    @Override
    public XmStreamMode getStreamMode() {
        // Returns the requested mode, which may be ModeAdapter, not the mode actually streaming.
        return streamMode;
    }

    @Override
    public boolean isPlayProcessing() {
        return playProcessing;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }
}

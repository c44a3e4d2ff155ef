/*
 * Drives remote playback of a camera's recorded files and supplies the native capture, recording
 * and password hooks that the superclasses call. xmStartPlayback checks its inputs on the caller's
 * thread, takes the single play permit, binds a decoder and queues a job that locks the camera,
 * starts playback and installs the passwords. xmContinewPlayback moves an open session to another
 * file or position, and xmStop tears the session down. The one-permit semaphore serialises these
 * three calls, while playing, playProcessing, curPlayId and cameraId hold the session state they
 * share. The two queued calls report their outcome only through their listeners.
 */
package com.nordaren.core.play;

import android.text.TextUtils;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.LoginTracker;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.settings.PasswordHelper;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.VideoDecoderRenderer;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.RequestTask;
import com.nordaren.utils.task.RequestTask.AbandonListener;
import com.nordaren.utils.task.RequestTask.ChainedFuture;

import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class XmPlaybackController extends XmRecordController implements IXmPlaybackCameraCtrl {

    /**
     * Shared by all instances; it starts at -1 so the first pre-increment hands out id 0.
     */
    private static int sPlayIdSeq = -1;
    private int cameraId;
    private boolean playing = false;
    private boolean playProcessing = false;
    /**
     * One permit guards start, continue and stop. The queued calls take it on the caller's thread
     * and give it back from the job or from its abandon listener; a java.util.concurrent Semaphore
     * has no owning thread, so this hand-off works.
     */
    private Semaphore playSemaphore = new Semaphore(1);
    /**
     * Id of the latest started session; xmStop and xmContinewPlayback act only when they are given
     * this value.
     */
    private int curPlayId = -1;
    /**
     * Pending continue job; while it is not done, another xmContinewPlayback fails at once.
     */
    private ChainedFuture continueTask = null;
    /**
     * Pending start job; while it is not done, another xmStartPlayback fails at once.
     */
    private ChainedFuture startTask = null;

    /**
     * App listener that the native security wrapper forwards events to; it becomes null after a
     * matching removal.
     */
    private OnSecurityListener securityListener = null;

    /**
     * Private, so no other class can create an instance with new.
     */
    private XmPlaybackController() {
    }

    protected native boolean native_xmLockCamera(int cameraId);

    protected native boolean native_xmStartPlayback(XmRemoteFile file, int rpos);

    protected native boolean native_xmStopPlayback();

    protected native boolean native_xmUnlockCamera();

    /**
     * Used by xmContinewPlayback after native_justStopPlayback, with no lock or unlock between the
     * two calls.
     */
    private native boolean native_continuePlayback(XmRemoteFile fiel, int rpos);

    private native boolean native_setRecordListener(OnXmRecordEventListener listener);

    private native boolean native_startRecord(String pathname);

    private native long native_stopRecord();

    private native boolean native_capture(String pathname);

    private native boolean native_justStopPlayback();

    private native boolean native_xmSetSecurity(String psw, boolean isdefault);

    private native void native_setSecurityListener(OnSecurityListener onSecurityListener);

    @Override
    protected boolean setRecordListener(OnXmRecordEventListener listener) {
        return native_setRecordListener(listener);
    }

    @Override
    protected boolean capture(String path) {
        logger.info("---XmPlaybackController xmCapture---pathname:{}", path);
        return native_capture(path);
    }

    /**
     * Saves the password under the current cameraId before pushing it to native code.
     * xmStartPlayback therefore assigns the cameraId field before calling this, so the store is
     * keyed by the camera just started.
     */
    @Override
    protected boolean setSecurity(String psw, boolean isDefault) {
        Logger2.debug("SetSecurity", "=pbctrl===setSecurity " + isDefault);
        if (!isDefault) {
            SecurityPswStore.saveCustomPsw(cameraId, psw);
        } else {
            SecurityPswStore.saveDefaultPsw(cameraId, psw);
        }

        logger.info("@setSecurity playback isdefault:{}", isDefault);
        return native_xmSetSecurity(psw, isDefault);
    }

    @Override
    protected boolean startRecord(String tmppath) {
        return native_startRecord(tmppath);
    }

    @Override
    protected long stopRecord() {
        return native_stopRecord();
    }

    /**
     * Blanks both the default and the custom password in native code only; SecurityPswStore keeps
     * its entries.
     */
    @Override
    public void clearSecurityPsw() {
        native_xmSetSecurity("", true);
        native_xmSetSecurity("", false);
    }

    /**
     * Returns true once the job is queued. Success, with the new play id, or failure then arrives
     * through the listener. Checks run in this order: pending task, permission, login, device (for
     * non-local accounts only), permit, idle state.
     */
    @Override
    public boolean xmStartPlayback(final DecoderView sv, final int cameraId, final XmRemoteFile fileInfo, final int rpos, final OnXmListener<Integer> listener) {
        boolean res = false;
        logger.debug("==@xmStartPlayback　in=== " + Logger2.currentTime());
        do {
            if (startTask != null && !startTask.isDone()) {
                logger.debug("==@xmStartPlayback　ERR_NO_TASK_ALREADY_RUNNING===");
                if (listener != null) {
                    listener.onErr(new XmErrInfo(109L, 500001L, "task already running"));
                }
                break;
            }

            if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
                logger.debug("==@xmStartPlayback　ERR_NO_PERMISSION_DENIED===");
                listener.onErr(new XmErrInfo(109L, 40002L, ""));
                break;
            }

            if (xmSystem.xmGetCurAccount() == null) {
                logger.debug("==@xmStart　have not login===");
                listener.onErr(new XmErrInfo(109L, 5000010L, "you must login first!!"));
                break;
            }
            if (!xmSystem.xmGetCurAccount().isLocal()) {
                if (xmSystem.xmFindDevice(cameraId) == null) {
                    logger.debug("==@xmStartPlayback　ERR_NO_DEVICE_NOT_EXIST===");
                    listener.onErr(new XmErrInfo(109L, 50001L, ""));
                    break;
                }
            }


            // Waits up to 3 seconds for a stop or continue on another thread to give back the
            // permit; on timeout an error is reported and no state is changed.
            boolean bacShort = false;
            try {
                bacShort = playSemaphore.tryAcquire(3000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!bacShort) {
                logger.debug("==@xmStartPlayback　ERR_NO_ILLEGAL_STATE===");
                if (listener != null) {
                    listener.onErr(new XmErrInfo(109L, 500000L, "camera already playbacking"));
                }
                break;
            }

            // Checked only while holding the permit, so two callers cannot both find the
            // controller idle. The permit is returned here because nothing was started.
            if (playing || playProcessing) {
                logger.debug("==@xmStartPlayback　camera already playbacking");
                if (listener != null) {
                    listener.onErr(new XmErrInfo(109L, 500001L, "camera already playbacking"));
                }
                playSemaphore.release();
                break;
            }

            // Example: with sPlayIdSeq at 2147483646 this id becomes 2147483647 and the counter is
            // reset to 0, so the next start gets 1; id 0 is handed out only by the first start.
            curPlayId = ++sPlayIdSeq;
            if (sPlayIdSeq == 2147483647) {
                sPlayIdSeq = 0;
            }
            // Stays true until the job or its abandon listener finishes, so a second start is
            // refused in the meantime.
            playProcessing = true;

            logger.info("@xmStartPlayback===cameraId:{} filename:{} mCurPlayId:{}", cameraId, fileInfo.getFileName(), curPlayId);

            // Used only to log pool load; the cast relies on RequestTask's executor being a
            // ThreadPoolExecutor.
            ThreadPoolExecutor thread_pool = (ThreadPoolExecutor) RequestTask.THREAD_POOL_EXECUTOR;
            logger.debug("@xmStartPlayback===   pool.execute --- pool isShutdown:" + thread_pool.isShutdown() + " pool poolsize:"
                            + thread_pool.getCorePoolSize() + " pool activeCount:" + thread_pool.getActiveCount() + " pool maxPoolsize:"
                            + thread_pool.getMaximumPoolSize() + " pool largestPoolsize:" + thread_pool.getLargestPoolSize() + " cpu count:"
                            + Runtime.getRuntime().availableProcessors()
            );

            // Bound before queuing so that the abandon listener has a decoder to release if the
            // job never runs.
            bindDecoder(sv, VideoDecoderRenderer.DecoderType.VedioAndAudioDecoder, cameraId);
            // The trailing 15 is the limit the abandon log reports in seconds. An abandoned task
            // never runs, so the decoder, playProcessing, startTask and the permit are reset then.
            startTask = RequestTask.submitDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.debug("@xmStartPlayback　task exec===");
                    prepareDecoder();
                    final AtomicBoolean ab = new AtomicBoolean(false);

                    // locks the camera on its own thread and waits for the result
                    Thread conThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            boolean r = native_xmLockCamera(cameraId);
                            ab.set(r);
                        }
                    };
                    conThread.start();
                    try {
                        // join makes the pool thread wait for the lock result, so the flag read
                        // below holds the lock thread's final value.
                        conThread.join();
                    } catch (Exception e) {

                    }
                    boolean lockCamera = ab.get();
                    logger.debug("@xmStartPlayback　native_xmLockCamera exec===");

                    if (lockCamera) {
                        LoginTracker.updateAction(ActionType.Playback, new LogParam("log", "#native_xmLockCamera suc"));
                        Logger2.info("XmTimeLineFragmentTAG2", "===playTFFileBackAtPositionTime===,"
                                + "file:" + fileInfo.getStartTime()+","+fileInfo.getEndTime()+",,,pos:" + rpos);
                        if (native_xmStartPlayback(fileInfo, rpos)) {
                            // The field changes only here and in xmStop. Until this point it still
                            // holds the previous session's camera, or 0, and xmContinewPlayback's
                            // permission and device checks use it.
                            XmPlaybackController.this.cameraId = cameraId;
                            String curpsw = PasswordHelper.makeDefaultPsw(xmSystem.xmGetCurAccount().getmUsername(), xmSystem.xmFindDevice(XmPlaybackController.this.cameraId));
                            // The default password is set first; a stored custom password for this
                            // camera is then set on top of it.
                            setSecurity(curpsw, true);

                            String customPsw = SecurityPswStore.getCustomPsw(cameraId);
                            if (!TextUtils.isEmpty(customPsw)) {
                                XmPlaybackController.this.setSecurity(customPsw, false);
                            }

                            logger.debug("@xmStartPlayback ==DefaultSecurityPsw set mCustomPsw:" + !TextUtils.isEmpty(customPsw));

                            LoginTracker.updateAction(ActionType.Playback, new LogParam("log", "#native_xmStartPlayback suc"));
                            logger.info("@xmStartPlayback suc---{}", cameraId);
                            playing = true;
                            playProcessing = false;
                            // The permit is released before onSuc, so the listener can call xmStop
                            // or xmContinewPlayback without waiting the full timeout.
                            playSemaphore.release();
                            listener.onSuc(curPlayId);
                            logger.debug("@xmStartPlayback start over suc== ");
                        } else {
                            XmErrInfo err = DeviceManager.getInstance().xmGetErrInfo();
                            logger.debug("@xmStartPlayback native_xmStart fai== " + err.toString());
                            playing = false;
                            // The camera was locked above, so it is unlocked here; the
                            // lock-failure branch below only releases the decoder.
                            native_xmUnlockCamera();
                            releaseDecoder();
                            playProcessing = false;
                            playSemaphore.release();
                            listener.onErr(err);
                            logger.debug("@xmStartPlayback start over fai== " + err.toString());
                        }

                        startTask = null;
                    } else {
                        playing = false;
                        releaseDecoder();
                        playProcessing = false;
                        playSemaphore.release();
                        listener.onErr(DeviceManager.getInstance().xmGetErrInfo());
                        startTask = null;
                        logger.debug("@xmStartPlayback lock camera error== ");
                    }
                }
            }, new AbandonListener() {

                @Override
                public void onAbandoned(ChainedFuture task) {
                    releaseDecoder();
                    playProcessing = false;
                    startTask = null;
                    playSemaphore.release();
                    if (listener != null) {
                        listener.onErr(new XmErrInfo(107L, 15000L, ""));
                        logger.debug("######" + "your pool put in too many task,playback task timeout,limit:15 second!!");
                    }
                }
            }, 15);

            res = true;
        } while (false);

        return res;
    }

    /**
     * Any playid other than curPlayId is ignored and false is returned. Otherwise the call waits
     * up to 10 seconds for a pending start or continue to give back the permit, and returns false
     * if the wait times out.
     */
    @Override
    public boolean xmStop(int playid) {
        boolean res = false;
        LoginTracker.updateAction(ActionType.Playback, new LogParam("playstop", ""));
        logger.info("＠xmStop　playback playid:{} mCurPlayId:{}", playid, curPlayId);
        if (curPlayId == playid) {
            boolean bac = false;
            try {
                bac = playSemaphore.tryAcquire(10000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            logger.info("＠xmStop　playback tryAcquire ret:{}", bac);
            if (!bac) {
                res = false;
            } else {
                // Decoding is paused first. If either the native stop or the unlock fails,
                // decoding is turned back on and playing stays true.
                setDecodeEnabled(false);
                res = native_xmStopPlayback();
                logger.info("＠xmStop　native_xmStopPlayback bres:{}", res);
                if (res) {
                    LoginTracker.updateAction(ActionType.Playback, new LogParam("log", "#native_xmStop suc"));
                    res = native_xmUnlockCamera();
                    // Only the custom password is blanked here; the default one stays set.
                    native_xmSetSecurity("", false);
                }
                logger.info("＠xmStop　native_xmUnlockCamera bres:{}", res);
                if (res) {
                    securityUsername = "";
                    LoginTracker.updateAction(ActionType.Playback, new LogParam("log", "#native_xmUnlockCamera suc"));
                    LoginTracker.updateAction(ActionType.Playback, new LogParam("stopsuc", ""));

                    releaseDecoder();
                    logger.info("---XmPlaybackController native_xmStopPlayback---{}", cameraId);
                    playing = false;
                    // Back to 0 until the next successful start; curPlayId is left unchanged.
                    cameraId = 0;
                } else {
                    setDecodeEnabled(true);
                }
                playSemaphore.release();
            }
        }

        return res;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isPlayProcessing() {
        return playProcessing;
    }

    @Override
    public void xmSetPlaybackCachePosListener(final XmSysDataDef.XmPlaybackPosCallback cb) {
        native_xmSetPlaybackPosCallback(cb);
    }

    protected native void native_xmSetPlaybackPosCallback(XmSysDataDef.XmPlaybackPosCallback cb);

    /**
     * Each call registers a new native wrapper and replaces the stored app listener. Event type 1
     * regenerates and sets the default password and is not forwarded. Type 4 clears the stored
     * custom password. Type 2 with security version 0 regenerates the default password, using
     * securityUsername when it is non-empty and the account name otherwise. Every event other than
     * type 1 is then passed to the app listener.
     */
    @Override
    public boolean xmAddSecurityListener(OnSecurityListener listener) {
        securityListener = listener;
        native_setSecurityListener(new OnSecurityListener() {
            @Override
            public void onSecurityNotify(XmSecurityEvent securityEvent) {
                if (securityEvent.getmEventType() == 1) {
                    String newpsw = PasswordHelper.generateDefaultPsw(securityEvent.getmSecurityVersion(), xmSystem.xmGetCurAccount().getmUsername()
                            , xmSystem.xmFindDevice(cameraId));
                    setSecurity(newpsw, true);
                } else {
                    if (securityEvent.getmEventType() == 4) {
                        SecurityPswStore.saveCustomPsw(cameraId, "");
                    } else if (securityEvent.getmEventType() == 2 && securityEvent.getmSecurityVersion() == 0) {
                        String username = TextUtils.isEmpty(securityUsername) ? xmSystem.xmGetCurAccount().getmUsername() : securityUsername;
                        String newpsw = PasswordHelper.generateDefaultPsw(securityEvent.getmSecurityVersion(), username, xmSystem.xmFindDevice(cameraId));
                        Logger2.debug("PBSecurity", "==genDefaultPsw== ");
                        setSecurity(newpsw, true);
                    }

                    if (securityListener != null) {
                        securityListener.onSecurityNotify(securityEvent);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Clears the stored listener only if it is the same instance. The native wrapper stays
     * registered, so password handling for incoming events carries on. Always returns true.
     */
    @Override
    public boolean xmRemoveSecurityListener(OnSecurityListener listener) {
        if (listener == securityListener) {
            securityListener = null;
        }

        return true;
    }

    @Override
    public void onStreamRate(long uploadRate, long downloadRate) {
        super.onStreamRate(uploadRate, downloadRate);
    }

    /**
     * Needs the current play id and the permit, but leaves playing, playProcessing and the decoder
     * untouched. On success it reports the unchanged curPlayId. Like start, it returns true once
     * the job is queued.
     */
    @Override
    public boolean xmContinewPlayback(final int playid, final XmRemoteFile fiel, final int rpos, final OnXmListener<Integer> listener) {
        boolean res = false;
        do {

            if (continueTask != null && !continueTask.isDone()) {
                logger.debug("==@xmContinewPlayback　ERR_NO_TASK_ALREADY_RUNNING===");
                if (listener != null) {
                    listener.onErr(new XmErrInfo(109L, 500001L, "task already running"));
                }
                break;
            }

            if (playid != curPlayId) {
                logger.debug("==@xmContinewPlayback　playid!=mCurPlayId===");
                listener.onErr(new XmErrInfo(109L, 40004L, ""));
                break;
            }

            if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
                logger.debug("==@xmContinewPlayback　ERR_NO_PERMISSION_DENIED===");
                listener.onErr(new XmErrInfo(109L, 40002L, ""));
                break;
            }

            if (xmSystem.xmGetCurAccount() == null) {
                logger.debug("==@xmContinewPlayback　have not login===");
                listener.onErr(new XmErrInfo(109L, 5000010L, "you must login first!!"));
                break;
            }
            if (!xmSystem.xmGetCurAccount().isLocal()) {
                if (xmSystem.xmFindDevice(cameraId) == null) {
                    logger.debug("==@xmContinewPlayback　ERR_NO_DEVICE_NOT_EXIST===");
                    listener.onErr(new XmErrInfo(109L, 50001L, ""));
                    break;
                }
            }


            boolean bacShort = false;
            try {
                bacShort = playSemaphore.tryAcquire(3000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!bacShort) {
                logger.debug("==@xmContinewPlayback　ERR_NO_ILLEGAL_STATE===");
                if (listener != null) {
                    listener.onErr(new XmErrInfo(109L, 500000L, "camera already playbacking"));
                }
                break;
            }

            continueTask = RequestTask.submitDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.debug("@xmContinewPlayback　task exec===");
                    // The session is halted and restarted on the new file and position without the
                    // unlock and lock that xmStop and xmStartPlayback perform.
                    if (native_justStopPlayback()) {
                        if (native_continuePlayback(fiel, rpos)) {
                            playSemaphore.release();
                            listener.onSuc(curPlayId);
                            logger.debug("@xmContinewPlayback start over suc== ");
                        } else {
                            XmErrInfo err = DeviceManager.getInstance().xmGetErrInfo();
                            logger.debug("@xmContinewPlayback native_xmStart fai== " + err.toString());
                            playSemaphore.release();
                            listener.onErr(err);
                            logger.debug("@xmContinewPlayback start over fai== " + err.toString());
                        }
                        continueTask = null;
                    } else {
                        // Each branch of this job gives back the permit taken on the caller's
                        // thread.
                        playSemaphore.release();
                        listener.onErr(DeviceManager.getInstance().xmGetErrInfo());
                        continueTask = null;
                        logger.debug("@xmContinewPlayback lock camera error== ");
                    }
                }
            }, new AbandonListener() {
                @Override
                public void onAbandoned(ChainedFuture task) {
                    // An abandoned continue never ran, so only the job handle and the permit need
                    // resetting.
                    continueTask = null;
                    playSemaphore.release();
                    if (listener != null) {
                        listener.onErr(new XmErrInfo(107L, 15000L, ""));
                        logger.debug("######" + "your pool put in too many task,xmContinewPlayback task timeout,limit:15 second!!");
                    }
                }
            }, 15);
            res = true;
        } while (false);

        return res;
    }

}

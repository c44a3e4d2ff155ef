/*
 * Plays local record files, cloud recordings and JPEG snapshots through native code, and decrypts
 * record files and JPEGs. Each play method checks the current state and the file's security, takes
 * a per-mode semaphore, starts a decoder on the given view, calls the native player and returns a
 * fresh play id that the matching stop method must pass back. A failed security check is retried
 * once, after setting either a default password derived from an account name or the stored custom
 * password. During multi-file cloud playback, native file-read events queue download tasks on a
 * weak handler, and the nested task callback fetches cloud credentials, downloads the file,
 * retries and then resumes or skips playback. The playing flags, current ids, owner account,
 * custom password and remote file list are shared by these paths.
 */
package com.nordaren.core.play;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudFileInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.settings.PasswordHelper;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnCloudFileDownLoadListener;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.VideoDecoderRenderer;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Overrides the record, capture and security hooks of its parent with native calls, and implements
 * the playback interface for three separate modes.
 */
public class XmFilePlayController extends XmRecordController implements IXmFilePlayCtrl {

    /**
     * Receives every native file-read event except type 5, which is handled here and then dropped.
     */
    private ArrayList<OnXmFileReadListener> fileReadListeners = new ArrayList<>();

    /**
     * Static, so ids keep increasing across instances. They are pre-incremented before use, so the
     * first id returned in each mode is 2.
     */
    private static int fileIdSeq = 1;
    private static int cloudIdSeq = 1;
    private static int jpgIdSeq = 1;

    /**
     * Static lock, so decryptionJpg runs one call at a time across all instances.
     */
    private static final Object decryptLock = new Object();

    /**
     * Output path of the last startDecryptionFile; finishDecryptionFile deletes this file when the
     * native finish fails.
     */
    private String decryptSavePath;

    /**
     * playFile holds this permit while it starts playback; stopFile acquires and releases it
     * before stopping, so it waits for any current holder.
     */
    private Semaphore playFileSem = new Semaphore(1);
    private boolean filePlaying = false;
    private boolean cloudFilePlaying = false;
    private Semaphore cloudPlaySem = new Semaphore(1);

    /**
     * Set by setSecurity whenever a password is not saved as default. It is the retry password for
     * error code 100003 and is cleared by file-read event type 8.
     */
    private String customPsw;

    private boolean jpgPlaying = false;
    private Semaphore jpgPlaySem = new Semaphore(1);

    /**
     * Segments of the current cloud playback. playCloudFile appends to it, stopCloudFile clears
     * it, and getNextFilePath searches it to find the segment after a given one.
     */
    private List<XmRemoteFile> remoteFiles = new ArrayList<>();

    protected IXmSystem xmSystem = DeviceManager.getInstance();

    /**
     * Each starts at 0 and becomes -1 after a failed start. A stop call succeeds only with a
     * positive id equal to the current one.
     */
    private int curPlayFileId = 0;
    private int curCloudPlayId = 0;
    private int curPlayJpgId = 0;

    private OnJpgDecodedListener jpgDecodedListener;
    private OnCloudFileDownLoadListener cloudDownListener;
    /**
     * Set through setCurCameraId; the task handler uses it for both the credential request and the
     * download.
     */
    private int curCameraId;

    /**
     * True from a successful startDecryptionFile until finishDecryptionFile; while set, playFile
     * and another startDecryptionFile are refused.
     */
    private boolean isDecrypting = false;

    /**
     * Private, so instances can only be created from code inside this class.
     */
    private XmFilePlayController() {
    }

    /**
     * Handles the two download tasks queued from file-read events. Its retry counter and limit
     * apply to whichever task is running.
     */
    private class CloudFileTaskHandler implements WeakHandler.MessageCallback<XmFilePlayController> {

        /**
         * Errors at retryCount 0 through 4 each schedule a retry one second later, so a task is
         * attempted six times before it gives up.
         */
        private final int maxRetryCount = 5;
        private String indexPath;
        private XmCloudCredentialInfo credentialInfo;
        /**
         * Shared by both message kinds and reset after each success or give-up, so failures of one
         * kind use up retries of the other.
         */
        private int retryCount;
        private int taskType;

        public void resetRetryCount() {
            retryCount = 0;
        }

        public void setCredentialInfo(XmCloudCredentialInfo credentialInfo) {
            this.credentialInfo = credentialInfo;
        }

        public void setIndexPath(String indexPath) {
            this.indexPath = indexPath;
        }

        public CloudFileTaskHandler(int type) {
            taskType = type;
        }

        @Override
        public boolean handleMessage(XmFilePlayController obj, Message msg) {

            switch (msg.what) {

                // Queued for event type 11 after cloud playback has been paused. Each outcome of
                // the download (success, error 60001, or retries used up) resumes cloud playback.
                case TASK_NEXT_CLOUDFILE_NOT_EXIST:

                    if (obj.cloudDownListener != null)

                    {
                        cloudDownListener.onNextFileDownloading();
                    }

                    // Keys written by sendTaskMessage: the file name alone, and the full local
                    // path to save to.
                    Bundle bundle = msg.getData();
                    String sourceFileName = bundle.getString("source_file_name");
                    final String savePath = bundle.getString("save_path");


                    // parseFileTime returns null unless the name splits into exactly five
                    // underscore parts; in that case no credential request or download is started.
                    final Time toTime = parseFileTime(sourceFileName);
                    if (toTime != null) {


                        Logger2.log("AAAAAEEEEE", "TASK_NEXT_CLOUDFILE_NOT_EXIST===toTime===" + toTime);

                        // The remote key is segment 0, segment 4 and the full file name, joined by
                        // slashes.
                        String cameraAccount = StringUtil.getSegment(sourceFileName, 0);
                        String timestamp = StringUtil.getSegment(sourceFileName, 4);
                        final String destPath =
                                cameraAccount + "/" + timestamp + "/" + sourceFileName;

                        // Credentials are requested for the file's own time on every attempt, so a
                        // retry repeats both the credential request and the download.
                        xmSystem.xmGetInfoManager(curCameraId)
                                .xmGetCloudCredentialInfo(new OnXmListener<XmCloudCredentialInfo>() {
                                    @Override
                                    public void onErr(XmErrInfo err) {
                                        Logger2.log("AAAAAEEEEE", "xmGetCloudCredentialInfo===onErr===");

                                        // Example: the first error finds retryCount at 0,
                                        // schedules the same message after 1000 ms and raises the
                                        // counter to 1.
                                        if (retryCount < maxRetryCount) {
                                            sendTaskMessageDelayed(TASK_NEXT_CLOUDFILE_NOT_EXIST,
                                                    sourceFileName, savePath, 1000);
                                            retryCount++;
                                        } else {
                                            //skip next non-exists file
                                            obj.jumpToNextCFile();
                                            // Only after six failed attempts is the missing file
                                            // skipped and playback resumed, so playback does not
                                            // stall forever.
                                            obj.resumeCloud();
                                            resetRetryCount();
                                        }
                                    }

                                    @Override
                                    public void onSuc(XmCloudCredentialInfo mCredentialInfo) {
                                        Logger2.log("AAAAAEEEEE",
                                                "xmGetCloudCredentialInfo===onSuc===" + mCredentialInfo.getEffective_video_start_time()
                                                        + "," + mCredentialInfo.getEffective_video_end_time());

                                        xmSystem.xmDowncloudFile(curCameraId, mCredentialInfo, destPath, savePath,
                                                new OnXmSimpleListener() {
                                                    @Override
                                                    public void onErr(XmErrInfo errInfo) {
                                                        // Error code 60001 takes the same path as onSuc:
                                                        // playback resumes, the listener is told and the
                                                        // counter is reset.
                                                        if (errInfo.errCode == 60001) {
                                                            obj.resumeCloud();
                                                            if (cloudDownListener != null) {
                                                                cloudDownListener.onNextFileDownLoadSuc();
                                                            }

                                                            resetRetryCount();
                                                        } else {
                                                            if (retryCount < maxRetryCount) {
                                                                sendTaskMessageDelayed(
                                                                        TASK_NEXT_CLOUDFILE_NOT_EXIST,
                                                                        sourceFileName, savePath, 1000);
                                                                retryCount++;
                                                            } else {
                                                                //skip next non-exists file
                                                                obj.jumpToNextCFile();
                                                                obj.resumeCloud();
                                                                resetRetryCount();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuc() {
                                                        obj.resumeCloud();
                                                        if (cloudDownListener != null) {
                                                            cloudDownListener.onNextFileDownLoadSuc();
                                                        }
                                                        resetRetryCount();
                                                    }
                                                });
                                    }
                                }, toTime);
                    }

                    break;

                // Queued for event types 11 and 13 to prefetch the segment after the current one.
                // Playback is not paused for this task, so every outcome only resets the counter,
                // with no resume or listener call.
                case TASK_DOWN_WHEN_ONE_FILE_PLAYOVER:
                    Bundle bundle2 = msg.getData();
                    String sourceFileName2 = bundle2.getString("source_file_name");
                    final String savePath2 = bundle2.getString("save_path");
                    Time toTime2;

                    toTime2 = parseFileTime(sourceFileName2);
                    if (toTime2 != null) {
                        Logger2.log("AAAAAEEEEE", "TASK_NEXT_CLOUDFILE_NOT_EXIST===toTime===" + toTime2);

                        String cameraAccount2 = StringUtil.getSegment(sourceFileName2, 0);
                        String timestamp2 = StringUtil.getSegment(sourceFileName2, 4);
                        final String destPath2 = cameraAccount2 + "/" + timestamp2 + "/" + sourceFileName2;
                        Logger2.log("AAAAAEEEEE", "=====TASK_DOWN_WHEN_ONE_FILE_PLAYOVER=====");

                        xmSystem.xmGetInfoManager(curCameraId)
                                .xmGetCloudCredentialInfo(new OnXmListener<XmCloudCredentialInfo>() {
                                    @Override
                                    public void onErr(XmErrInfo err) {

                                        if (retryCount < maxRetryCount) {
                                            sendTaskMessageDelayed(TASK_DOWN_WHEN_ONE_FILE_PLAYOVER,
                                                    sourceFileName2, savePath2, 1000);
                                            retryCount++;
                                        } else {

                                            // After six failed attempts the prefetch is dropped;
                                            // the missing file is handled later if it is reached.
                                            resetRetryCount();
                                        }
                                    }

                                    @Override
                                    public void onSuc(XmCloudCredentialInfo mCredentialInfo) {
                                        xmSystem.xmDowncloudFile(curCameraId, mCredentialInfo, destPath2, savePath2,
                                                new OnXmSimpleListener() {

                                                    @Override
                                                    public void onErr(XmErrInfo errInfo) {
                                                        Logger2.log("AAAAAEEEEE",
                                                                "=====TASK_DOWN_WHEN_ONE_FILE_PLAYOVER=====info.errCode" + errInfo.errCode);
                                                        if (errInfo.errCode == 60001) {

                                                            resetRetryCount();
                                                        } else {
                                                            if (retryCount < maxRetryCount) {
                                                                sendTaskMessageDelayed(
                                                                        TASK_DOWN_WHEN_ONE_FILE_PLAYOVER,
                                                                        sourceFileName2, savePath2, 1000);
                                                                retryCount++;
                                                            } else {

                                                                resetRetryCount();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuc() {
                                                        resetRetryCount();
                                                    }
                                                });
                                    }
                                }, toTime2);
                    }

                    break;
            }

            // Returns false after handling either task.
            return false;
        }
    }

    /**
     * Both are created on the first multi-file cloud playback and reused afterwards;
     * sendTaskMessage posts through messageHandler.
     */
    private WeakHandler<XmFilePlayController> messageHandler;
    private CloudFileTaskHandler taskHandler;
    /**
     * Values of Message.what for the two task kinds handled by CloudFileTaskHandler.
     */
    private static final int TASK_NEXT_CLOUDFILE_NOT_EXIST = 1;
    private static final int TASK_DOWN_WHEN_ONE_FILE_PLAYOVER = 2;

    /**
     * Pauses local file playback; resume, pauseCloud and resumeCloud likewise forward straight to
     * their native calls.
     */
    @Override
    public boolean pause() {
        return native_pausePlay();
    }

    @Override
    public boolean resume() {
        return native_resumePlay();
    }

    @Override
    public boolean isFileplaying() {
        return filePlaying;
    }

    @Override
    public boolean isCloudFileplaying() {
        return cloudFilePlaying;
    }

    @Override
    public boolean pauseCloud() {
        return native_pauseCloudFile();
    }

    @Override
    public boolean resumeCloud() {
        return native_resumeCloudFile();
    }

    @Override
    public boolean isJpgPlaying() {
        return jpgPlaying;
    }

    /**
     * Maps a native result to a security type. Example: 0 gives 0, 100001 or 100002 gives 1,
     * 100003 or 100004 gives 2, and anything else gives -1.
     */
    private int toSecurityType(int res) {
        switch (res) {
            case 0:
                return 0;

            case 100001:
            case 100002:
                return 1;

            case 100003:
            case 100004:
                return 2;

            default:
                return -1;
        }
    }


    @Override
    public boolean setOwnerAccount(int camerId, String username) {
        return super.setOwnerAccount(camerId, username);
    }

    /**
     * Asks native code with type 1; getJpgSecurityType asks with type 0. A result of -1 is logged
     * together with the raw native value.
     */
    @Override
    public int getFileSecurityType(String filename) {
        int ret = native_getSecurityType(filename, 1);
        int securityType = toSecurityType(ret);

        if (securityType == -1) {
            logger.info("@getFileSecurityType filename:" + filename + " retType " + ret);
        }
        return securityType;
    }

    @Override
    public int getJpgSecurityType(String filename) {
        int ret = native_getSecurityType(filename, 0);
        int securityType = toSecurityType(ret);

        if (securityType == -1) {
            logger.info("@getJpgSecurityType filename:" + filename + " retType " + ret);
        }
        return securityType;
    }

    /**
     * Returns 0 when the file passes the check; otherwise returns the native error code from the
     * last check made, which is the retry's code when a retry ran.
     */
    @Override
    public int checkSecurityFile(String filename) {
        boolean res = native_checkFile(filename);
        logger.info("@checkSecurityFile filename:" + filename + " bres " + res + " " + xmSystem.xmGetErrInfo().toString());
        int errcode = 0;

        if (res) {
            errcode = 0;
        } else {
            boolean retry = false;

            XmErrInfo errinfo = xmSystem.xmGetErrInfo();

            // Codes 100001 and 100002 retry with a default password: it is derived from the owner
            // account, or from the logged-in username when no owner account is set, with version 0
            // and no device, and it is saved as default.
            switch ((int) errinfo.errCode) {

                case 100001:
                case 100002:
                    retry = true;

                    String psw = "";
                    if (!TextUtils.isEmpty(ownerAccount)) {
                        psw = ownerAccount;
                    } else {
                        //使用当前登录账户名
                        psw = xmSystem.xmGetCurAccount().getmUsername();
                    }
                    psw = PasswordHelper.generateDefaultPsw(0, psw, null);
                    setSecurity(psw, true);

                    break;

                // Code 100003 is retried only when a custom password is stored. Other codes,
                // 100004 among them, return without a retry.
                case 100003:
                    if (!TextUtils.isEmpty(customPsw)) {
                        retry = true;
                        setSecurity(customPsw, true);
                    }
                    break;
            }

            if (retry) {
                //retry
                boolean retryRes = native_checkFile(filename);
                if (retryRes) {
                    return 0;
                }

                errinfo = xmSystem.xmGetErrInfo();

                logger.info("@checkSecurityFile filename:" + filename + " bres " + retryRes + " " + errinfo.toString());
            }

            errcode = (int) errinfo.errCode;
        }

        return errcode;
    }

    /**
     * Has no camera id, so checkAlarmJpg looks up no device when it derives the default password.
     */
    @Override
    public XmJpgCheckAck checkJpg(String filename) {

        return checkAlarmJpg(-1, filename);
    }

    /**
     * Returns true when no file is playing, and false for an id that is not positive or is not the
     * current one. Otherwise returns the result of the native stop.
     */
    @Override
    public synchronized boolean stopFile(int playid) {
        boolean res = true;
        if (filePlaying == false) {
            logger.info("@stopFile !isFilePlaying");
            return res;
        }

        if (playid != curPlayFileId || playid <= 0) {
            logger.info("@stopFile playid!=mCurPlayJpgId||playid<=0 playid:" + playid
                    + " mCurPlayfileId:" + curPlayFileId + " " + playid);
            return false;
        }

        // Acquiring and then releasing at once only waits for the permit. If the wait is
        // interrupted, this is logged and the stop goes ahead.
        try {
            playFileSem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("@stopFile InterruptedException==");
        }
        playFileSem.release();

        // setDecodeEnabled(false) runs before the native stop; if that stop fails, it is called
        // again with true.
        setDecodeEnabled(false);

        // Only a successful native stop releases the decoder and clears the flag. On failure
        // filePlaying stays true, so the same id can be used for another stop.
        res = native_stop_playfile();

        if (res) {
            releaseDecoder();

            // Cleared so that the next default-password derivation falls back to the logged-in
            // username.
            ownerAccount = "";

            filePlaying = false;
        } else {
            setDecodeEnabled(true);
        }

        logger.debug("@stopFile res:{}", res);

        return res;
    }

    /**
     * Returns true when no JPEG is shown, and false for a wrong or non-positive id. Unlike
     * stopFile, it releases the decoder before the native stop whatever the result.
     */
    @Override
    public synchronized boolean stopJpg(int playid) {
        boolean res = false;
        if (jpgPlaying == false) {
            logger.info("@stopJpg !isJpgPlaying");
            return true;

        }

        if (playid != curPlayJpgId || playid <= 0) {
            logger.info("@stopJpg playid!=mCurPlayJpgId||playid<=0 playid:" + playid
                    + " mCurPlayJpgId:" + curPlayJpgId + " " + playid);
            return res;
        }

        try {
            // Waits at most 2000 ms for a JPEG start in progress; the result of the wait is not
            // checked.
            jpgPlaySem.tryAcquire(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            logger.info("==stopJpg InterruptedException==");
        } catch (Exception err) {
            err.printStackTrace();
        }
        jpgPlaySem.release();

        setDecodeEnabled(false);

        releaseDecoder();
        res = native_stopJpg();

        // On native failure jpgPlaying stays true while the decoder has already been released.
        if (res) {
            ownerAccount = "";

            jpgPlaying = false;
        }

        logger.debug("@stopJpg res:{}", res);


        return res;
    }

    @Override
    public boolean isDecrypting() {
        return isDecrypting;
    }

    /**
     * Refused while decrypting or while a local file plays; an error record with code 500000 is
     * then cached for xmGetErrInfo-style lookups and false is returned.
     */
    @Override
    public boolean startDecryptionFile(String filename, String toFilename) {
        boolean res = false;
        if (isDecrypting || isFileplaying()) {
            XmErrCache.native_cacheErrData(0, 500000, "illegal state!!");

            logger.info("@startDecryptionFile 　mIsDecryptioning：" + isDecrypting + " isFileplaying " + isFileplaying());
            return res;
        }

        // Stored before the native call, so finishDecryptionFile can delete this output even when
        // the start fails.
        decryptSavePath = toFilename;

        res = native_decryptionfile(filename, toFilename);

        if (res) {
            isDecrypting = true;
        }

        logger.info("@startDecryptionFile 　native_decryptionfile：" + res);
        return res;
    }

    /**
     * A synchronous, one-shot decryption held under the static lock; it neither reads nor sets
     * isDecrypting.
     */
    @Override
    public boolean decryptionJpg(String filename, String toFilename) {
        synchronized (decryptLock) {
            boolean decryptRes = native_decryptionJpg(filename, toFilename);
            if (!decryptRes) {
                logger.debug("@decryptionJpg error:{} filename:{} toFilename:{}", xmSystem.xmGetErrInfo(), filename, toFilename);

            } else {

                logger.debug("@decryptionJpg filename:{} toFilename:{}", filename, toFilename);
            }

            return decryptRes;
        }
    }

    /**
     * Ends the decryption started by startDecryptionFile. A failed finish deletes any partial
     * output, and isDecrypting is cleared in both cases.
     */
    @Override
    public boolean finishDecryptionFile() {
        boolean res = native_finishdecryptionfile();


        logger.info("@finishDecryptionFile 　native_finishdecryptionfile：" + res);

        if (!res && !TextUtils.isEmpty(decryptSavePath)) {
            File f = new File(decryptSavePath);
            if (f.exists()) {
                f.delete();
            }
        }


        isDecrypting = false;
        return res;
    }

    /**
     * Follows the same id and semaphore rules as stopFile. Once the native stop has been
     * attempted, remoteFiles is cleared whether it succeeded or not; the early returns leave the
     * list as it is.
     */
    @Override
    public synchronized boolean stopCloudFile(int playid) {
        boolean res = true;
        if (isCloudFileplaying() == false) {
            logger.info("@stopFile !isFilePlaying");
            return res;
        }

        if (playid != curCloudPlayId || playid <= 0) {
            logger.info("@stopFile playid!=mCurPlayJpgId||playid<=0 playid:" + playid
                    + " mCurPlayfileId:" + curPlayFileId + " " + playid);
            return false;
        }

        try {
            cloudPlaySem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("@stopFile InterruptedException==");
        }
        cloudPlaySem.release();

        setDecodeEnabled(false);

        res = native_stopCloudFile();

        if (res) {
            releaseDecoder();

            ownerAccount = "";

            cloudFilePlaying = false;
        } else {
            setDecodeEnabled(true);
        }

        logger.debug("@stopFile res:{}", res);

        remoteFiles.clear();

        return res;
    }

    /**
     * Returns the first check's result when it passes. Otherwise it records the native error code
     * on the result, may set a password, and replaces the result with a second check's result.
     */
    @Override
    public XmJpgCheckAck checkAlarmJpg(int cameraId_, String filename) {
        boolean retry = false;
        XmJpgCheckAck ack = native_checkJpg(filename);
        if (ack.isCheckRet()) {
            return ack;
        }

        logger.debug("@checkJpg cameradId:{} filename:{} checkRes:{} err:{}", cameraId_, filename, ack.getSecurityVersion(), xmSystem.xmGetErrInfo().toString());

        XmDevice device = null;
        // A device is looked up only for a positive camera id; otherwise null goes into password
        // derivation.
        if (cameraId_ > 0) {
            device = xmSystem.xmFindDevice(cameraId_);
        }

        XmErrInfo errinfo = xmSystem.xmGetErrInfo();
        ack.setDecriptErrCode((int) errinfo.errCode);
        switch ((int) errinfo.errCode) {
            case 100001:
            case 100002:
                retry = true;

                String psw = "";
                if (!TextUtils.isEmpty(ownerAccount)) {
                    psw = ownerAccount;
                } else {
                    //使用当前登录账户名
                    psw = xmSystem.xmGetCurAccount().getmUsername();
                }

                // Unlike checkSecurityFile, the derivation uses the security version reported by
                // the JPEG check and the device, when one was found.
                psw = PasswordHelper.generateDefaultPsw(ack.getSecurityVersion(), psw, device);
                setSecurity(psw, true);
                break;

            case 100003:
                if (!TextUtils.isEmpty(customPsw)) {
                    retry = true;
                    // Passed with isSaveAsDefault false, so setSecurity also stores it again as
                    // customPsw.
                    setSecurity(customPsw, false);
                }

                break;
        }

        if (retry) {
            // retry with the password set above
            ack = native_checkJpg(filename);

            if (ack.isCheckRet()) {
                return ack;
            }

            // After a failed retry, the returned result carries the retry's error code instead of
            // the first one.
            errinfo = xmSystem.xmGetErrInfo();

            ack.setDecriptErrCode((int) errinfo.errCode);
            logger.info("@checkJpg2 filename:" + filename + " checkRes " + ack.getSecurityVersion() + " " + errinfo.toString());
        }
        return ack;
    }

    /**
     * Returns -1 when the file is missing, a JPEG is already shown, or the security check fails;
     * otherwise returns the new JPEG play id.
     */
    @Override
    public synchronized int playAlarmJpg(int cameerId_, DecoderView view, String filename) {
        logger.info("@playJpg filename:" + filename + "  callpos:" + Logger2.getCallStack());

        int res = -1;
        File file = new File(filename);
        if (!file.exists()) {
            logger.info("@playJpg !file.exists");
            return res;
        }

        if (jpgPlaying) {
            logger.info("@playJpg isJpgPlaying:" + jpgPlaying);
            return res;
        }

        XmJpgCheckAck xmJPGCheckAck = checkAlarmJpg(cameerId_, filename);
        if (!xmJPGCheckAck.isCheckRet()) {
            logger.info("playFile 　checkJpg err! errcode " + xmJPGCheckAck.getDecriptErrCode());
            return res;
        }

        // Blocks without a time limit; an interruption is only logged, and the method then
        // continues.
        try {
            jpgPlaySem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        jpgPlaying = true;

        startDecoder(view, VideoDecoderRenderer.DecoderType.JpegDecoder, filename);
        boolean playRes = native_playJpg(filename);

        logger.debug("PlayJpg filesize:{},res:{}", file.length(), playRes);


        if (playRes) {
            jpgPlaying = true;
            // Example: with jpgIdSeq at 1, the first successful call returns 2 and stores it as
            // the id that stopJpg must receive.
            res = ++jpgIdSeq;
            curPlayJpgId = res;
            jpgPlaySem.release();
        } else {
            jpgPlaying = false;
            releaseDecoder();
            res = -1;
            // After a failure jpgPlaying is false, so a later stopJpg returns true before it
            // compares ids.
            curPlayJpgId = res;
            jpgPlaySem.release();
        }

        return res;
    }

    @Override
    public synchronized int playJpg(DecoderView view, String filename) {
        return playAlarmJpg(-1, view, filename);
    }

    /**
     * The result can be -1 (refused or failed), a positive native error code from
     * checkSecurityFile, or a new play id of 2 or more.
     */
    @Override
    public synchronized int playFile(DecoderView view, String filename) {
        if (isDecrypting || isFileplaying()) {
            XmErrCache.native_cacheErrData(0, 500000, "illegal state!!");
            logger.info("@playFile mIsDecryptioning || isFileplaying() mIsDecryptioning:" + isDecrypting + " isFileplaying " + isFileplaying());
            return -1;
        }

        File file = new File(filename);
        if (!file.exists()) {
            logger.info("@playFile 　!file.exists err!");
            return -1;
        }

        int res = 0;
        res = checkSecurityFile(filename);
        if (res != 0) {
            logger.info("@playFile 　checkSecurityFile err! errcode " + res);
            return res;
        }

        boolean acquire = false;
        try {
            // Waits up to three seconds for the playback permit before giving up with -1.
            acquire = playFileSem.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!acquire) {
            playFileSem.release();
            logger.info("@playFile 　mPlayFileSem acquire err!");
            return -1;
        }

        // Checked again after the permit is taken, in case another start finished while this call
        // was waiting.
        if (filePlaying) {
            playFileSem.release();
            logger.info("@playFile 　isFilePlaying　err ret!!");
            return -1;
        }

        // Set before the decoder and native start so that isFileplaying is already true while
        // startup runs; a failed start sets it back to false.
        filePlaying = true;

        startDecoder(view, VideoDecoderRenderer.DecoderType.VedioAndAudioDecoder, filename);
        boolean playRes = native_playfile(filename);

        logger.debug("@playFile filename:{},res:{}", filename, playRes);

        if (playRes) {
            filePlaying = true;
            res = ++fileIdSeq;
            curPlayFileId = res;
        } else {
            filePlaying = false;
            releaseDecoder();
            res = -1;
            curPlayFileId = res;
        }

        playFileSem.release();

        return res;
    }

    /**
     * Checks only the cloud flag, so cloud playback can run alongside local playback or
     * decryption. The owner account is set to the logged-in username for the file's camera.
     */
    @Override
    public synchronized int playCloudFile(DecoderView view, XmCloudFileInfo info) {
        if (isCloudFileplaying()) {
            XmErrCache.native_cacheErrData(0, 500000, "illegal state!!");
            logger.info("@playFile mIsDecryptioning || isFileplaying() mIsDecryptioning:" + isDecrypting + " isFileplaying " + isFileplaying());
            return -1;
        }

        // Appended before the semaphore and the state checks; the list is emptied only by
        // stopCloudFile.
        remoteFiles.addAll(info.getXmRemoteFiles());

        setOwnerAccount(info.getCameraId(), xmSystem.xmGetCurAccount().getmUsername());

        String filename = "";
        long from = -1;
        long to = -1;

        // In single-file mode the file path is played with from and to left at -1, and no task
        // handler is set up, so download tasks rely on an earlier multi-file playback.
        if (info.isJustPlayOneFile()) {
            filename = info.getXmRemoteFiles().get(0).getFilePath();
        } else {
            if (taskHandler == null) {
                taskHandler = new CloudFileTaskHandler(0);
            }

            if (messageHandler == null) {
                messageHandler = WeakHandler.create(this, taskHandler);
            }

            taskHandler.setIndexPath(info.getIndexPath());
            taskHandler.setCredentialInfo(info.getmCredentialInfo());

            filename = info.getIndexPath();
            // Seconds since the epoch, from the start of the first segment to the end of the last.
            // Example: segments from 10:00:00 to 10:05:00 give a range of 300 seconds.
            from = info.getXmRemoteFiles().get(0).getStartTime().toMillis(false) / 1000;
            to = info.getXmRemoteFiles().get(info.getXmRemoteFiles().size() - 1).getEndTime().toMillis(false) / 1000;
        }


        int res = 0;

        boolean acquire = false;
        try {
            acquire = cloudPlaySem.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!acquire) {
            cloudPlaySem.release();
            logger.info("@playFile 　mPlayFileSem acquire err!");
            return -1;
        }

        if (isCloudFileplaying()) {
            cloudPlaySem.release();
            logger.info("@playFile 　isFilePlaying　err ret!!");
            return -1;
        }

        cloudFilePlaying = true;

        startDecoder(view, VideoDecoderRenderer.DecoderType.VedioAndAudioDecoder, filename);
        boolean playRes = native_playCloudFile(filename, from, to);

        logger.debug("@playFile filename:{},res:{}", filename, playRes);

        if (playRes) {
            cloudFilePlaying = true;
            // Cloud ids come from their own static sequence, so stopCloudFile must get this value
            // and not a local file id.
            res = ++cloudIdSeq;
            curCloudPlayId = res;
        } else {
            cloudFilePlaying = false;
            releaseDecoder();
            res = -1;
            curCloudPlayId = res;
        }

        cloudPlaySem.release();

        return res;
    }

    /**
     * Wraps one path in a single-entry, single-file cloud info and starts it through
     * playCloudFile, which returns the play id or -1.
     */
    @Override
    public int playOneCloudFile(DecoderView view, String filename) {
        XmRemoteFile remoteFile = new XmRemoteFile();
        remoteFile.setFilePath(filename);

        List<XmRemoteFile> files = new ArrayList<>();
        files.add(remoteFile);

        XmCloudFileInfo info = new XmCloudFileInfo();
        info.setXmRemoteFiles(files);
        info.setJustPlayOneFile(true);

        return playCloudFile(view, info);
    }

    /**
     * Each call adds the listener and installs the native callback again; the callback reads the
     * whole listener list, so one installed callback serves all listeners.
     */
    @Override
    public void registerFileReadListener(OnXmFileReadListener listener) {

        if (fileReadListeners != null) {
            fileReadListeners.add(listener);
        }

        native_setFileReadLisener(new OnXmFileReadListener() {


            @Override
            public void onFileReadEvent(final XmFileReadEvent event) {
                Logger2.log("Cloud play back onFileReadEvent", "" + event.getmEventType());

                // Event type 5 sets a default password derived from the logged-in username with
                // version 0.
                if (event.getmEventType() == 5) {
                    Log.d("Cloud play back", "onFileReadEvent: EventTypeNeedDefaultPsw");
                    String psw = "";
                    psw = PasswordHelper.generateDefaultPsw(0, xmSystem.xmGetCurAccount().getmUsername(), null);
                    setSecurity(psw, true);
                    // this event is not passed on to the registered listeners
                    return;
                } else if (event.getmEventType() == 8) {

                    // Event type 8 drops the stored custom password so later checks stop retrying
                    // with it; listeners are still notified.
                    Log.d("Cloud play back", "onFileReadEvent: EventTypeCustomPswError");
                    customPsw = "";
                } else if (event.getmEventType() == 11) {
                    // Event type 11: playback is paused, a download of the named missing file is
                    // queued, and the segment after it is queued for prefetch when it is not on
                    // disk.
                    Logger2.log("Cloud play back", "onFileReadEvent: EventTypeCloudFileNextNotExit");

                    pauseCloud();

                    final File file = new File(event.getmNotExitFileName());

                    Logger2.log("Cloud play back", "onFileReadEvent: EventTypeCloudFileNextNotExit TASK_NEXT_CLOUDFILE_NOT_EXIST nextFilePath:" + event.getmNotExitFileName());
                    // Passes the bare file name, which parseFileTime parses and the remote key
                    // ends with, and the full path that the download saves to.
                    sendTaskMessage(TASK_NEXT_CLOUDFILE_NOT_EXIST, file.getName(),
                            event.getmNotExitFileName());

                    String nextFilePath = getNextFilePath(event.getmNotExitFileName());

                    Logger2.log("Cloud play back", "onFileReadEvent: EventTypeCloudFileNextNotExit TASK_DOWN_WHEN_ONE_FILE_PLAYOVER nextFilePath:" + nextFilePath);


                    if (StringUtil.isNotEmpty(nextFilePath)) {
                        final File file2 = new File(nextFilePath);
                        if (!file2.exists()) {
                            sendTaskMessage(TASK_DOWN_WHEN_ONE_FILE_PLAYOVER, file2.getName(), nextFilePath);
                        }
                    }
                }
                else if (event.getmEventType() == 13) {
                    if (StringUtil.isNotEmpty(event.getmNextExitFileName())) {
                        String nextFilePath = getNextFilePath(event.getmNextExitFileName());
                        if (StringUtil.isNotEmpty(nextFilePath)) {
                            final File file = new File(nextFilePath);
                            if (!file.exists())
                                sendTaskMessage(TASK_DOWN_WHEN_ONE_FILE_PLAYOVER, file.getName(), nextFilePath);

                        }

                    }


                }

                // Listeners are called one after another in registration order, with the same
                // event object.
                if (fileReadListeners != null) {
                    for (Iterator<OnXmFileReadListener> it = fileReadListeners.iterator(); it.hasNext(); ) {
                        OnXmFileReadListener onXmFileReadListener = it.next();
                        onXmFileReadListener.onFileReadEvent(event);
                    }
                }

            }
        });


    }

    /**
     * Packs both strings under the bundle keys that handleMessage reads and posts the message at
     * once.
     */
    private void sendTaskMessage(int messageTag, String sourceFileName, String savePath) {
        Message msg = new Message();
        msg.what = messageTag;

        Bundle bundle = new Bundle();
        bundle.putString("source_file_name", sourceFileName);
        bundle.putString("save_path", savePath);
        msg.setData(bundle);

        messageHandler.sendMessage(msg);
    }

    /**
     * Same as sendTaskMessage but delayed; used for retries with 1000 ms.
     */
    private void sendTaskMessageDelayed(int messageTag, String sourceFileName, String savePath, int timeDelayed) {
        Message msg = new Message();
        msg.what = messageTag;

        Bundle bundle = new Bundle();
        bundle.putString("source_file_name", sourceFileName);
        bundle.putString("save_path", savePath);
        msg.setData(bundle);

        messageHandler.sendMessageDelayed(msg, timeDelayed);
    }

    /**
     * Expects a name such as name_YYYYMMDD_HH_MM_SS.ext. Part 1 gives year, month and day, parts 2
     * and 3 give hour and minute, and part 4 up to its first dot gives seconds.
     */
    private Time parseFileTime(String filePath) {
        Time toTime = new Time();
        String[] splits = filePath.split("_");

        if (splits.length == 5) {
            String fileTime2 = splits[1];
            String year2 = fileTime2.substring(0, 4);
            String month2 = fileTime2.substring(4, 6);
            String day2 = fileTime2.substring(6, 8);

            String hour2 = splits[2];
            String minute2 = splits[3];
            String second2 = splits[4].split("\\.")[0];
            // The month is decreased by one because Time counts months from 0. Non-numeric parts
            // make Integer.valueOf throw NumberFormatException.
            toTime.set(Integer.valueOf(second2), Integer.valueOf(minute2),
                    Integer.valueOf(hour2), Integer.valueOf(day2), Integer.valueOf(month2) - 1,
                    Integer.valueOf(year2));
            return toTime;

        } else
            return null;
    }

    /**
     * Returns the path of the entry after the first entry whose path matches exactly. It returns
     * an empty string when there is no match or the match is the last entry.
     */
    private String getNextFilePath(String currentFilePath) {

        String nextFilePath = "";

        synchronized (remoteFiles) {
            for (int i = 0; i < remoteFiles.size(); i++) {
                XmRemoteFile remoteFile = remoteFiles.get(i);
                if (remoteFile.getFilePath().equals(currentFilePath) && i + 1 <= remoteFiles.size() - 1) {
                    nextFilePath = remoteFiles.get(i + 1).getFilePath();
                    break;
                }
            }

            return nextFilePath;
        }
    }

    /**
     * Once the last listener is removed, the native callback is cleared, so events stop reaching
     * this class, type 11 handling included.
     */
    @Override
    public void unregisterFileReadListener(OnXmFileReadListener listener) {
        if (fileReadListeners != null) {
            fileReadListeners.remove(listener);
            if (fileReadListeners.isEmpty()) {
                native_setFileReadLisener(null);
            }
        }
    }

    @Override
    protected boolean setRecordListener(OnXmRecordEventListener listener) {

        return native_setRecordListener(listener);
    }

    /**
     * Passwords not saved as default are remembered as the custom password for later retries; the
     * log masks the password itself.
     */
    @Override
    protected boolean setSecurity(String password, boolean isSaveAsDefault) {
        if (!isSaveAsDefault) {
            customPsw = password;
        }

        logger.debug("@setSecurity file securitypsw:{} isdefault:{}", "***", isSaveAsDefault);


        return native_setSecurity(password, isSaveAsDefault);
    }

    @Override
    protected boolean startRecord(String filename) {
        return native_startRecord(filename);


    }

    /**
     * Captures from the cloud stream while cloud playback is flagged, and from the local player
     * otherwise.
     */
    @Override
    protected boolean capture(String filename) {

        return cloudFilePlaying ? native_cloud_capture(filename) : native_capture(filename);
    }

    @Override
    protected long stopRecord() {
        return native_stopRecord();
    }


    @Override
    public void registerOnJpgDecodedListener(OnJpgDecodedListener jpgDecodedListener) {
        this.jpgDecodedListener = jpgDecodedListener;
    }

    /**
     * Clears the listener only when it is the same instance as the one registered, so a stale
     * unregister cannot remove a newer listener.
     */
    @Override
    public void unregisterOnJpgDecodedListener(final OnJpgDecodedListener jpgDecodedListener) {
        if (this.jpgDecodedListener == jpgDecodedListener)
            this.jpgDecodedListener = null;
    }

    /**
     * Forwards a decoded JPEG frame to the registered listener, if there is one.
     */
    @Override
    public void onJpgDecoded(Bitmap bitmap) {
        if (jpgDecodedListener != null) {
            jpgDecodedListener.onJpgDecoded(bitmap);
        }
    }

    @Override
    public void registerOnCloudFileDownListener(OnCloudFileDownLoadListener downListener) {
        this.cloudDownListener = downListener;
    }

    @Override
    public void unregisterOnCloudFileDownListener() {
        if (cloudDownListener != null)
            this.cloudDownListener = null;
    }

    /**
     * The task handler calls this after six failed downloads, so playback moves past the missing
     * segment.
     */
    @Override
    public boolean jumpToNextCFile() {
        return native_jumptoNextCfile();
    }

    @Override
    public void setCurCameraId(int cameraId) {
        curCameraId = cameraId;
    }

    /**
     * Clears only the native security state; customPsw keeps its value.
     */
    @Override
    public void clearSecurityPsw() {
        native_clearSecurity();
    }

    /**
     * Native entry points; most return a success flag, and after a failure this class reads the
     * details through xmSystem.xmGetErrInfo().
     */
    private native boolean native_setRecordListener(OnXmRecordEventListener listener);

    private native boolean native_setSecurity(String psw, boolean isSaveAsDefault);


    private native boolean native_startRecord(String filename);

    private native boolean native_capture(String filename);
    private native boolean native_cloud_capture(String filename);

    private native long native_stopRecord();

    private native boolean native_setFileReadLisener(OnXmFileReadListener listener);

    private native boolean native_decryptionfile(String filename, String toFilename);

    private native boolean native_decryptionJpg(String filename, String toFilePath);

    private native boolean native_playfile(String filename);

    private native boolean native_playCloudFile(String filename, long from, long to);

    private native boolean native_pausePlay();

    private native boolean native_resumePlay();

    private native boolean native_pauseCloudFile();

    private native boolean native_resumeCloudFile();

    private native boolean native_stop_playfile();

    private native boolean native_stopCloudFile();

    private native boolean native_playJpg(String filepath);

    private native boolean native_stopJpg();

    private native boolean native_finishdecryptionfile();

    /**
     * Called with type 1 for record files and 0 for JPEGs; the result goes through toSecurityType.
     */
    private native int native_getSecurityType(String filename, int type);

    private native boolean native_clearSecurity();

    private native XmJpgCheckAck native_checkJpg(String filename);

    private native boolean native_checkFile(String filename);

    private native boolean native_jumptoNextCfile();
}

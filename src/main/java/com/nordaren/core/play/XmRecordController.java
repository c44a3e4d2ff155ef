/*
 * Adds MP4 recording of the stream on top of capture. xmRecord starts the subclass's recorder into
 * a temporary file in the app cache directory and stores where the finished file should go.
 * xmStopRecord later stops the recorder on a pool thread, copies the temporary file to that
 * destination and reports through a listener. The recording, outputPath and tempPath fields carry
 * state from the start call to the stop job, so xmStopRecord only proceeds after a successful
 * xmRecord.
 */
package com.nordaren.core.play;

import com.nordaren.core.config.CoreConstants;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.INordaRenRecordCtrl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.Logger2;
import com.nordaren.utils.task.RequestTask;
import com.nordaren.utils.task.RequestTask.ChainedFuture;

import java.io.File;

public abstract class XmRecordController extends XmCaptureController implements INordaRenRecordCtrl {

    /**
     * Set only when startRecord succeeds, and cleared when the stop job finishes, whatever its
     * outcome.
     */
    private boolean recording = false;
    private OnXmRecordEventListener recordListener;
    private String outputPath;
    private String tempPath;
    private ChainedFuture recordTask = null;


    protected abstract boolean setRecordListener(OnXmRecordEventListener listener);

    protected abstract boolean startRecord(String pathname);

    protected abstract long stopRecord();

    @Override
    public boolean isRecording() {
        return recording;
    }

    /**
     * Keeps a reference for later unregistering and passes the listener on to the subclass's
     * native hook.
     */
    @Override
    public boolean reigsterOnXmRecordEventListener(OnXmRecordEventListener listener) {
        recordListener = listener;
        return setRecordListener(listener);
    }


    /**
     * Detaches only when given the instance that was registered; any other listener changes
     * nothing and returns false.
     */
    @Override
    public boolean unregisterOnXmRecordEventListener(OnXmRecordEventListener listener) {
        boolean res = false;
        if (recordListener == listener) {
            recordListener = null;
            res = setRecordListener(null);
        }

        return res;
    }

    @Override
    public boolean xmRecord(String path, String filename) {
        boolean res = false;
        do {

            // Asks the same check for 30 where a capture asks for 1. On failure the error is only
            // cached and false is returned, because this method has no listener.
            if (!FileUtils.hasFreeSpace(path, 30) || !FileUtils.isPathValid(path, false)) {
                ErrDataCache.native_cacheErrData(0, 600010, "have no enough memory in your phone or error path!!");
                break;
            }

            if (!filename.endsWith(".mp4")) {
                filename = filename + ".mp4";
            }
            outputPath = path + File.separator +filename;

            // records into the cache dir first, copied to the output path on stop
            tempPath = CoreConstants.appContext.getCacheDir() +File.separator+ "cacherecord.mp4";
            // The temporary name is fixed, so each recording reuses and overwrites the same cache
            // file.
            res = startRecord(tempPath);

            if (res) {
                recording = true;
            }

        } while (false);
        return res;
    }

    @Override
    public void xmStopRecord(final OnXmListener<String> listener) {
        do {
            if (recordTask != null && !recordTask.isDone()) {
                if (listener != null) {
                    listener.onErr(new XmErrInfo(112L, 500001L, "task already running"));
                }
                break;
            }

            if (!recording) {
                if (listener != null) {
                    listener.onErr(new XmErrInfo(0L, 500000L, "illegal state!!"));
                }
                ErrDataCache.native_cacheErrData(0, 500000, "illegal state!!");
                break;
            }

            recordTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmStopRecord thread");
                    long stotime = -1;

                    // The returned value decides the outcome: zero, negative or any value below 40
                    // discards the recording. For example, 25 deletes the temporary file and
                    // reports an error, while 120 copies it to outputPath.
                    stotime = stopRecord();
                    Logger2.debug("RecordStop", "------------stopRecord " + stotime);
                    if (stotime > 0) {
                        logger.info("@xmStopRecord  res:{}", stotime);
                    }else {
                        logger.info("@xmStopRecord  res:{}", stotime);
                    }
                    File tmpfile = new File(tempPath);

                    if (stotime <= 0) {
                        tmpfile.delete();
                        if (listener != null) {
                            listener.onErr(new XmErrInfo(0L, 600012L, ""));
                        }
                    } else if (stotime < 40) {
                        tmpfile.delete();
                        if (listener != null) {
                            listener.onErr(new XmErrInfo(0L, 600012L, ""));
                        }
                    } else {
                        // The temporary file is deleted whether or not the copy succeeded, so a
                        // failed copy leaves no recording anywhere.
                        boolean copysuc = FileUtils.copyFile(tempPath, outputPath);

                        tmpfile.delete();
                        if (listener != null && !copysuc) {
                            listener.onErr(new XmErrInfo(0L, 600010L, "have no enough memory in your phone or error path!!"));
                        } else if (listener != null) {
                            listener.onSuc(outputPath);
                        }
                    }

                    // Reset on every branch, so a failed stop still lets a new recording begin.
                    recording = false;
                    recordTask = null;
                }
            });

        } while (false);
    }

}

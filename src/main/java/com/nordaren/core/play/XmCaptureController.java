/*
 * Takes a still picture of the current stream without blocking the caller. xmCapture runs its
 * checks synchronously, builds a .jpg path through buildCapturePath, then runs the subclass's
 * capture on a RequestTask pool thread. The result reaches the caller only through the listener.
 * The boolean return only says whether the checks were passed. The captureTask field is the only
 * shared state; it is set when the job is queued and cleared when the job ends, and it refuses
 * overlapping captures.
 */
package com.nordaren.core.play;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.INordaRenCaptureCtrl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.RequestTask;
import com.nordaren.utils.task.RequestTask.ChainedFuture;

import java.io.File;

public abstract class XmCaptureController extends XmBasePlayController implements INordaRenCaptureCtrl {

    /**
     * Pending capture job; when it is null or done, a new capture may start.
     */
    ChainedFuture captureTask;

    @Override
    public boolean xmCapture(final String path, final String filename, final OnXmListener<String> listener) {
        boolean res = false;
        do {

            if (captureTask != null && !captureTask.isDone()) {
                listener.onErr(new XmErrInfo(153L, 500001L, "task already running"));
                break;
            }

            // A lack of space and an invalid path produce the same cached error, and the listener
            // then receives whatever xmSystem reports.
            if (!FileUtils.hasFreeSpace(path, 1) || !FileUtils.isPathValid(path, false)) {
                ErrDataCache.native_cacheErrData(0, 600010, "have no enough memory in your phone or error path!!");
                listener.onErr(xmSystem.xmGetErrInfo());
                logger.debug("@xmCapture XmErrInfo.ERR_NO_HAVE_NO_MEMERY");
                break;
            }

            final String retPath = buildCapturePath(path, filename);
            if (retPath == null) {
                listener.onErr(new XmErrInfo(0L, 12L, ""));
                res = true;
                break;
            }

            captureTask = RequestTask.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmCapture thread");
                    if (capture(retPath)) {
                        File file = new File(retPath);
                        // a file this small is not a valid picture
                        if (file.length() < 2048) {
                            logger.debug("@xmCapture file.length err " + file.length());
                            // Deleted so that no undersized file is left at the caller's path.
                            file.delete();
                            listener.onErr(DeviceManager.getInstance().xmGetErrInfo());
                        } else {
                            listener.onSuc(retPath);
                        }
                    } else {
                        logger.debug("@xmCapture capture err " + DeviceManager.getInstance().xmGetErrInfo().errCode);
                        listener.onErr(DeviceManager.getInstance().xmGetErrInfo());
                    }
                    // Cleared only after the listener has been called, so a capture started from
                    // inside onSuc or onErr is still refused by the guard above.
                    captureTask = null;
                }
            });
            res = true;
        } while (false);

        return res;
    }

    /**
     * Creates the directory and its parents if needed, and returns null only when that creation
     * fails. Example: path "/sdcard/pics" and filename "shot" give "/sdcard/pics/shot.jpg"; a path
     * that already ends in the separator does not get a second one.
     */
    protected String buildCapturePath(String path, String filename) {
        String retPath = null;
        do {
            File file = new File(path);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    break;
                }
            }

            if (!filename.endsWith(".jpg")) {
                filename = filename + ".jpg";
            }

            if (!path.endsWith(File.separator))
                path = path + File.separator;

            retPath = path + filename;

        } while (false);
        return retPath;
    }

    /**
     * Subclasses write the picture to newpath; even when this returns true, xmCapture still checks
     * the file size.
     */
    protected abstract boolean capture(String newpath);

}

/*
 * startPTZ resets the run state under the object lock, hooks a security forwarder onto the
 * realplay controller and spawns a run thread. That thread starts a view-less play once, then for
 * each remaining step moves the camera, captures a JPEG, checks that it decodes and records its
 * path. nextStep, playId and subPics survive an error pause, so contineAtLastErrorStep resumes at
 * the failed step on a new thread. stopPTZ raises stopped, which the loop checks before and after
 * each capture, then joins the run on its own thread and tears down the play. After the last step
 * the sub-pictures are stitched into outPath.
 */
package com.nordaren.core.play;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPtzMode;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmPTZPlayCtrl;
import com.nordaren.core.sysInterface.OnPTZProcessListener;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.utils.task.RequestTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Panorama: plays the camera without a view, turns it step by step over a grid of 3 rows, takes
 * one sub-picture per step and stitches them into one union picture. A failed step (500008)
 * stops the run at that step until contineAtLastErrorStep.
 */
public class XmPTZPlayController implements IXmPTZPlayCtrl {

    /**
     * Fixed at 3, so cols = count / 3: 15 steps give 5 columns, 30 give 10 and 45 give 15.
     */
    private static final int ROWS = 3;
    /**
     * Caps the union width through the cell width: cellW = min(first width, 4096 / cols), e.g. 15
     * columns give 273.
     */
    private static final int MAX_UNION_WIDTH = 4096;

    /**
     * Must be set through attachSystem before any other call, since startPTZ and realplay
     * dereference it.
     */
    private DeviceManager system;
    private final CopyOnWriteArrayList<OnPTZProcessListener> listeners = new CopyOnWriteArrayList<>();
    private String subPicSavePath;

    /**
     * Volatile because the run and stop threads read these without the lock.
     */
    private volatile boolean playing = false;
    private volatile boolean stopped = false;
    private int cameraId;
    private String outPath;
    private int count;
    /**
     * Index of the next step to capture; it stays on a failed step so a resume retries that step.
     */
    private int nextStep;
    /**
     * -1 means no play session is open; a run starts one only then.
     */
    private int playId = -1;
    /**
     * Capture file paths indexed by step, read back by stitch.
     */
    private String[] subPics;
    /**
     * Non-null only while a run thread is alive; read and cleared under this object's lock.
     */
    private Thread runThread;

    /**
     * Added in startPTZ and removed in finishRun, so PTZ listeners get security events only during
     * a run.
     */
    private final OnSecurityListener securityForwarder = new OnSecurityListener() {
        @Override
        public void onSecurityNotify(XmSecurityEvent event) {
            for (OnPTZProcessListener l : listeners) {
                l.onSecurityEventCb(event);
            }
        }
    };

    public XmPTZPlayController() {
    }

    public void attachSystem(DeviceManager system) {
        this.system = system;
    }

    private XmRealplayController realplay() {
        // The cast requires the system's realplay controller to be an XmRealplayController; any
        // other type throws ClassCastException.
        return (XmRealplayController) system.xmGetRealplayController();
    }

    @Override
    public boolean startPTZ(int cameraId, String outPath, XmPtzMode mode, boolean wdr) {
        // The check and the reset share one lock, so two concurrent startPTZ calls cannot both
        // pass.
        synchronized (this) {
            if (playing) {
                ErrDataCache.native_cacheErrData(0, 500001, "task already running");
                return false;
            }
            if (system.xmFindDevice(cameraId) == null) {
                ErrDataCache.native_cacheErrData(0, 50001, "device not exist");
                return false;
            }
            playing = true;
            stopped = false;
            this.cameraId = cameraId;
            this.outPath = outPath;
            // Any other mode, including null, gives 15; for example, MidPtz gives 30 steps over 3
            // rows of 10.
            count = mode == XmPtzMode.LargePtz ? 45 : mode == XmPtzMode.MidPtz ? 30 : 15;
            subPics = new String[count];
            nextStep = 0;
            playId = -1;
        }
        realplay().xmAddSecurityListener(securityForwarder);
        // Returns true before any capture; results arrive only through the listeners.
        runSteps();
        return true;
    }

    @Override
    public void contineAtLastErrorStep() {
        synchronized (this) {
            // Resumes only a run that is still active but whose thread has ended, that is, one
            // waiting at a failed step. Calls while a thread runs or after the run ended are
            // ignored.
            if (!playing || runThread != null) {
                return;
            }
        }
        runSteps();
    }

    /**
     * Synchronized so that runThread is assigned under the same lock that contineAtLastErrorStep
     * and stopPTZ read it with.
     */
    private synchronized void runSteps() {
        runThread = new Thread("ptz run") {
            @Override
            public void run() {
                // False leaves the play session and playing flag in place for a resume; only a
                // finished run goes through finishRun.
                boolean over = runFromNextStep();
                synchronized (XmPTZPlayController.this) {
                    runThread = null;
                }
                if (over) {
                    finishRun();
                }
            }
        };
        runThread.start();
    }

    /**
     * True when the run is over (all pictures taken, stopped, or the play failed); false when it
     * waits at a failed step.
     */
    private boolean runFromNextStep() {
        final XmRealplayController ctrl = realplay();
        // A resumed run reuses the play session it already has.
        if (playId < 0) {
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<XmErrInfo> err = new AtomicReference<>();
            // The result listener may fire on another thread. The latch is awaited only when
            // xmStart accepted the request, and its countDown makes playId visible after the
            // await.
            boolean res = ctrl.xmStart(null, cameraId, 0, new OnXmStartResultListener() {
                @Override
                public void onStartErr(XmErrInfo info) {
                    err.set(info);
                    latch.countDown();
                }

                @Override
                public void onStartSuc(boolean audio, int definition, int id) {
                    playId = id;
                    latch.countDown();
                }
            });
            if (res) {
                await(latch);
            }
            // Still negative when xmStart refused, reported an error, or the wait was interrupted.
            // A stop raised meanwhile suppresses the error report.
            if (playId < 0) {
                if (!stopped) {
                    notifyError(err.get() != null ? err.get() : system.xmGetErrInfo());
                }
                return true;
            }
        }
        int cols = count / ROWS;
        // Sub-pictures go to subPicSavePath when set, else to the folder holding outPath; for
        // example, /sdcard/pano/u.jpg puts them in /sdcard/pano.
        String dir = subPicSavePath != null ? subPicSavePath : new File(outPath).getParent();
        new File(dir).mkdirs();
        while (nextStep < count) {
            // Checked before every step, so a stop takes effect between captures.
            if (stopped) {
                return true;
            }
            int step = nextStep;
            // Progress is 0 before the move and 100 after it.
            for (OnPTZProcessListener l : listeners) {
                l.onGetPTZPos(0);
            }
            Xm3DPoint point = new Xm3DPoint();
            // With cols 5 and step 7, x = 2 * 360 / 5 = 144 and y = 1 * 90 / 3 = 30, so rows sit
            // at 0, 30 and 60.
            point.setX(step % cols * 360 / cols);
            point.setY(step / cols * 90 / ROWS);
            ctrl.onPTZMoveTo(point);
            for (OnPTZProcessListener l : listeners) {
                l.onGetPTZPos(100);
            }
            // The capture controller clears its task only after the task's listener: the step
            // waits for a running capture to end, or its own would be refused as already running.
            RequestTask.ChainedFuture running = ctrl.captureTask;
            // Exceptions from the earlier capture are ignored; only its completion matters here.
            if (running != null) {
                try {
                    running.get();
                } catch (Exception ignored) {
                }
            }

            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<String> path = new AtomicReference<>();
            final AtomicReference<XmErrInfo> err = new AtomicReference<>();
            // Names each capture from the camera and step, e.g. camera 12, step 3 gives 12_ptz_3.
            boolean res = ctrl.xmCapture(dir, cameraId + "_ptz_" + step, new OnXmListener<String>() {
                @Override
                public void onSuc(String p) {
                    path.set(p);
                    latch.countDown();
                }

                @Override
                public void onErr(XmErrInfo info) {
                    err.set(info);
                    latch.countDown();
                }
            });
            // When xmCapture refuses, there is no wait; path stays null and the step fails below.
            if (res) {
                await(latch);
            }
            // A stop raised during the capture ends the run without reporting an error.
            if (stopped) {
                return true;
            }
            // The file is read fully and decoded to prove it is a picture; listeners get both the
            // bitmap and the bytes.
            byte[] jpg = path.get() == null ? null : readFile(path.get());
            Bitmap bitmap = jpg == null ? null : BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
            if (bitmap == null) {
                XmErrInfo cause = err.get() != null ? err.get() : system.xmGetErrInfo();
                // Keeps the cause's errId and description but replaces the code with 500008.
                // Returning false ends the thread without finishRun, so the session, the playing
                // flag and nextStep stay for contineAtLastErrorStep.
                notifyError(new XmErrInfo(cause.errId, 500008, cause.discribe));
                return false;
            }
            // Only a decoded step records its path and advances nextStep.
            subPics[step] = path.get();
            nextStep = step + 1;
            for (OnPTZProcessListener l : listeners) {
                l.onGetPTZSubPicture(bitmap, jpg);
            }
        }
        for (OnPTZProcessListener l : listeners) {
            l.onPictureFetchOver();
        }
        if (stitch(cols)) {
            // The session is stopped and playing cleared before onUnionOver, so listeners already
            // see isPTZPlaying false. The thread's later finishRun only removes the forwarder,
            // because stopPlay then finds playId at -1.
            stopPlay();
            playing = false;
            for (OnPTZProcessListener l : listeners) {
                l.onUnionOver(outPath);
            }
        } else {
            // A stitch failure still ends the run, so finishRun stops the play.
            notifyError(new XmErrInfo(0, 600010, "union picture not written"));
        }
        return true;
    }

    private void finishRun() {
        stopPlay();
        realplay().xmRemoveSecurityListener(securityForwarder);
        playing = false;
    }

    private void stopPlay() {
        // Resetting to -1 makes a repeated call, such as the second one after a successful union,
        // do nothing.
        if (playId >= 0) {
            realplay().xmStop(playId);
            playId = -1;
        }
    }

    /**
     * The sub-pictures row by row, each scaled to one cell of the first picture's aspect ratio.
     */
    private boolean stitch(int cols) {
        // The first picture is decoded once, sets the cell size and is reused for cell 0.
        Bitmap first = BitmapFactory.decodeFile(subPics[0]);
        if (first == null) {
            return false;
        }
        int cellW = Math.min(first.getWidth(), MAX_UNION_WIDTH / cols);
        // Keeps the first picture's aspect ratio: 1920x1080 with 5 columns gives cellW = min(1920,
        // 819) = 819 and cellH = 1080 * 819 / 1920 = 460, for a union of 4095x1380.
        int cellH = first.getHeight() * cellW / first.getWidth();
        Bitmap union = Bitmap.createBitmap(cellW * cols, cellH * ROWS, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(union);
        for (int i = 0; i < count; i++) {
            Bitmap sub = i == 0 ? first : BitmapFactory.decodeFile(subPics[i]);
            if (sub == null) {
                return false;
            }
            int left = i % cols * cellW;
            int top = i / cols * cellH;
            // A null source rectangle draws the whole picture scaled into its cell; each picture
            // is recycled right after drawing, the first one included.
            canvas.drawBitmap(sub, null, new Rect(left, top, left + cellW, top + cellH), null);
            sub.recycle();
        }
        File out = new File(outPath);
        // Creates the output folder when it is missing; a failed creation aborts before anything
        // is written.
        if (out.getParentFile() != null && !out.getParentFile().exists() && !out.getParentFile().mkdirs()) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            // Quality 90; compress's result becomes the return value. The finally block recycles
            // the union and closes the stream on every path.
            return union.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            return false;
        } finally {
            union.recycle();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void notifyError(XmErrInfo info) {
        for (OnPTZProcessListener l : listeners) {
            l.onPTZError(info);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            // An interrupt ends the wait early, and callers then go on with whatever the callback
            // has set so far.
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    private static byte[] readFile(String path) {
        File file = new File(path);
        // The buffer is sized from the file length; a missing file then fails to open and yields
        // null through the IOException branch.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                // End of file before the buffer is full, as when the file shrank after its length
                // was read, gives null.
                if (n < 0) {
                    return null;
                }
                off += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public boolean stopPTZ(final OnXmSimpleListener listener) {
        // Set at once so the loop exits at its next check; the join runs on a separate thread so
        // the caller is not blocked.
        stopped = true;
        new Thread("ptz stop") {
            @Override
            public void run() {
                Thread t;
                synchronized (XmPTZPlayController.this) {
                    t = runThread;
                }
                if (t != null) {
                    try {
                        t.join();
                    } catch (InterruptedException ignored) {
                    }
                }
                // Also covers a run paused at a failed step: no thread is left, but the play and
                // the forwarder still need tearing down. onSuc follows in every case.
                if (playing) {
                    finishRun();
                }
                if (listener != null) {
                    listener.onSuc();
                }
            }
        }.start();
        return true;
    }

    @Override
    public boolean isPTZPlaying() {
        // True from startPTZ until finishRun or a successful union.
        return playing;
    }

    @Override
    public void setPtzSubPicSavePath(String path) {
        // Read at the start of each run, so it applies from the next run or resume.
        subPicSavePath = path;
    }

    @Override
    public void setRealPlaySecurityPsw(String psw) {
        realplay().setSecurityPsw(psw);
    }

    @Override
    public void setRealPlayOwnerAccount(int cameraId, String username) {
        realplay().setOwnerAccount(cameraId, username);
    }

    @Override
    public void registerOnPTZProcessListener(OnPTZProcessListener listener) {
        if (listener != null) {
            // addIfAbsent keeps one entry per listener; null is ignored.
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void unregisterOnPTZProcessListener(OnPTZProcessListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void clearSecurityPsw() {
        realplay().clearSecurityPsw();
    }
}

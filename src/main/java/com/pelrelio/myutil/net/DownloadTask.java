/*
 * download blocks while other threads call pause, resume and stop, which reach it through lock and
 * the stopped flag. The callback must be set before any of these, as every path calls it.
 */
package com.pelrelio.myutil.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads url into dir/fileName on the calling thread; pause() holds the transfer until resume(). */
public class DownloadTask {
    private final String url;
    private final File target;
    private DownloadCallback callback;
    private final Object lock = new Object();
    private boolean paused;
    private volatile boolean stopped;

    public DownloadTask(Context context, String url, String dir, String fileName) {
        this.url = url;
        this.target = new File(dir, fileName);
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void download() {
        // Cleared on each start, so a stop() made before download() has no effect; paused is not
        // reset.
        stopped = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onFail();
                return;
            }
            // -1 when the server sends no length.
            int length = conn.getContentLength();
            callback.onStart(length);
            int done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                // Pause and stop are checked after each read, so the chunk already read is held
                // while paused and dropped on stop.
                while ((n = in.read(buf)) > 0) {
                    synchronized (lock) {
                        while (paused && !stopped) {
                            lock.wait();
                        }
                    }
                    if (stopped) {
                        break;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    callback.onProgress(done);
                }
            }
            // The streams are closed by now, so the partial file is deleted after closing; a
            // stopped download never reports success.
            if (stopped) {
                target.delete();
                callback.onStop();
            } else {
                callback.onSuccess(target);
            }
        } catch (IOException | InterruptedException e) {
            target.delete();
            callback.onFail();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            paused = true;
        }
        // Runs on the pausing thread, outside the lock, and before the download thread may
        // actually block.
        callback.onPause();
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        callback.onResume();
    }

    public void stop() {
        synchronized (lock) {
            // Set under the lock with notifyAll so a download waiting in pause wakes up and ends.
            stopped = true;
            lock.notifyAll();
        }
    }
}

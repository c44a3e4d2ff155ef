/*
 * Runs one APK download on a background thread, driven by start commands whose "flag" extra is
 * start, pause, resume or stop. onStartCommand builds one DownloadThread and one DownloadTask the
 * first time, attaches the listener, and then acts on the flag. The task reports back through the
 * listener. The listener updates the shared state and progress fields and broadcasts intents for
 * progress, success and failure. state is 0 after create, stop or failure, 1 while running, 2 when
 * paused and 3 once progress reaches 100. startDownload and DownloadThread read state to decide
 * whether to start.
 */
package com.pelrelio.myutil.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelrelio.myutil.cache.CacheDirUtil;

import java.io.File;

public class DownloadService extends Service {
    private int state;
    private int progress = 0;
    private static DownloadService instance;
    String url;

    DownloadThread downloadThread;
    DownloadTask downloadTask;

    /**
     * A single Intent is reused for every broadcast, so extras put on earlier broadcasts are still
     * on it when later ones are sent. total keeps the content length from onStart and is the
     * divisor for every onProgress call.
     */
    private DownloadCallback listener = new DownloadCallback() {
        int total;
        Intent intent = new Intent();

        @Override
        public void onPause() {
            state = 2;
        }

        @Override
        public void onResume() {
            state = 1;
        }

        @Override
        public void onFail() {
            intent.setAction("my_download_fail");
            sendBroadcast(intent);
            state = 0;
        }

        @Override
        public void onSuccess(File file) {
            intent.setAction("my_download_success");
            intent.putExtra("progress", 100);
            intent.putExtra("file", file);
            sendBroadcast(intent);
        }

        @Override
        public void onStop() {
            progress = 0;
            state = 0;
        }

        @Override
        public void onStart(int contentLength) {
            total = contentLength;
            state = 1;
        }

        @Override
        public void onProgress(int downloadedLength) {
            if (state == 1) {
                // The float cast stops the division from truncating to 0 before it is scaled. For
                // example, 512 of 2048 bytes gives 0.25 * 100 = 25.
                progress = (int) ((float)downloadedLength/total * 100);
                intent.setAction("my_download_progress");
                intent.putExtra("progress", progress);
                sendBroadcast(intent);
                // After progress reaches 100, state becomes 3, so any further onProgress calls
                // send no broadcast.
                if (progress == 100) {
                    state = 3;
                }
            }
        }
    };

    private void startDownload() {
        // Only an idle (0) or paused (2) state starts the thread; a start command while running or
        // after completion does nothing.
        if (state == 0 || state == 2) {
            // A Thread can be started only once, so a thread that has finished is replaced with a
            // new one before start is called.
            if (downloadThread != null && !downloadThread.isAlive()) {
                downloadThread = new DownloadThread();
            }
            downloadThread.start();
        }
    }

    class DownloadThread extends Thread {
        @Override
        public void run() {
            // Moves an idle or completed state to running before the blocking download call; a
            // paused state 2 is left unchanged here.
            if (state == 0 || state == 3) {
                state = 1;
            }
            downloadTask.download();
        }
    }

    @Override
    public void onCreate() {
        instance = this;
        state = 0;
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent; with no flag there
        // is nothing to act on.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String flag = intent.getExtras().getString("flag");
        url = intent.getExtras().getString("url");
        intent.getExtras().getString("appname");

        if (downloadThread == null) {
            downloadThread = new DownloadThread();
        }
        // The task is created only on the first command, so its url and target file come from that
        // command; later url values update the field but are not passed to the task.
        if (downloadTask == null) {
            downloadTask = new DownloadTask(this, url, CacheDirUtil.getDownloadDir(), "newVersion.apk");
        }
        downloadTask.setCallback(listener);

        if (flag.equals("start")) {
            startDownload();
        } else if (flag.equals("pause")) {
            downloadTask.pause();
        } else if (flag.equals("resume")) {
            downloadTask.resume();
        } else if (flag.equals("stop")) {
            // Stops the task first, then the service, which leads to onDestroy.
            downloadTask.stop();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            // join blocks the calling thread until the download thread's run returns.
            state = 0;
            downloadThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        downloadThread = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }
}

/*
 * Events of DownloadTask; onStart gets the content length and onProgress the bytes written so far.
 */
package com.pelrelio.myutil.net;

import java.io.File;

public interface DownloadCallback {
    void onPause();

    void onResume();

    void onFail();

    void onSuccess(File file);

    void onStop();

    void onStart(int contentLength);

    void onProgress(int downloaded);
}

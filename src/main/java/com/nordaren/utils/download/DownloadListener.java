/*
 * Callbacks for one download, keyed by its url: start with the total, percent progress, the saved
 * path, or an error code.
 */
package com.nordaren.utils.download;

public interface DownloadListener {
    void onStart(String url, long total);

    void onProgress(String url, int percent);

    void onComplete(String url, String path);

    void onError(String url, int code);
}

/*
 * Asks the media scanner to index one file through the application context, with no MIME type and
 * no completion callback.
 */
package com.nordaren.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaUtil {
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}

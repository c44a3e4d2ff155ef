/*
 * Passes the given path and context straight to MediaUtil.scanFile and keeps no state.
 */
package com.nordaren.utils;

import android.content.Context;

public class GalleryUtil {
    public static void addToGallery(Context context, String path) {
        MediaUtil.scanFile(context, path);
    }
}

/*
 * Builds the app's storage paths under two roots set by init: lasting files under the external
 * files directory, cache under the external cache directory, each falling back to internal
 * storage. Every getter creates the directory it names before returning the path, so callers can
 * write into it at once. init must run first; until then both roots are null.
 */
package com.pelrelio.myutil.cache;

import android.content.Context;

import java.io.File;

public class CacheDirUtil {
    private static final String APP_DIR = "SIGHTLIGHT";
    private static String rootPath;
    private static String cacheDirPath;

    public static void init(Context context) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // fallback to internal files.
        rootPath = (root != null ? root : context.getFilesDir()).getAbsolutePath();
        File cache = context.getExternalCacheDir();
        cacheDirPath = (cache != null ? cache : context.getCacheDir()).getAbsolutePath();
        dir(cacheDirPath);
    }

    /**
     * Creates missing parent directories too; a failed mkdirs is ignored, so the returned path may
     * not exist.
     */
    private static String dir(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    public static String getRootPath() {
        return rootPath;
    }

    public static String getCacheDir() {
        return cacheDirPath;
    }

    public static String getCaptureDir(String user) {
        return dir(rootPath + File.separator + APP_DIR + File.separator + "Capture" + File.separator + user);
    }

    /** Holds the camera's cover picture, <cameraId>.jpg. */
    public static String getCameraDir(String user, int cameraId) {
        return dir(getCaptureDir(user) + File.separator + cameraId);
    }

    public static String getRecordDir(String user) {
        return dir(rootPath + File.separator + APP_DIR + File.separator + "Record" + File.separator + user);
    }

    public static String getPtzSubPicDir(String user) {
        return dir(rootPath + File.separator + APP_DIR + File.separator + "Ptz" + File.separator + user);
    }

    public static String getUserPath(String user) {
        return dir(rootPath + File.separator + APP_DIR + File.separator + user);
    }

    public static String getUserCacheDir(int userId) {
        return dir(cacheDirPath + File.separator + userId);
    }

    public static String getThumbnailDir(int userId) {
        return dir(getUserCacheDir(userId) + File.separator + "thumb");
    }

    /** The cached thumbnail of a media file, or null when none was saved yet. */
    public static String getThumbnailPath(String fileName, int userId) {
        // Drops everything from the first dot: rec.mp4 and rec.part.mp4 both map to rec.jpg. The
        // thumb directory is created even when null is returned.
        File thumb = new File(getThumbnailDir(userId), fileName.split("\\.")[0] + ".jpg");
        return thumb.exists() ? thumb.getAbsolutePath() : null;
    }

    /**
     * Laid out as cache/user/cameraId/date, keyed by the user string, unlike getUserCacheDir,
     * which uses the int id.
     */
    public static String getDir(String user, int cameraId, String date) {
        return dir(cacheDirPath + File.separator + user + File.separator + cameraId + File.separator + date);
    }

    public static String getDecryptDir() {
        return dir(cacheDirPath + File.separator + "decrypt");
    }

    public static String getDownloadDir() {
        return dir(cacheDirPath + File.separator + "download");
    }
}

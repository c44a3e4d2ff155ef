/*
 * File helpers for checking free space, making sure a folder exists, and copying bytes; each
 * reports failure as false instead of throwing.
 */
package com.nordaren.utils;

import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * True when the volume holding path (or its nearest existing parent) has at least mb MB free.
     */
    public static boolean hasFreeSpace(String path, int mb) {
        if (path == null) {
            return false;
        }
        File f = new File(path);
        // Climbs to the nearest existing ancestor, so a file not created yet is measured on the
        // volume of its folder.
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        if (f == null) {
            return false;
        }
        try {
            StatFs stat = new StatFs(f.getPath());
            // The long cast keeps the product from overflowing int: 4096 MB is 4294967296 bytes.
            return stat.getAvailableBytes() >= (long) mb * 1024 * 1024;
        } catch (Exception e) {
            return f.getUsableSpace() >= (long) mb * 1024 * 1024;
        }
    }

    /**
     * Makes sure the parent folder of the file path exists (creating it when asked to be a
     * folder path itself with isDir).
     */
    public static boolean isPathValid(String path, boolean isDir) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        File f = new File(path);
        // With isDir the path is the folder itself; otherwise it is the parent.
        File dir = isDir ? f : f.getParentFile();
        // A bare name such as "a.jpg" has no parent and fails.
        if (dir == null) {
            return false;
        }
        // True when the folder already exists or is created now.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean copyFile(String src, String dst) {
        // dst is created or truncated, and both streams close on exit.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Makes, measures, saves and downsizes bitmaps, with THUMB_SIZE as the shared target size.
 * createThumbnail tries a sampled image decode first and falls back to a video thumbnail only when
 * that fails, and readRatio reuses the bounds-only decode to get the aspect ratio.
 */
package com.nordaren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.FileOutputStream;

public class BitmapUtil {
    private static final int THUMB_SIZE = 256;

    /**
     * A thumbnail of an image file, or of the first frame of a video file when it is not an
     * image.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap createThumbnail(String path) {
        // decodeScaled gives null for any file whose bounds cannot be read; the video fallback can
        // also give null.
        Bitmap bmp = decodeScaled(path, THUMB_SIZE, THUMB_SIZE);
        if (bmp == null) {
            bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return bmp;
    }

    public static Bitmap decodeScaled(String path, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first pass reads only the size, without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while both halved sides stay at least w and h: for 4000x3000 into
        // 256x256 it tries 2, 4 and 8, then stops at 16 because 250 < 256, so the image decodes at
        // about 500x375.
        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Width over height of the image file, 0 when it cannot be read.
     */
    public static float readRatio(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return 0;
        }
        return (float) opts.outWidth / opts.outHeight;
    }

    public static void saveBitmap(Bitmap bmp, String path) {
        if (bmp == null || path == null) {
            return;
        }
        // Creates the parent folder first; the result is ignored, so a failure shows up as an
        // exception from the stream below.
        FileUtils.isPathValid(path, false);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bitmap scale(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        // The factor is capped at 1 so small bitmaps are never enlarged: 1024x512 gives 0.25 and a
        // 256x128 result.
        float f = Math.min(1f, (float) THUMB_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
        // max(1, ...) keeps a very thin image from rounding to a zero dimension.
        return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * f)),
                Math.max(1, Math.round(bmp.getHeight() * f)), true);
    }
}

/*
 * Screen metric helpers: dp to pixel conversion through DisplayUtil, the raw pixel size of the
 * display, and scaling of sizes from a 360dp reference width.
 */
package com.nordaren.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static class ScreenSize {
        public int width;
        public int height;
    }

    public static int dpToPx(Context context, float dp) {
        return DisplayUtil.dpToPx(context, dp);
    }

    public static ScreenSize getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ScreenSize size = new ScreenSize();
        size.width = dm.widthPixels;
        size.height = dm.heightPixels;
        return size;
    }

    /**
     * Scales a size laid out for a 360dp-wide screen to the width of this one.
     */
    public static int scaleSize(Context context, int size) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // widthPixels / density is the screen width in dp; at 1440 px and density 3.5 that is
        // about 411dp, so a size of 20 becomes 28800 / 1260 ≈ 22.9, rounded to 23.
        return Math.round(size * dm.widthPixels / (360 * dm.density));
    }
}

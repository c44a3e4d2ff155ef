/*
 * Produces a bitmap from varargs; ImageLoader passes only the request's path.
 */
package com.pelrelio.myutil.image;

import android.graphics.Bitmap;

public interface BitmapLoader {
    Bitmap decode(Object... params);
}

/*
 * Fluent image loading: with gives a loader for a context, load builds a Request for a file, a
 * resource id or a weakly held BitmapLoader, chained calls set placeholder, fit, centerCrop and
 * policy, and into decodes and shows the image synchronously on the calling thread. Decoded
 * bitmaps are shared across all loaders through one static cache.
 */
package com.pelrelio.myutil.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/** Loads a file, a resource or a loader's bitmap into an ImageView; decoded bitmaps are cached by key. */
public class ImageLoader {
    /**
     * Capacity 16 * 1024 * 1024 = 16,777,216, and sizeOf counts each bitmap's bytes, so about 16
     * MiB of pixels are kept before least recently used bitmaps are evicted.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Context context;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public Request load(File file) {
        Request r = new Request(context);
        r.file = file;
        r.key = file.getAbsolutePath();
        return r;
    }

    public Request load(int resId) {
        Request r = new Request(context);
        r.resId = resId;
        return r;
    }

    /**
     * The loader is held weakly, so a request does not keep it alive; if it is collected before
     * into runs, nothing is decoded. key names the cache entry and path is what the loader
     * receives.
     */
    public Request load(WeakReference<BitmapLoader> loader, String key, String path) {
        Request r = new Request(context);
        r.loader = loader;
        r.key = key;
        r.path = path;
        return r;
    }

    public static class Request {
        private final Context context;
        private File file;
        private int resId;
        private WeakReference<BitmapLoader> loader;
        private String key;
        private String path;
        private Drawable placeholder;
        private int placeholderRes;
        private boolean fit;
        private boolean centerCrop;
        private LoadPolicy policy;

        Request(Context context) {
            this.context = context;
        }

        public Request placeholder(Drawable drawable) {
            this.placeholder = drawable;
            return this;
        }

        public Request placeholder(int resId) {
            this.placeholderRes = resId;
            return this;
        }

        public Request fit() {
            this.fit = true;
            return this;
        }

        public Request centerCrop() {
            this.centerCrop = true;
            return this;
        }

        public Request policy(LoadPolicy policy) {
            this.policy = policy;
            return this;
        }

        public void into(ImageView view) {
            // Set before the early return, so it also applies to a resource image and to the
            // placeholder.
            if (centerCrop) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            if (resId != 0) {
                view.setImageDrawable(context.getResources().getDrawable(resId, null));
                return;
            }
            // A placeholder drawable wins over a placeholder resource, and it stays shown when
            // decoding yields null.
            if (placeholder != null) {
                view.setImageDrawable(placeholder);
            } else if (placeholderRes != 0) {
                view.setImageDrawable(context.getResources().getDrawable(placeholderRes, null));
            }
            // NO_CACHE skips both the lookup and the store; a null policy uses the cache.
            boolean useCache = policy != LoadPolicy.NO_CACHE;
            // With fit the key carries the view's current size, as in /x.jpg@200x100, so each size
            // is cached apart; before layout it ends in @0x0.
            String cacheKey = fit ? key + "@" + view.getWidth() + "x" + view.getHeight() : key;
            Bitmap bitmap = useCache ? cache.get(cacheKey) : null;
            if (bitmap == null) {
                bitmap = decode(view);
                if (bitmap != null && useCache) {
                    cache.put(cacheKey, bitmap);
                }
            }
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }

        private Bitmap decode(ImageView view) {
            if (loader != null) {
                BitmapLoader l = loader.get();
                return l == null ? null : l.decode(path);
            }
            if (file == null || !file.exists()) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Sampling needs a laid-out view; with a zero width or height the file is decoded at
            // full size.
            if (fit && view.getWidth() > 0 && view.getHeight() > 0) {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                int sample = 1;
                // Doubles while one more halving still keeps both sides at least the view's:
                // 4000x3000 into 500x400 goes 2, then 4, then stops since 3000/8 is 375, below
                // 400, giving a 1000x750 bitmap.
                while (opts.outWidth / (sample * 2) >= view.getWidth() && opts.outHeight / (sample * 2) >= view.getHeight()) {
                    sample *= 2;
                }
                // Fresh options drop inJustDecodeBounds, which would otherwise make the second
                // decode return no bitmap.
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        }
    }
}

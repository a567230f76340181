/*
 * Holds one process-wide bitmap cache with a byte budget, and decodes image files at a reduced
 * sample size. getInstance creates the cache lazily under a lock; callers look up by key and add
 * only when the key is absent.
 */
package com.ali.user.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Memory cache of avatars and sampled decoding of image files.
 */
public class ImageLoader {
    private static ImageLoader sInstance;
    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageLoader() {
        // One eighth of the heap limit in bytes, e.g. a 512 MB limit gives a 64 MB cache.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting pixel bytes makes the limit a byte budget rather than an entry count.
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // An entry already under this key is kept and the new bitmap is dropped.
        if (getBitmapFromMemoryCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Decodes the file at a power-of-two sample size that keeps its width at least reqWidth.
     */
    public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        int sample = 1;
        // e.g. outWidth 1000, reqWidth 200: 500 and 250 pass, 125 fails, so sample is 4 and the
        // decoded width is 250.
        while (options.outWidth / (sample * 2) >= reqWidth) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }
}

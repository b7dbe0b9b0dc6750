/*
 * Bitmap memory cache for Volley's ImageLoader, keyed by URL and capped at an eighth of the heap;
 * entries are weighed in kilobytes, so each size and the cap share one unit.
 */
package com.almetix.app.util;

import android.graphics.Bitmap;

public final class BitmapLruCache extends android.support.v4.util.LruCache<String, Bitmap> implements
        com.android.volley.toolbox.ImageLoader.ImageCache {

    public BitmapLruCache() {
        // Example: a 64 MB heap is 65536 KB, so the cache holds up to 8192 KB.
        this((int) (Runtime.getRuntime().maxMemory() / 1024L) / 8);
    }

    private BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    protected final int sizeOf(String url, Bitmap value) {
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public final Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public final void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}

package com.almetix.app.util;

import android.graphics.Bitmap;

public final class BitmapLruCache extends android.support.v4.i.g implements
        com.a.a.a.h.b_2 {

    public BitmapLruCache() {
        this((int) (Runtime.getRuntime().maxMemory() / 1024L) / 8);
    }

    private BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    protected final int b(Object value) {
        Bitmap bitmap = (Bitmap) value;
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public final Bitmap a(String url) {
        return (Bitmap) a((Object) url);
    }

    @Override
    public final void a(String url, Bitmap bitmap) {
        a((Object) url, (Object) bitmap);
    }
}

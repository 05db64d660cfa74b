/*
 * A single process-wide instance holds one bitmap reference; the setter replaces it and the getter
 * returns whatever was set last, or null.
 */
package com.altelor.stylishclothphotoeditor;

import android.graphics.Bitmap;

/**
 * Hands a captured bitmap from CamFrameActivity to PreviewActivity.
 */
public class ImageHolder {
    private static final ImageHolder instance = new ImageHolder();
    private Bitmap bitmap;

    public static ImageHolder getInstance() {
        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

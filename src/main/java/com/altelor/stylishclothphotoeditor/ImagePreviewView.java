/*
 * Draws one bitmap into a letterboxed rectangle that is recomputed on every draw from the current
 * view size.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Shows the picked photo scaled to fit the view, centred, keeping its aspect ratio.
 */
public class ImagePreviewView extends View {

    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private RectF target = new RectF();

    public ImagePreviewView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A missing bitmap or zero-sized one draws nothing, so the ratios below never divide by a
        // zero dimension.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        // The smaller ratio makes the whole bitmap fit: a 2000 x 1000 bitmap in a 1000 x 1000 view
        // gives scale 0.5, so it is drawn 1000 x 500 with top 250.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f;
        target.set(left, top, left + w, top + h);
        canvas.drawBitmap(bitmap, null, target, paint);
    }
}

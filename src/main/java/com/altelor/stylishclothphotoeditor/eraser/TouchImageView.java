package com.altelor.stylishclothphotoeditor.eraser;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that pans and zooms with two fingers. The image is drawn through the image matrix
 * as screen = bitmap * zoom + translation, so a touch at (x, y) lies on the bitmap pixel
 * ((x - translation.x) / zoom, (y - translation.y) / zoom), as EraseActivity maps it.
 * One-finger moves do nothing here; EraseActivity draws with them.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 8f;

    private final Matrix imageMatrix = new Matrix();
    private float zoom = 1f;
    private float transX = 0f;
    private float transY = 0f;

    // Midpoint and distance of the first two pointers at the previous two-finger event.
    private boolean tracking = false;
    private float lastMidX, lastMidY, lastSpan;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        applyMatrix();
    }

    /**
     * With false, the view goes back to no pan and no zoom.
     */
    public void setPan(boolean pan) {
        if (!pan) {
            zoom = 1f;
            transX = 0f;
            transY = 0f;
            tracking = false;
            applyMatrix();
        }
    }

    public PointF getTransForm() {
        return new PointF(transX, transY);
    }

    public float getCurrentZoom() {
        return zoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float midX = (event.getX(0) + event.getX(1)) / 2f;
                    float midY = (event.getY(0) + event.getY(1)) / 2f;
                    float span = distance(event);
                    if (tracking) {
                        float factor = 1f;
                        if (lastSpan > 0f && span > 0f) {
                            float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * (span / lastSpan)));
                            factor = newZoom / zoom;
                            zoom = newZoom;
                        }
                        // The bitmap point that was under the last midpoint ends up under the
                        // current midpoint: zoom about the last midpoint, then follow the fingers.
                        transX = midX - (lastMidX - transX) * factor;
                        transY = midY - (lastMidY - transY) * factor;
                        applyMatrix();
                    }
                    lastMidX = midX;
                    lastMidY = midY;
                    lastSpan = span;
                    tracking = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The pointer set changed: the next two-finger move starts a new reference.
                tracking = false;
                break;
            default:
                break;
        }
        return true;
    }

    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void applyMatrix() {
        imageMatrix.reset();
        imageMatrix.postScale(zoom, zoom);
        imageMatrix.postTranslate(transX, transY);
        setImageMatrix(imageMatrix);
        invalidate();
    }
}

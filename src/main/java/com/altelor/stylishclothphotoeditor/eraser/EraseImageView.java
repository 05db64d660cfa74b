package com.altelor.stylishclothphotoeditor.eraser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Brush cursor drawn over the erase image. The finger is at (centerX, centerY); strokes land
 * offset pixels above it, so the brush circle of the given radius is drawn at
 * (centerX, centerY - offset) and a small dot marks the finger. EraseActivity sets the fields and
 * calls invalidate().
 */
public class EraseImageView extends View {

    public int offset;
    public float centerX;
    public float centerY;
    public float radius;

    private Paint circlePaint;
    private Paint outlinePaint;
    private Paint dotPaint;

    public EraseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3f);
        circlePaint.setColor(Color.WHITE);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(5f);
        outlinePaint.setColor(Color.argb(160, 0, 0, 0));

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float brushY = centerY - offset;
        canvas.drawCircle(centerX, brushY, radius, outlinePaint);
        canvas.drawCircle(centerX, brushY, radius, circlePaint);
        if (offset > radius) {
            canvas.drawLine(centerX, brushY + radius, centerX, centerY, circlePaint);
        }
        canvas.drawCircle(centerX, centerY, 8f, dotPaint);
    }
}

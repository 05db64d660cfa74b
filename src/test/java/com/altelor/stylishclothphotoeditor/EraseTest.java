/*
 * Tests EraseActivity, which takes its photo from Global's bitmap, width and height and writes the
 * erased result back there. startEraser fills Global and starts the activity, stroke sends a down
 * event, eight moves and an up along one row, and alphaAt reads transparency from the bitmap shown
 * in drawingImageView. The tests cover the brush offset, scaling back to the original size,
 * closing when no bitmap was handed over, undo and redo, and the bounded history.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.altelor.stylishclothphotoeditor.eraser.EraseImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes pixel reads reflect what was actually drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseTest extends AppTestBase {

    /** A red image handed over through Global; 20 px brush, no offset. */
    static EraseActivity startEraser(Global app, int width, int height) {
        Global.adConfig = null;
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Global holds the bitmap and its two dimensions as separate values, and all three are set
        // here.
        app.setBitmap(photo);
        app.setBitmapWidth(width);
        app.setBitmapHeight(height);
        EraseActivity erase = Robolectric.buildActivity(EraseActivity.class).setup().get();
        idle();
        ((SeekBar) erase.findViewById(R.id.sb_width)).setProgress(0);
        ((SeekBar) erase.findViewById(R.id.sb_offset)).setProgress(0);
        return erase;
    }

    /** A one-finger stroke along row y, in view coordinates. */
    static void stroke(Activity a, float y, float x0, float x1) {
        View view = a.findViewById(R.id.drawingImageView);
        // Every event shares the down time t, and the event times t+1 to t+9 rise so the moves
        // arrive in order.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Move i lands at x0 + (x1 - x0) * i / 8. For example, with x0 = 20 and x1 = 180 the
            // moves hit 40, 60, ... up to 180 at i = 8.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, x1, y, 0));
    }

    static int alphaAt(Activity a, int x, int y) {
        ImageView view = a.findViewById(R.id.drawingImageView);
        // An alpha of 0 means erased, and 255 means untouched.
        return Color.alpha(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y));
    }

    @Test
    public void strokeErasesAndDoneReturnsResultAtOriginalSize() throws Exception {
        int screen = app.getResources().getDisplayMetrics().widthPixels;
        // Twice the view width: the view shows it halved, the result comes back at full size.
        EraseActivity erase = startEraser((Global) app, screen * 2, screen / 2);
        EraseImageView brush = erase.findViewById(R.id.brushContainingView);
        assertEquals(10f, brush.radius, 0f);
        assertEquals(0, brush.offset);
        ((SeekBar) erase.findViewById(R.id.sb_offset)).setProgress(100);
        assertEquals(100, brush.offset);

        // The finger runs along view row 100 + W/8, and with offset 100 the erasure lands on row
        // W/8 of the shown bitmap, 100 px above the finger.
        stroke(erase, 100 + screen / 8f, 10, screen - 10);
        assertEquals(0, alphaAt(erase, screen / 2, screen / 8));
        // Twenty px below the stroke row, just outside the 10 px radius, the bitmap stays opaque.
        assertEquals(255, alphaAt(erase, screen / 2, screen / 8 + 20));
        assertTrue(erase.findViewById(R.id.iv_undo).isEnabled());

        erase.findViewById(R.id.iv_done).performClick();
        idleUntil(erase::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(erase).getResultCode());
        Bitmap result = ((Global) app).getBitmap();
        assertEquals(screen * 2, result.getWidth());
        assertEquals(screen / 2, result.getHeight());
        // The erased point (W/2, W/8) of the shown bitmap comes back doubled as (W, W/4), and 20
        // px below it becomes 40 px, which is still red.
        assertEquals(0, Color.alpha(result.getPixel(screen, screen / 4)));
        assertEquals(Color.RED, result.getPixel(screen, screen / 4 + 40));

        // Nothing handed over (as after a restart): the screen closes instead of awaiting touches.
        ((Global) app).setBitmap(null);
        assertTrue(Robolectric.buildActivity(EraseActivity.class).setup().get().isFinishing());
    }

    /**
     * Uses a 200 by 100 image. Undo and redo follow each other, a new stroke drops what was
     * undone, and after ten newer strokes the oldest remaining stroke can no longer be undone.
     */
    @Test
    public void undoRedoAndFoldingKeepTheHistory() throws Exception {
        EraseActivity erase = startEraser((Global) app, 200, 100);
        View undo = erase.findViewById(R.id.iv_undo);
        View redo = erase.findViewById(R.id.iv_redo);

        // The stroke misses the bitmap, so no history step is recorded and undo stays disabled.
        stroke(erase, 150, 20, 180); // wholly below the image
        assertFalse(undo.isEnabled());

        stroke(erase, 20, 20, 180);
        assertEquals(0, alphaAt(erase, 100, 20));
        undo.performClick();
        assertEquals(255, alphaAt(erase, 100, 20));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertEquals(0, alphaAt(erase, 100, 20));
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        undo.performClick();
        stroke(erase, 80, 20, 180); // a new stroke drops what was undone
        assertFalse(redo.isEnabled());
        // Redo does nothing here, so row 20 stays opaque.
        redo.performClick();
        assertEquals(255, alphaAt(erase, 100, 20));

        // Ten more strokes: the one at row 80 is folded into the base and can no longer be undone.
        for (int i = 0; i < 10; i++) {
            stroke(erase, 50, 20, 180);
        }
        // Exactly ten undo steps are available, one for each stroke at row 50.
        for (int i = 0; i < 10; i++) {
            assertTrue(undo.isEnabled());
            undo.performClick();
        }
        assertFalse(undo.isEnabled());
        assertEquals(255, alphaAt(erase, 100, 50));
        // The stroke at row 80 stays erased, and the row 20 stroke, undone and dropped earlier,
        // stays opaque.
        assertEquals(0, alphaAt(erase, 100, 80));
        assertEquals(255, alphaAt(erase, 100, 20));
    }
}

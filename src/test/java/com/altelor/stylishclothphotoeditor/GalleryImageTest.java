/*
 * Tests GalleryImageActivity. It asks for a photo with ACTION_PICK, shows it in camera_preview1
 * under the current frame in imageViewCloth, and steps through set1's frames. On capture it saves
 * the composed layout to MediaStore and opens EditFramesActivity. The setup registers the media
 * store, lists set1's frames and creates the .set1 folder. open starts the activity at a frame
 * position, pixel and centre draw a view to read what it shows, and hints counts custom toasts by
 * their toastText.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import app.image.ImageUtils;
import app.image.Preferences;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryImageTest extends AppTestBase {
    static final int RED = 0xffe04040, GREEN = 0xff40a040; // f1 and f3, f2

    @Before
    public void frames() {
        registerMediaStore();
        Global.adConfig = new Preferences();
        listFramesOfSet1();
        new File(Global.framesDir + "/.set1").mkdirs(); // as FrameChoiceActivity leaves it
    }

    GalleryImageActivity open(int position) {
        Intent intent = new Intent(app, GalleryImageActivity.class).putExtra("position", position);
        GalleryImageActivity a = Robolectric.buildActivity(GalleryImageActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** Draws the view (Ion loads into an ImageView once it is drawn) and reads one pixel. */
    static int pixel(View v, int x, int y) {
        // Uses the view's own size, so a view that has not been laid out yet (zero width or
        // height) makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    static int centre(View v) {
        return pixel(v, v.getWidth() / 2, v.getHeight() / 2);
    }

    @Test
    public void pickedPhotoUnderFrameIsComposedAndSaved() throws Exception {
        GalleryImageActivity a = open(1);
        ShadowActivity shadow = shadowOf(a);
        // Opening the activity starts a pick request at once.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        View cloth = a.findViewById(R.id.imageViewCloth);
        ViewGroup preview = a.findViewById(R.id.camera_preview1);

        // frame 1 is downloaded, shown and kept where the next load reads it
        File cached = new File(Global.framesDir + "/.set1/f2.png");
        // Waits until the frame at position 1 shows green and its cached copy has reached the
        // expected byte length.
        idleUntil(() -> centre(cloth) == GREEN && cached.length() == 1382);

        // a picked content Uri or file Uri replaces the preview; an unreadable one keeps it
        byte[] png = ImageUtilsTest.encode(ImageUtilsTest.solid(40, 30, RED), Bitmap.CompressFormat.PNG);
        // One content Uri from a MediaStore row and one file Uri, both holding the same 40 by 30
        // red PNG.
        Uri[] picked = {ImageUtilsTest.row("p.png", "DCIM/", 1, png), Uri.fromFile(new File(ImageUtilsTest.file("p.png", png)))};
        for (Uri uri : picked) {
            View old = preview.getChildAt(0);
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(1, preview.getChildCount());
            // Each successful pick swaps in a new ImagePreviewView, so the preview keeps exactly
            // one child.
            assertTrue(preview.getChildAt(0) instanceof ImagePreviewView && preview.getChildAt(0) != old);
        }
        View shown = preview.getChildAt(0);
        // Appending "9" changes the row id at the end of the content Uri, so it names no stored
        // image; the failure toast appears and the old preview stays.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked[0] + "9")));
        assertEquals(a.getString(R.string.msg_failed_operation), ShadowToast.getTextOfLatestToast());
        assertTrue(preview.getChildCount() == 1 && preview.getChildAt(0) == shown);

        // next steps to frame 2; the frames button picks through FrameChoiceInsideActivity and reloads
        a.findViewById(R.id.llNext).performClick();
        idleUntil(() -> centre(cloth) == RED);
        assertEquals("f3.png", ScreenSize.frameName);
        a.findViewById(R.id.llFrames).performClick();
        ShadowActivity.IntentForResult choice = shadow.getNextStartedActivityForResult();
        assertEquals(FrameChoiceInsideActivity.class.getName(), choice.intent.getComponent().getClassName());
        ScreenSize.frameName = "f2.png"; // cached above, so read from disk
        ScreenSize.framePath = "/set1/f2.png";
        // The result carries no extras, so the reload depends on the ScreenSize frame fields set
        // just above.
        shadow.receiveResult(choice.intent, Activity.RESULT_OK, new Intent());
        idleUntil(() -> centre(cloth) == GREEN);

        // capture saves the composed layout as a PNG in Pictures/<app_folder> and opens the editor
        a.findViewById(R.id.llCapturePhoto).performClick();
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(EditFramesActivity.class.getName(), edit.getComponent().getClassName());
        // Capture starts the editor with chooseType 1 and the saved image's Uri as a string.
        assertEquals(1, edit.getIntExtra("chooseType", 0));
        Uri saved = Uri.parse(edit.getStringExtra("filename"));
        // The saved image is the first entry ImageUtils lists for the app.
        assertEquals(saved, ImageUtils.listAppImages(app).get(0).getUri()); // in Pictures/<app_folder>
        try (InputStream in = app.getContentResolver().openInputStream(saved)) {
            Bitmap shot = BitmapFactory.decodeStream(in);
            assertEquals(1080, shot.getWidth());
            assertEquals(GREEN, shot.getPixel(540, 960));
        }
    }

    /**
     * Toasts with no custom view are skipped; only those whose toastText equals the given text are
     * counted.
     */
    static int hints(String text) {
        int n = 0;
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View v = t.getView();
            n += v != null && text.equals(((TextView) v.findViewById(R.id.toastText)).getText().toString()) ? 1 : 0;
        }
        return n;
    }

    /**
     * With three frames starting at f1, each end hint shows only once for repeated taps past that
     * end, and shows again only after the opposite button has moved the frame.
     */
    @Test
    public void endHintsShowOnceUntilTheOtherWayIsTaken() {
        GalleryImageActivity a = open(0);
        View prev = a.findViewById(R.id.llPrev), next = a.findViewById(R.id.llNext);
        prev.performClick();
        prev.performClick();
        assertEquals("f1.png", ScreenSize.frameName);
        // Two taps on previous at f1 leave the frame unchanged and show the "Click Next Button"
        // hint just once.
        assertEquals(1, hints("Click Next Button"));

        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        // Two of the four next taps reach f3, and the two extra taps show one "Click Previous
        // Button" hint.
        assertEquals("f3.png", ScreenSize.frameName);
        assertEquals(1, hints("Click Previous Button"));

        for (int i = 0; i < 3; i++) {
            prev.performClick();
        }
        assertEquals("f1.png", ScreenSize.frameName);
        // Moving back re-arms the other hint, so the third previous tap at f1 shows a second
        // "Click Next Button" hint.
        assertEquals(2, hints("Click Next Button"));
        for (int i = 0; i < 3; i++) {
            next.performClick();
        }
        assertEquals(2, hints("Click Previous Button"));
    }
}

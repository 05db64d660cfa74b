/*
 * Checks ImageUtils under Robolectric with native graphics. It covers saving, listing and finding
 * gallery rows through a MediaStoreProvider subclass registered for the media authority, decoding
 * with sampling and EXIF rotation, preferences and config strings, the text and file-size helpers,
 * rendering and mirroring views, and fetching images from the test server. The static helpers
 * build the inputs: solid bitmaps, encoded bytes, gallery rows with their content written, and
 * files in the cache folder. Store's two static fields outlive a single provider instance and a
 * single test, so a test that sets refuse clears it again before its next assertion.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.image.ImageUtils;
import app.image.MediaItem;
import standin.MediaStoreProvider;

/**
 * Native mode draws real pixels, so the getPixel checks below see actual colors after compress and
 * decode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest extends AppTestBase {

    /** The media store stand-in, keeping the inserted values and refusing inserts when asked. */
    public static class Store extends MediaStoreProvider {
        /**
         * A copy of the values the last insert received, taken before any refusal, so a test sees
         * what was asked even when the insert fails. The copy keeps IS_PENDING as it was at insert
         * time, though the row is updated later.
         */
        static ContentValues inserted;
        /**
         * While true, insert answers null and stores nothing.
         */
        static boolean refuse;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = new ContentValues(values);
            return refuse ? null : super.insert(uri, values);
        }
    }

    static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * PNG ignores the quality argument; for JPEG, 100 keeps colors close but is still lossy.
     */
    static byte[] encode(Bitmap b, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    /**
     * Inserts a row with name, folder and date added, then writes the bytes through the returned
     * Uri. A provider must be registered for the media authority first, as each test using it
     * does.
     */
    static Uri row(String name, String folder, long dateAdded, byte[] bytes) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues();
        v.put(Media.DISPLAY_NAME, name);
        v.put(Media.RELATIVE_PATH, folder);
        v.put(Media.DATE_ADDED, dateAdded);
        Uri uri = app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    static String file(String name, byte[] bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Creates parent folders so nested names such as tree/sub/b can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f.getPath();
    }

    @Test
    public void galleryRowsAreSavedListedAndFound() throws Exception {
        // MediaStore's authority is media, so the rows made here and the queries ImageUtils runs
        // both reach Store.
        Robolectric.setupContentProvider(Store.class, "media");
        String folder = "Pictures/" + app.getString(R.string.app_folder) + "/";
        Uri older = row("a.png", folder, 100, new byte[10]);
        Uri newer = row("b.png", folder, 300, new byte[20]);
        // Its date of 200 lies between the other two rows, but its folder should keep it out of
        // the listing.
        row("c.png", "Pictures/Other/", 200, new byte[30]);

        Uri saved = ImageUtils.saveBitmapToGallery(app, solid(6, 4, Color.RED), "saved.png");
        // The insert-time value of 1 against the final 0 below shows the row is created pending,
        // filled, then released.
        assertEquals(1, (int) Store.inserted.getAsInteger(Media.IS_PENDING));
        Cursor c = app.getContentResolver().query(saved,
                new String[]{Media.RELATIVE_PATH, Media.MIME_TYPE, Media.IS_PENDING}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(folder + "|image/png|0", c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2));
        c.close();
        try (InputStream in = app.getContentResolver().openInputStream(saved)) {
            // (5, 3) is the bottom-right pixel of the 6x4 image, so the whole image was written.
            assertEquals(Color.RED, BitmapFactory.decodeStream(in).getPixel(5, 3));
        }

        // the app's folder only, newest first
        ArrayList<MediaItem> items = ImageUtils.listAppImages(app);
        // Three rows: the saved one, b.png (date 300) and a.png (date 100); c.png sits in another
        // folder.
        assertEquals(3, items.size());
        assertEquals(saved, items.get(0).getUri());
        assertEquals("b.png", items.get(1).getName());
        assertEquals(20, items.get(1).getSize());
        // The item's id is the numeric last segment of the row's Uri.
        assertEquals(Long.parseLong(newer.getLastPathSegment()), items.get(1).getId());
        assertEquals(older, items.get(2).getUri());

        assertEquals(newer, ImageUtils.getMediaUriByName("b.png", app));
        assertNull(ImageUtils.getMediaUriByName("none.png", app));

        Store.refuse = true;
        assertNull(ImageUtils.saveBitmapToGallery(app, solid(6, 4, Color.RED), "refused.png"));
        // Cleared before the toast assertion, so a failure there cannot leave later inserts
        // refused.
        Store.refuse = false;
        assertEquals("Failed to create new MediaStore record", ShadowToast.getTextOfLatestToast());
    }

    /** A JPEG, left half red and right half blue, with an EXIF (APP1) Orientation tag built by hand. */
    static byte[] jpegWithOrientation(int orientation) {
        Bitmap b = solid(32, 16, Color.BLUE);
        // Paints the left 16x16 square red: i runs 0..255 with x = i % 16 and y = i / 16, so i =
        // 255 lands at (15, 15).
        for (int i = 0; i < 16 * 16; i++) {
            b.setPixel(i % 16, i / 16, Color.RED);
        }
        byte[] jpg = encode(b, Bitmap.CompressFormat.JPEG);
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A JPEG starts with a two-byte start-of-image marker; the segment goes right after it,
        // ahead of the encoder's own segments.
        out.write(jpg, 0, 2);
        out.write(app1, 0, app1.length);
        out.write(jpg, 2, jpg.length - 2);
        return out.toByteArray();
    }

    @Test
    public void bitmapsAreDecodedSampledAndTurned() throws Exception {
        registerMediaStore();
        // above maxWidth the longer side is sampled by a power of two: 3000 / 1000 = 3 -> 2
        Uri wide = row("wide.png", "Pictures/", 1, encode(solid(3000, 4, Color.GREEN), Bitmap.CompressFormat.PNG));
        Uri junk = row("junk.png", "Pictures/", 2, new byte[]{1, 2, 3});
        assertEquals(1500, ImageUtils.decodeScaledBitmap(wide, app, 1000).getWidth());
        // Undecodable bytes give null rather than an exception.
        assertNull(ImageUtils.decodeScaledBitmap(junk, app, 1000));

        // EXIF orientation {tag, width, red x, red y, blue x, blue y}: 6 = 90, 3 = 180, 8 = 270 degrees
        for (int[] t : new int[][]{{6, 16, 8, 4, 8, 28}, {3, 32, 28, 8, 4, 8}, {8, 16, 8, 28, 8, 4}}) {
            // Each pass overwrites the same o.jpg.
            Bitmap turned = ImageUtils.decodeRotatedBitmap(file("o.jpg", jpegWithOrientation(t[0])), 1);
            // Turning by 90 or 270 degrees swaps the sides, so the 32x16 image becomes 16 wide;
            // 180 keeps it 32 wide.
            assertEquals(t[1], turned.getWidth());
            // Thresholds are used rather than exact colors because JPEG is lossy. For tag 6, the
            // red left half turns to the top, found at (8, 4), and the blue half to the bottom, at
            // (8, 28).
            assertTrue(Color.red(turned.getPixel(t[2], t[3])) > 200 && Color.blue(turned.getPixel(t[4], t[5])) > 200);
        }

        // loadScaledBitmap samples by the file size: above 500 KB by 2 (padding after the PNG's end)
        byte[] png = encode(solid(400, 4, Color.GREEN), Bitmap.CompressFormat.PNG);
        // Arrays.copyOf pads with zeros to 510000 bytes while the decoded image stays 400 wide, so
        // the width of 200 comes only from the file size.
        assertEquals(200, ImageUtils.loadScaledBitmap(file("big.png", Arrays.copyOf(png, 510000))).getWidth());

        // loadBitmapSafe takes a content Uri or a path, and answers null on failure
        String small = file("small.png", png);
        // The true flag goes with the content Uri string; the 3000-wide image comes back 1500
        // wide, sampled by 2.
        assertEquals(1500, ImageUtils.loadBitmapSafe(wide.toString(), true, app).getWidth());
        // The plain path with false loads the small file unsampled.
        assertEquals(400, ImageUtils.loadBitmapSafe(small, false, app).getWidth());
        assertNull(ImageUtils.loadBitmapSafe(file("junk.png", new byte[]{1, 2}), false, app));
        assertNull(ImageUtils.loadBitmapSafe(small + ".none", false, app));
    }

    @Test
    public void preferencesTextAndFileSizes() throws Exception {
        assertEquals(-7, ImageUtils.getPrefInt("k", -7, app));
        assertTrue(ImageUtils.savePrefInt("k", 0, app));
        // A stored 0 wins over the default, so zero is not taken as missing.
        assertEquals(0, ImageUtils.getPrefInt("k", -7, app));

        Global.configManager.applyConfig(new JSONObject().put("unit", "  ca-1 ").put("blank", ""), "t");
        // The value is trimmed ("  ca-1 " gives "ca-1"), and both a blank value and an absent key
        // give the empty string.
        assertEquals("ca-1||", ImageUtils.getStoredString("unit") + "|" + ImageUtils.getStoredString("blank")
                + "|" + ImageUtils.getStoredString("absent"));

        // null, empty text, blank text and the word null all count as empty, while text with
        // content between spaces does not.
        for (String empty : new String[]{null, "", "  ", "null"}) {
            assertTrue(ImageUtils.isEmptyText(empty));
        }
        assertFalse(ImageUtils.isEmptyText(" x "));

        // a folder tree: its files, and each folder's own entry as File.length() gives it
        File root = new File(file("tree/a", new byte[10])).getParentFile();
        File sub = new File(file("tree/sub/b", new byte[20])).getParentFile();
        File deep = new File(file("tree/sub/deep/c", new byte[5])).getParentFile();
        // 10 + 20 + 5 = 35 file bytes, plus the entry lengths of sub and deep; root's own entry is
        // not counted.
        assertEquals(35 + sub.length() + deep.length(), ImageUtils.getFileSize(root));
        assertEquals(5, ImageUtils.getFileSize(new File(deep, "c")));
        // A missing file counts as 0 rather than failing.
        assertEquals(0, ImageUtils.getFileSize(new File(root, "none")));
    }

    @Test
    public void viewsAreRenderedAndMirrored() {
        LinearLayout v = new LinearLayout(app);
        // Two equal-weight children split the width, red on the left and blue on the right.
        v.addView(new View(app), new LinearLayout.LayoutParams(0, -1, 1));
        v.addView(new View(app), new LinearLayout.LayoutParams(0, -1, 1));
        v.getChildAt(0).setBackgroundColor(Color.RED);
        v.getChildAt(1).setBackgroundColor(Color.BLUE);
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 200, 100);
        Bitmap shot = ImageUtils.viewToBitmap(v);
        // The shot is 1920 pixels high, not the view's 100.
        assertEquals(1920, shot.getHeight());
        // Red near the bottom at x 530 and blue at the top at x 550 show that both halves fill the
        // full height and meet between those two x values.
        assertEquals(Color.RED, shot.getPixel(530, 1910));
        assertEquals(Color.BLUE, shot.getPixel(550, 10));

        Bitmap in = solid(3, 2, Color.RED);
        // Only (2, 1), the bottom-right pixel, is blue.
        in.setPixel(2, 1, Color.BLUE);
        Bitmap out = new ImageUtils().flipHorizontal(in);
        assertEquals(2, out.getHeight());
        // After mirroring, the blue pixel is at (0, 1) and the size stays 3x2.
        assertEquals(Color.BLUE, out.getPixel(0, 1));
        assertEquals(Color.RED, out.getPixel(2, 1));
    }

    @Test
    public void imagesAreFetchedThroughIon() throws Exception {
        String url = server.url() + "frames/set1/f2.png";
        byte[] frame = Files.readAllBytes(new File("stubs/data/frames/set1/f2.png").toPath());
        File out = new File(app.getCacheDir(), "f2.png");
        // The download finishes later, so the test idles until the file reaches the expected
        // length before comparing the bytes.
        ImageUtils.downloadToFile(app, "f2.png", out, url);
        idleUntil(() -> out.length() == frame.length);
        assertArrayEquals(frame, Files.readAllBytes(out.toPath()));

        // The loaders take an Activity, so a real one is set up and the two 100x50 views are laid
        // out before loading.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        ImageView preview = new ImageView(a), fit = new ImageView(a);
        root.addView(preview, new FrameLayout.LayoutParams(100, 50));
        root.addView(fit, new FrameLayout.LayoutParams(100, 50));
        a.setContentView(root);
        idle();
        ImageUtils.loadPreviewImage(a, ImageUtils.typePreview, preview, url);
        ImageUtils.loadFitImage(a, ImageUtils.typeStatus, fit, url);
        // Waits until both views show the image's green, at the preview's center and the fitted
        // view's corner.
        idleUntil(() -> GalleryImageTest.pixel(preview, 50, 25) == GalleryImageTest.GREEN
                && GalleryImageTest.pixel(fit, 1, 1) == GalleryImageTest.GREEN);
        assertEquals(0, GalleryImageTest.pixel(preview, 1, 1)); // fitted, not stretched
    }
}

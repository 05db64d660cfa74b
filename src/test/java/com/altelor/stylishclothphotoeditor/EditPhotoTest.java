/*
 * Drives the photo editor and the sticker screens through Robolectric. The editor test saves a red
 * photo into the registered MediaStore and opens EditFramesActivity on its Uri. It then passes the
 * shown bitmap to EraseActivity through Global and feeds the eraser's result back, adds stickers
 * through activity results, and reads back the saved composition. The sticker tests prepare one
 * stored pack with openPackOfSixStickers and press the add button against BackendServer, whose
 * recorded parameters and modes decide what each fetch returns. Static globals such as
 * Global.adConfig and the ScreenSize fields are set before each activity is built.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import app.image.ImageUtils;
import standin.BackendServer;

public class EditPhotoTest extends AppTestBase {

    /**
     * Builds an ARGB_8888 bitmap filled with one colour, so a single getPixel anywhere in it
     * identifies the image.
     */
    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Casts the drawable, so this throws ClassCastException if the view shows anything other than
     * a BitmapDrawable.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * The tests read this button's hidden state after each fetch to see whether the screen still
     * offers more stickers.
     */
    private static FloatingActionButton addButton(Activity a) {
        return a.findViewById(R.id.getNew_Stickers);
    }

    /** The sticker screen, online, on the stand-in's pack1 (6 stickers), fetching 4 at a time. */
    private StickerPackChoiceActivity openPackOfSixStickers() throws Exception {
        setOnline(true);
        Global.adConfig = null;
        ScreenSize.width = app.getResources().getDisplayMetrics().widthPixels;
        // With 4 per fetch and a pack of 6, the first add click brings 4 stickers and the second
        // brings the remaining 2.
        ScreenSize.totalSticker = "4";
        // The stored pack has id 1 and code pack1, which the screen later reports as
        // ScreenSize.packageId "1" and sends as sticker_package.
        Global.configManager.saveStickerPack(new JSONObject().put("sticker_pkg_id", 1).put("sticker_pkg_name", "One")
                .put("sticker_pkg", "pack1").put("sticker_count", 6).put("sticker_pkg_icon", ""));
        return Robolectric.buildActivity(StickerPackChoiceActivity.class).setup().get();
    }

    /**
     * Covers the whole editor flow: the erase round trip swaps in the bitmap Global holds, two
     * sticker results each add one view to the edit container, and saving writes a visible
     * *_Edit.png row to MediaStore.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editorErasesAddsStickerAndSavesComposedImage() throws Exception {
        registerMediaStore();
        Global.adConfig = null;
        Global global = (Global) app;
        Uri photo = ImageUtils.saveBitmapToGallery(app, solid(300, 200, Color.RED), "photo.png");
        EditFramesActivity editor = Robolectric.buildActivity(EditFramesActivity.class, new Intent(app, EditFramesActivity.class)
                .putExtra("filename", photo.toString()).putExtra("chooseType", 0)).setup().get();
        // Lets the editor load the 300 by 200 photo before its ImageView is read.
        idle();
        ShadowActivity shadow = shadowOf(editor);
        ImageView photoView = editor.findViewById(R.id.imgEditPhoto);
        Bitmap original = shown(photoView);
        assertEquals(Color.RED, original.getPixel(150, 100));

        // Erase hands over the very bitmap on screen, not a copy, together with its height 200,
        // and starts EraseActivity for a result.
        editor.findViewById(R.id.btnErase).performClick();
        ShadowActivity.IntentForResult erase = shadow.getNextStartedActivityForResult();
        assertSame(original, global.getBitmap());
        assertEquals(200, global.getBitmapHeight());
        // The eraser is built from the captured intent, so its result can be fed back to the
        // editor with receiveResult.
        EraseActivity eraser = Robolectric.buildActivity(EraseActivity.class, erase.intent).setup().get();
        idle();
        eraser.findViewById(R.id.iv_done).performClick();
        // Done does not finish the eraser at once, so the test waits for isFinishing before it
        // reads the result.
        idleUntil(eraser::isFinishing);
        shadow.receiveResult(erase.intent, shadowOf(eraser).getResultCode(), shadowOf(eraser).getResultIntent());
        // After the result, the editor shows the bitmap Global now holds, which is a new instance
        // at the same 300 px width.
        assertNotSame(original, shown(photoView));
        assertSame(global.getBitmap(), shown(photoView));
        assertEquals(300, shown(photoView).getWidth());

        editor.findViewById(R.id.btnSticker).performClick();
        ShadowActivity.IntentForResult sticker = shadow.getNextStartedActivityForResult();
        File stickerFile = new File(app.getCacheDir(), "s.png");
        FileOutputStream out = new FileOutputStream(stickerFile);
        // The sticker image is a 40 by 40 solid blue PNG, so any pixel of the sticker in the saved
        // output reads as blue.
        solid(40, 40, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ViewGroup container = editor.findViewById(R.id.flEditContainer);
        // A result with only a code extra still leaves one child in the container, and a result
        // with an imgPath brings it to two.
        shadow.receiveResult(sticker.intent, Activity.RESULT_OK, new Intent().putExtra("code", "12"));
        assertEquals(1, container.getChildCount());
        shadow.receiveResult(sticker.intent, Activity.RESULT_OK, new Intent().putExtra("imgPath", stickerFile.getPath()));
        assertEquals(2, container.getChildCount());
        idle();

        editor.findViewById(R.id.btnSave).performClick();
        Uri images = Media.EXTERNAL_CONTENT_URI;
        // In SQL LIKE, "%" matches any run of characters and "_" matches any single character, so
        // this pattern also matches names such as "xEdit.png".
        Cursor c = app.getContentResolver().query(images, new String[]{Media._ID, Media.IS_PENDING},
                Media.DISPLAY_NAME + " LIKE ?", new String[]{"%_Edit.png"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(1)); // no longer hidden as pending
        InputStream in = app.getContentResolver().openInputStream(Uri.withAppendedPath(images, c.getString(0)));
        c.close();
        Bitmap composed = BitmapFactory.decodeStream(in);
        in.close();
        // The saved image is 1080 px wide, and its pixel at (540, 960) is the sticker's blue
        // instead of the photo's red.
        assertEquals(1080, composed.getWidth());
        assertEquals(Color.BLUE, composed.getPixel(540, 960));
    }

    /**
     * The first fetch sends empty stkr_ids and fills 4 cells. The second sends the ids already
     * shown and adds the last 2, after which the add button hides. Tapping a cell returns an
     * imgPath whose file becomes decodable later.
     */
    @Test
    public void stickerScreenFetchesNewStickersAndReturnsTappedFile() throws Exception {
        StickerPackChoiceActivity choice = openPackOfSixStickers();
        idle();
        RecyclerView packs = choice.findViewById(R.id.rvStickerPacks);
        RecyclerView grid = choice.findViewById(R.id.rvStickers);
        // The pack list scrolls horizontally, and the sticker grid has 4 columns.
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) packs.getLayoutManager()).getOrientation());
        assertEquals("1", ScreenSize.packageId);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        addButton(choice).performClick();
        idleUntil(() -> grid.getAdapter().getItemCount() == 4);
        Map<String, String> params = server.lastParams(BackendServer.STICKERS);
        assertEquals("4", params.get("tot_sticker"));
        assertEquals("pack1", params.get("sticker_package"));
        assertEquals(app.getPackageName(), params.get("app_package"));
        assertEquals("", params.get("stkr_ids"));
        // The toast reads as the number of stickers fetched, followed by the sticker_added string.
        assertEquals("4 " + app.getString(R.string.sticker_added), ShadowToast.getTextOfLatestToast());
        assertFalse(addButton(choice).isOrWillBeHidden());

        addButton(choice).performClick();
        idleUntil(() -> grid.getAdapter().getItemCount() == 6);
        // The ids of the 4 stickers already shown are joined with a comma after each one,
        // including the last.
        assertEquals("1,2,3,4,", server.lastParams(BackendServer.STICKERS).get("stkr_ids"));
        assertEquals("2 " + app.getString(R.string.sticker_added), ShadowToast.getTextOfLatestToast());
        assertTrue(addButton(choice).isOrWillBeHidden());

        // The grid must lay out its children before one of them can be tapped.
        idleUntil(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        File file = new File(shadowOf(choice).getResultIntent().getStringExtra("imgPath"));
        // The image file may be written after the result is set, so the test polls until it
        // decodes.
        idleUntil(() -> BitmapFactory.decodeFile(file.getPath()) != null);
    }

    /**
     * After 4 stickers are shown, a failing fetch, an empty one and one with another success value
     * each leave the shown stickers and the ids sent next time unchanged.
     */
    @Test
    public void refusedStickerFetchKeepsShownStickersTappableAndTheirIds() throws Exception {
        StickerPackChoiceActivity choice = openPackOfSixStickers();
        RecyclerView grid = choice.findViewById(R.id.rvStickers);
        addButton(choice).performClick();
        idleUntil(() -> grid.getAdapter().getItemCount() == 4 && grid.getChildCount() > 0);

        server.setMode(BackendServer.STICKERS, BackendServer.MODE_FAIL);
        addButton(choice).performClick();
        idleUntil(() -> "Request failed".equals(ShadowToast.getTextOfLatestToast()));
        // no stickers, or another success value: the progress dialog goes away
        for (String mode : new String[]{BackendServer.MODE_EMPTY, BackendServer.MODE_OTHER_SUCCESS}) {
            server.setMode(BackendServer.STICKERS, mode);
            // Records the request count first, so the wait below ends after exactly one new
            // request.
            int sent = server.count(BackendServer.STICKERS);
            addButton(choice).performClick();
            // The dialog is taken straight after the click, so the one checked is the dialog this
            // click opened.
            Dialog progress = ShadowDialog.getLatestDialog();
            idleUntil(() -> server.count(BackendServer.STICKERS) == sent + 1 && !progress.isShowing());
        }
        grid.getChildAt(0).performClick();
        // The first cell still returns s1.png inside stickerDirPath.
        assertEquals(StickerPackChoiceActivity.stickerDirPath + "/s1.png",
                shadowOf(choice).getResultIntent().getStringExtra("imgPath"));
        addButton(choice).performClick();
        // That makes 5 requests: the first successful one, the failure, the empty answer, the
        // other success value, and this one.
        idleUntil(() -> server.count(BackendServer.STICKERS) == 5);
        assertEquals("1,2,3,4,", server.lastParams(BackendServer.STICKERS).get("stkr_ids"));
    }

    /**
     * Starting with no stored pack, the screen shows llNoPhoto and hides the add button. Picking
     * the single pack in the store adds it, records pack1 as ScreenSize.packageCode, hides
     * llNoPhoto and shows the button.
     */
    @Test
    public void storeSavesTappedPackAndStickerScreenShowsIt() throws Exception {
        setOnline(true);
        Global.adConfig = null;
        // No pack is saved first, so the screen starts empty.
        StickerPackChoiceActivity choice = Robolectric.buildActivity(StickerPackChoiceActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, choice.findViewById(R.id.llNoPhoto).getVisibility());
        assertTrue(addButton(choice).isOrWillBeHidden());

        choice.findViewById(R.id.open_sticker_store).performClick();
        ShadowActivity.IntentForResult open = shadowOf(choice).getNextStartedActivityForResult();
        StickerStoreActivity store = Robolectric.buildActivity(StickerStoreActivity.class, open.intent).setup().get();
        RecyclerView list = store.findViewById(R.id.rvStorePacks);
        // Waits until the store list has loaded its one pack row before tapping it.
        idleUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());

        shadowOf(choice).receiveResult(open.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertEquals(1, ((RecyclerView) choice.findViewById(R.id.rvStickerPacks)).getAdapter().getItemCount());
        assertEquals("pack1", ScreenSize.packageCode);
        assertEquals(View.GONE, choice.findViewById(R.id.llNoPhoto).getVisibility());
        assertFalse(addButton(choice).isOrWillBeHidden());

        choice.findViewById(R.id.llBack).performClick();
        // Leaving through llBack finishes with the code extra "12".
        assertEquals("12", shadowOf(choice).getResultIntent().getStringExtra("code"));
    }
}

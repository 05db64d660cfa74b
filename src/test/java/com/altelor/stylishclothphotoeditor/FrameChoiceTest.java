/*
 * Tests FrameChoiceActivity and FrameChoiceInsideActivity, which fetch a page of frames from
 * BackendServer's FRAMES endpoint and cache it in Global.configManager by choose type and set.
 * Scrolling the grid to its end asks for the next page. The setup uses set1 with pages of 4, a
 * 1000 px screenWidth and an online state. open starts an activity with a choose_type extra and
 * waits for its adapter, and tap clicks the holder at an adapter position. pageThrough drives one
 * activity through each server mode and counts requests to show which scrolls fetch.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.function.Supplier;

import app.image.FrameItem;
import app.image.ImageUtils;
import app.image.Preferences;
import standin.BackendServer;

public class FrameChoiceTest extends AppTestBase {

    @Before
    public void frameSet() {
        setOnline(true);
        Global.adConfig = new Preferences();
        ScreenSize.packageName = "set1";
        ScreenSize.folderName = "set1";
        ScreenSize.totalFrame = "4";
        // Wide items: the first page's second row does not fit, so only a scroll reaches its end.
        ScreenSize.screenWidth = 1000;
        ImageUtils.savePrefInt(ImageUtils.chooseFrameTypeKey, 0, app);
    }

    private static RecyclerView grid(Activity a) {
        return a.findViewById(R.id.recycler_view_frames);
    }

    private static <T extends Activity> T open(Class<T> type, int chooseType) throws InterruptedException {
        T a = Robolectric.buildActivity(type, new Intent().putExtra("choose_type", chooseType)).setup().get();
        // Waits until the grid has an adapter, so tap can look up holders by position.
        idleUntil(() -> grid(a).getAdapter() != null);
        return a;
    }

    private static void tap(Activity a, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the click then throws NullPointerException.
        grid(a).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void firstVisitFetchesAndCachesNextVisitReadsCache() throws Exception {
        FrameChoiceActivity first = open(FrameChoiceActivity.class, 0);
        // The TreeMap sorts the keys, so the comparison does not depend on the map's iteration
        // order.
        assertEquals("{frame_ids=, frame_type=0, package_name=set1, pub_name=AlteLor, total_frame=4}",
                new TreeMap<>(server.lastParams(BackendServer.FRAMES)).toString());
        assertEquals(4, Global.configManager.getCachedFrames(0, "set1").size());
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        // Draws the grid on each poll until at least one image request reaches the FILE endpoint.
        idleUntil(() -> {
            grid(first).draw(canvas);
            return server.count(BackendServer.FILE) > 0;
        });
        assertTrue(server.lastParams(BackendServer.FILE).get("path").matches("frames/set1/f[1-4].png"));

        FrameChoiceActivity second = open(FrameChoiceActivity.class, 0);
        // The second visit makes no new FRAMES request and shows the 4 cached frames.
        assertEquals(1, server.count(BackendServer.FRAMES));
        assertEquals(4, grid(second).getAdapter().getItemCount());
    }

    @Test
    public void tapOnFrameOffersGalleryAndCamera() throws Exception {
        FrameChoiceActivity a = open(FrameChoiceActivity.class, 0);
        ShadowActivity shadow = shadowOf(a);
        // Tapping position 1 records f2.png, its set path and the position, logs selected_frame
        // with type Frame, and shows a dialog offering gallery or camera.
        tap(a, 1);
        assertEquals("f2.png", ScreenSize.frameName);
        assertEquals("/set1/f2.png", ScreenSize.framePath);
        assertEquals(1, ScreenSize.position);
        assertEquals("selected_frame", FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1));
        assertEquals("Frame", FirebaseAnalytics.lastParams.getString("type"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.llGallery).performClick();
        assertFalse(dialog.isShowing());
        Intent gallery = shadow.getNextStartedActivity();
        assertEquals(GalleryImageActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery choice closes the dialog and passes position 1 on to GalleryImageActivity.
        assertEquals(1, gallery.getIntExtra("position", -1));

        // Without CAMERA it is asked for, and the camera opens once granted.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tap(a, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.llCamera).performClick();
        // Without CAMERA, the camera choice requests it with code 2, and the intent started next
        // has no component.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        assertNull(shadow.getNextStartedActivity().getComponent());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PackageManager.PERMISSION_GRANTED, so the result opens CamFrameActivity, and later
        // taps open it directly.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(CamFrameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        tap(a, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.llCamera).performClick();
        assertEquals(CamFrameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void insidePickerListsChooseTypeAndReturnsChoice() throws Exception {
        // The inside picker sends frame_type "1", caches under type 1, and on a tap stores the
        // background choice, sets RESULT_OK and finishes.
        FrameChoiceInsideActivity a = open(FrameChoiceInsideActivity.class, 1);
        assertEquals("1", server.lastParams(BackendServer.FRAMES).get("frame_type"));
        assertEquals(4, Global.configManager.getCachedFrames(1, "set1").size());
        tap(a, 2);
        assertEquals("f3.png", ScreenSize.bgName);
        assertEquals("/set1/f3.png", ScreenSize.bgPath);
        assertEquals("BG", FirebaseAnalytics.lastParams.getString("type"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pagingBranches() throws Exception {
        // no frames, or another success value, on the first load: the progress dialog goes away
        for (String mode : new String[]{BackendServer.MODE_EMPTY, BackendServer.MODE_OTHER_SUCCESS}) {
            server.setMode(BackendServer.FRAMES, mode);
            // Each of the two modes is tried on both activity classes, which makes four first
            // loads.
            for (Class<? extends Activity> type : new Class[]{FrameChoiceActivity.class, FrameChoiceInsideActivity.class}) {
                Robolectric.buildActivity(type, new Intent().putExtra("choose_type", 0)).setup();
                // The dialog is taken straight after setup, so the one awaited is the dialog this
                // load opened.
                Dialog progress = ShadowDialog.getLatestDialog();
                idleUntil(() -> !progress.isShowing());
            }
        }
        server.setMode(BackendServer.FRAMES, BackendServer.MODE_OK);
        // The frames lists are static fields, so a supplier lets pageThrough read either class's
        // list.
        pageThrough(open(FrameChoiceActivity.class, 0), () -> FrameChoiceActivity.frames);
        pageThrough(open(FrameChoiceInsideActivity.class, 1), () -> FrameChoiceInsideActivity.frames);
    }

    /** From a first page of 4 (of 6): HTTP 500, bad JSON, no frames, offline, the next page, then success 0. */
    private void pageThrough(Activity a, Supplier<ArrayList<FrameItem>> list) throws Exception {
        RecyclerView grid = grid(a);
        int before = server.count(BackendServer.FRAMES);
        assertEquals(4, list.get().size());
        server.setMode(BackendServer.FRAMES, BackendServer.MODE_HTTP_500);
        // Scrolling 2000 px down reaches the end and appends a null placeholder at index 4 while
        // the next page loads.
        grid.scrollBy(0, 2000);
        assertNull(list.get().get(4)); // the placeholder
        // After the 500 answer, one request has been made and the placeholder is removed, leaving
        // 4 entries.
        idleUntil(() -> server.count(BackendServer.FRAMES) == before + 1 && list.get().size() == 4);
        assertEquals("1,2,3,4,", server.lastParams(BackendServer.FRAMES).get("frame_ids"));

        server.setMode(BackendServer.FRAMES, BackendServer.MODE_BAD_JSON);
        // Scrolling away and back reaches the end again, which starts another fetch.
        grid.scrollBy(0, -2000);
        grid.scrollBy(0, 2000);
        idleUntil(() -> server.count(BackendServer.FRAMES) == before + 2 && list.get().size() == 4);

        server.setMode(BackendServer.FRAMES, BackendServer.MODE_EMPTY);
        grid.scrollBy(0, -2000);
        grid.scrollBy(0, 2000);
        idleUntil(() -> server.count(BackendServer.FRAMES) == before + 3 && list.get().size() == 4);

        // offline: no page is asked for, and paging goes on once online
        setOnline(false);
        grid.scrollBy(0, -2000);
        grid.scrollBy(0, 2000);
        // Offline, reaching the end leaves the list at 4 entries.
        assertEquals(4, list.get().size());
        setOnline(true);

        server.setMode(BackendServer.FRAMES, BackendServer.MODE_OK);
        grid.scrollBy(0, -2000);
        grid.scrollBy(0, 2000);
        idleUntil(() -> list.get().size() == 6 && list.get().get(5) != null);
        // The next page adds f5 and f6, so entries 4 and 5 are filled and the adapter reports 6.
        assertEquals("f5.png", list.get().get(4).getFrameName());
        assertEquals(6, grid.getAdapter().getItemCount());

        grid.scrollBy(0, 2000);
        // That makes five requests since before: the 500 answer, the bad JSON, the empty answer,
        // the page that succeeded, and this one. The offline scroll made none.
        idleUntil(() -> server.count(BackendServer.FRAMES) == before + 5 && list.get().size() == 6);
        assertEquals("No more frames", ShadowToast.getTextOfLatestToast());
        grid.scrollBy(0, -2000);
        grid.scrollBy(0, 2000);
        idle();
        // Once "No more frames" has been shown, reaching the end again sends no further request.
        assertEquals(before + 5, server.count(BackendServer.FRAMES));
    }
}

/*
 * Checks the category screen and the frame-set screen against the local backend. It covers the
 * parameters sent, how trending and other categories fill two lists, what taps store in ScreenSize
 * and start next, and how server failures and being offline are handled. FirebaseMessaging's
 * static topics and failure fields record subscriptions or make them fail. A preference keyed by
 * the topic marks a subscription as done. The category screen is opened through open, which pins
 * the screen size, and the tests wait with idleUntil for adapters or first items.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import app.image.ImageUtils;
import standin.BackendServer;

public class CategoryBrowseTest extends AppTestBase {

    private ChooseCategoryActivity open() {
        // ScreenSize is static and shared between tests, so the size is pinned on each open.
        ScreenSize.width = 1080;
        ScreenSize.height = 1920;
        return Robolectric.buildActivity(ChooseCategoryActivity.class).setup().get();
    }

    private static RecyclerView.Adapter<?> adapterOf(Activity a, int id) {
        return ((RecyclerView) a.findViewById(id)).getAdapter();
    }

    private static View firstItem(Activity a, int id) throws InterruptedException {
        RecyclerView rv = a.findViewById(id);
        // Waits until the list has laid out a child, since an attached adapter does not yet mean
        // items are on screen.
        idleUntil(() -> rv.getChildCount() > 0);
        return rv.getChildAt(0);
    }

    @Test
    public void browseCategoriesAndOpenOne() throws Exception {
        // The stored frame type 1 is later sent as frame_type.
        ImageUtils.savePrefInt(ImageUtils.chooseFrameTypeKey, 1, app);
        FirebaseMessaging.topics.clear();
        // a failed subscription stores no flag, so the next visit tries again
        FirebaseMessaging.failure = new Exception("no messaging server");
        open();
        // Runs the failing subscription's callback before the failure is cleared.
        idle();
        FirebaseMessaging.failure = null;
        assertTrue(FirebaseMessaging.topics.contains(ScreenSize.topicSecondary));
        // The flag is still 0 after the failure, so the next open subscribes again.
        assertEquals(0, ImageUtils.getPrefInt(ScreenSize.topicSecondary, 0, app));
        FirebaseMessaging.topics.clear();
        ChooseCategoryActivity a = open();
        idleUntil(() -> adapterOf(a, R.id.rvCategoryOther) != null);

        Map<String, String> sent = server.lastParams(BackendServer.CATEGORIES);
        assertEquals(app.getString(R.string.account_name), sent.get("pub_name"));
        assertEquals(app.getPackageName(), sent.get("app_package"));
        assertEquals("1", sent.get("frame_type"));
        // The progress dialog was dismissed once the categories arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // trending "Shirts" (id 1) in the row, "Suits" (id 2) in the grid
        assertTrue(adapterOf(a, R.id.rvCategoryFamous) instanceof FamousCategoryAdapter);
        assertEquals(1, adapterOf(a, R.id.rvCategoryFamous).getItemCount());
        assertEquals(1, adapterOf(a, R.id.rvCategoryOther).getItemCount());

        // Tapping the first grid item stores Suits with id 2 and starts the subcategory screen
        // with that id.
        firstItem(a, R.id.rvCategoryOther).performClick();
        assertEquals("Suits", ScreenSize.categoryName);
        assertEquals(2, ScreenSize.categoryId);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChooseSubCategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("applist_category_id", -1));
        firstItem(a, R.id.rvCategoryFamous).performClick();
        assertEquals("Shirts", ScreenSize.categoryName);
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("applist_category_id", -1));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Opening the screen created the ATNotifications notification channel.
        assertNotNull(nm.getNotificationChannel("ATNotifications"));
        assertTrue(FirebaseMessaging.topics.contains(ScreenSize.topicSecondary));
        assertEquals(1, ImageUtils.getPrefInt(ScreenSize.topicSecondary, 0, app));
        // subscribed once: a second visit sends no subscription
        FirebaseMessaging.topics.clear();
        open();
        idle();
        // With the stored flag at 1, this open records no topic.
        assertTrue(FirebaseMessaging.topics.isEmpty());
    }

    @Test
    public void chooseFrameSetOfCategory() throws Exception {
        ScreenSize.categoryName = "Shirts";
        ChooseSubCategoryActivity a = Robolectric.buildActivity(ChooseSubCategoryActivity.class,
                new Intent(app, ChooseSubCategoryActivity.class).putExtra("applist_category_id", 1)).setup().get();
        idleUntil(() -> adapterOf(a, R.id.recycler_view_frames) != null);
        // The category id reaches the server as the string "1".
        assertEquals("1", server.lastParams(BackendServer.FRAMESETS).get("applist_category_id"));
        assertEquals(1, adapterOf(a, R.id.recycler_view_frames).getItemCount());

        firstItem(a, R.id.recycler_view_frames).performClick();
        // The tap copies the set's id, folder, title and frame count into ScreenSize before
        // FrameChoiceActivity starts.
        assertEquals("set1", ScreenSize.packageName);
        assertEquals("set1", ScreenSize.folderName);
        assertEquals("Set One", ScreenSize.title);
        assertEquals("4", ScreenSize.totalFrame);
        assertEquals(FrameChoiceActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverAnswersAndOfflineOnCategories() throws Exception {
        // success 0: the server's msg is shown
        server.setMode(BackendServer.CATEGORIES, BackendServer.MODE_FAIL);
        open();
        idleUntil(() -> "Request failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // an HTTP error, bad JSON, an empty list and another success value dismiss the progress dialog
        for (String mode : new String[]{BackendServer.MODE_HTTP_500, BackendServer.MODE_BAD_JSON, BackendServer.MODE_EMPTY,
                BackendServer.MODE_OTHER_SUCCESS}) {
            server.setMode(BackendServer.CATEGORIES, mode);
            // Keeps the previous dialog so the new screen's own progress dialog can be told apart
            // from it.
            Dialog before = ShadowDialog.getLatestDialog();
            open();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertNotSame(before, progress);
            idleUntil(() -> !progress.isShowing());
        }
        // only non-trending categories: the trending row is hidden
        File data = Files.createTempDirectory("cat").toFile();
        // A second server serves this temp folder, holding one non-trending category.
        Files.write(new File(data, "categories.json").toPath(),
                "[{\"id\":2,\"name\":\"Suits\",\"icon\":\"i.png\",\"banner\":\"b.png\",\"trending\":false}]"
                        .getBytes(StandardCharsets.UTF_8));
        BackendServer other = new BackendServer(data).start();
        try {
            // Points Global's URLs at the second server; after it closes, server.pointGlobalAtMe
            // below points them back.
            other.pointGlobalAtMe();
            ChooseCategoryActivity a = open();
            idleUntil(() -> adapterOf(a, R.id.rvCategoryOther) != null);
            assertEquals(View.GONE, a.findViewById(R.id.llFrameTypeFamous).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.llFrameType).getVisibility());
        } finally {
            other.close();
        }
        // offline: no_internet and nothing sent
        server.pointGlobalAtMe();
        // Records the count so the assert below can show that no new categories request went out.
        int sent = server.count(BackendServer.CATEGORIES);
        setOnline(false);
        ChooseCategoryActivity a = open();
        idle();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, server.count(BackendServer.CATEGORIES));
        // No list was loaded, so the grid has no adapter.
        assertNull(adapterOf(a, R.id.rvCategoryOther));
    }
}

/*
 * Checks the banner handling of the category screen and of five other screens against ad configs,
 * some built in place and some fetched from the local backend. AdView's static loadCount,
 * lastRequest and failureCode record each load and choose the error it reports, so reset clears
 * them before each test. Tests step the main looper one task at a time to catch the first load, or
 * idle it so the retry chain can run. They then compare load counts, ad sizes, unit ids and
 * request extras. ScreenSize and Global are static, so each test sets the values it depends on.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.BackendServer;

public class BannerTest extends AppTestBase {

    /**
     * Base unit id. The fetched config gives each screen this prefix plus a digit: 1 for the
     * category screen and 2 to 6 for the five screens of the last test.
     */
    private static final String UNIT = "ca-app-pub-0000000000000000/000000000";

    @Before
    public void reset() {
        // Screen sizes are static and shared across tests, so they are pinned before each one.
        ScreenSize.width = ScreenSize.screenWidth = 1080;
        ScreenSize.height = 1920;
        Global.nonPersonalizedAds = false;
        AdView.loadCount = 0;
        AdView.lastRequest = null;
        // Loads in these tests fail with no fill by default; tests switch to code 2 and back.
        AdView.failureCode = AdRequest.ERROR_CODE_NO_FILL;
    }

    /** Stores the remote config as the app does: requestAdConfig against the stand-in server. */
    private void storeRemoteConfig() throws InterruptedException {
        Global.requestAdConfig(app.getPackageName());
        // Waits for the background answer to enable ads, and the count then shows that exactly one
        // config request reached the server.
        idleUntil(() -> Global.adConfig.getEnabled());
        assertEquals(1, server.count(BackendServer.CONFIG));
    }

    /** Runs main-looper tasks one at a time, so a chain of posted ad answers can be watched. */
    private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        // Unlike idleUntil, runs one task per round, so the condition is checked between tasks and
        // the retries that follow the first load stay queued.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Runs at most n main-looper tasks, so an endless chain of ad requests ends too. */
    private static void stepTasks(int n) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops early once the queue is empty, so a finite chain ends before n tasks and an
        // endless one is cut off at n.
        for (int i = 0; i < n && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    private static AdView banner(Activity a) {
        // The banner is the first child of llAds; if another view were added first, the cast would
        // throw.
        return (AdView) ((LinearLayout) a.findViewById(R.id.llAds)).getChildAt(0);
    }

    private ChooseCategoryActivity categoriesLoaded() throws InterruptedException {
        int before = server.count(BackendServer.CATEGORIES);
        ChooseCategoryActivity a = Robolectric.buildActivity(ChooseCategoryActivity.class).setup().get();
        // Requires the count to have grown past before, so an answer meant for an earlier activity
        // cannot satisfy the wait, and then waits for the other-categories list to get its
        // adapter.
        idleUntil(() -> server.count(BackendServer.CATEGORIES) > before
                && ((RecyclerView) a.findViewById(R.id.rvCategoryOther)).getAdapter() != null);
        return a;
    }

    @Test
    public void categoryScreenBannerRetriesUntilTotal() throws Exception {
        storeRemoteConfig();
        assertEquals(3, Global.adConfig.getTotal());
        // Only create, with no idle, so the first load is caught at the adaptive size before any
        // failure is handled.
        ChooseCategoryActivity a = Robolectric.buildActivity(ChooseCategoryActivity.class).create().get();
        stepUntil(() -> AdView.loadCount == 1);
        AdView adaptive = banner(a);
        assertEquals(UNIT + "1", adaptive.getAdUnitId());
        assertNotEquals(AdSize.BANNER, adaptive.getAdSize());
        // No AdMob extras bundle means the request carries no npa flag.
        assertNull(AdView.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class));

        idle();
        // no fill: the fixed banner is tried until 3 failures, then the count resets and it stops
        assertEquals(4, AdView.loadCount);
        assertEquals(AdSize.BANNER, banner(a).getAdSize());
        assertEquals(UNIT + "1", banner(a).getAdUnitId());
        assertEquals(0, a.failedAdCount);
        idle();
        assertEquals(4, AdView.loadCount);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llShowBanner).getVisibility());

        // another error (network): the adaptive banner is asked for again, 3 loads in all
        AdView.failureCode = 2;
        AdView.loadCount = 0;
        ChooseCategoryActivity b = Robolectric.buildActivity(ChooseCategoryActivity.class).create().get();
        stepUntil(() -> AdView.loadCount == 1);
        // Stepping bounds the run at 100 tasks, so the assertion fails instead of hanging if the
        // adaptive retries do not stop.
        stepTasks(100);
        assertEquals(3, AdView.loadCount);
        assertNotEquals(AdSize.BANNER, banner(b).getAdSize());
    }

    @Test
    public void categoryScreenBannerBranches() throws Exception {
        // Config values are strings. A banner_retry of 1 caps the fixed retries at one, which the
        // non-personalized case below shows.
        JSONObject result = new JSONObject("{\"ads_enabled\":\"1\",\"banner_enabled\":\"1\",\"banner_retry\":\"1\"}");
        Global.configManager.applyConfig(result, "");
        Global.adConfig = Global.configManager.buildAdConfig();
        // no unit id: the banner area is hidden, nothing requested
        ChooseCategoryActivity a = categoriesLoaded();
        assertEquals(View.GONE, a.findViewById(R.id.llShowBanner).getVisibility());
        assertEquals(0, AdView.loadCount);

        // non-personalized: every request carries npa=1 (adaptive, then one fixed retry)
        Global.configManager.addPlacement(new JSONObject()
                .put("placement_code", "admob_banner_ChooseCategoryActivity").put("unit_id", UNIT + "1"));
        Global.nonPersonalizedAds = true;
        // Worked count: starting from 0, 1 adaptive load plus 1 fixed retry under banner_retry 1
        // gives 2.
        categoriesLoaded();
        assertEquals(2, AdView.loadCount);
        assertEquals("1", AdView.lastRequest.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // ads off: no request
        Global.configManager.applyConfig(result.put("ads_enabled", "0"), "");
        Global.adConfig = Global.configManager.buildAdConfig();
        categoriesLoaded();
        assertEquals(2, AdView.loadCount);

        // offline: no request
        Global.configManager.applyConfig(result.put("ads_enabled", "1"), "");
        Global.adConfig = Global.configManager.buildAdConfig();
        setOnline(false);
        // Uses setup without waiting for categories, because offline nothing is fetched; loadCount
        // stays at the 2 from before.
        Robolectric.buildActivity(ChooseCategoryActivity.class).setup();
        idle();
        assertEquals(2, AdView.loadCount);
    }

    @Test
    public void eachOtherScreenUsesItsOwnUnitIdAndRetryLimit() throws Exception {
        // Sets the shared frame-set and sticker-pack data that these screens are opened with here.
        ScreenSize.packageName = ScreenSize.folderName = "set1";
        ScreenSize.totalFrame = "4";
        Global.configManager.saveStickerPack(new JSONObject().put("sticker_pkg_id", 1).put("sticker_pkg_name", "Fun")
                .put("sticker_pkg", "fun").put("sticker_count", 2).put("sticker_pkg_icon", server.url() + "img/icon.png"));
        @SuppressWarnings("unchecked")
        Class<? extends Activity>[] screens = new Class[]{FrameChoiceActivity.class, FrameChoiceInsideActivity.class, GalleryImageActivity.class,
                StickerPackChoiceActivity.class, EraseActivity.class};
        // config without placements: no unit id hides the banner area
        Global.configManager.applyConfig(new JSONObject("{\"ads_enabled\":\"1\",\"banner_enabled\":\"1\"}"), "");
        Global.adConfig = Global.configManager.buildAdConfig();
        for (Class<? extends Activity> screen : screens) {
            // Only create runs, so the banner area is checked right after onCreate.
            Activity a = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("ACTCHECK", "x")).create().get();
            assertEquals(screen.getSimpleName(), View.GONE, a.findViewById(R.id.llShowBanner).getVisibility());
            assertEquals(0, AdView.loadCount);
        }

        // The fetched config adds placements, which gives each screen its own unit id.
        storeRemoteConfig();
        for (int i = 0; i < screens.length; i++) {
            AdView.loadCount = 0;
            Activity a = Robolectric.buildActivity(screens[i], new Intent(app, screens[i]).putExtra("ACTCHECK", "x")).create().get();
            String name = screens[i].getSimpleName();
            assertEquals(name, 1, AdView.loadCount);
            // Screen i gets UNIT plus i + 2, so the ids run from 2 for FrameChoiceActivity to 6
            // for EraseActivity.
            assertEquals(name, UNIT + (i + 2), banner(a).getAdUnitId());
            assertNotEquals(name, AdSize.BANNER, banner(a).getAdSize());
            idle();
            // Again 4: one adaptive load, then three fixed retries up to the config total.
            assertEquals(name, 4, AdView.loadCount);
            assertEquals(name, AdSize.BANNER, banner(a).getAdSize());

            // another error (network): the adaptive banner is asked for again, 3 loads in all
            AdView.failureCode = 2;
            AdView.loadCount = 0;
            Activity b = Robolectric.buildActivity(screens[i], new Intent(app, screens[i]).putExtra("ACTCHECK", "x")).create().get();
            stepTasks(100);
            assertEquals(name, 3, AdView.loadCount);
            assertNotEquals(name, AdSize.BANNER, banner(b).getAdSize());
            // Restores no fill so the next screen starts with the same failure as the first.
            AdView.failureCode = AdRequest.ERROR_CODE_NO_FILL;
        }
    }
}

/*
 * Tests the config refresh that launching MainActivity starts: the parameters sent to the backend,
 * what the answer stores, skipping the request within the sync interval, and keeping stored data
 * after a failed answer or an empty app list. A listener on Global's private Volley queue counts
 * requests queued and finished. launchAndAwait starts MainActivity and idles until the finished
 * count reaches the given total. Both counters add up over a test's launches, so the later calls
 * pass 2 and 3.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.image.ImageUtils;
import standin.BackendServer;

public class RemoteConfigTest extends AppTestBase {

    /**
     * Holds the files for the replacement server and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Config requests added to Global's queue, and those whose answer the app has handled. */
    private final AtomicInteger queued = new AtomicInteger(), answered = new AtomicInteger();

    @Before
    public void watchQueue() throws Exception {
        setOnline(true);
        // The queue is a private static field, read by reflection with a null target.
        Field field = Global.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        ((RequestQueue) field.get(null)).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
            // Finished counts answers whether they succeeded or failed, which the failing case
            // relies on.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.incrementAndGet();
        });
    }

    private void launchAndAwait(int answers) throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> answered.get() >= answers);
    }

    @Test
    public void launcherRefreshStoresTheConfig() throws Exception {
        launchAndAwait(1);

        Map<String, String> sent = server.lastParams(BackendServer.CONFIG);
        assertEquals(app.getPackageName(), sent.get("app_package"));
        assertEquals("12", sent.get("no_apps"));
        assertEquals("true", sent.get("is_multiple_select"));
        // The banner unit is stored under the admob_banner string followed by the activity's name.
        assertEquals("ca-app-pub-0000000000000000/0000000001", ImageUtils.getStoredString(
                app.getString(R.string.admob_banner) + "ChooseCategoryActivity"));
        assertEquals(1, Global.configManager.getAppList().size());
        assertEquals("com.example.otherapp", Global.configManager.getAppList().get(0).getPackageName());
        assertEquals(0, ImageUtils.getPrefInt(ImageUtils.appBgKey, -1, app));
        assertEquals(Global.currentTime, Global.adConfig.getLastSyncTime());
        assertEquals(30, Global.adConfig.getSyncInterval());
    }

    @Test
    public void refreshSkipsWithinIntervalAndKeepsStoreOnFailureOrEmptyAppList() throws Exception {
        launchAndAwait(1);
        String synced = Global.adConfig.getLastSyncTime();

        // Within the interval: nothing is queued and the stored config stays in use.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Still 1 right after setup, so the second launch queued no request.
        assertEquals(1, queued.get());
        assertEquals(synced, Global.adConfig.getLastSyncTime());

        // Interval passed, answer success 0: it is asked again but nothing stored changes.
        String old = "2000-01-01 00:00:00";
        // An empty config with a past time makes the stored sync time old enough that the interval
        // has passed.
        Global.configManager.applyConfig(new JSONObject(), old);
        server.setMode(BackendServer.CONFIG, BackendServer.MODE_FAIL);
        launchAndAwait(2);
        // The server saw both requests, the first launch's and this one.
        assertEquals(2, server.count(BackendServer.CONFIG));
        // The failed answer left the old sync time in place.
        assertEquals(old, ImageUtils.getStoredString("sync_time"));
        assertEquals(1, Global.configManager.getAppList().size());

        // A good answer with an empty app_list is stored but keeps the stored apps.
        File data = tmp.newFolder();
        Files.copy(new File("stubs/data/config.json").toPath(), new File(data, "config.json").toPath());
        Files.write(new File(data, "apps.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        server.close();
        // A fresh server serves the stock config.json and an empty apps.json; its count starts at
        // zero, hence 1 below.
        server = new BackendServer(data).start();
        server.pointGlobalAtMe();
        launchAndAwait(3);
        assertEquals(1, server.count(BackendServer.CONFIG));
        // The sync time changed, so the good answer was stored.
        assertNotEquals(old, ImageUtils.getStoredString("sync_time"));
        assertEquals("Other App", Global.configManager.getAppList().get(0).getName());
        assertEquals(1, Global.configManager.getAppList().size());
    }
}

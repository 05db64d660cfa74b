/*
 * Base for the Robolectric tests. Before each test it takes the application and starts a fresh
 * BackendServer, pointing Global's URLs at it, and it closes that server after the test. Static
 * helpers drive the main looper, fake connectivity, register a media content provider and fill
 * FrameChoiceActivity's frame list. They all set shared static state, which later tests keep
 * seeing unless they reset it.
 */
package com.altelor.stylishclothphotoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.image.FrameItem;

import standin.BackendServer;
import standin.MediaStoreProvider;

/** Starts the stand-in backend for each test, points Global's URLs at it and offers looper helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected Context app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new BackendServer().start();
        server.pointGlobalAtMe();
    }

    @After
    public void stopBackend() {
        server.close();
    }

    /** Runs the main looper until the condition holds; Volley and Ion answer on other threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls against a 20 s wall-clock deadline and sleeps 10 ms between rounds, so background
        // threads have time to post their answers.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
        // Runs the tasks queued by the callback that made the condition true.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves no active network, so getActiveNetworkInfo returns null; online
        // installs a connected Wi-Fi NetworkInfo.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    public static void registerMediaStore() {
        // Registers MediaStoreProvider under the "media" authority, so resolver calls on
        // MediaStore URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Frames f1..f3 of the stand-in's set1, as FrameChoiceActivity lists them. */
    public static void listFramesOfSet1() {
        // Only static fields are set. The frame list is replaced, which drops any earlier entries,
        // and each name and path follows the f1..f3 pattern under set1.
        ScreenSize.folderName = "set1";
        FrameChoiceActivity.frames = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            FrameItem f = new FrameItem();
            f.setFrameName("f" + i + ".png");
            f.setFramePath("/set1/f" + i + ".png");
            FrameChoiceActivity.frames.add(f);
        }
    }
}

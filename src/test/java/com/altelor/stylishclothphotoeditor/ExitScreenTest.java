/*
 * Tests ExitAppActivity. It shows the apps stored through Global.configManager in a three-column
 * grid when online, and opens store pages for a listed app and for the publisher. It finishes with
 * RESULT_OK and a "code" extra that depends on the way out. The setup empties
 * Global.placementList, sets ScreenSize.width and goes online. open builds the activity and idles,
 * and assertCode checks finishing, the result code and the extra.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

public class ExitScreenTest extends AppTestBase {

    @Before
    public void emptyAppList() {
        Global.placementList = new ArrayList<>();
        ScreenSize.width = app.getResources().getDisplayMetrics().widthPixels;
        setOnline(true);
    }

    private ExitAppActivity open() {
        ExitAppActivity exit = Robolectric.buildActivity(ExitAppActivity.class).setup().get();
        idle();
        return exit;
    }

    private static void assertCode(ExitAppActivity exit, String code) {
        ShadowActivity shadow = shadowOf(exit);
        assertTrue(exit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(code, shadow.getResultIntent().getStringExtra("code"));
    }

    @Test
    public void exitScreenShowsStoredAppsInThreeColumnsAndOpensStorePage() throws Exception {
        // Stores four apps at indexes 0 to 3, with icons served from the test server's
        // img/icon.png.
        for (int i = 0; i < 4; i++) {
            Global.configManager.addApp(new JSONObject().put("app_name", "App " + i)
                    .put("app_icon", server.url() + "img/icon.png").put("app_package", "com.example.app" + i), i);
        }
        ExitAppActivity exit = open();

        RecyclerView grid = exit.findViewById(R.id.recycler_view_our_apps);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(4, grid.getChildCount());
        // Children 0 and 2 share a top edge, so they sit in the first row, and child 3 starts the
        // second row.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
        assertTrue(grid.getChildAt(3).getTop() > grid.getChildAt(0).getTop());

        // Tapping the third app starts an ACTION_VIEW intent on the store details page for
        // com.example.app2.
        grid.getChildAt(2).performClick();
        Intent store = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app2", store.getDataString());
    }

    @Test
    public void exitScreenAnswersCodesAndOpensPublisherPage() throws Exception {
        Global.configManager.addApp(new JSONObject().put("app_name", "App")
                .put("app_icon", server.url() + "img/icon.png").put("app_package", "com.example.app"), 0);

        // Offline the stored apps are not shown.
        setOnline(false);
        ExitAppActivity exit = open();
        // Offline the grid gets no adapter at all, even though an app is stored.
        assertNull(((RecyclerView) exit.findViewById(R.id.recycler_view_our_apps)).getAdapter());

        exit.findViewById(R.id.moreapp).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=AlteLor",
                shadowOf(exit).getNextStartedActivity().getDataString());
        // The exit menu item finishes with code "11", while the back press and the toolbar's
        // navigation button both finish with "12".
        shadowOf(exit).clickMenuItem(R.id.action_exit);
        assertCode(exit, "11");

        exit = open();
        exit.onBackPressed();
        assertCode(exit, "12");

        exit = open();
        Toolbar toolbar = exit.findViewById(R.id.toolbar);
        // The navigation button is found by its type among the toolbar's children, and each
        // ImageButton there is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertCode(exit, "12");
    }
}

/*
 * Checks startup: the Global application sets up its account folder, config manager, cipher and
 * folder name, and MainActivity fills ScreenSize. Its two buttons store the frame type (1 for
 * llBackgrounds, 0 for llFrames) and open ChooseCategoryActivity. Back opens ExitAppActivity for a
 * result, where code 12 keeps the activity and 11 finishes it.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import app.image.ImageUtils;

public class StartTest extends AppTestBase {

    @Test
    public void applicationStartsAndLauncherOpensCategoriesAndExit() {
        assertTrue(app instanceof Global);
        assertTrue(new File(Global.accountDir).isDirectory());
        assertNotNull(Global.configManager);
        assertNotNull(Global.cipher);
        assertEquals("frames", Global.folderName);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ScreenSize.width > 0 && ScreenSize.height > 0);
        assertEquals(ScreenSize.width, ScreenSize.screenWidth);
        // Integer arithmetic: a width of 1080 gives a preview size of 810.
        assertEquals(ScreenSize.width * 3 / 4, ScreenSize.previewSize);

        ShadowActivity shadow = shadowOf(main);
        // getNextStartedActivity takes the intent off the shadow's list, so each check reads the
        // one that the click before it started.
        main.findViewById(R.id.llBackgrounds).performClick();
        assertEquals(1, ImageUtils.getPrefInt(ImageUtils.chooseFrameTypeKey, -1, main));
        assertEquals(ChooseCategoryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.llFrames).performClick();
        assertEquals(0, ImageUtils.getPrefInt(ImageUtils.chooseFrameTypeKey, -1, main));
        assertEquals(ChooseCategoryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        ShadowActivity.IntentForResult exit = shadow.getNextStartedActivityForResult();
        assertEquals(ExitAppActivity.class.getName(), exit.intent.getComponent().getClassName());
        // The result is delivered against the same request intent, reaching MainActivity's result
        // handling.
        shadow.receiveResult(exit.intent, Activity.RESULT_OK, new Intent().putExtra("code", "12"));
        assertFalse(main.isFinishing());
        shadow.receiveResult(exit.intent, Activity.RESULT_OK, new Intent().putExtra("code", "11"));
        assertTrue(main.isFinishing());
    }
}

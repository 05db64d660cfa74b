package com.altelor.stylishclothphotoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import app.image.ImageUtils;

/**
 * Launcher: records the screen sizes, refreshes the remote config when due and offers frames or
 * backgrounds. Back opens the exit screen, which answers "11" to leave the app.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ScreenSize.width = ScreenSize.screenWidth = metrics.widthPixels;
        ScreenSize.height = metrics.heightPixels;
        // CamFrameActivity makes its container previewSize * 4 / 3 wide, so this fills the width.
        ScreenSize.previewSize = metrics.widthPixels * 3 / 4;

        Global.refreshConfigIfDue(getPackageName());

        findViewById(R.id.llFrames).setOnClickListener(v -> openCategories(0));
        findViewById(R.id.llBackgrounds).setOnClickListener(v -> openCategories(1));
    }

    private void openCategories(int frameType) {
        ImageUtils.savePrefInt(ImageUtils.chooseFrameTypeKey, frameType, this);
        startActivity(new Intent(this, ChooseCategoryActivity.class));
    }

    @Override
    public void onBackPressed() {
        startActivityForResult(new Intent(this, ExitAppActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null && "11".equals(data.getStringExtra("code"))) {
            finish();
        }
    }
}

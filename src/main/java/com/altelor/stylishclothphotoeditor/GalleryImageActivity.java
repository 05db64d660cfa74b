/*
 * Shows a cloth frame over a photo the user picks, saves the combined view and opens
 * EditFramesActivity with it, with a banner ad below. onCreate wires the views, opens the gallery
 * picker unless the launching intent carries ACTCHECK, loads the frame at the passed position and
 * sets the button listeners. Frames come from FrameChoiceActivity.frames and the ScreenSize
 * statics: loadFrame reads a local copy under Global.framesDir when it holds at least a kilobyte,
 * and otherwise fetchFrame shows the frame from its url and downloads it. Saving renders
 * galleryLayout to a bitmap and stores it one of two ways depending on the API level. Banner
 * loading retries through two listener chains that share adFailCount.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.image.ImageUtils;
import app.image.NetworkChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryImageActivity extends AppCompatActivity {


    /**
     * The whole composite area; saveCapturedImage renders this view, so whatever it draws, photo
     * and frame together, is what gets saved.
     */
    ViewGroup galleryLayout;
    /**
     * Holds the picked photo; each successful pick clears it and adds a fresh ImagePreviewView.
     */
    FrameLayout cameraPreviewLayout;
    ImageView clothImageView;
    /**
     * Request code for the gallery picker; frame choice uses the literal 3, so the two must differ
     * for onActivityResult to tell the results apart.
     */
    private static int pickRequestCode = 1;

    public Uri selectedUri;
    String selectedPath;
    View currentView;
    Context activityContext;
    String actionCheck;

    /**
     * nextHintShown guards the "Click Next Button" toast shown at the first frame, and moving
     * forward clears it; prevHintShown does the same for the last frame and moving back.
     */
    private boolean nextHintShown = false;
    private boolean prevHintShown = false;

    /**
     * Index into FrameChoiceActivity.frames used by the prev and next buttons; taken from the
     * "position" extra, or 1 when the intent has no extras at all. If there are extras but no such
     * key, Bundle.getInt gives 0.
     */
    private int position;

    /**
     * Set by saveBitmapToStorage to the file it writes on versions below Q.
     */
    File savedFile;

    /**
     * Inflates custom_message, puts the text in it and shows it as a short toast centred on
     * screen; the frame list uses it for its end-of-list hints.
     */
    public void showMessage(String message) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_message,
                findViewById(R.id.toast_layout_root));
        TextView text = layout.findViewById(R.id.toastText);
        text.setText(message);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Asks the media scanner to index the path; the completion callback is empty, so the scan
     * result is never checked.
     */
    private void scanSavedFile(File saveImgFile) {
        MediaScannerConnection.scanFile(this,
                new String[]{saveImgFile.toString()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
    }

    private void saveCapturedImage() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; the name is the
        // 15-character stamp followed by "_Image.png".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String outImageName = timeStamp + "_Image" + ".png";

        // The bitmap is taken from the on-screen layout, so the saved image matches what the user
        // sees in galleryLayout.
        Bitmap bm = ImageUtils.viewToBitmap(galleryLayout);
        // From Q the bitmap goes through ImageUtils.saveBitmapToGallery and the returned Uri
        // string is passed on. Below Q a file path on external storage is passed instead, so
        // EditFramesActivity receives either form under "filename".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Uri result = ImageUtils.saveBitmapToGallery(activityContext, bm, outImageName);
            if (result != null) {
                String filePath = result.toString();
                Intent intent = new Intent(getApplicationContext(), EditFramesActivity.class);
                intent.putExtra("filename", filePath);
                // chooseType 1 is sent by both save paths.
                intent.putExtra("chooseType", 1);

                startActivity(intent);

            } else Toast.makeText(activityContext, getResources().getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        } else {
            saveBitmapToStorage(bm, outImageName);
        }
    }

    /**
     * With isAdapter true, position must index FrameChoiceActivity.frames, and that entry's name
     * and url are copied into ScreenSize. With false, position is ignored and ScreenSize is
     * used as it stands.
     */
    private void loadFrame(int position, boolean isAdapter) {
        // Load dataFrames
        if (isAdapter) {
            ScreenSize.frameName = FrameChoiceActivity.frames.get(position).getFrameName();
            ScreenSize.framePath = FrameChoiceActivity.frames.get(position).getFramePath();
        }

        // The local copy lives at framesDir/.<folderName>/<frameName>, the same path fetchFrame
        // downloads to, so a fetched frame is read from disk on the next load.
        File dataFile = new File(Global.framesDir + "/." + ScreenSize.folderName + "/", ScreenSize.frameName);
        if (dataFile.exists()) {
            // Integer division: a file of 1023 bytes gives 0, so any file under one kilobyte is
            // treated as empty and fetched again.
            long kilobytes = dataFile.length() / 1024;
            if (kilobytes == 0) {
                fetchFrame(clothImageView);
            }  else {
                String filePath = Global.framesDir + "/." + ScreenSize.folderName + "/" + ScreenSize.frameName;
                ImageUtils.loadPreviewImage(activityContext, ImageUtils.typeStatus, clothImageView, filePath);
            }
        } else {
            fetchFrame(clothImageView);
        }
    }

    /**
     * Decrypts the frame's stored path, joins it to Global.baseUrl and Global.folderName, shows
     * the image and saves a copy at the path loadFrame checks. Any exception is only printed.
     */
    private void fetchFrame(ImageView img) {
        try {
            String urlPath = new String(Global.cipher.decrypt(ScreenSize.framePath));
            // trim removes whitespace around the decrypted text before it is appended to the base
            // url.
            urlPath = Global.baseUrl + Global.folderName + urlPath.trim();

            // Show the frame from its url, then save a copy on the device
            ImageUtils.loadPreviewImage(activityContext, ImageUtils.typeStatus, img, urlPath);


            File itemFile = new File(Global.framesDir + "/." + ScreenSize.folderName + "/" + ScreenSize.frameName);

            ImageUtils.downloadToFile(activityContext, ScreenSize.frameName, itemFile, urlPath);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens FrameChoiceInsideActivity with choose_type 0 under request code 3; when it returns OK,
     * onActivityResult loads whatever frame ScreenSize then holds.
     */
    private void openFrameChoice(View v) {
        try {
            Intent intent = new Intent(GalleryImageActivity.this, FrameChoiceInsideActivity.class);
            intent.putExtra("choose_type", 0);
            startActivityForResult(intent, 3);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * At index 0 it reloads the first frame and shows the next-button hint once. Any other
     * position steps back one and loads that frame; for example position 3 becomes 2.
     */
    private void showPreviousFrame(View v) {
        if ((position <= FrameChoiceActivity.frames.size() && position >= 0) && position == 0) {

            loadFrame(position, true);
            if (!nextHintShown) {
                showMessage("Click Next Button");
                nextHintShown = true;
            }
        } else {
            position--;
            loadFrame(position, true);
            prevHintShown = false;
        }
    }

    /**
     * At the last index (4 for a list of five frames) it reloads that frame and shows the
     * previous-button hint once; any other position steps forward one and loads that frame.
     */
    private void showNextFrame(View v) {
        if ((position <= FrameChoiceActivity.frames.size() - 1 && position >= 0) && position == FrameChoiceActivity.frames.size() - 1) {
            loadFrame(position, true);
            if (!prevHintShown) {
                prevHintShown = true;
                showMessage("Click Previous Button");
            }
        } else {
            position++;
            loadFrame(position, true);
            nextHintShown = false;
        }
    }

    private void capturePhoto(View v) {
        saveCapturedImage();
    }

    private void pickFromGallery(View v) {
        launchGalleryPicker();
    }


    private void launchGalleryPicker() {
        // Pick an image from the gallery
        Intent captureIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The picked result comes back to onActivityResult under pickRequestCode; if no app
            // can handle the pick, the exception is only printed and nothing else happens.
            startActivityForResult(captureIntent, pickRequestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used below Q only. Compresses to PNG (the file's extension) in memory, writes it under the app
     * folder on external storage, asks the media scanner to index it, then opens the editor. Any
     * exception is sent to Crashlytics and the editor is not opened.
     */
    private void saveBitmapToStorage(Bitmap bmp, String filename) {
        try {
            Toast.makeText(activityContext, "Please Wait, while saving Image.......", Toast.LENGTH_SHORT).show();

            // The path is the external storage root, then the app_folder string, then filename.
            // Only the file itself is created, so the app_folder directory must already exist.
            String saveImgFilePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_folder) + "/" + filename;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            savedFile = new File(saveImgFilePath);

            scanSavedFile(savedFile);

            savedFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(savedFile);
            byte[] byte_arr = bytes.toByteArray();

            fo.write(byte_arr);
            fo.close();

            // This broadcast asks for a scan after the bytes are written, so the gallery indexes
            // the finished file.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(savedFile);
            intent.setData(contentUri);
            sendBroadcast(intent);

            Intent editIntent = new Intent(getApplicationContext(), EditFramesActivity.class);
            // Below Q the editor gets a plain file path rather than a content Uri string.
            editIntent.putExtra("filename", saveImgFilePath);
            editIntent.putExtra("chooseType", 1);

            startActivity(editIntent);

        } catch (IOException e) {
            e.printStackTrace();

            // log the error in Crashlytics
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
            e.printStackTrace();

            // log the error in Crashlytics
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Handles two results, the gallery pick (pickRequestCode) and the frame choice (3); other
     * codes and any result that is not OK go only to the superclass call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Returning from the gallery picker
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {

            // From Q the content Uri string itself becomes the path given to loadBitmapSafe. Below
            // Q the DATA column is queried to turn the Uri into a filesystem path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                selectedUri = intent.getData();
                selectedPath = selectedUri.toString();
            } else {
                selectedUri = intent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                selectedPath = cursor.getString(columnIndex);
                cursor.close();
            }

            // On success the preview holds only the new ImagePreviewView; a null bitmap shows the
            // failure toast and leaves the old preview in place.
            Bitmap bitmap = ImageUtils.loadBitmapSafe(selectedPath, true, activityContext);
            if (bitmap != null) {

                cameraPreviewLayout.removeAllViews();
                currentView = new ImagePreviewView(GalleryImageActivity.this, bitmap);
                cameraPreviewLayout.addView(currentView);

            } else {
                Toast.makeText(GalleryImageActivity.this, getResources().getString(R.string.msg_failed_operation), Toast.LENGTH_LONG).show();
            }

        }

        // Returning from FrameChoiceInsideActivity with a chosen frame
        if (requestCode == 3 && resultCode == RESULT_OK) {
            try {
                // Position is ignored here; the frame comes from what ScreenSize already holds.
                loadFrame(0, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    String adUnitId;
    NetworkChecker networkChecker;
    private AdView bannerAdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Everything after super.onCreate sits in one try, so an exception part way through leaves
        // the later listeners and the banner unset and is only printed.
        try
        {
            setContentView(R.layout.activity_gallery_image);

            activityContext = this;

            networkChecker = new NetworkChecker(GalleryImageActivity.this);

            galleryLayout = findViewById(R.id.galleryImageLayout);
            cameraPreviewLayout = findViewById(R.id.camera_preview1);
            clothImageView = findViewById(R.id.imageViewCloth);

            actionCheck = getIntent().getStringExtra("ACTCHECK");

            // With no ACTCHECK extra, the picker opens as soon as the screen is created.
            if (actionCheck == null)
                launchGalleryPicker();

            if (getIntent().getExtras() != null)
                position = getIntent().getExtras().getInt("position");
            else
                position = 1;

            // The frame is loaded only when the shared list exists and is non-empty.
            if (FrameChoiceActivity.frames != null && FrameChoiceActivity.frames.size() > 0)
                loadFrame(position, true);

            findViewById(R.id.llFrames).setOnClickListener(v -> openFrameChoice(v));

            findViewById(R.id.llPrev).setOnClickListener(v -> showPreviousFrame(v));

            findViewById(R.id.llNext).setOnClickListener(v -> showNextFrame(v));

            findViewById(R.id.llCapturePhoto).setOnClickListener(v -> capturePhoto(v));

            findViewById(R.id.llGallery).setOnClickListener(v -> pickFromGallery(v));

            LinearLayout banner = findViewById(R.id.llAds);

            // The banner is shown only when the device is online, adConfig is set and ads are
            // enabled; otherwise the whole llShowBanner row is hidden.
            if (networkChecker.isConnected() && Global.adConfig != null && Global.adConfig.getEnabled()) {
                showAdaptiveBanner(banner);
            } else {
                LinearLayout adLayout = findViewById(R.id.llShowBanner);
                adLayout.setVisibility(View.GONE);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {

        // bannerAdView stays null until a banner load starts, which is why all three lifecycle
        // methods check it first.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {

        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        super.onResume();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {

        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Counts failed banner loads in the current retry chain; tryLoadBanner and the adaptive
     * banner's failure handler compare it with adConfig.getTotal().
     */
    int adFailCount = 0;
    /**
     * Appended to the admob_banner string to form the key under which this screen's ad unit id is
     * stored.
     */
    String adKeySuffix = "GalleryImageActivity";

    /**
     * Fixed-size fallback: replaces any existing AdView with a standard BANNER using adUnitId. It
     * requests an ad, adding the npa extras when nonPersonalizedAds is set. Each failure raises
     * adFailCount and calls tryLoadBanner, which decides whether to try again.
     */
    public void loadBannerAd(LinearLayout banner) {
        banner.removeAllViews();
        // The previous AdView is destroyed before the field is replaced, so only one banner is
        // held at a time.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        bannerAdView = new AdView(this);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setAdUnitId(adUnitId);
        banner.addView(bannerAdView);
        AdRequest adRequest = null;
        if (Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.getAdRequestExtras())
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        bannerAdView.loadAd(adRequest);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                adFailCount = adFailCount + 1;
                tryLoadBanner(banner);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Once adFailCount has reached adConfig.getTotal(), it resets the count to 0 and loads
     * nothing, which ends the chain. For example, with a total of 3, three failed loads in a row
     * stop the retries. When offline it does nothing and keeps the count.
     */
    public void tryLoadBanner(LinearLayout banner) {
        try {
            if (networkChecker.isConnected()) {
                if (adFailCount >= Global.adConfig.getTotal()) {
                    adFailCount = 0;
                } else {
                    if (Global.adConfig.getVisible() && Global.adConfig.getEnabled()) {
                        // The unit id is stored under the admob_banner string plus adKeySuffix. An
                        // empty id ends the chain.
                        adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);

                        if (ImageUtils.isEmptyText(adUnitId))
                            return;

                        loadBannerAd(banner);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point from onCreate and retry target of the adaptive chain. It reads the unit id, then
     * hides the ad row when the id is empty or loads an adaptive banner otherwise. When offline,
     * or when ads are not visible or not enabled, nothing changes.
     */
    public void showAdaptiveBanner(LinearLayout banner) {
        try {
            if (networkChecker.isConnected() && Global.adConfig.getVisible() && Global.adConfig.getEnabled()) {
                adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);

                if (ImageUtils.isEmptyText(adUnitId))
                {
                    LinearLayout adLayout = findViewById(R.id.llShowBanner);
                    adLayout.setVisibility(View.GONE);
                }
                else
                    loadAdaptiveBanner(banner);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like loadBannerAd but sizes the banner from the screen width through getAdSize; its
     * failure handler decides which retry chain follows.
     */
    public void loadAdaptiveBanner(LinearLayout banner) {

        banner.removeAllViews();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        bannerAdView = new AdView(activityContext);
        AdSize adSize = getAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdUnitId(adUnitId);
        banner.addView(bannerAdView);
        AdRequest adRequest = null;
        if (Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.getAdRequestExtras())
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        bannerAdView.loadAd(adRequest);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                // No fill switches to the fixed-size retry chain. Any other error goes back
                // through showAdaptiveBanner, which rechecks connectivity and config first, until
                // the failures reach the configured total.
                if (error.getCode() == AdRequest.ERROR_CODE_NO_FILL)
                    tryLoadBanner(banner);
                else if (++adFailCount >= Global.adConfig.getTotal())
                    adFailCount = 0;
                else
                    showAdaptiveBanner(banner);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {

            }
        });

    }
    /**
     * Converts the display width from pixels to dp, since the adaptive size is given in dp; for
     * example 1080 px at density 2.625 gives 411 after the int cast.
     */
    private AdSize getAdSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int adWidth = (int) (widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activityContext, adWidth);
    }
}

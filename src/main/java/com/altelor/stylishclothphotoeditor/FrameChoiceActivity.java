/*
 * Shows a three-column grid of frames or, when the stored frame type is 1, backgrounds, and lets
 * the user pick one. The list comes from the config manager's cache, or else from a server, one
 * page per Volley POST; reaching the end of the grid asks for the next page. While a page is
 * pending, a null placeholder sits at the end of the shared static frames list, and each response
 * handler removes it. A pick is written to ScreenSize's static fields and logged to analytics; for
 * frames, it then opens a camera-or-gallery dialog. A banner ad is also managed: the adaptive size
 * comes first, then a fixed-size fallback, with a shared failure counter.
 */
package com.altelor.stylishclothphotoeditor;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.image.FrameItem;
import app.image.ImageUtils;
import app.image.JsonResponse;
import app.image.NetworkChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are shared with the rest of the app, and frames is the same list the adapter
 * displays, so changes to it must be followed by the matching adapter notify call.
 */
@SuppressWarnings("deprecation")
public class FrameChoiceActivity extends Activity implements FrameAdapter.OnFrameClickListener {
    public static File appDir;
    /**
     * Holds FrameItem entries, plus a null placeholder at the end while a page request is pending;
     * onFrameClick indexes into it by adapter position.
     */
    public static ArrayList<FrameItem> frames;
    /**
     * Built in onCreate as basePath + "/." + folderName, so the folder is hidden under the frames
     * or wallpapers directory.
     */
    public static String folderPath;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;

    String adUnitId;

    Context context;

    String basePath;
    GridLayoutManager gridLayoutManager;

    /**
     * Comma-joined ids of the items already loaded, sent as frame_ids; ids 4 and 9 give "4,9,"
     * with a trailing comma. It stays empty for the first page and is rebuilt only by
     * loadMoreFrames.
     */
    StringBuilder frameIds = new StringBuilder();
    /**
     * Set once the server answers success 0 and never cleared in this class, so paging stops for
     * the rest of the activity's life.
     */
    Boolean noMoreFrames = false;
    RequestQueue requestQueue;
    ProgressDialog progressDialog;
    /**
     * Set after a page request is issued and cleared by every response path that handles an
     * append, so scrolling cannot queue a second request for the same page.
     */
    boolean loadingMore = false;
    /**
     * 1 selects backgrounds (wallpapersDir, "BG" in analytics, no photo dialog); any other value
     * selects frames.
     */
    int frameType;
    int itemWidth;

    String tempFileName = "temp.jpg";
    public Uri imageUri;

    NetworkChecker connectivity = null;

    private AdView adView = null;

    /**
     * Counts banner failures across both the adaptive and fixed paths; it is reset to zero once it
     * reaches adConfig's total.
     */
    int adFailCount = 0;
    private FirebaseAnalytics analytics;

    /**
     * Appended to the admob_banner string to form the stored-preference key that holds this
     * screen's ad unit id.
     */
    String adKeySuffix = "FrameChoiceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frames_and_bg);

        context = this;

        // Defaults to 0, so frames are shown unless the preference was set to 1.
        frameType = ImageUtils.getPrefInt(ImageUtils.chooseFrameTypeKey, 0, this);

        findViewById(R.id.llBack).setOnClickListener(v -> onBackClicked(v));

        if (frameType == 1) {
            basePath = Global.wallpapersDir;
        } else {
            basePath = Global.framesDir;
        }

        // folderPath must be set before loadFrames, which recreates the folder if it is missing.
        folderPath = basePath + "/." + ScreenSize.folderName;
        File folder = new File(folderPath);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }

        connectivity = new NetworkChecker(context);

        analytics = FirebaseAnalytics.getInstance(context);

        // One third of the screen width, with a margin: a 1080 px screen gives (int)(1080 / 3.3) =
        // 327 px per item.
        itemWidth = (int) (ScreenSize.screenWidth / 3.3);
        recyclerView = findViewById(R.id.recycler_view_frames);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        gridLayoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        // A null result means nothing is cached, so the first page is fetched with append false
        // and the adapter is only created once it arrives; a cached list gets its adapter at once
        // and fetches nothing until the user scrolls to its end.
        frames = Global.configManager.getCachedFrames(frameType, ScreenSize.folderName);

        if (frames == null) {
            frames = new ArrayList<>();
            loadFrames(false);
        } else {
            setupAdapter();
        }

        TextView txtTitle = findViewById(R.id.txtTitle);
        TextView txtSubtitle = findViewById(R.id.txtSubtitle);

        txtTitle.setText(ScreenSize.title);
        txtSubtitle.setText(getResources().getString(R.string.title_frame_subtitle));

        // The app folder on shared external storage is only created below Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            appDir = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_folder));
            if (!appDir.exists()) {
                // mkdir only creates the last level; mkdirs is the fallback when parent
                // directories are missing.
                if (!appDir.mkdir()) {
                    appDir.mkdirs();
                }
            }
        }

        File accountDir = new File(Global.accountDir);
        if (!accountDir.exists()) {
            accountDir.mkdir();
        }

        LinearLayout llAds = findViewById(R.id.llAds);
        // Without a connection or an enabled ad config, the banner container is hidden instead of
        // being left empty.
        if (connectivity.isConnected() && Global.adConfig != null && Global.adConfig.getEnabled()) {
            loadBanner(llAds);
        } else {
            LinearLayout llShowBanner = findViewById(R.id.llShowBanner);
            llShowBanner.setVisibility(View.GONE);
        }

        addScrollListener();
    }

    /**
     * Offline, only a toast is shown and frames stays as it is, empty on a first load. Any
     * exception is logged and sent to Crashlytics rather than crashing onCreate.
     */
    private void loadFrames(Boolean append) {
        try {
            // This local appDir shadows the static field; only folderPath is checked here.
            File appDir = new File(folderPath);
            if (!appDir.isDirectory()) {
                appDir.mkdirs();
            }

            if (connectivity.isConnected()) {
                progressDialog = new ProgressDialog(FrameChoiceActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog cannot be cancelled by the user; it stays up until one of
                // requestFrames' handlers dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                this.requestFrames(append);
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Converts the window width from pixels to dp for the adaptive banner: 1080 px at density 2.75
     * gives (int)392.7 = 392 dp.
     */
    private AdSize getAdSize() {
        // Get the ad size with screen width.
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    private void setupAdapter() {
        // The adapter wraps the same frames list object, so later additions show up only through
        // the notify calls in requestFrames.
        adapter = new FrameAdapter(frames, this, itemWidth, frameType, this::onFrameClick);
        recyclerView.setAdapter(adapter);
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Once the server has reported success 0, paging stops for good, and this branch
                // keeps loadingMore cleared. Offline, no page is asked for, so none stays pending.
                if (noMoreFrames) {
                    loadingMore = false;
                } else if (!loadingMore && connectivity.isConnected() && gridLayoutManager != null && frames != null && (gridLayoutManager.findLastCompletelyVisibleItemPosition() == frames.size() - 1)) {
                    //bottom of list!
                    loadMoreFrames();
                    // Set only after loadMoreFrames has queued the request, while its placeholder
                    // is in frames; with 12 items, the trigger fires when the last fully visible
                    // position is 11.
                    loadingMore = true;
                }
            }
        });
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * With permission, the camera opens at once; otherwise the request with code 2 is answered in
     * onRequestPermissionsResult, which opens the camera on a grant. The dialog is dismissed
     * either way.
     */
    private void onCameraClicked(AlertDialog photoDialog, View v) {
        if (hasCameraPermission()) {
            openCamera();
        } else {
            requestCameraPermission();
        }
        if (photoDialog != null) {
            photoDialog.dismiss();
        }
    }

    private void onGalleryClicked(AlertDialog photoDialog, View v) {
        if (photoDialog != null) {
            photoDialog.dismiss();
        }
        Intent intent = new Intent(FrameChoiceActivity.this, GalleryImageActivity.class);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The picked position, set by onFrameClick, travels to the gallery screen as the
        // "position" extra.
        intent.putExtra("position", ScreenSize.position);
        startActivity(intent);
    }

    private void loadMoreFrames() {
        // The placeholder goes in before frameIds is built and the request is sent; every response
        // path removes the last element to take it out again.
        frames.add(null);

        frameIds = new StringBuilder();
        for (FrameItem item : frames) {
            // Skipping null keeps the placeholder out of frame_ids.
            if (item != null) {
                frameIds.append(item.getFrameId() + ",");
            }
        }

        this.requestFrames(true);
    }

    private void openCamera() {
        Intent i = new Intent(FrameChoiceActivity.this, CamFrameActivity.class);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }

    private void requestCameraPermission() {
        // Request code 2 must match the case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
    }

    private void showPhotoChoiceDialog() {
        View photoChoiceDialogView = LayoutInflater.from(FrameChoiceActivity.this).inflate(R.layout.photo_choice, null);

        AlertDialog.Builder photoBuilder = new AlertDialog.Builder(FrameChoiceActivity.this);
        photoBuilder.setView(photoChoiceDialogView);

        final AlertDialog photoDialog = photoBuilder.create();
        // The dialog's window attributes are changed before show() so the DialogTheme animation
        // applies.
        photoDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;

        LinearLayout llBack = photoChoiceDialogView.findViewById(R.id.btnBack);
        LinearLayout llCamera = photoChoiceDialogView.findViewById(R.id.llCamera);
        LinearLayout llGallery = photoChoiceDialogView.findViewById(R.id.llGallery);

        llBack.setOnClickListener((view) -> {
            if (photoDialog != null) {
                photoDialog.dismiss();
            }
        });

        llCamera.setOnClickListener((view) -> {
            onCameraClicked(photoDialog, view);
        });
        llGallery.setOnClickListener((view) -> {
            onGalleryClicked(photoDialog, view);
        });

        photoDialog.show();
    }

    /**
     * Clicks on the null placeholder are ignored. For backgrounds (frameType 1), the pick is only
     * stored in ScreenSize and logged; no photo source is asked for.
     */
    @Override
    public void onFrameClick(int position) {
        FrameItem item = frames.get(position);

        if (item != null) {
            ScreenSize.frameName = item.getFrameName();
            ScreenSize.framePath = item.getFramePath();
            ScreenSize.position = position;
            Bundle scrLog = new Bundle();
            // The name is logged with an "f " prefix, so a frame named "rose" is logged as "f
            // rose".
            scrLog.putString("frm", "f " + ScreenSize.frameName);
            if (frameType == 1)
                scrLog.putString("type", "BG");
            else
                scrLog.putString("type", "Frame");
            analytics.logEvent("selected_frame", scrLog);
            if (frameType != 1) {
                showPhotoChoiceDialog();
            }
        }
    }

    /**
     * Used as the fallback path. The container is cleared and the old AdView destroyed before a
     * new standard-size one is added. Each failure adds one to adFailCount and calls retryBanner,
     * which stops once the count reaches the configured total.
     */
    public void loadFixedBanner(LinearLayout llAds) {
        llAds.removeAllViews();
        if (adView != null) {
            adView.destroy();
        }

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        llAds.addView(adView);

        AdRequest adRequest;
        // When nonPersonalizedAds is set, the request carries the extras bundle from Global
        // through the AdMob adapter.
        if (!Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = Global.getAdRequestExtras();
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        adView.loadAd(adRequest);

        // The listener is attached right after loadAd; a failure callback therefore needs the load
        // to still be in progress when it is set.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adFailCount++;
                retryBanner(llAds);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
            }
        });
    }

    /**
     * The first banner attempt, sized to the screen width by getAdSize. It shares adView and
     * adFailCount with loadFixedBanner, so either path may destroy the other's view.
     */
    public void loadAdaptiveBanner(LinearLayout llAds) {
        llAds.removeAllViews();
        if (adView != null) {
            adView.destroy();
        }

        adView = new AdView(context);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        llAds.addView(adView);

        // Create an ad request.
        AdRequest adRequest;
        if (!Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = Global.getAdRequestExtras();
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // On no-fill, control falls back to the fixed-size banner with its bounded
                // retries. Any other error goes back through loadBanner, which tries the adaptive
                // size again, until the failures reach the configured total.
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    FrameChoiceActivity.this.retryBanner(llAds);
                } else if (++adFailCount >= Global.adConfig.getTotal()) {
                    adFailCount = 0;
                } else {
                    FrameChoiceActivity.this.loadBanner(llAds);
                }
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                super.onAdImpression();
            }
        });
    }

    /**
     * Checked against the application context; only the CAMERA permission matters here.
     */
    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sends a POST to frameUrl and branches on the JSON "success" field. On 1 with items, the
     * placeholder is dropped, each item is cached and added, and the adapter is notified or built.
     * On 1 with no items, the placeholder is dropped. On 0, paging stops and the server's msg is
     * shown. Any other code, a JSON error or a network error drops the placeholder and clears
     * loadingMore.
     */
    public void requestFrames(Boolean append) {
        try {
            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    Global.frameUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JsonResponse r = new JsonResponse();
                            r.setResponse(response);
                            try {
                                JSONObject jObject = new JSONObject(r.getResponse());
                                int success = jObject.getInt("success");
                                if (success == 1) {
                                    JSONArray jResponse = jObject.getJSONArray("frames");
                                    if (jResponse != null && jResponse.length() != 0) {
                                        // The placeholder is removed before currentSize is read,
                                        // so new rows are inserted where it was: 12 items plus
                                        // null become 12, then notifyItemRemoved(12), and nine new
                                        // items give notifyItemRangeInserted(12, 9).
                                        if (append && frames != null && frames.size() > 0) {
                                            frames.remove(frames.size() - 1);
                                            int scrollPosition = frames.size();
                                            adapter.notifyItemRemoved(scrollPosition);
                                        }

                                        int currentSize = frames != null ? frames.size() : 0;

                                        int count = 0;
                                        for (int i = 0; i < jResponse.length(); i++) {
                                            JSONObject jObj = jResponse.getJSONObject(i);

                                            // Each raw JSON object goes to the cache before its
                                            // fields are read, so the cache and frames stay in the
                                            // same order as the server's array.
                                            Global.configManager.cacheFrame(jObj, frameType, ScreenSize.folderName);

                                            FrameItem frame = new FrameItem();
                                            // A missing frame_id, frame_name or frame_path throws
                                            // JSONException; items parsed before it stay in
                                            // frames, and the catch block below runs.
                                            frame.setFrameId(jObj.getInt("frame_id"));
                                            frame.setFrameName(jObj.getString("frame_name"));
                                            frame.setFramePath(jObj.getString("frame_path"));
                                            frames.add(frame);
                                            count++;
                                        }

                                        // The dialog is dismissed only while the activity is not
                                        // finishing, because its window goes away with a finished
                                        // activity.
                                        if (!isFinishing()) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                        }

                                        if (append) {
                                            // update recycler view
                                            adapter.notifyItemRangeInserted(currentSize, count);
                                            loadingMore = false;
                                        } else {
                                            // For the first page (append false), the adapter is
                                            // created only now, once frames holds the items.
                                            setupAdapter();
                                        }
                                    } else {
                                        if (!isFinishing() && progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        if (append) {
                                            // An empty page on an append only drops the
                                            // placeholder; paging stays enabled, so reaching the
                                            // end again asks once more.
                                            frames.remove(frames.size() - 1);
                                            adapter.notifyItemRemoved(frames.size());
                                            loadingMore = false;
                                        }
                                    }
                                } else if (success == 0) {
                                    if (append) {
                                        if (frames != null) {
                                            frames.remove(frames.size() - 1);
                                            int scrollPosition = frames.size();
                                            adapter.notifyItemRemoved(scrollPosition);
                                        }
                                        loadingMore = false;
                                    }
                                    // From here on, onScrolled's first branch applies, so no
                                    // further page is requested.
                                    noMoreFrames = true;
                                    recyclerView.setOnScrollListener(null);
                                    if (!isFinishing()) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                    // The server's msg field is shown as is; if it is missing, the
                                    // JSONException is caught below after noMoreFrames has already
                                    // been set.
                                    String msg = jObject.getString("msg");
                                    Toast.makeText(FrameChoiceActivity.this, msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Any success value other than 0 or 1 is treated like an empty
                                    // page.
                                    if (!isFinishing() && progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    if (append) {
                                        frames.remove(frames.size() - 1);
                                        int scrollPosition = frames.size();
                                        adapter.notifyItemRemoved(scrollPosition);
                                        loadingMore = false;
                                    }
                                }
                            } catch (JSONException e) {
                                // Unparseable JSON ends the request like any other failure: the
                                // dialog is dismissed and, on an append, the last element is
                                // removed.
                                if (!isFinishing()) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                                e.printStackTrace();
                                if (append) {
                                    frames.remove(frames.size() - 1);
                                    int scrollPosition = frames.size();
                                    adapter.notifyItemRemoved(scrollPosition);
                                    loadingMore = false;
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network or server errors from Volley: the dialog is dismissed and an
                            // append's placeholder removed, so the next scroll to the end can try
                            // again.
                            if (!isFinishing()) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                            if (append) {
                                frames.remove(frames.size() - 1);
                                int scrollPosition = frames.size();
                                adapter.notifyItemRemoved(scrollPosition);
                                loadingMore = false;
                            }
                        }
                    }) {
                /**
                 * POST parameters of the request
                 */
                @Override
                protected Map<String, String> getParams() {
                    // Volley reads these when it builds the request body, so frame_ids carries
                    // whatever frameIds holds at that moment: empty for the first page, the loaded
                    // ids for later ones.
                    Map<String, String> params = new HashMap<>();
                    params.put("pub_name", getResources().getString(R.string.account_name));
                    params.put("package_name", ScreenSize.packageName);
                    params.put("frame_type", String.valueOf(frameType));
                    params.put("total_frame", ScreenSize.totalFrame);
                    params.put("frame_ids", frameIds.toString());
                    return params;
                }

            };

            if (connectivity.isConnected()) {
                // One request queue is created lazily and reused for every page; offline, the
                // request is silently not queued.
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(this);
                }
                requestQueue.add(stringRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 2 are activity results, separate from permission request code 2. A
        // failed code 1 result shows a toast.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String cameraPath = getExternalFilesDir(Environment.DIRECTORY_DCIM) + "/" + tempFileName;
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.msg_failed_operation), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        imageUri = data.getData();
                    } else {
                        // Below Q, the DATA column is queried for the picked image; a null cursor
                        // or missing column throws inside the try and is printed.
                        imageUri = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        cursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The AdView is destroyed before super.onDestroy so it does not outlive the activity.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // Pause and resume are forwarded so the banner stops refreshing while the screen is
            // hidden.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 (camera) is handled; a denial does nothing further.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Once failures reach adConfig's total, the counter is reset and no more loads are tried.
     * Otherwise, if ads are visible and enabled, the stored ad unit id is reloaded and a fixed
     * banner requested. With a total of 3, the fixed path fails, retries and stops on the third
     * failure. Exceptions, such as a null adConfig, are printed and swallowed.
     */
    public void retryBanner(LinearLayout llAds) {
        try {
            if (connectivity.isConnected()) {
                if (adFailCount >= Global.adConfig.getTotal()) {
                    adFailCount = 0;
                } else {
                    if (!Global.adConfig.getVisible()) {
                        return;
                    }
                    if (Global.adConfig.getEnabled()) {
                        adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);
                        if (!ImageUtils.isEmptyText(adUnitId)) {
                            loadFixedBanner(llAds);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also requires adConfig's visible flag, which onCreate does not check. An empty stored ad
     * unit id hides the banner container; offline or disabled, nothing changes.
     */
    public void loadBanner(LinearLayout llAds) {
        try {
            if (connectivity.isConnected() && Global.adConfig.getVisible() && Global.adConfig.getEnabled()) {
                adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);
                if (!ImageUtils.isEmptyText(adUnitId)) {
                    loadAdaptiveBanner(llAds);
                } else {
                    LinearLayout llShowBanner = findViewById(R.id.llShowBanner);
                    llShowBanner.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

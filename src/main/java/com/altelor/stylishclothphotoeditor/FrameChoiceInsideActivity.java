/*
 * Shows a three-column grid of frames, or of backgrounds when chooseType is 1, and returns the
 * user's pick to the caller through static ScreenSize fields. The list comes from
 * Global.configManager's cache when one exists; otherwise, and when scrolling reaches the last
 * item, it is fetched by a Volley POST to Global.frameUrl. Paging is guarded by the isLoading and
 * hasError flags and uses a null placeholder at the end of the shared static frames list. A banner
 * is loaded into the llAds container: adaptive size first, then fixed size after a no-fill, with
 * adFailCount limiting retries to the configured total.
 */
package com.altelor.stylishclothphotoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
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

public class FrameChoiceInsideActivity extends Activity implements FrameAdapter.OnFrameClickListener {
    /**
     * adKeySuffix is appended to the banner resource string to find this screen's stored ad unit
     * id; baseDir is set in onCreate from chooseType.
     */
    String adKeySuffix = "FrameChoiceInsideActivity", baseDir;
    Context context;

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    /**
     * chooseType comes from the "choose_type" intent extra (default 0); 1 selects the wallpapers
     * directory and the background fields on selection. imageSize is the cell size handed to
     * FrameAdapter.
     */
    int chooseType, imageSize;
    /**
     * Shared by the adapter and the fetch callbacks. A null entry at the end marks a pending
     * load-more and is removed when that request finishes.
     */
    public static ArrayList<FrameItem> frames;

    /**
     * Comma-separated ids of frames already shown, sent as frame_ids. It stays empty for the first
     * load and is rebuilt in loadMoreFrames; for example, ids 4 and 9 give "4,9,".
     */
    StringBuilder frameIds = new StringBuilder();
    /**
     * Set when the server answers with success 0; after that the scroll listener only clears
     * isLoading and never requests more pages.
     */
    Boolean hasError = false;

    // to prevent multiple calls
    boolean isLoading = false;
    GridLayoutManager layoutManager;

    /**
     * Created and shown only by loadFrames. Each branch of the response and error handlers
     * dismisses it while the activity is not finishing.
     */
    ProgressDialog progressDialog;
    /**
     * Created lazily on the first queued request and reused by later pages.
     */
    RequestQueue requestQueue;
    /**
     * Built in onCreate as baseDir + "/." + ScreenSize.folderName, which gives a dot-prefixed
     * subfolder of the frames or wallpapers directory.
     */
    public static String folderPath;

    /**
     * Assigned only below Android Q; it stays null on newer versions.
     */
    public static File appFolder;

    private FirebaseAnalytics analytics;

    NetworkChecker connectionChecker = null;

    // [WORKS FOR BANNER AD]
    private AdView adView = null;
    String adUnitId;
    /**
     * Counts banner failures across both banner paths and resets to 0 once it reaches
     * Global.adConfig.getTotal().
     */
    int adFailCount = 0;

    /**
     * First-page load, called from onCreate only when no cache exists. It ensures the folder
     * exists and shows a non-cancelable dialog before fetching. Offline, only a toast is shown and
     * frames stays empty. Exceptions are reported to Crashlytics.
     */
    private void loadFrames(Boolean isLoadMore) {
        try {
            File customAppFolder = new File(folderPath);
            if (!customAppFolder.isDirectory()) customAppFolder.mkdirs();

            if (connectionChecker.isConnected()) {
                //Volley
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
                fetchFrames(isLoadMore);
            } else {
                Toast.makeText(FrameChoiceInsideActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Converts the display width from pixels to dp for the adaptive banner. For example, 1080 px
     * at density 2.75 gives 392.7, truncated to 392 dp. It relies on the context field set in
     * onCreate.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * Builds a new adapter over the shared frames list and replaces any previous one. It runs once
     * the cache is found or the first page arrives.
     */
    private void setupAdapter() {
        adapter = new FrameAdapter(frames, this, imageSize, chooseType, this::onFrameClick);
        recyclerView.setAdapter(adapter);
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // After a server-reported failure, paging stays off; clearing isLoading here keeps
                // the flag from staying set.
                if(hasError){
                    isLoading =  false;
                }else {
                    // Offline, no page is asked for, so none stays pending.
                    if (!isLoading && connectionChecker.isConnected() && layoutManager != null && frames != null) {
                        // Fires when the last fully visible cell is the last list item; with 30
                        // items, that is position 29. isLoading is set right after the call so
                        // further scroll events don't queue duplicate requests before a callback
                        // clears it.
                        if (layoutManager.findLastCompletelyVisibleItemPosition() == frames.size() - 1) {
                            //bottom of list!
                            loadMoreFrames();
                            isLoading = true;
                        }
                    }
                }
            }
        });
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Appends the null placeholder first; every fetch callback for a load-more removes the last
     * element, so the two steps must stay paired. The id string skips nulls, so [3, 7, null]
     * yields "3,7,".
     */
    private void loadMoreFrames() {
        frames.add(null);

        frameIds = new StringBuilder();
        for (FrameItem item : frames) {
            if (item != null) {
                frameIds.append(item.getFrameId() + ",");
            }
        }
        fetchFrames(true);
    }

    /**
     * Clicks on the null placeholder are ignored. chooseType 1 fills the background name and path;
     * any other type fills the frame name, path and grid position. An analytics event
     * "selected_frame" records "f " + name and the type.
     */
    @Override
    public void onFrameClick(int position) {
        FrameItem frameItem = frames.get(position);
        if (frameItem != null) {
            if (chooseType == 1) {
                ScreenSize.bgName = frameItem.getFrameName();
                ScreenSize.bgPath = frameItem.getFramePath();
            } else {
                ScreenSize.frameName = frameItem.getFrameName();
                ScreenSize.framePath = frameItem.getFramePath();
                ScreenSize.position = position;
            }

            Bundle bundle = new Bundle();
            bundle.putString("frm", "f " + frameItem.getFrameName());
            if (chooseType == 1) {
                bundle.putString("type", "BG");
            } else {
                bundle.putString("type", "Frame");
            }
            analytics.logEvent("selected_frame", bundle);


            // The result carries an empty intent; the caller gets the choice through the ScreenSize
            // fields set above.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Fixed-size banner path, reached only through retryBanner. It clears the container and
     * destroys any earlier AdView before creating a new one. Each failure increments adFailCount
     * and calls retryBanner, which stops once the count reaches the configured total.
     */
    public void loadBanner(LinearLayout container) {
        container.removeAllViews();
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);

        // Request non-personalized ads when required
        AdRequest adRequest = Global.nonPersonalizedAds ?
                new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.getAdRequestExtras())
                        .build() : new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                adFailCount++;

                retryBanner(container);
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * Adaptive banner path, entered through showBannerIfAllowed. The ad width comes from
     * getAdSize, and a failure can hand over to the fixed-size path.
     */
    public void loadBannerWithSize(LinearLayout container) {
        container.removeAllViews();
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(context);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);

        // Request non-personalized ads when required
        AdRequest adRequest = Global.nonPersonalizedAds ?
                new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, Global.getAdRequestExtras())
                        .build() : new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // No-fill retries through the fixed-size banner path. Other errors restart the
                // adaptive path, until the failures reach the configured total.
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    //No ad to show!
                    retryBanner(container);
                } else if (++adFailCount >= Global.adConfig.getTotal()) {
                    // With a total of 3, two non-no-fill failures each restart the adaptive path;
                    // the third resets the count and stops.
                    adFailCount = 0;
                } else {
                    //Other errors
                    showBannerIfAllowed(container);
                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * Sends the POST whose form fields come from getParams below. The handler branches on the
     * "success" field: 1 appends and caches frames, 0 disables paging and shows the server
     * message, and any other value only undoes the pending load-more. isLoadMore tells the
     * callbacks whether a placeholder must be removed and whether to notify a range or build the
     * adapter.
     */
    public void fetchFrames(Boolean isLoadMore) {
        try {
            final String REQUEST_URL = Global.frameUrl;
            StringRequest stringRequest = new StringRequest(Request.Method.POST, REQUEST_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    JsonResponse jsonResponse = new JsonResponse();
                    jsonResponse.setResponse(response);

                    try {
                        JSONObject json = new JSONObject(jsonResponse.getResponse());
                        int success = json.getInt("success");
                        if (success == 1) {
                            JSONArray frameArray = json.getJSONArray("frames");
                            if (frameArray != null && frameArray.length() != 0) {

                                // The placeholder is removed before beforeSize is taken so the
                                // inserted range starts at the old end. For example, 30 items plus
                                // a placeholder become 30, and 12 new frames give
                                // notifyItemRangeInserted(30, 12).
                                if (isLoadMore && frames != null && frames.size() > 0) {
                                    frames.remove(frames.size() - 1);
                                    int scrollPosition = frames.size();
                                    adapter.notifyItemRemoved(scrollPosition);
                                }

                                int addSize = 0, beforeSize;
                                beforeSize = frames != null ? frames.size() : 0;
                                for (int i = 0; i < frameArray.length(); i++) {
                                    JSONObject c = frameArray.getJSONObject(i);
                                    // Each frame is stored under chooseType and ScreenSize.folderName,
                                    // the same keys onCreate passes to getCachedFrames.
                                    Global.configManager.cacheFrame(c, chooseType, ScreenSize.folderName);

                                    FrameItem frameItem = new FrameItem();
                                    frameItem.setFrameId(c.getInt("frame_id"));
                                    frameItem.setFrameName(c.getString("frame_name"));
                                    frameItem.setFramePath(c.getString("frame_path"));
                                    frames.add(frameItem);
                                    addSize++;
                                }

                                //Disabled the dialog
                                if (!isFinishing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                // A first load has no adapter yet, so it builds one; isLoading is
                                // only cleared for load-more requests, the only kind that set it.
                                if (isLoadMore) {
                                    //Notify dataset change
                                    adapter.notifyItemRangeInserted(beforeSize, addSize);
                                    isLoading = false;
                                } else {
                                    setupAdapter();
                                }
                            } else {
                                // An empty or missing page removes the placeholder and clears
                                // isLoading but leaves paging enabled, so a later scroll to the
                                // end asks again.
                                if (!isFinishing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                if (isLoadMore) {
                                    frames.remove(frames.size() - 1);
                                    adapter.notifyItemRemoved(frames.size());
                                    isLoading = false;
                                }
                            }

                        } else if (success == 0) {
                            // A server-reported failure turns paging off for the rest of this
                            // screen: hasError is set and the scroll listener is removed. A
                            // missing "msg" field throws a JSONException and ends in the catch
                            // branch below.
                            if (isLoadMore) {
                                if (frames != null) {
                                    frames.remove(frames.size() - 1);
                                    int scrollPosition = frames.size();
                                    adapter.notifyItemRemoved(scrollPosition);
                                }
                                isLoading = false;
                            }
                            hasError = true;
                            recyclerView.setOnScrollListener(null);

                            //Disabled the dialog
                            if (!isFinishing() && progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            String msg = json.getString("msg");

                            Toast.makeText(FrameChoiceInsideActivity.this, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            // Any success value other than 0 or 1 only dismisses the dialog and
                            // undoes a pending load-more, without disabling paging.
                            if (!isFinishing() && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (isLoadMore) {
                                frames.remove(frames.size() - 1);
                                int scrollPosition = frames.size();
                                adapter.notifyItemRemoved(scrollPosition);
                                isLoading = false;
                            }
                        }
                    } catch (JSONException e) {

                        //Disabled the dialog
                        if (!isFinishing() && progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        e.printStackTrace();
                        if (isLoadMore) {
                            frames.remove(frames.size() - 1);
                            int scrollPosition = frames.size();
                            adapter.notifyItemRemoved(scrollPosition);
                            isLoading = false;
                        }
                    }
                }
            }, new Response.ErrorListener() {
                // Network or HTTP errors clean up like a failed page but leave hasError false, so
                // scrolling can retry.
                @Override
                public void onErrorResponse(VolleyError error) {
                    //Disabled the dialog
                    if (!isFinishing() && progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (isLoadMore) {
                        frames.remove(frames.size() - 1);
                        int scrollPosition = frames.size();
                        adapter.notifyItemRemoved(scrollPosition);
                        isLoading = false;
                    }
                }
            }) {
                // Volley calls this when it builds the request body, so frame_ids holds whatever
                // frameIds contains at send time. frame_type repeats chooseType, and total_frame
                // comes from ScreenSize.totalFrame.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("pub_name", getResources().getString(R.string.account_name));
                    params.put("package_name", ScreenSize.packageName);
                    params.put("frame_type", String.valueOf(chooseType));
                    params.put("total_frame", ScreenSize.totalFrame);
                    params.put("frame_ids", frameIds.toString());
                    return params;
                }
            };
            // The request is only queued while connected; otherwise no callback runs.
            if (connectionChecker.isConnected()) {
                if (requestQueue == null) requestQueue = Volley.newRequestQueue(FrameChoiceInsideActivity.this);
                requestQueue.add(stringRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * The order matters: connectionChecker must exist before loadFrames or the banner check, and
     * the layout manager must be set before the adapter and the scroll listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_frames_and_bg);

        context = this;

        Intent intent = getIntent();
        chooseType = intent.getIntExtra("choose_type", 0);

        findViewById(R.id.llBack).setOnClickListener(v -> onBackClick(v));

        // Backgrounds and frames are kept in separate base directories.
        if(chooseType == 1) {
            baseDir = Global.wallpapersDir;
        } else {
            baseDir = Global.framesDir;
        }

        folderPath = baseDir + "/." + ScreenSize.folderName;
        File customAppFolder = new File(folderPath);
        if (!customAppFolder.isDirectory()) {
            customAppFolder.mkdirs();
        }

        connectionChecker = new NetworkChecker(context);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(context);


        //Okay, it's a 3 column grid
        imageSize = (int) (ScreenSize.screenWidth / 3.3);

        recyclerView = findViewById(R.id.recycler_view_frames);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // Three columns to match imageSize = screenWidth / 3.3; for example, a width of 1080 gives
        // 327 px per cell.
        layoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);

        //1. Load saved frames & wallpapers
        frames = Global.configManager.getCachedFrames(chooseType, ScreenSize.folderName);
        // A null cache means nothing is stored for this type and folder, so the list starts empty
        // and the first page is fetched; otherwise the cached list is shown without a network
        // call.
        if (frames == null) {
            //On first launch!!!
            frames = new ArrayList<>();
            loadFrames(false);
        } else {
            //Show them
            setupAdapter();
        }

        AppCompatTextView txtTitle = findViewById(R.id.txtTitle);
        AppCompatTextView txtSubtitle = findViewById(R.id.txtSubtitle);
        txtTitle.setText(ScreenSize.title);

        txtSubtitle.setText(getResources().getString(R.string.title_frame_subtitle));

        // Below Android Q, an app folder is created in the external storage root; if mkdir fails,
        // mkdirs retries with any missing parents.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            appFolder = new File(Environment.getExternalStorageDirectory() + "/" +
                    getResources().getString(R.string.app_folder));
            if (!appFolder.exists()) {
                if (!appFolder.mkdir()) {
                    appFolder.mkdirs();
                }
            }
        }

        // mkdir creates only the last path level, so this succeeds only if the parent already
        // exists.
        File file = new File(Global.accountDir);
        if (!file.exists()) {
            file.mkdir();
        }

        LinearLayout llAds = findViewById(R.id.llAds);
        // The banner is tried only when online and the ad config is present and enabled; otherwise
        // its wrapper is hidden.
        if (connectionChecker.isConnected() && Global.adConfig != null && Global.adConfig.getEnabled()) {
            showBannerIfAllowed(llAds);
        } else {
            findViewById(R.id.llShowBanner).setVisibility(View.GONE);
        }

        // Added last, after the list and adapter are set up.
        setupScrollListener();

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Forwards the activity lifecycle to the current AdView so it pauses, resumes and is destroyed
     * with the screen.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Fixed-size retry. Offline, nothing happens, and exceptions are only printed.
     */
    public void retryBanner(LinearLayout container) {
        try {
            if (connectionChecker.isConnected()) {
                // Of the fixed-size path, only loadBanner's failure handler increments
                // adFailCount. When it reaches the configured total, the count resets and no retry
                // is made, which ends the loadBanner/retryBanner cycle.
                if (adFailCount >= Global.adConfig.getTotal()) {

                    adFailCount = 0;
                } else if (Global.adConfig.getVisible() && Global.adConfig.getEnabled()) {
                    // The unit id is stored under the banner resource string plus adKeySuffix, so
                    // each screen reads its own key. An empty id means no banner is loaded.
                    adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);
                    if (!ImageUtils.isEmptyText(adUnitId)) {
                        loadBanner(container);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for the adaptive banner. An empty stored unit id hides the banner wrapper.
     * Offline, or when the config is hidden or disabled, nothing is loaded and the wrapper stays
     * as it is.
     */
    public void showBannerIfAllowed(LinearLayout container) {
        try {
            if (connectionChecker.isConnected() && Global.adConfig.getVisible() && Global.adConfig.getEnabled()) {

                adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);
                if (!ImageUtils.isEmptyText(adUnitId)) {
                    loadBannerWithSize(container);
                } else {
                    findViewById(R.id.llShowBanner).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

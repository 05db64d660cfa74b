/*
 * Lets the user pick a sticker pack and then a sticker, and returns the chosen sticker's file path
 * to the calling activity. Packs and their stickers are read from Global.configManager and shown
 * in a horizontal pack list over a four-column sticker grid. Choosing a pack writes its label, id
 * and count into static ScreenSize fields and stickerDirPath, which the grid, the server fetch and
 * the returned path all read. The add-stickers button posts the codes of stickers already held to
 * the server, saves the returned stickers and refreshes the grid. A banner ad is requested as an
 * adaptive banner first and falls back to a fixed-size banner, with retries capped by a shared
 * failure counter.
 */
package com.altelor.stylishclothphotoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.image.ItemRecord;
import app.image.ProductInfo;
import app.image.NetworkChecker;
import app.image.ImageUtils;
import app.image.JsonResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both adapters call back into this activity through method references to onStickerSelected and
 * onPackSelected.
 */
public class StickerPackChoiceActivity extends Activity implements StickerAdapter.OnStickerClickListener, StickerPackAdapter.OnPackClickListener {

    private RecyclerView packsRecycler;
    private RecyclerView stickersRecycler;
    private FirebaseAnalytics analytics;
    /**
     * Directory of the current pack, built as Global.stickersDir plus "/." plus the pack id; for
     * id "5" it ends in "/.5". Static, so it keeps its value across instances.
     */
    public static String stickerDirPath;
    /**
     * onPackSelected indexes this list with the position the pack adapter reports.
     */
    public static ArrayList<ProductInfo> stickerPacks;
    Context context;
    NetworkChecker networkChecker = null;
    FloatingActionButton addStickersButton;
    /**
     * itemSize is a fifth-free cell width: onCreate sets one seventh of ScreenSize.width and
     * showStickers overwrites it with one quarter, so for a width of 1080 it goes from 154 to 270.
     * previousStickerCount holds the sticker count from just before a server fetch.
     */
    int itemSize, previousStickerCount;
    /**
     * Appended to the admob_banner string to form the key under which the banner ad unit id is
     * stored.
     */
    String adKeySuffix = "StickerPackChoiceActivity";
    StickerPackAdapter packAdapter;
    ArrayList<ItemRecord> stickers = null;
    ProgressDialog progressDialog;
    /**
     * Comma-separated codes of stickers already held, each followed by a comma, so codes 3 and 7
     * give "3,7,". Sent to the server as stkr_ids.
     */
    StringBuilder stickerIds = new StringBuilder();
    LinearLayout noPhotoLayout;
    StickerAdapter stickerAdapter;
    String adUnitId;
    private AdView adView = null;
    /**
     * Counts failed banner loads; reset to 0 once it reaches Global.adConfig.getTotal(), which
     * ends the retries.
     */
    int adFailCount = 0;
    RequestQueue requestQueue;

    /**
     * Reloads the current pack's stickers and rebuilds the grid adapter. After a fetch it reports
     * the difference from previousStickerCount, so 8 before and 12 now shows "4 " plus the
     * sticker_added text, and no change shows sticker_remain.
     */
    private void showStickers(boolean afterFetch) {

        // Integer.valueOf throws NumberFormatException if packageId is not a decimal number.
        stickers = Global.configManager.getStickersByPackage(Integer.valueOf(ScreenSize.packageId));
        if (afterFetch && stickers != null) {
            int addedCount = stickers.size() - previousStickerCount;
            if (addedCount == 0) {
                Toast.makeText(context, getResources().getString(R.string.sticker_remain), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, addedCount + " " + getResources().getString(R.string.sticker_added), Toast.LENGTH_SHORT).show();
            }
        }
        // A quarter of the screen width per cell matches the four-column grid set up in onCreate.
        itemSize = ScreenSize.width / 4;
        stickerAdapter = new StickerAdapter(stickers, context, itemSize, this::onStickerSelected);
        stickersRecycler.setAdapter(stickerAdapter);
        // The button hides only when the stored stickers match the pack's advertised count. A null
        // list leaves it visible.
        if (stickers != null && ScreenSize.stickerCount == stickers.size()) {
            addStickersButton.hide();
        } else {
            addStickersButton.show();
        }
    }

    /////////////////Click on addStickers button/////////////////
    private void loadMoreStickers() {
        // Ensures the pack directory exists, logs a selected_type analytics event, and when online
        // shows a blocking dialog, collects the held sticker codes and starts the fetch. The
        // dialog is dismissed only by the handlers in fetchStickersFromServer. When offline it
        // just shows a toast.
        try {
            if (stickerDirPath != null) {
                File stickerFolder = new File(stickerDirPath);
                // mkdirs also creates any missing parent directories of the pack folder.
                if (!stickerFolder.isDirectory()) {
                    stickerFolder.mkdirs();
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("sticker_pkg_name", ScreenSize.packageName);
            bundle.putString("sticker_pkg_id", ScreenSize.packageId);
            bundle.putString("sticker_pkg", ScreenSize.packageCode);
            analytics.logEvent("selected_type", bundle);

            if (networkChecker.isConnected()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the dialog stays up until a response or error handler
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Rebuilt on every click so codes from an earlier click are not repeated. Null
                // entries are skipped.
                stickerIds = new StringBuilder();
                ItemRecord sticker;
                if (stickers != null) {
                    for (int j = 0; j < stickers.size(); j++) {
                        sticker = stickers.get(j);
                        if (sticker != null) {
                            stickerIds.append(sticker.getCode() + ",");
                        }
                    }
                }
                fetchStickersFromServer();
            } else {
                Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

 ///////////////Adaptive Banner Ads///////////

    private AdSize getAdSize() {
        // Converts the screen width from pixels to dp for the adaptive size; 1080 px at density
        // 2.75 gives 392 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * Request code 9 is the value onActivityResult checks before reloading the packs.
     */
    private void onStoreButtonClick(View v) {
        Intent storeIntent = new Intent(this, StickerStoreActivity.class);
        startActivityForResult(storeIntent, 9);
    }

    /**
     * Same as onStoreButtonClick, bound to the second store button.
     */
    private void onOpenStoreClick(View v) {
        Intent storeIntent = new Intent(this, StickerStoreActivity.class);
        startActivityForResult(storeIntent, 9);
    }

    /**
     * The caller gets RESULT_OK with the extra "code" set to "12" and no "imgPath" extra.
     */
    private void onBackClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("code", "12");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onStickerSelected(int position) {
        // The path is the pack directory plus the sticker's label, so label "a.png" in pack 5
        // gives ".../.5/a.png". It is also stored in ScreenSize.imagePath. A null entry does
        // nothing and the activity stays open.
        ItemRecord data = stickers.get(position);
        if (data != null) {
            ScreenSize.imagePath = stickerDirPath + "/" + data.getLabel();
            Intent intent = new Intent();
            intent.putExtra("imgPath", ScreenSize.imagePath);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    public void onPackSelected(int position) {
        // Updates the shared ScreenSize fields and stickerDirPath first, because the grid, a later
        // fetch and the returned path read them. Unlike showStickers it leaves itemSize unchanged
        // and shows no toast.
        ProductInfo data = stickerPacks.get(position);
        if (data != null) {
            ScreenSize.packageCode = data.getLabel();
            ScreenSize.packageId = String.valueOf(data.getCode());
            ScreenSize.stickerCount = data.getCount();
            stickerDirPath = Global.stickersDir + "/" + "." + ScreenSize.packageId;
            stickers = Global.configManager.getStickersByPackage(Integer.valueOf(ScreenSize.packageId));
            stickerAdapter = new StickerAdapter(stickers, context, itemSize, this::onStickerSelected);
            stickersRecycler.setAdapter(stickerAdapter);
            if (stickers != null && ScreenSize.stickerCount == stickers.size()) {
                addStickersButton.hide();
            } else {
                addStickersButton.show();
            }

        }
    }

    //////////Fixed Size Banner Load/////
    public void loadFixedBanner(LinearLayout layout) {
        // The layout is cleared and the previous AdView is destroyed, so only one banner view
        // exists at a time and adView always refers to it.
        layout.removeAllViews();
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        layout.addView(adView);

        AdRequest bannerRequest;
        // For non-personalized ads the extras bundle is attached as AdMob network extras;
        // otherwise a plain request is built.
        if (Global.nonPersonalizedAds) {
            Bundle extras = Global.getAdRequestExtras();
            bannerRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            bannerRequest = new AdRequest.Builder().build();
        }
        adView.loadAd(bannerRequest);

        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Each fixed-banner failure counts. loadNextBanner then retries until the total is
                // reached; with a total of 3, failures 1 and 2 retry and failure 3 resets the
                // count and stops.
                adFailCount++;
                loadNextBanner(layout);
            }

            public void onAdOpened() {
            }

            public void onAdClicked() {
            }

            public void onAdClosed() {
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
    }

    //////////Adaptive Banner Load/////
    public void loadAdaptiveBanner(LinearLayout layout) {
        layout.removeAllViews();
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(context);
        // The size is the anchored adaptive banner for the current screen width in dp, from
        // getAdSize.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        layout.addView(adView);

        AdRequest bannerRequest;

        if (Global.nonPersonalizedAds) {
            Bundle extras = Global.getAdRequestExtras();
            bannerRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            bannerRequest = new AdRequest.Builder().build();
        }

        adView.loadAd(bannerRequest);

        adView.setAdListener(new AdListener() {
            public void onAdLoaded() {
            }

            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // No-fill on the adaptive banner falls back to the fixed-size banner. Any other
                // error goes back through loadBannerOrHide, which requests an adaptive banner
                // again, until the failures reach the configured total.
                if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    // No-fill does not raise adFailCount here; only the fixed banner's own
                    // failures count toward the limit.
                    loadNextBanner(layout);
                } else if (++adFailCount >= Global.adConfig.getTotal()) {
                    adFailCount = 0;
                } else {
                    loadBannerOrHide(layout);
                }
            }

            public void onAdOpened() {
            }

            public void onAdClicked() {
            }

            public void onAdClosed() {
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }


        });
    }

    /**
     * Posts form parameters to Global.stickerFrameUrl. If "success" is 1 with a non-empty
     * "result", each object is saved under the current pack id and the grid is refreshed with the
     * added count. If "success" is 0, the server's "msg" is shown. Every other outcome, including
     * a parse error, only dismisses the dialog.
     */
    public void fetchStickersFromServer() {
        try {
            StringRequest stringRequest;
            stringRequest = new StringRequest(Request.Method.POST, Global.stickerFrameUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JsonResponse jsonResponse = new JsonResponse();
                            jsonResponse.setResponse(response);
                            try {
                                if (stickers != null) {
                                    // Captured before any sticker is saved, so showStickers can
                                    // count the new ones. If stickers is null, the value from the
                                    // last fetch is kept.
                                    previousStickerCount = stickers.size();
                                }
                                JSONObject jsonObj = new JSONObject(jsonResponse.getResponse());
                                if (jsonObj.getInt("success") == 1) {
                                    JSONArray result = jsonObj.getJSONArray("result");
                                    if (result != null && result.length() != 0) {
                                        // Replaced by an empty list, which showStickers refills
                                        // from configManager right after the saves.
                                        stickers = new ArrayList<>();
                                        JSONObject object;
                                        for (int i = 0; i < result.length(); i++) {
                                            object = result.getJSONObject(i);
                                            Global.configManager.saveSticker(object, Integer.valueOf(ScreenSize.packageId));
                                        }
                                        // The dialog is dismissed only while the activity is not
                                        // finishing, because its window may already be gone.
                                        if (!isFinishing() && progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        showStickers(true);
                                    } else if (!isFinishing() && progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } else if (jsonObj.getInt("success") == 0) {
                                    if (!isFinishing() && progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    String msg = jsonObj.getString("msg");
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                } else if (!isFinishing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (JSONException e) {
                                if (!isFinishing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors only close the dialog; no message is shown.
                    if (!isFinishing() && progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("tot_sticker", ScreenSize.totalSticker);
                    parameters.put("sticker_package", ScreenSize.packageCode);
                    parameters.put("app_package", getPackageName());
                    parameters.put("stkr_ids", stickerIds.toString());
                    return parameters;
                }
            };

            // The request is queued only when online. The queue is created on first use and reused
            // afterward.
            if (networkChecker.isConnected()) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
                requestQueue.add(stringRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the sticker store reloads the pack list. Other results only go
        // to the superclass.
        if (requestCode == 9 && resultCode == RESULT_OK) {
            try {
                loadStickerPacks();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_choice);
        // context and networkChecker must be set before loadStickerPacks, which uses both, runs at
        // the end of onCreate.
        context = this;
        networkChecker = new NetworkChecker(this);
        analytics = FirebaseAnalytics.getInstance(this);
        itemSize = ScreenSize.width / 7;

        packsRecycler = findViewById(R.id.rvStickerPacks);
        stickersRecycler = findViewById(R.id.rvStickers);
        noPhotoLayout = findViewById(R.id.llNoPhoto);

        addStickersButton = findViewById(R.id.getNew_Stickers);
        addStickersButton.show();
        // loadMoreStickers already catches and reports its own exceptions. This outer catch
        // only prints anything that escapes it.
        addStickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    loadMoreStickers();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btn_sticker_store).setOnClickListener(view ->
                onStoreButtonClick(view));

        AppCompatImageButton openStore = findViewById(R.id.open_sticker_store);
        openStore.setOnClickListener(view -> onOpenStoreClick(view));

        findViewById(R.id.llBack).setOnClickListener(view -> onBackClick(view));

        stickersRecycler.setHasFixedSize(true);
        stickersRecycler.setItemAnimator(new DefaultItemAnimator());
        // Four columns, matching the quarter-width cells computed in showStickers.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
        stickersRecycler.setLayoutManager(gridLayoutManager);
        loadStickerPacks();
    }

    @Override
    public void onDestroy() {
        // Each banner load destroys and replaces adView, so only the most recent view is paused,
        // resumed and destroyed here.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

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

    void loadStickerPacks() {
        // A missing configManager or a null pack list gives an empty list, shows the no-photo
        // layout and hides the button. A non-null but empty list only hides the button.
        stickerPacks = new ArrayList<>();

        if (Global.configManager != null) {
            stickerPacks = Global.configManager.getStickerPacks();
        }

        if (stickerPacks == null) {
            stickerPacks = new ArrayList<>();
            if (noPhotoLayout != null) {
                noPhotoLayout.setVisibility(View.VISIBLE);
                addStickersButton.hide();
            }
        }

        // On the first call itemSize is still one seventh of the screen width from onCreate.
        packAdapter = new StickerPackAdapter(context, itemSize, 0, this::onPackSelected);
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        packsRecycler.setLayoutManager(llm);
        packsRecycler.setAdapter(packAdapter);

        if (stickerPacks != null && stickerPacks.size() > 0) {
            // The first pack becomes current, the same way onPackSelected sets it.
            ScreenSize.packageCode = stickerPacks.get(0).getLabel();
            ScreenSize.packageId = String.valueOf(stickerPacks.get(0).getCode());
            ScreenSize.stickerCount = stickerPacks.get(0).getCount();
            stickerDirPath = Global.stickersDir + "/" + "." + ScreenSize.packageId;
            noPhotoLayout.setVisibility(View.GONE);
            showStickers(false);
            LinearLayout layout = findViewById(R.id.llAds);
            // A banner is requested only when online and the ad config is both enabled and
            // visible; otherwise the banner container llShowBanner is hidden.
            if (networkChecker.isConnected()) {
                if (Global.adConfig != null && Global.adConfig.getEnabled() && Global.adConfig.getVisible()) {
                    loadBannerOrHide(layout);
                } else {
                    findViewById(R.id.llShowBanner).setVisibility(View.GONE);
                }
            } else {
                LinearLayout adMob = findViewById(R.id.llShowBanner);
                adMob.setVisibility(View.GONE);
            }
        } else {
            addStickersButton.hide();
        }
    }

    public void loadNextBanner(LinearLayout layout) {
        // The fixed-banner retry path, reached after ad failures. Exceptions are only printed.
        try {
            if (networkChecker.isConnected()) {
                // Stop retrying once the configured number of failed loads is reached
                if (adFailCount >= Global.adConfig.getTotal()) {
                    adFailCount = 0;
                } else {
                    if (Global.adConfig.getVisible()) {
                        if (Global.adConfig.getEnabled()) {
                            // The ad unit id is read from storage under the banner key plus
                            // adKeySuffix. An empty value skips the fixed banner and leaves the
                            // layout as cleared by the last load.
                            adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);
                            if (!ImageUtils.isEmptyText(adUnitId)) {
                                loadFixedBanner(layout);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadBannerOrHide(LinearLayout layout) {
        // The adaptive-banner entry point. An empty stored ad unit id hides the banner container.
        // When offline, or when the config is not visible or enabled, nothing changes. Exceptions
        // are only printed.
        try {
            if (networkChecker.isConnected()) {
                if (Global.adConfig.getVisible()) {
                    if (Global.adConfig.getEnabled()) {
                        adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);
                        if (!ImageUtils.isEmptyText(adUnitId)) {
                            loadAdaptiveBanner(layout);
                        } else {
                            LinearLayout adMob = findViewById(R.id.llShowBanner);
                            adMob.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

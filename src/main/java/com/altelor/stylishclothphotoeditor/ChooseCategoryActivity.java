/*
 * Loads the app's category list from a server and shows it in two lists, trending items in a
 * horizontal row and the rest in a two-column grid. onCreate assigns the checker, analytics, item
 * sizes and recyclers before initCategories starts the POST request. The response handler appends
 * parsed items to the two static lists and then calls populateLists, which attaches adapters and
 * starts the banner. A tap copies the chosen item into static ScreenSize fields and opens
 * ChooseSubCategoryActivity. Banner loading falls back from adaptive to fixed size, with one
 * shared failure counter, and onCreate also subscribes once to a notification topic.
 */
package com.altelor.stylishclothphotoeditor;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.image.StickerInfo;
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
 * Both adapters report taps back to this activity as a list position, through the two click
 * methods below.
 */
public class ChooseCategoryActivity extends Activity implements FamousCategoryAdapter.OnFamousCategoryClickListener, CategoryAdapter.OnCategoryClickListener {

    Context context;
    ProgressDialog progressDialog;
    /**
     * The width fields are all derived in onCreate from ScreenSize.width; for a width of 1080 the
     * category item is (int)(1080 / 2.3) = 469 and the famous item is 720 wide and (int)(1.66 *
     * 720) = 1195 high.
     */
    int screenWidth;
    int categoryItemWidth;
    int famousItemWidth;
    int famousItemHeight;
    /**
     * The lists are static, so they outlive any single instance. onCreate gives both lists new
     * empty instances before each fetch, and the response handler only appends to them.
     */
    private static ArrayList<StickerInfo> categories;
    /**
     * Receives only the items whose is_trending flag is true.
     */
    private static ArrayList<StickerInfo> famousCategories;
    private RecyclerView categoryRecycler, famousRecycler;
    private RecyclerView.Adapter categoryAdapter, famousAdapter;
    /**
     * Created in onCreate; fetchCategories makes a new one only if this is still null.
     */
    RequestQueue requestQueue;
    // Obtain the FirebaseAnalytics instance.
    private FirebaseAnalytics analytics;
    /**
     * Read from preferences in onCreate, default 0; it is sent as the frame_type request parameter
     * and picks the notification topic.
     */
    int frameType;

    //for admob
    String adUnitId;
    /**
     * Assigned in onCreate; initCategories, populateLists, fetchCategories and both banner methods
     * call it, so they must run after onCreate has set it.
     */
    NetworkChecker networkChecker = null;
    /**
     * Appended to the banner resource string to form the key under which this screen's ad unit id
     * is stored.
     */
    String adKeySuffix = "ChooseCategoryActivity";
    private AdView adView = null;
    /**
     * Shared by the fixed and adaptive banner paths, so failures on both count toward the same
     * limit.
     */
    int failedAdCount = 0;

    /**
     * The extra comes from ScreenSize.categoryId, so callers must set the ScreenSize fields before
     * calling this, as both click handlers do.
     */
    private void openSubCategory() {
        Intent intent = new Intent(this, ChooseSubCategoryActivity.class);
        intent.putExtra("applist_category_id", ScreenSize.categoryId);
        startActivity(intent);
    }

    /**
     * Logs the current ScreenSize selection with a letter prefix on each value, then shows a
     * non-cancelable dialog that only the fetch callbacks dismiss. When offline it shows a toast
     * only, so the lists stay empty and populateLists never runs.
     */
    private void initCategories() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("c_name", "N " + ScreenSize.categoryName);
            bundle.putString("c_id", "I " + ScreenSize.categoryId);
            bundle.putString("c_applist_id", "AI " + ScreenSize.categoryAppListId);
            analytics.logEvent("selected_category", bundle);

            if (networkChecker.isConnected()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getString(R.string.wait_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
                fetchCategories();
            } else {
                Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // [START get_ad_banner_size]
    private AdSize getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for the adaptive size; 1080 px at density 2.75 gives (int) 392.7 =
        // 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }
    // [END get_ad_banner_size]

    private void onBackClicked(View view) {
        // Routes through onBackPressed so the back button also returns RESULT_OK to the caller.
        onBackPressed();
    }

    /**
     * Reached only from a successful response with a non-empty array. A list that received no
     * items hides its whole section rather than showing an empty recycler.
     */
    private void populateLists() {

        if (famousCategories != null && famousCategories.size() > 0) {
            findViewById(R.id.llFrameTypeFamous).setVisibility(View.VISIBLE);
            // The item width and height computed in onCreate fix the size of each card in the
            // horizontal row.
            famousAdapter = new FamousCategoryAdapter(famousCategories, this, famousItemWidth, famousItemHeight, this::onFamousCategoryClick);
            famousRecycler.setAdapter(famousAdapter);
        } else {
            findViewById(R.id.llFrameTypeFamous).setVisibility(View.GONE);
        }

        if (categories != null && categories.size() > 0) {
            findViewById(R.id.llFrameType).setVisibility(View.VISIBLE);
            categoryAdapter = new CategoryAdapter(categories, context, categoryItemWidth, this::onCategoryClick);
            categoryRecycler.setAdapter(categoryAdapter);
        } else {
            findViewById(R.id.llFrameType).setVisibility(View.GONE);
        }

        LinearLayout layout = findViewById(R.id.llAds);
        // Both lists are assigned in onCreate, so once it has run the list part of this check
        // passes and the banner depends on connectivity and a loaded ad config.
        if (networkChecker.isConnected() && Global.adConfig != null && ((famousCategories != null) || (categories != null))) {
            showAdaptiveBanner(layout);
        } else {
            findViewById(R.id.llShowBanner).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCategoryClick(int position) {
        if (categories != null && position <= categories.size()) {
            StickerInfo info = categories.get(position);
            if (info != null) {
                ScreenSize.categoryName = info.getName();
                ScreenSize.categoryId = info.getCode();
                ScreenSize.categoryAppListId = info.getCategory();
                openSubCategory();
            }
        } else {
            Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFamousCategoryClick(int position) {
        // Same handling as onCategoryClick but reads from the trending list.
        if (famousCategories != null && position <= famousCategories.size()) {
            StickerInfo info = famousCategories.get(position);
            if (info != null) {
                ScreenSize.categoryName = info.getName();
                ScreenSize.categoryId = info.getCode();
                ScreenSize.categoryAppListId = info.getCategory();
                openSubCategory();
            }
        } else {
            Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fixed-size fallback banner, entered only through showBanner. Any previous AdView is
     * destroyed before a new one replaces it in the emptied layout, so only one banner lives at a
     * time.
     */
    public void loadBanner(LinearLayout layout) {
        layout.removeAllViews();
        if (adView != null) {
            adView.destroy();
        }

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        layout.addView(adView);

        AdRequest adRequest;
        // With non-personalized ads on, the extras bundle from Global is attached to the request
        // through the AdMob adapter.
        if (Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.getAdRequestExtras())
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // Each failed fixed-size load adds one. showBanner stops retrying when the count
                // reaches Global.adConfig.getTotal().
                failedAdCount++;
                showBanner(layout);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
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
     * Adaptive version of loadBanner, sized by getBannerAdSize for the current orientation and
     * screen width; it also replaces and destroys any earlier AdView.
     */
    public void loadAdaptiveBanner(LinearLayout layout) {
        layout.removeAllViews();
        if (adView != null) {
            adView.destroy();
        }

        adView = new AdView(context);
        AdSize adSize = getBannerAdSize();
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        layout.addView(adView);

        AdRequest adRequest;
        if (Global.nonPersonalizedAds) {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, Global.getAdRequestExtras())
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // A no-fill error falls back to the fixed-size banner path, which counts failures
                // against the configured retry limit. Any other error requests another adaptive
                // banner right away, counted against the same limit.
                if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    showBanner(layout);
                } else if (++failedAdCount >= Global.adConfig.getTotal()) {
                    // Resetting lets a later call start with a fresh count. With a total of 3, the
                    // first two non-no-fill errors retry and the third resets the count and stops.
                    failedAdCount = 0;
                } else {
                    showAdaptiveBanner(layout);
                }
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    // Loads the category list from the server and splits it into trending and other categories.
    public void fetchCategories() {
        try {
            // Sends a form-encoded POST to Global.categoryUrl with the fields from getParams. The
            // reply is JSON with an integer success: 1 carries the category_applist array, 0
            // carries a msg to show.
            StringRequest myReq = new StringRequest(Request.Method.POST,
                    Global.categoryUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The raw text is stored in a JsonResponse and read back before
                            // parsing.
                            JsonResponse obj = new JsonResponse();
                            obj.setResponse(response);

                            try {
                                JSONObject mainObject = new JSONObject(obj.getResponse());
                                int success = mainObject.getInt("success");
                                if (success == 1) {
                                    JSONArray dataArray = mainObject.getJSONArray("category_applist");
                                    // An empty array only closes the dialog; populateLists is not
                                    // called, so both sections keep their layout defaults.
                                    if (dataArray != null && dataArray.length() != 0) {
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            JSONObject jsonObject = dataArray.getJSONObject(i);

                                            StickerInfo category = new StickerInfo();
                                            // The response fields go into the existing setters as
                                            // they are: the app icon URL into size, the category
                                            // icon into label, the banner into color and the
                                            // trending flag into active.
                                            category.setCode(jsonObject.getInt("applist_category_id"));
                                            category.setName(jsonObject.getString("applist_category_name"));
                                            category.setSize(jsonObject.getString("app_icon_url"));
                                            category.setLabel(jsonObject.getString("applist_category_icon"));
                                            category.setColor(jsonObject.getString("applist_category_banner"));
                                            category.setActive(jsonObject.getBoolean("is_trending"));

                                            // The is_trending flag decides which list the item
                                            // joins.
                                            if (jsonObject.getBoolean("is_trending")) {
                                                famousCategories.add(category);
                                            } else {
                                                categories.add(category);
                                            }
                                        }

                                        // Dismissal is skipped once the activity is finishing,
                                        // since its window may already be going away.
                                        if (!isFinishing()) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                        }

                                        // Runs even when the activity is finishing; only the
                                        // dialog dismissal is guarded.
                                        populateLists();
                                    } else if (!isFinishing() && progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                } else if (success == 0) {
                                    if (!isFinishing()) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                    // A reply with success 0 but no msg key throws here and ends
                                    // in the generic error toast from the catch block.
                                    String err = mainObject.getString("msg");
                                    Toast.makeText(ChooseCategoryActivity.this, err, Toast.LENGTH_SHORT).show();
                                } else if (!isFinishing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (JSONException e) {
                                if (!isFinishing()) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                                e.printStackTrace();
                                Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                            Toast.makeText(context, getResources().getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        }
                    }) {

                // Values are sent as strings, so a frameType of 0 is posted as "0".
                protected Map<String, String> getParams() {
                    Map<String, String> MyData = new HashMap<>();
                    MyData.put("pub_name", getResources().getString(R.string.account_name));
                    MyData.put("app_package", getPackageName());
                    MyData.put("frame_type", String.valueOf(frameType));
                    return MyData;
                }
            };

            // The request is queued only when connected. The queue from onCreate is reused, and a
            // new one is made only if it is null.
            if (networkChecker.isConnected()) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(context);
                }
                requestQueue.add(myReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Entry point for the fixed-size banner, called from the failure callbacks of both banner
     * types. Once failedAdCount reaches the configured total it resets to 0 and returns without
     * loading. With a total of 2, the second failure resets the count and ends the retries.
     */
    public void showBanner(LinearLayout layout) {
        try {
            if (networkChecker.isConnected()) {
                // stop retrying once the configured number of failed loads is reached
                if (failedAdCount >= Global.adConfig.getTotal()) {
                    failedAdCount = 0;
                } else {
                    // A config that is disabled or not visible loads nothing and leaves the banner
                    // area as it is.
                    if (Global.adConfig.getEnabled() && Global.adConfig.getVisible()) {
                        adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);
                        if (!ImageUtils.isEmptyText(adUnitId)) {
                            loadBanner(layout);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions here are printed only and are not sent to Crashlytics.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // The result carries an empty intent with RESULT_OK and then closes this screen.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: context, frameType, analytics and networkChecker must be set before
        // initCategories uses them. The lists, item sizes and recyclers must also exist before the
        // response reaches populateLists.
        super.onCreate(savedInstanceState);
        try {

            setContentView(R.layout.activity_main_category);
            context = this;

            frameType = ImageUtils.getPrefInt(ImageUtils.chooseFrameTypeKey, 0, this);

            // Obtain the FirebaseAnalytics instance.
            analytics = FirebaseAnalytics.getInstance(this);
            networkChecker = new NetworkChecker(this);

            AppCompatTextView txtTitle, txtSubtitle;
            txtTitle = findViewById(R.id.txtTitle);
            txtSubtitle = findViewById(R.id.txtSubtitle);
            txtTitle.setText(getResources().getString(R.string.title_trending_category));
            txtSubtitle.setText(getResources().getString(R.string.subtitle_trending_category));

            findViewById(R.id.llBack).setOnClickListener(view -> onBackClicked(view));

            // mkdir creates only the last folder of the path, so the parent of Global.accountDir
            // must already exist.
            File dir = new File(Global.accountDir);
            if (!dir.exists()) {
                dir.mkdir();
            }

            // Fresh lists before each fetch, because the response handler only appends and the
            // static lists would otherwise keep items from an earlier instance.
            categories = new ArrayList<>();
            famousCategories = new ArrayList<>();

            // Built on the application context, so the queue is not tied to this activity's
            // context.
            requestQueue = Volley.newRequestQueue(getApplicationContext());

            // The width is also kept in screenWidth, but only the local copy is used for the sizes
            // below.
            int width = screenWidth = ScreenSize.width;

            categoryItemWidth = (int) (width / 2.3);
            famousItemWidth = (int) (width / 1.5);
            famousItemHeight = (int) (1.66 * famousItemWidth);

            famousRecycler = findViewById(R.id.rvCategoryFamous);
            famousRecycler.setHasFixedSize(true);
            famousRecycler.setItemAnimator(new DefaultItemAnimator());
            // A grid with one span turned horizontal lays the trending items out in a single
            // scrolling row.
            LinearLayoutManager llm1 = new GridLayoutManager(getApplicationContext(), 1);
            llm1.setOrientation(GridLayoutManager.HORIZONTAL);
            famousRecycler.setLayoutManager(llm1);

            // Two vertical columns for the other categories.
            LinearLayoutManager llm2 = new GridLayoutManager(getApplicationContext(), 2);
            llm2.setOrientation(GridLayoutManager.VERTICAL);
            categoryRecycler = findViewById(R.id.rvCategoryOther);
            categoryRecycler.setHasFixedSize(true);
            categoryRecycler.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is off, so the grid scrolls with its parent layout instead of on
            // its own.
            categoryRecycler.setNestedScrollingEnabled(false);
            categoryRecycler.setLayoutManager(llm2);

            // Called after both recyclers are set up, because the response path ends in
            // populateLists, which attaches adapters to them.
            initCategories();

            // Channels exist only from API 26; ScreenSize.channelId serves as both channel id and
            // visible name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create channel to show notifications.
                NotificationChannel notificationChannel =
                        new NotificationChannel(ScreenSize.channelId, ScreenSize.channelId, NotificationManager.IMPORTANCE_DEFAULT);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            //region Subscribe to the notification topic of the current frame type once
            String fb_topic;
            int is_subscribed;
            // Frame type 0 picks the primary topic and any other value picks the secondary one. A
            // preference keyed by the topic name records whether it was subscribed.
            if (frameType == 0) {
                fb_topic = ScreenSize.topicPrimary;
                is_subscribed = ImageUtils.getPrefInt(fb_topic, 0, context);
            } else {
                fb_topic = ScreenSize.topicSecondary;
                is_subscribed = ImageUtils.getPrefInt(fb_topic, 0, context);
            }

            // 1 is saved only when subscription succeeds, so a failed attempt leaves 0 and is
            // retried on the next onCreate.
            if (is_subscribed == 0) {
                FirebaseMessaging.getInstance().subscribeToTopic(fb_topic)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    ImageUtils.savePrefInt(fb_topic, 1, context);
                                }
                            }
                        });
            }
            //endregion
        } catch (Exception e) {
            // Any exception during setup is reported to Crashlytics and ends onCreate early, so
            // later steps such as the fetch or the topic subscription may not run.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Releases whichever banner, fixed or adaptive, was created last.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called when leaving the activity.
     */
    @Override
    public void onPause() {
        // Pauses the current banner while the screen is in the background.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Called when returning to the activity.
     */
    @Override
    public void onResume() {
        // Resumes the banner paused in onPause.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Loads an adaptive banner into the given layout, or hides the banner area when no ad unit is stored.
     */
    public void showAdaptiveBanner(LinearLayout layout) {
        // Called from populateLists and from adaptive retries. Unlike showBanner it does not check
        // failedAdCount, and the adaptive listener keeps that count itself. Exceptions are printed
        // only.
        try {
            if (networkChecker.isConnected()) {
                if (Global.adConfig.getEnabled() && Global.adConfig.getVisible()) {
                    adUnitId = ImageUtils.getStoredString(getResources().getString(R.string.admob_banner) + adKeySuffix);
                    if (!ImageUtils.isEmptyText(adUnitId)) {
                        loadAdaptiveBanner(layout);
                    } else {
                        findViewById(R.id.llShowBanner).setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Application object holding process-wide state in static fields that other screens read directly:
 * storage folders, decrypted server urls, the ad configuration and a shared Volley queue. onCreate
 * picks the base folder by API level, builds the Cipher and decrypts the url parts from string
 * resources, so the url fields and requestAdConfig depend on it having run. refreshConfigIfDue
 * compares the saved last-sync time with now and calls requestAdConfig when the interval has
 * passed. requestAdConfig POSTs to the ads endpoint and hands the reply to ConfigLoader, which
 * rebuilds adConfig. The object also holds one bitmap and a width and height, through plain
 * getters and setters.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import util.Cipher;
import app.image.ConfigLoader;
import app.image.ImageUtils;
import app.image.JsonResponse;
import app.image.NetworkChecker;
import app.image.AppItem;
import app.image.Preferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Global extends MultiDexApplication {

    /**
     * The app files dir from Q on, otherwise a folder on external storage named after the package;
     * all four folder paths are built from it.
     */
    String baseDir;

    /**
     * Both use the yyyy-MM-dd HH:mm:ss format set in refreshConfigIfDue, and currentTime is also
     * passed to applyConfig when a reply arrives.
     */
    public static String currentTime = "";
    public static String lastSyncTime = "";
    public static int syncIntervalMinutes;

    public static String framesDir;
    public static String wallpapersDir;
    public static String stickersDir;
    public static String accountDir;

    /**
     * Starts as an empty Preferences. refreshConfigIfDue sets it from the stored config, and
     * requestAdConfig resets it to empty before sending. A reply replaces it only when it carries
     * a non-empty placement_list.
     */
    public static Preferences adConfig = new Preferences();
    public static ArrayList<AppItem> placementList = new ArrayList<>();
    public static ConfigLoader configManager;

    private Bitmap cachedBitmap;
    private int bitmapHeight=0;
    private int bitmapWidth=0;
    /**
     * Decrypted and trimmed in onCreate to give baseUrl.
     */
    private String encryptedBaseUrl = "14459963ccf419c569e48efb7a9697b0c3e9f82c014bce4d759d3c588afeff3a";


    /**
     * Built in onCreate with the IV first and the key second. requestAdConfig and
     * GalleryImageActivity.fetchFrame also decrypt with it, so both need onCreate to have run.
     */
    public static Cipher cipher;
    private String cipherKey = "YOUR_CIPHER_KEY";
    private String cipherIv = "YOUR_CIPHER_IV";

    /**
     * When set, ad requests attach getAdRequestExtras.
     */
    public static boolean nonPersonalizedAds;
    public static boolean showAds;
    public static String frameUrl;
    public static String stickerUrl;
    public static String stickerFrameUrl;
    public static String baseUrl;
    public static String apiVersion;
    public static String categoryUrl;
    public static String subCategoryUrl;
    public static String folderName;
    public static int appBgFlag;

    /**
     * networkHelper, requestQueue and appContext are set in onCreate so the static requestAdConfig
     * can use them.
     */
    private static NetworkChecker networkHelper;
    private static RequestQueue requestQueue;
    private static Context appContext;

    public void onConfigUpdated(String json) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One try covers the whole setup, so an exception, such as a failed decrypt, leaves every
        // later field null and is only printed.
        try {

            networkHelper = new NetworkChecker(getApplicationContext());
            appContext = getApplicationContext();
            configManager = new ConfigLoader(getApplicationContext());

            // Update the way of baseDir if android version is Q
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                baseDir = appContext.getFilesDir().toString();
            } else {
                // Settings file path
                baseDir = Environment.getExternalStorageDirectory().toString() + getResources().getString(R.string.folder_path) + getPackageName();
            }
            
            // Each folder is hidden by a leading dot under baseDir. Only accountDir is created
            // here, with any missing parent folders.
            framesDir = baseDir + "/." + getResources().getString(R.string.f_path);
            wallpapersDir = baseDir + "/." + getResources().getString(R.string.w_path);
            stickersDir = baseDir + "/." + getResources().getString(R.string.s_path);
            accountDir = baseDir + "/." + getResources().getString(R.string.account_name);

            File accountFolder = new File(accountDir);
            if (!accountFolder.exists()) {
                accountFolder.mkdirs();
            }

            cipher = new Cipher(cipherIv, cipherKey);

            // Each resource string is decrypted and trimmed before use; every endpoint url is
            // baseUrl + apiVersion + its own trimmed part.
            String apiVrs = new String(cipher.decrypt(getResources().getString(R.string.api_ver)));
            String lsrFrm = new String(cipher.decrypt(getResources().getString(R.string.lsr_frm)));
            String stkrPkg = new String(cipher.decrypt(getResources().getString(R.string.stkr_pkg)));
            String stkrPkgFrm = new String(cipher.decrypt(getResources().getString(R.string.stkr_pkg_frm)));
            String lsrCal = new String(cipher.decrypt(getResources().getString(R.string.lsr_cal)));
            String lsrPlt = new String(cipher.decrypt(getResources().getString(R.string.lsr_pal)));

            baseUrl = new String(cipher.decrypt(encryptedBaseUrl));
            baseUrl = baseUrl.trim();
            apiVersion = apiVrs.trim();


            frameUrl = baseUrl + apiVersion + lsrFrm.trim();
            stickerUrl = baseUrl + apiVersion + stkrPkg.trim();
            stickerFrameUrl = baseUrl + apiVersion + stkrPkgFrm.trim();
            categoryUrl = baseUrl + apiVersion + lsrCal.trim();
            subCategoryUrl = baseUrl + apiVersion + lsrPlt.trim();

            folderName = getResources().getString(R.string.folder);

            // The queue is created here only when online; requestAdConfig creates it later if it
            // is still null.
            if (networkHelper.isConnected()) {
                 requestQueue = Volley.newRequestQueue(getApplicationContext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBitmapHeight(int bitmapHeight) {
        this.bitmapHeight = bitmapHeight;
    }

    public void setBitmapWidth(int bitmapWidth) {
        this.bitmapWidth = bitmapWidth;
    }

    public int getBitmapHeight() {
        return this.bitmapHeight;
    }

    public int getBitmapWidth() {
        return this.bitmapWidth;
    }

    public Bitmap getBitmap() {
        return this.cachedBitmap;
    }

    public void setBitmap(Bitmap bmp) {
        this.cachedBitmap = bmp;
    }

    /**
     * Setting npa to "1" is the AdMob network extra that asks for non-personalized ads.
     */
    public static Bundle getAdRequestExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * POSTs app_package, no_apps 12 and is_multiple_select true to baseUrl + apiVersion + the
     * decrypted ads path + "/" + appPkg. Any exception while building the request is printed and
     * recorded in Crashlytics.
     */
    public static void requestAdConfig(String appPkg) {
        try {

            String ads = new String(cipher.decrypt(appContext.getResources().getString(R.string.ads)));
            String adsUrl = Global.baseUrl + Global.apiVersion + ads.trim() + "/" + appPkg;

            // Because of this reset, readers see empty settings until a reply is processed; when
            // offline nothing is sent and adConfig stays empty.
            Global.adConfig = new Preferences();

            StringRequest myReq = new StringRequest(Request.Method.POST, adsUrl, new Response.Listener<String>() {
                public void onResponse(String response) {

                    JsonResponse apiResponse = new JsonResponse();
                    apiResponse.setResponse(response);

                    try {

                        JSONObject results = new JSONObject(apiResponse.getResponse());

                        // Only success == 1 is processed. getInt and getJSONObject throw
                        // JSONException on a missing key, which stops all further processing of
                        // the reply.
                        if (results.getInt("success") == 1) {

                            JSONObject value;

                            appBgFlag = results.getInt("is_app_bg");
                            ImageUtils.savePrefInt(ImageUtils.appBgKey, appBgFlag, appContext);

                            value = results.getJSONObject("result");
                            if (value != null) {

                                // Set Global Config
                                configManager.applyConfig(value, currentTime);

                                JSONArray jsonArray = value.getJSONArray("placement_list");
                                if (jsonArray != null && jsonArray.length() != 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        value = jsonArray.getJSONObject(i);

                                        configManager.addPlacement(value);
                                    }

                                    Global.adConfig = configManager.buildAdConfig();

                                }
                            }

                            // app_list replaces the stored apps only when it is non-empty:
                            // clearApps runs first, then each app is added with its index.
                            JSONArray jsonArray = results.getJSONArray("app_list");
                            if (jsonArray != null && jsonArray.length() != 0) {
                                configManager.clearApps();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    value = jsonArray.getJSONObject(i);

                                    configManager.addApp(value, i);
                                }

                            }

                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {
                // Failed requests are ignored, so adConfig keeps the empty value set before
                // sending.
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("app_package", appPkg);
                    params.put("no_apps", "12");
                    params.put("is_multiple_select", "true");
                    return params;
                }
            };

            if (networkHelper.isConnected()) {
                if (requestQueue == null)
                    requestQueue = Volley.newRequestQueue(appContext);

                requestQueue.add(myReq);
            }

        } catch (Exception e) {
            e.printStackTrace();

            // log the error in Crashlytics
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Refetches config when enough minutes have passed since the last sync, as the built config
     * holds them. For example, last 10:00:00, now 10:45:30 and interval 30 gives 45 minutes, so
     * it refreshes. An empty last time always refreshes, and a parse error refreshes nothing.
     */
    public static void refreshConfigIfDue(String appPkg) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            currentTime = mdformat.format(calendar.getTime());

            // adConfig is rebuilt from the stored config first, so the last-sync time and interval
            // compared below are the saved ones.
            adConfig = configManager.buildAdConfig();

            if(adConfig != null) {
                lastSyncTime = adConfig.getLastSyncTime();
                syncIntervalMinutes = adConfig.getSyncInterval();
            }
            if (!lastSyncTime.equalsIgnoreCase("") && lastSyncTime != "") {
                Date nowDate = mdformat.parse(currentTime);
                Date lastDate = mdformat.parse(lastSyncTime);

                long different = nowDate.getTime() - lastDate.getTime();
                // Milliseconds become whole minutes only when the gap is positive. If the clock
                // reads earlier than the last sync, the value stays negative, stays below any
                // interval and causes no refresh.
                if (different > 0)
                    different = different / (60 * 1000);

                // A negative interval counts as 0, so any non-negative gap triggers a refresh.
                if (syncIntervalMinutes < 0)
                    syncIntervalMinutes = 0;

                if (different >= syncIntervalMinutes) {
                    requestAdConfig(appPkg);
                }


            } else {
                requestAdConfig(appPkg);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

}

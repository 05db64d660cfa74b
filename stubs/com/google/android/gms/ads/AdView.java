// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), as no ad server can be
// reached here: every loadAd reports onAdFailedToLoad on the main looper, with ERROR_CODE_NO_FILL
// unless a test sets another failureCode.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /** Number of loadAd calls and the last request, for tests. */
    public static int loadCount;
    public static AdRequest lastRequest;
    /** The error code that every load reports; a test may set another. */
    public static int failureCode = AdRequest.ERROR_CODE_NO_FILL;

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The listener is read when the posted answer runs, as callers set it after loadAd. */
    public void loadAd(AdRequest request) {
        loadCount++;
        lastRequest = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(failureCode, "Failed to load"));
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}

// Stand-in for Google Mobile Ads' AdMobAdapter: only a marker class that keys the extras bundle
// in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

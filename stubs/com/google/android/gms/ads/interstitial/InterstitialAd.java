// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what MainActivity calls.
// Every load succeeds through the main looper; showing an ad only logs it.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // Context and request are ignored here; the SDK uses them to fetch an ad, which can fail.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void show(Activity activity) {
        Log.i("InterstitialAd", "Interstitial " + adUnitId + " shown");
    }
}

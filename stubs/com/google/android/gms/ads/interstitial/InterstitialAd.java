// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; an interstitial that
// loads for any non-empty ad unit id (see standin.Ads) and, shown, is at once seen and closed by
// the user. Each ad shows once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import standin.Ads;
import standin.MainLooper;

public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {}

    /** Answers on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        LoadAdError error = Ads.loadError(adUnitId);
        MainLooper.post(() -> {
            if (error != null) loadCallback.onAdFailedToLoad(error);
            else loadCallback.onAdLoaded(new InterstitialAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** On the main looper: showed, impression, dismissed; or failed to show when shown before. */
    public void show(Activity activity) {
        Ads.showFullScreen(callback, shown);
        shown = true;
    }
}

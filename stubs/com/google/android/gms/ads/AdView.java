// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; a banner view that loads
// an ad for any non-empty ad unit id (see standin.Ads).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import standin.Ads;
import standin.MainLooper;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Answers on the main looper: onAdLoaded then onAdImpression, or onAdFailedToLoad. */
    public void loadAd(AdRequest adRequest) {
        if (adSize == null) throw new IllegalStateException("The ad size must be set before loadAd is called.");
        LoadAdError error = Ads.loadError(adUnitId);
        MainLooper.post(() -> {
            if (adListener == null) return;
            if (error != null) {
                adListener.onAdFailedToLoad(error);
            } else {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
        });
    }
}

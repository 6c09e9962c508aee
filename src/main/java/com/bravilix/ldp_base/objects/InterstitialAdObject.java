package com.bravilix.ldp_base.objects;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Holder for one InterstitialAd, which stays null until setInterstitialAd is called.
 */
public class InterstitialAdObject {
    private InterstitialAd interstitialAd;

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }
}

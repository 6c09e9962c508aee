package com.bravilix.ldp_base;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.bravilix.ldp_base.constants.Settings;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.BillingUtil;

/**
 * Base of the screens that show an app-open ad: when the user comes back to the screen after it
 * was stopped (for example from the home screen), the ad loaded in onCreate is shown and the next
 * one is loaded. The ad unit id is the one SplashActivity stores under "ad_type_app_open".
 * Premium members get no app-open ad, as with the banner and interstitial ads.
 */
public abstract class AppOpenAdActivity extends AppCompatActivity {
    private static final String TAG = "AppOpenAdActivity";

    /**
     * The banner container; subclasses set it and pass it to AdsUtil.showBannerAd.
     */
    protected ViewGroup flBanner;

    private AppOpenAd appOpenAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadAppOpenAd();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        showAppOpenAd();
    }

    private boolean isAppOpenAdEnabled() {
        return Settings.AD_APP_OPEN_SWITCH && !BillingUtil.isMemberSharedPref(this);
    }

    private void loadAppOpenAd() {
        if (!isAppOpenAdEnabled()) return;
        AppOpenAd.load(this, AdsUtil.getAdUnitId(this, "ad_type_app_open"), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "Failed to load app open ad: " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Shows the loaded ad once, then loads the next one. Nothing happens when no ad is loaded yet.
     */
    private void showAppOpenAd() {
        if (appOpenAd == null || isFinishing() || !isAppOpenAdEnabled()) return;
        AppOpenAd ad = appOpenAd;
        appOpenAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadAppOpenAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d(TAG, "Failed to show app open ad: " + adError.getMessage());
                loadAppOpenAd();
            }
        });
        ad.show(this);
    }
}

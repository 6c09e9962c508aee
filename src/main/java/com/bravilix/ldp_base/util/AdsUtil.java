package com.bravilix.ldp_base.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.InterstitialAdObject;
import com.bravilix.ldp_base.objects.RewardedAdObject;

/**
 * Static helpers for AdMob native, banner, interstitial and rewarded ads. Ad unit ids are read
 * from the app's shared preferences.
 */
public class AdsUtil {
    /**
     * Used by showInterstitial as 5 * 60 * 1000 = 300000 ms.
     */
    private static final long INTERSTITIAL_MIN_INTERVAL = 5; // interstitial minimum interval in minutes
    private final static String TAG = "AdsUtil.java";

    /**
     * Get NativeAdLoader instance.
     * @param context
     * @param templateView - native ad gets bound to this.
     * @param adListener - AdListener
     * @return - NativeAdLoader instance.
     */
    public static AdLoader getNativeAdLoader(Context context, TemplateView templateView, AdListener adListener){
        // Without a stored "ad_type_native" id, this loads with the dummy ad unit id.
        return new AdLoader.Builder(context, getAdUnitId(context, "ad_type_native"))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Show the ad.
                        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                            // A load can finish after the hosting activity is destroyed. The ad is
                            // then released instead of bound to a view that is gone. Non-activity
                            // contexts skip this check.
                            nativeAd.destroy();
                            return;
                        }
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                        templateView.setStyles(styles);
                        templateView.setNativeAd(nativeAd);
                    }
                })
                .withAdListener(adListener)
                .build();
    }

    /**
     * Show a banner ad if the user is not a premium member.
     * @param context - caller's context
     * @param clBanner - layout for banner ad to be attached to
     */
    public static void showBannerAd(Context context, ViewGroup clBanner) {
        // Premium members get no AdView and no ad request.
        if(!BillingUtil.isMemberSharedPref(context)) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AdsUtil.getAdUnitId(context, "ad_type_banner"));
            // The view is attached before loading. The listener then shows clBanner on load and
            // hides it on failure.
            clBanner.addView(adView);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    clBanner.setVisibility(View.GONE);
                    Log.e(TAG, "Failed to load Admob banner ad: " + adError.getMessage());
                }

                @Override
                public void onAdImpression() {
                    // Code to be executed when an impression is recorded
                    // for an ad.
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    clBanner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }
    /**
     * Display an interstitial ad, runs the given runnable when the ad closes.
     * @param act - Activity from which an interstitial ad is played.
     * @param interstitialAd - InterstitialAd instance, may be null
     * @param r - Runnable that runs after the interstitial.  Runs even if the interstitial is null.
     */
    public static void runUponInterstitial(Activity act, InterstitialAd interstitialAd, Runnable r) {
        // r runs when the ad is dismissed or fails to show, or at once when no ad is given, so the
        // caller's flow always continues. Setting this callback replaces any callback set earlier
        // by attachInterstitialCallback.
        if(interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d("TAG", "The ad was dismissed.");
                    r.run();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d("TAG", "The ad failed to show.");
                    r.run();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d("TAG", "The ad was shown.");

                }
            });
            interstitialAd.show(act);
        }
        else {
            r.run();
        }
    }

    /**
     * Get ad unit id for a type.
     * @param context
     * @param type - type of the ad.
     * @return - Ad unit id.
     */
    public static String getAdUnitId(Context context, String type) {
        // Returns the id stored under the ad type key, or the dummy ad unit id resource when
        // nothing is stored.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        return sharedPref.getString(type, context.getString(R.string.ad_unit_id_dummy));
    }

    /**
     * Load a rewarded video ad.
     * @param context
     * @param adUnitId - Ad unit id of the rewarded video.
     * @param rewardedAdObject - Container object for telling caller activity that the ad is loaded.
     * @param pbLoadingAd - progress bar
     */
    public static void loadRewarded(Context context, String adUnitId, RewardedAdObject rewardedAdObject, View pbLoadingAd) {
        // A failed load is only logged. The holder keeps whatever ad it already had.
        RewardedAd.load(context, adUnitId,
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.toString());
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        Log.d(TAG, "Ad was loaded.");
                        if(rewardedAd != null) {
                            // The callback is attached before the ad reaches the holder, so the ad
                            // already carries it when it is later shown.
                            attachRewardedCallback(rewardedAd, pbLoadingAd);
                            if(rewardedAdObject != null) {
                                rewardedAdObject.setRewardedAd(rewardedAd);
                            }
                        }
                        else {
                            Log.d("TAG", "The rewarded ad wasn't loaded.");
                        }

                    }
                });
    }

    /**
     * Load an interstitial ad.
     * @param activity
     * @param adUnitId - Ad unit id
     * @param interstitialAdObject - container for InterstitialAd object.  If not null, interstitial ad object is loaded into this.
     *                             If null, it will be shown immediately.
     */
    public static void loadInterstitial(Activity activity, String adUnitId, InterstitialAdObject interstitialAdObject, View pbLoadingAd) {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // Initialization is started on every load, and the request is sent without waiting for it
        // to complete.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                Log.i(TAG, "onAdLoaded");
                if(ad != null) {
                    attachInterstitialCallback(ad, pbLoadingAd);
                    // With no holder, the ad is shown as soon as it loads. Otherwise it is stored
                    // for showInterstitial to show later.
                    if(interstitialAdObject == null) {
                        ad.show(activity);
                    }
                    else {
                        interstitialAdObject.setInterstitialAd(ad);
                    }
                }
                else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Handle the error
                Log.i(TAG, adError.getMessage());
                // On a failed load the spinner is hidden here. After a successful load it stays
                // until the ad is dismissed or fails to show.
                if(pbLoadingAd != null) {
                    pbLoadingAd.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Assign callback to rewarded ad, which will run after ad gets loaded.
     * @param rewardedAd
     */
    public static void attachRewardedCallback(RewardedAd rewardedAd, View pbLoadingAd) {
        // These callbacks only log each full-screen event.
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d(TAG, "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d(TAG, "Ad dismissed fullscreen content.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e(TAG, "Ad failed to show fullscreen content.");
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d(TAG, "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad showed fullscreen content.");
            }
        });
    }

    /**
     * Register a callback for interstitial after ad is loaded and before ad is played.
     * @param ad
     */
    public static void attachInterstitialCallback(InterstitialAd ad, View pbLoadingAd) {
        // Hides the spinner once the shown ad closes or cannot be shown.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Log.d("TAG", "The ad was dismissed.");
                if(pbLoadingAd != null) {
                    pbLoadingAd.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                Log.d("TAG", "The ad failed to show.");
                if(pbLoadingAd != null) {
                    pbLoadingAd.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.

            }
        });
    }


    /**
     * Show interstitial, bound to the InterstitialAdObject.
     * @param act - Activity
     * @param interstitialAd - InterstitialAdObject
     * @see InterstitialAdObject
     */
    public static void showInterstitial(Activity act, InterstitialAdObject interstitialAd) {
        if(!BillingUtil.isMemberSharedPref(act)) { // Not a premium member
            SharedPreferences sharedPreferences = act.getSharedPreferences(act.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
            // Default 0 means no interstitial has been shown yet, so the first eligible call
            // passes the interval check.
            long lastInterstitialShowedTimestamp = sharedPreferences.getLong("last_interstitial_showed", 0);
            // The stored timestamp below comes from the same time source, so both sides of the
            // comparison use one clock.
            long currentTime = FirebaseCommunication.getFirebaseTime();
            // Example: last shown at 1,000,000 ms, so the next show needs a time above 1,300,000
            // ms. The comparison is strict, so exactly 300000 ms later does not show. With no
            // loaded ad, nothing happens and the timestamp is unchanged.
            if(lastInterstitialShowedTimestamp + INTERSTITIAL_MIN_INTERVAL * 60 * 1000 < currentTime && interstitialAd.getInterstitialAd() != null) { // Need at least interval to have been passed
                // Passed enough time for the new interstitial to appear
                interstitialAd.getInterstitialAd().show(act);
                // An ad shows only once, so the holder drops it and a new one is loaded into it.
                interstitialAd.setInterstitialAd(null);
                loadInterstitial(act, getAdUnitId(act, "ad_type_interstitial"), interstitialAd, null);
                // The timestamp is saved after show is requested.
                sharedPreferences.edit().putLong("last_interstitial_showed", currentTime).apply(); // Save the timestamp
            }
        }
    }

    /**
     * Show a rewarded video ad.  If the ad isn't loaded yet, displays a toast.
     * When the user earns the reward it runs {@link ServerAPI#rewardCredit(Context, View)}; another ad is loaded right after showing.
     * @param context
     * @param rewardedAdObject - reward object
     */
    public static void watchRewardedAd(Context context, RewardedAdObject rewardedAdObject, View pbLoading) {
        // A null holder or a non-activity context returns without a toast and leaves the spinner
        // as it is.
        if(rewardedAdObject != null) {
            Activity activity;
            if(context instanceof Activity) {
                activity = (Activity) context;
            }
            else
                return;
            RewardedAd rewardedAd = rewardedAdObject.getRewardedAd();
            if(rewardedAd != null) {
                // Credit is requested only from the reward callback, not on dismissal. A new ad is
                // loaded right after show is called and replaces the holder's ad when it arrives,
                // with no spinner passed.
                rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // Handle the reward.
                        Log.d(TAG, "The user earned the reward.");
                        ServerAPI.rewardCredit(context, pbLoading);
                    }
                });
                // Now reload another ad
                AdsUtil.loadRewarded(context, AdsUtil.getAdUnitId(context, "ad_type_rewarded"), rewardedAdObject, null);
            }
            else {
                Log.d(TAG, "The rewarded ad wasn't ready yet.");
                if(pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
                Toast.makeText(context, "Ad has not been loaded yet - please try again in a moment", Toast.LENGTH_SHORT).show();
            }
        }
    }


}

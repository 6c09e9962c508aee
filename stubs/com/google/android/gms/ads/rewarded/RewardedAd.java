// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; a rewarded ad that loads
// for any non-empty ad unit id (see standin.Ads) and, shown, is watched to the end by the user: one
// reward. Each ad shows once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import standin.Ads;
import standin.MainLooper;

public class RewardedAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {}

    /** Answers on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedAdLoadCallback loadCallback) {
        LoadAdError error = Ads.loadError(adUnitId);
        MainLooper.post(() -> {
            if (error != null) loadCallback.onAdFailedToLoad(error);
            else loadCallback.onAdLoaded(new RewardedAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * On the main looper: showed, impression, the reward (1 "reward"), dismissed; or failed to show
     * when shown before.
     */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        boolean again = shown;
        shown = true;
        MainLooper.post(() -> {
            if (again) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(Ads.alreadyShown());
                return;
            }
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            rewardListener.onUserEarnedReward(new RewardItem(1, "reward"));
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}

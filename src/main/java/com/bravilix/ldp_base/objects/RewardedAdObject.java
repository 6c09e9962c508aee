/*
 * A mutable holder for one Google Mobile Ads RewardedAd, which is null until setRewardedAd is
 * called.
 */
package com.bravilix.ldp_base.objects;

import com.google.android.gms.ads.rewarded.RewardedAd;

public class RewardedAdObject {
    private RewardedAd rewardedAd;

    public RewardedAd getRewardedAd() {
        return rewardedAd;
    }

    public void setRewardedAd(RewardedAd rewardedAd) {
        this.rewardedAd = rewardedAd;
    }
}

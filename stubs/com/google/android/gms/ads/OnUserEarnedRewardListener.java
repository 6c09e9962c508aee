// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; the reward callback of a
// shown rewarded ad.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}

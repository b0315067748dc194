// Stand-in for the Google Mobile Ads SDK interface OnUserEarnedRewardListener (not served here): told of the reward when a rewarded ad is shown.
package com.google.android.gms.ads.rewarded;

@FunctionalInterface
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}

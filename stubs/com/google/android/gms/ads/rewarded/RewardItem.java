// Stand-in for the Google Mobile Ads SDK interface RewardItem (not served here): the reward type and amount a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}

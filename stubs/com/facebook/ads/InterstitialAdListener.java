// Stand-in for the Facebook Audience Network interface InterstitialAdListener (not served here): adds the interstitial shown and dismissed events.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}

// Stand-in for the Facebook Audience Network interface AdListener (not served here): told whether a load filled, and of clicks and impressions.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

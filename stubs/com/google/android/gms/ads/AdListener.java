// Stand-in for the Google Mobile Ads SDK class AdListener (not served here): told whether an AdView load filled.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}

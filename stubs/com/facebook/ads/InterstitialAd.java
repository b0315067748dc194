// Stand-in for the Facebook Audience Network class InterstitialAd (not served here): loads per the AudienceNetworkAds fill switch and, shown, reports displayed then dismissed since nothing is drawn.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    /** Posts onAdLoaded(this) or onError(this, NO_FILL) on the main looper. */
    public void loadAd() {
        final boolean filled = AudienceNetworkAds.isFillForTesting();
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = filled;
            InterstitialAdListener listener = adListener;
            if (listener == null) {
                return;
            }
            if (filled) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, AdError.NO_FILL);
            }
        });
    }

    /** Only a loaded ad shows: it posts displayed then dismissed and is used up. */
    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            InterstitialAdListener listener = adListener;
            if (listener != null) {
                listener.onInterstitialDisplayed(this);
            }
        });
        main.post(() -> {
            InterstitialAdListener listener = adListener;
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }
}

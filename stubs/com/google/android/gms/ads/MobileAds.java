// Stand-in for the Google Mobile Ads SDK class MobileAds (not served here): initializes nothing and holds the fill switch that every stand-in ad load reads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static volatile boolean fill = false;

    private MobileAds() {
    }

    /** Posts listener.onInitializationComplete on the main looper; there is nothing to start. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        final InitializationStatus status = new InitializationStatus();
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
    }

    /** Loads answer "no fill" (code 3) unless a test switches this on. */
    public static void setFillForTesting(boolean fill) {
        MobileAds.fill = fill;
    }

    /** Read by the stand-in loaders (public so the interstitial/rewarded packages can see it). */
    public static boolean isFillForTesting() {
        return fill;
    }

    /** Posts callback.onAdLoaded(ad), or onAdFailedToLoad(code 3, "No fill.") while the switch is off, on the main looper. */
    public static <AdT> void postLoadResult(AdLoadCallback<AdT> callback, AdT ad) {
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }
}

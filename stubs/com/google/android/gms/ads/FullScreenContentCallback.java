// Stand-in for the Google Mobile Ads SDK class FullScreenContentCallback (not served here): told when a full-screen ad is dismissed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}

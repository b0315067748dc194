/*
 * Handles the result of an AdMob interstitial load for one screen. A failure falls back to
 * AdManager.showAd with "admob" while the context is still reachable, then logs fail events. A
 * success caches the ad, and its dismissal callback starts the next load.
 */
package app.ads

import android.content.Context
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.lang.ref.WeakReference

class AdmobLoadListener(val screenName: String, val contextRef: WeakReference<Context>): InterstitialAdLoadCallback() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        contextRef.get()?.let {
            AdManager.showAd(it, "admob", "intestrialAd", screenName)
        }
        // For screen "home" the second name is "admob_banner_home_admob_banner_home_fail".
        AdHelper.logFirebaseEvents(
            "admob_intestrial_total_fail",
            AdHelper.buildBannerEventName(screenName, false, "admob")
        )

    }

    /**
     * Caches the loaded ad, then sets a new AdmobInterstitialLoader as its full screen content
     * callback.
     */
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        AdManager.admobInterstitialAd = interstitialAd
        interstitialAd.fullScreenContentCallback = AdmobInterstitialLoader(screenName, contextRef)
    }
}

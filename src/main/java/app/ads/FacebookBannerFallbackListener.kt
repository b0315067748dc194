/*
 * Listens to a Facebook banner view's load. A successful load logs a shown event, while an error
 * logs a failure and calls AdManager.showAd with from "facebook", so another network may fill the
 * same container. Every other callback does nothing.
 */
package app.ads

import android.content.Context
import android.view.ViewGroup
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import java.lang.ref.WeakReference

class FacebookBannerFallbackListener(
    private val contextReference: WeakReference<Context>,
    private val screenName: String,
    private val adContainer: ViewGroup,
    private val isTab: Boolean?
) : InterstitialAdListener {

    override fun onAdClicked(ad: Ad?) = Unit

    override fun onInterstitialDismissed(ad: Ad?) = Unit

    override fun onAdLoaded(ad: Ad?) {
        AdHelper.logFirebaseEvents(
            "facebook_intestrial_total_showed",
            AdHelper.buildBannerEventName(screenName, true, "facebook")
        )
    }

    override fun onError(ad: Ad?, error: AdError?) {
        // Skipped once the context has been collected, but the failure is logged either way.
        contextReference.get()?.let { ctx ->
            AdManager.showAd(ctx, "facebook", "bannerAd", screenName, adContainer, isTab)
        }
        AdHelper.logFirebaseEvents(
            "facebook_intestrial_total_fail",
            AdHelper.buildBannerEventName(screenName, false, "facebook")
        )
    }

    override fun onInterstitialDisplayed(ad: Ad?) = Unit

    override fun onLoggingImpression(ad: Ad?) = Unit
}

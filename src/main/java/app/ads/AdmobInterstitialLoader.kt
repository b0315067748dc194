package app.ads

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.lang.ref.WeakReference

class AdmobInterstitialLoader(val screenName: String, val contextRef: WeakReference<Context>) : FullScreenContentCallback() {
    /**
     * Clears the cached ad, then starts loading a replacement with
     * AdManager.globalAdmobInterstitial if the context is still alive.
     */
    override fun onAdDismissedFullScreenContent() {
        AdManager.admobInterstitialAd = null
        // request a new interstitial while the context is still alive
        if (AdManager.admobInterstitialAd == null && contextRef.get() != null) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                contextRef.get()!!,
                AdManager.globalAdmobInterstitial,
                adRequest,
                AdmobLoadListener(screenName, contextRef)
            )
        }
    }
}

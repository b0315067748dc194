package app.ads

import android.content.Context
import android.os.RemoteException
import e.d.b.b.a.d0.a.y
import e.d.b.b.a.e0.a
import e.d.b.b.a.e0.b_2
import e.d.b.b.a.m
import e.d.b.b.h.a.av
import e.d.b.b.h.a.v70
import java.lang.ref.WeakReference

class AdmobLoadListener(val screenName: String, val contextref: WeakReference<Context>): b_2() {
    /**
     * AdManager.showAd runs only with a live context; the failure is logged either way.
     */
    override fun a(loadAdError: m) {
        contextref.get()?.let {
            AdManager.showAd(it, "admob", "intestrialAd", screenName)
        }
        AdHelper.logFirebaseEvents(
            "admob_intestrial_total_fail",
            AdHelper.buildBannerEventName(screenName, false, "admob")
        )

    }

    /**
     * Caches the loaded ad, then passes a new AdmobInterstitialLoader, wrapped in y, to
     * adImpl.c?.x1; nothing is passed when c is null.
     */
    override fun b(interstitialAd: Any) {
        AdManager.admobInterstitialAd = interstitialAd as a
        val admobInterstitialLoader =
            AdmobInterstitialLoader(screenName, contextref)

        // Only RemoteException is caught, so a failed cast to av still propagates; the cached ad
        // stays set either way.
        try {
            val adImpl = interstitialAd as av
            adImpl.c?.x1(y(admobInterstitialLoader))
        } catch (e: RemoteException) {
            v70.i("#007 Could not call remote method.", e)
        }
    }
}

package app.ads

import android.content.Context
import e.d.b.b.a.e0.a
import e.d.b.b.a.f_2
import e.d.b.b.a.l
import java.lang.ref.WeakReference

class AdmobInterstitialLoader(val screenName: String, val contextref: WeakReference<Context>) : l() {
    /**
     * Clears the cached ad, then starts loading a replacement with
     * AdManager.globaladmomInstestrial if the context is still alive.
     */
    override fun a() {
        AdManager.admobInterstitialAd = null
        // request a new interstitial while the context is still alive
        if (AdManager.admobInterstitialAd == null && contextref.get() != null) {
            val adRequest = f_2(f_2.a())
            a.a(
                contextref.get()!!,
                AdManager.globaladmomInstestrial,
                adRequest,
                AdmobLoadListener(screenName, contextref)
            )
        }
    }
}

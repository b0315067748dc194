/*
 * Robolectric tests of AdManager's fallback between ad networks. Each test first sets the primary
 * and alternative networks through networks, then shows or loads an ad and idles the main looper
 * so queued ad callbacks finish. Outcomes are read from the views added to containers, from
 * AdManager's held interstitial fields and from the analytics events logged under the
 * FirebaseAnalytics tag, in order.
 */
package com.calbevex.doubletap.shake.volume

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.FrameLayout
import app.ads.AdManager
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.ref.WeakReference
import com.facebook.ads.AdView as FacebookAdView
import com.google.android.gms.ads.AdView as AdmobAdView

@RunWith(RobolectricTestRunner::class)
class AdFallbackTest {
    private val app get() = TestSupport.app

    @Before
    fun setUp() {
        TestSupport.resetStatics()
        // Process-wide too: no Facebook interstitial was ever built in this test.
        AdManager::class.java.getDeclaredField("globalFacebookInterstitialAd").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs every task queued on the main looper, so ad callbacks posted there finish before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Events come back as log messages with the leading "event " removed, so assertions compare
     * bare event names in logged order.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.removePrefix("event ") }

    /**
     * Only the two network names vary between calls; the ad unit ids and the leading true stay
     * fixed.
     */
    private fun networks(primary: String, alternative: String) =
        AdManager.setDefaults(true, primary, alternative, "admob-int", "admob-banner", "fb-int", "fb-banner", "admob-reward")

    @Test
    fun bannerFallsBackOnceBetweenNetworks() {
        // Startapp first, no Facebook app: the AdMob banner stands in.
        MobileAds.setFillForTesting(true)
        networks("startapp", "facebook")
        val standIn = FrameLayout(app)
        AdManager.showAd(app, "startapp", "bannerAd", "home", standIn)
        idle()
        assertTrue(standIn.getChildAt(0) is AdmobAdView)
        // Exactly two events, in this order: the total-showed count, then the placement success.
        assertEquals(listOf("admob_banner_total_showed", "admob_banner_home_admob_banner_home_sucess"), events())

        // AdMob first fails, Facebook is tried once, fails, and the chain stops.
        MobileAds.setFillForTesting(false)
        // Installing this package gives the Facebook fallback an app to use, which the first half
        // of the test lacked.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.facebook.katana"
            applicationInfo = ApplicationInfo().apply { packageName = "com.facebook.katana" }
        })
        networks("admob", "facebook")
        // Clearing the log limits the next events check to this load.
        ShadowLog.clear()
        val container = FrameLayout(app)
        AdManager.loadAdmobBanner("home", WeakReference(app), container, false)
        idle()
        // A single child: the chain does not return to AdMob after Facebook fails, and nothing
        // else is added.
        assertEquals(1, container.childCount)
        assertTrue(container.getChildAt(0) is FacebookAdView)
        assertEquals(listOf("admob_banner_total_fail", "admob_banner_home_admob_banner_home_fail",
            "facebook_intestrial_total_fail", "facebook_banner_home_facebook_banner_home_fail"), events())
    }

    @Test
    fun interstitialFallbackStopsAtTheAlternative() {
        networks("facebook", "admob")
        ShadowLog.clear()
        AdManager.showAd(app, "facebook", "intestrialAd", "home")
        idle()
        // Without fill, a Facebook-primary request logs only AdMob failure events, so the failure
        // of the alternative ends the chain.
        assertEquals(listOf("admob_intestrial_total_fail", "admob_banner_home_admob_banner_home_fail"), events())

        MobileAds.setFillForTesting(true)
        AdManager.showAd(app, "admob", "intestrialAd", "home")
        networks("admob", "startapp")
        AdManager.showAd(app, "admob", "intestrialAd", "home")
        networks("admob", "facebook")
        AdManager.showAd(app, "admob", "intestrialAd", "home")
        idle()
        // After three AdMob-primary requests with fill, each with a different alternative, no
        // AdMob interstitial is held.
        assertNull(AdManager.admobInterstitialAd)

        networks("facebook", "admob")
        AdManager.showAd(app, "facebook", "intestrialAd", "home")
        idle()
        // A Facebook-primary request leaves an AdMob interstitial held, loaded as the alternative.
        assertNotNull(AdManager.admobInterstitialAd)
    }

    @Test
    fun aFailedFacebookInterstitialIsLoadedAgainOnTheNextCall() {
        networks("facebook", "admob")
        AdManager.loadFacebookInterstitial("splash_ad_load", WeakReference(app))
        idle()
        AudienceNetworkAds.setFillForTesting(true)
        // The first load ran without test fill and failed. This second call with the same
        // placement loads again rather than keeping the failed ad.
        AdManager.loadFacebookInterstitial("splash_ad_load", WeakReference(app))
        idle()
        assertTrue(AdManager.globalFacebookInterstitialAd.isAdLoaded)
    }

    @Test
    fun permissionsScreenShowsHeldInterstitialOrNone() {
        // Ads are enabled in preferences before the permissions screen is created.
        TestSupport.prefs().edit().putBoolean("show_ads_status", true).commit()
        ShadowLog.clear()
        Robolectric.buildActivity(AppPermissionsRequestActivity::class.java).setup()
        idle()
        // With no interstitial held, opening the screen logs no ad events.
        assertEquals(emptyList<String>(), events())

        MobileAds.setFillForTesting(true)
        networks("facebook", "admob")
        AdManager.showAd(app, "facebook", "intestrialAd", "home")
        idle()
        // Keeps the interstitial loaded as the alternative, to compare once the screen has shown
        // it.
        val held = AdManager.admobInterstitialAd!!
        Robolectric.buildActivity(AppPermissionsRequestActivity::class.java).setup()
        // Creating the screen shows the held ad at once, before idling, and the placement name
        // gains "_screen_ads".
        assertEquals(listOf("admob_intestrial_total_showed", "admob_banner_home_screen_ads_admob_banner_home_screen_ads_sucess"), events())
        idle()
        // Dismissed: the held ad is replaced by a fresh load.
        assertNotNull(AdManager.admobInterstitialAd)
        // Compares identity: after the dismissal a different interstitial object is held.
        assertTrue(held !== AdManager.admobInterstitialAd)
    }
}

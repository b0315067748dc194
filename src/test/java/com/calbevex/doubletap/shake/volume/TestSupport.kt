/*
 * Puts the Robolectric app into known states for the tests. It exposes the preferences file, sets
 * the accessibility, usage-access and overlay grants through settings and shadows, and resets
 * static fields. That reset keeps ads, services and activity references from one test out of the
 * next. The tests shown call resetStatics from @Before and use prefs to seed and read flags.
 */
package com.calbevex.doubletap.shake.volume

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import app.ads.AdHelper
import app.ads.AdManager
import app.screen.shake.ShakePreferences
import com.calbevex.doubletap.shake.volume.services.DoubleTapLockService
import com.calbevex.doubletap.shake.volume.services.DoubleTapUnLockService
import com.calbevex.doubletap.shake.volume.utils.ScreenBlank
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.MobileAds
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager

/** Shared steps of the tests: the app's preferences, permissions and process-wide state. */
object TestSupport {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * VolumeUnlockTest relies on the app writing VOLUME_LOCK_SCREEN_ON_STATUS to this file in
     * private mode, so the name must stay in step with the app.
     */
    fun prefs(): SharedPreferences =
        app.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)

    /** Enables (or removes) this app's accessibility service in the secure settings. */
    fun setAccessibility(enabled: Boolean) {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, if (enabled) 1 else 0)
        // Disabling writes an empty list rather than deleting the key; an enabled entry uses the
        // package/class form of a component name.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            if (enabled) "${app.packageName}/com.calbevex.doubletap.shake.volume.AccessbilityTypingService" else "")
    }

    /** Usage access shows as usage data from the last hour. */
    fun addUsageData() {
        // The entry covers the one second ending now, so any query window that ends at the present
        // time includes it.
        val now = System.currentTimeMillis()
        val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // INTERVAL_BEST is the bucket the shadow files these stats under.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.packageName)
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build())
    }

    /** Accessibility, usage access and overlay, all granted. */
    fun grantAll() {
        setAccessibility(true)
        addUsageData()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** Process-wide state that outlives one test in Robolectric's sandbox. */
    fun resetStatics() {
        ShadowSettings.setCanDrawOverlays(false)
        MobileAds.setFillForTesting(false)
        AudienceNetworkAds.setFillForTesting(false)
        // Ad objects and reward counters held in AdManager go back to null, zero and false, so no
        // test inherits an earlier test's ad state.
        AdManager.admobInterstitialAd = null
        AdManager.admobRewardedAd = null
        AdManager.rewardLoadAttempts = 0
        AdManager.rewardEarned = false
        AdHelper.progressDialog = null
        ShakePreferences.adsEnabled = false
        // The activity reference and running flags are cleared so later checks see no current
        // activity and no running service.
        ScreenBlank.currentActivity = null
        DoubleTapLockService.serviceRunning = false
        DoubleTapLockService.userPresent = false
        DoubleTapUnLockService.serviceRunning = false
    }
}

/*
 * Robolectric tests of the rewarded-ad gate on the main screen. Tapping a feature row opens a
 * dialog, and pressing its positive button shows or loads an AdMob rewarded ad. The feature runs
 * once the ad is watched, or when no ad can be had while online. Between steps the tests switch
 * AdMob test fill on or off to decide which loads succeed. Outcomes are read from pinned
 * shortcuts, broadcasts, started activities, the loading overlay and analytics events.
 */
package com.calbevex.doubletap.shake.volume

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import app.ads.AdManager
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class AdGateTest {
    @Before
    fun setUp() {
        TestSupport.resetStatics()
        // Ads are switched on before any screen is created, in every test.
        TestSupport.prefs().edit().putBoolean("show_ads_status", true).commit()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Creating the screen can start a rewarded preload, so the looper is idled before the activity
     * is returned.
     */
    private fun main() = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get().also { idle() }

    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.removePrefix("event ") }

    /** Taps a row, checks the dialog it opens and presses that dialog's positive button. */
    private fun gate(main: MainLandingPageActivity, row: Int, header: Int, positive: Int) {
        main.findViewById<View>(row).performClick()
        idle()
        // The dialog is looked up by its fragment tag, and the cast fails the test when none is
        // shown.
        val dialog = main.supportFragmentManager.findFragmentByTag("CommonDialogFragment") as DialogFragment
        assertEquals(main.getString(header), dialog.requireView().findViewById<TextView>(R.id.dialog_header).text.toString())
        val button = dialog.requireView().findViewById<TextView>(R.id.btn_positive_dialog)
        assertEquals(main.getString(positive), button.text.toString())
        button.performClick()
    }

    @Test
    fun watchedRewardedAdUnlocksShortcut() {
        val main = main() // no ad preloaded: the one watched is loaded on the tap
        MobileAds.setFillForTesting(true)
        gate(main, R.id.rel_shortcut, R.string.ad_header, R.string.watch_ad)
        idle()
        // The watched ad pins exactly one shortcut, with id "1001".
        assertEquals("1001", main.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single().id)
        assertTrue(events().containsAll(listOf("admob_reward_ad_show", "admob_reward_home_screen_reward_ad_show_sucess")))
        // The next ad is preloaded behind the screen, with no loading overlay left up.
        assertNotNull(AdManager.admobRewardedAd)
        assertEquals(View.GONE, main.findViewById<View>(R.id.lay_pb).visibility)

        main.findViewById<View>(R.id.rel_shortcut).performClick()
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("CommonDialogFragment"))
        // Once unlocked, the row acts at once with no dialog and sends the lockshortcut broadcast
        // again, two in total.
        assertEquals(2, shadowOf(main).broadcastIntents.count { it.action == "lockshortcut" })
    }

    @Test
    fun noAdAfterEightFailedLoadsUnlocksUninstallOnline() {
        val main = main()
        ShadowLog.clear()
        gate(main, R.id.rel_uninstall, R.string.ad_header, R.string.watch_ad)
        val overlay = main.findViewById<View>(R.id.lay_pb)
        // The loading overlay is up while the loads run and hidden once they end.
        assertEquals(View.VISIBLE, overlay.visibility)
        idle()
        assertEquals(View.GONE, overlay.visibility)
        // Eight failed loads are counted, each logging both fail events, and the attempt counter
        // is back at 0 for the next gate.
        assertEquals(8, events().count { it == "admob_reward_ad_fail" })
        assertEquals(8, events().count { it == "admob_reward_home_screen_reward_ad_show_fail" })
        assertEquals(0, AdManager.rewardLoadAttempts)
        // Still online with no ad, the feature runs anyway: the uninstall request is started.
        assertEquals(Intent.ACTION_DELETE, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun offlineGateAndOfflineNoAdKeepFeatureOff() {
        val main = main()
        val connectivity = shadowOf(main.getSystemService(ConnectivityManager::class.java))
        // Keeps the connected network so it can be restored later.
        val online = main.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the gate opens the internet error dialog instead, and its OK
        // leaves the feature off.
        connectivity.setActiveNetworkInfo(null)
        gate(main, R.id.rel_uninstall, R.string.internet_error_header, R.string.ok)
        idle()
        assertNull(shadowOf(main).nextStartedActivity)

        // Online at the gate, offline once the loads run out: the "no ads" dialog instead.
        connectivity.setActiveNetworkInfo(online)
        gate(main, R.id.rel_uninstall, R.string.ad_header, R.string.watch_ad)
        // Going offline only after the gate makes the loads run out while offline.
        connectivity.setActiveNetworkInfo(null)
        idle()
        val noAds = main.supportFragmentManager.findFragmentByTag("CommonDialogFragment") as DialogFragment
        assertEquals(main.getString(R.string.watch_later), noAds.requireView().findViewById<TextView>(R.id.btn_positive_dialog).text.toString())
        // No uninstall request is started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aPreloadNeitherShowsItsRetryNorRunsTheFeatureAgain() {
        MobileAds.setFillForTesting(true)
        val main = main()
        // With fill on, creating the screen preloads a rewarded ad, so the gate shows the held ad.
        assertNotNull(AdManager.admobRewardedAd)
        gate(main, R.id.rel_uninstall, R.string.ad_header, R.string.watch_ad)
        MobileAds.setFillForTesting(false)
        // Runs main looper tasks one at a time, at most 20, until the held ad is cleared at its
        // dismissal, so the next preload starts with fill off.
        repeat(20) { if (AdManager.admobRewardedAd != null) shadowOf(Looper.getMainLooper()).runOneTask() } // to the dismissal
        MobileAds.setFillForTesting(true) // the preload after it has failed once; its retry loads
        idle()
        assertNotNull(AdManager.admobRewardedAd)
        assertEquals(1, events().count { it == "admob_reward_ad_show" })
        // Draining every started activity finds a single uninstall request, so the retried preload
        // neither shows itself nor runs the feature again.
        assertEquals(listOf(Intent.ACTION_DELETE), generateSequence { shadowOf(main).nextStartedActivity }.map { it.action }.toList())

        MobileAds.setFillForTesting(false)
        val next = main() // its preload fails: no ad held
        MobileAds.setFillForTesting(true)
        gate(next, R.id.rel_shortcut, R.string.ad_header, R.string.watch_ad) // loaded on the tap
        MobileAds.setFillForTesting(false) // watched; the preload after it runs out of loads
        idle()
        // One broadcast only: the preload that fails after the watched ad does not run the feature
        // again.
        assertEquals(1, shadowOf(next).broadcastIntents.count { it.action == "lockshortcut" })
    }

    @Test
    fun aRewardedLoadThatOutlivesItsScreenKeepsTheAd() {
        val main = main()
        // Each pass starts a load through a weak reference that is cleared before the looper runs,
        // so its callbacks find no screen.
        for (fill in listOf(false, true)) { // the retry, then the loaded ad, find the screen gone
            MobileAds.setFillForTesting(fill)
            val screen = WeakReference<Activity>(main)
            AdManager.loadRewardedAd("home_screen_reward_ad_show", screen, {}, {}, {}, true)
            screen.clear()
            idle()
        }
        // The ad loaded on the second pass stays held even though its screen is gone.
        assertNotNull(AdManager.admobRewardedAd)
    }

    @Test
    fun shakeScreenOnBehindTheAdKeepsShakeLockOnWithoutAnotherAd() {
        TestSupport.grantAll()
        MobileAds.setFillForTesting(true)
        val main = main()
        gate(main, R.id.shake_on_switch, R.string.ad_header, R.string.watch_ad)
        // After the watched ad a platform AlertDialog is up, and the next line presses its
        // positive button.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("CommonDialogFragment"))
        assertTrue(main.findViewById<SwitchCompat>(R.id.shake_switch).isChecked)
        assertTrue(main.findViewById<SwitchCompat>(R.id.shake_on_switch).isChecked)
        // No gate dialog is left, and both switches and both preferences are on, so shake lock
        // came on with screen on without a second ad.
        assertEquals(listOf(true, true), listOf("SHAKE_LOCK_STATUS", "SHAKE_SCREEN_ON_STATUS").map {
            TestSupport.prefs().getBoolean(it, false) })
    }
}

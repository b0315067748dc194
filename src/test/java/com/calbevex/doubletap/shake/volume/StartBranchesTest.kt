/*
 * Drives SplashActivity through its start-up paths: remote settings read from a JSON document
 * named by the firebase.database.file system property, a mandatory update dialog, no network, a
 * read that never answers, and a cancelled read. The tests check what the read stores in shared
 * preferences, in ShakePreferences and on the application, and what it hands to AdManager. They
 * also check the analytics read-time log line and when MainLandingPageActivity starts. The String
 * fields of ShakePreferences are static and outlive a test, so they are captured when the test
 * instance is built and written back after each test, when the property is also cleared.
 */
package com.calbevex.doubletap.shake.volume

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ads.AdManager
import app.screen.shake.ShakePreferences
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** The branches of the start: remote settings, the update prompt, offline, a cancelled or missing answer. */
@RunWith(RobolectricTestRunner::class)
class StartBranchesTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val app get() = TestSupport.app as DoubleTapShakeVolumeScreenOnOffApplication
    /**
     * Every String field declared on ShakePreferences, opened for reflection; get(null) and
     * set(null) below treat them as static.
     */
    private val shakeFields = ShakePreferences::class.java.declaredFields.filter { it.type == String::class.java }
        .onEach { it.isAccessible = true }
    /**
     * Captured when each test instance is built, before the test body runs.
     */
    private val savedShake = shakeFields.map { it.get(null) }

    @Before fun setUp() = TestSupport.resetStatics()

    @After fun tearDown() {
        // Cleared so that the next test's start sees only a document it wrote itself.
        System.clearProperty("firebase.database.file")
        shakeFields.zip(savedShake).forEach { (f, v) -> f.set(null, v) }
    }

    /** Writes {"MultiAds": multiAds} as the database document (null: none) and starts the splash. */
    private fun startSplash(multiAds: String?, afterCreate: () -> Unit = {}): ActivityController<SplashActivity> {
        // Writes the document to a temp file that is deleted when the JVM exits, and points the
        // property at that file.
        if (multiAds != null) System.setProperty("firebase.database.file",
            File.createTempFile("multiads", ".json").apply { deleteOnExit(); writeText("{\"MultiAds\": $multiAds}") }.path)
        // afterCreate runs between create and start, so a test can change what onCreate queued
        // before the rest of the lifecycle runs.
        return Robolectric.buildActivity(SplashActivity::class.java).create().also { afterCreate() }
            .start().postCreate(null).resume().visible()
    }

    private fun start(multiAds: String?) = startSplash(multiAds).get()

    private fun assertMainAfter800ms(splash: SplashActivity) {
        // The main screen must not have started by 700 ms and must have started by 800 ms, which
        // pins the delay between those two points.
        looper.idleFor(Duration.ofMillis(700))
        assertNull(shadowOf(splash).nextStartedActivity)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(MainLandingPageActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    /**
     * Analytics events appear as log lines under this tag, and only the read-time event lines are
     * kept.
     */
    private fun readTimeLog() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        .filter { it.startsWith("event firebase_read_time") }

    @Test
    fun settingsAreStoredByTheirRulesAndAnUpToDateAppGoesOn() {
        val splash = start("""{"ADMOB": {"intestrial": "ai", "BANNER1": "ab", "appid": "aa", "RewardAd": "ar"},
            "startapp": {"APPID": "sa"}, "FaceBook": {"INTESTRIAL": "fi", "banner": "fb"},
            "UPDATE": {"MandatoryVersion": "1.0", "OPTIONALVERSION": "0.9", "Message": "m", "ButtonTitile": "b",
              "NavigationLink": "l"},
            "mediationtype": "mt", "ALTERNATIVEMEDIATIONTYPE": "amt", "showadsstatusnew": "t"}""")
        // Runs the posted read answer before timing the move to the main screen.
        looper.idle()
        assertMainAfter800ms(splash)
        // Preference key for each stored value; for example, ADMOB_BANNER comes from BANNER1 and
        // APPID comes from the ADMOB appid.
        val stored = mapOf("ADMOB_INTESTRIAL" to "ai", "ADMOB_BANNER" to "ab", "APPID" to "aa", "ADMOB_REWARD" to "ar",
            "STARTAPPID" to "sa", "FB_INTESTRIAL" to "fi", "FB_BANNER" to "fb", "ADTYPE" to "mt", "AD_TYPE_ALTERNATIVE" to "amt")
        fun check(showAds: Boolean) {
            val p = TestSupport.prefs()
            stored.forEach { (k, v) -> assertEquals(k, v, p.getString(k, null)) }
            // The default is the opposite of the expected value, so a missing key fails the check.
            assertEquals(showAds, p.getBoolean("show_ads_status", !showAds))
            assertTrue(p.getLong("last_db_read_time", 0) > 0)
            ShakePreferences.run {
                assertEquals(listOf("ai", "ab", "aa", "ar", "sa", "fi", "fb", "mt", "amt", showAds),
                    listOf(interstitialAdUnitId, admobBannerAdUnitId, appId, rewardedAdUnitId, startAppAppId,
                        facebookInterstitialPlacementId, facebookBannerPlacementId, adType, adTypeAlternative, adsEnabled))
            }
        }
        // The lowercase "t" leaves ads off.
        check(showAds = false)
        // The update block lands on the application object in this order.
        app.run { assertEquals(listOf("1.0", "0.9", "m", "b", "l"),
            listOf(mandatoryUpdateVersion, optionalUpdateVersion, updateMessage, updateButtonTitle, updateLink)) }
        // A successful read logs one read-time event marked as a success.
        assertTrue(readTimeLog().single().contains("firebase_time_success="))
        // On the way on, initAds hands the stored settings to AdManager in the parameters' order.
        assertEquals(listOf("mt", "amt", "ai", "ab", "fi", "fb", "ar"), AdManager.run { listOf(globalAdType,
            globalAdTypeAlternative, globalAdmobInterstitial, globalAdmobBanner, globalFacebookInterstitial,
            globalFacebookBanner, globalAdmobReward) })
        // The next start reads the stored alternative network back.
        ShakePreferences.adTypeAlternative = "facebook"
        app.initAds()
        // The "facebook" value set in memory just above is ignored; AdManager gets "amt" from
        // preferences.
        assertEquals("amt", AdManager.globalAdTypeAlternative)

        // Blank and "null" values are rejected; only "T" turns ads on.
        start("""{"Admob": {"Intestrial": " ", "Banner1": "null", "AppId": null, "RewardAd": ""},
            "StartApp": {"AppId": "NULL"}, "Facebook": {"Intestrial": "\t", "Banner": "Null"},
            "update": {"mandatoryVersion": " ", "message": "null"},
            "MediationType": " ", "AlternativeMediationType": "null", "ShowAdsStatusNew": "T"}""")
        looper.idle()
        // The keys in this document differ only in letter case, yet they still match. Every ad
        // value from the first read survives because the new values were refused.
        check(showAds = true)
        // A refused mandatory version keeps "1.0", but a refused message falls back to the app's
        // update_message string instead of the earlier "m".
        assertEquals("1.0", app.mandatoryUpdateVersion)
        assertEquals(splash.getString(R.string.update_message), app.updateMessage)
    }

    @Test
    fun aMandatoryUpdateBlocksWithItsDialogAndOpensTheLink() {
        // A mandatory "1.0" let the app go on in the first test and "1.0.1" blocks it here, so the
        // installed version sits between the two.
        val controller = startSplash("""{"update": {"mandatoryVersion": "1.0.1", "optionalVersion": "1.0",
            "message": "Please update", "buttontitile": "Go", "navigationlink": "https://x.test/app"}}""")
        val splash = controller.get()
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Please update", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // With a mandatory update, the negative button is hidden, so the dialog offers no way past
        // it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        val view = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://x.test/app", view.dataString)
        val again = ShadowDialog.getLatestDialog()
        // Pressing the button opens the link and shows a new dialog, so the app stays blocked.
        assertNotSame(dialog, again)
        assertTrue(again.isShowing)

        // Back from the store with the old version: still blocked.
        controller.pause().resume()
        // Ten seconds is longer than both the 800 ms move and the nine-second wait, and still no
        // main screen starts.
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun offlineSkipsTheReadAndGoesStraightToTheCheck() {
        val cm = TestSupport.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Makes a disconnected Wi-Fi network the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val splash = start("""{"update": {"mandatoryVersion": "9.0"}}""")
        assertMainAfter800ms(splash)
        looper.idleFor(Duration.ofSeconds(10))
        // The document's "9.0" is never read: the version stays empty, and there is no dialog, no
        // read-time log, no last_db_read_time and no toast.
        assertEquals("", app.mandatoryUpdateVersion)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(readTimeLog().isEmpty())
        assertFalse(TestSupport.prefs().contains("last_db_read_time"))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun noAnswerGoesOnAfterNineSecondsAndACancelledReadGoesOnOnce() {
        // No answer ever comes: the answer that the database stand-in posts is dropped.
        val waiting = startSplash(null) {
            // Walks the main looper's queued messages through reflection, starting at the queue's
            // mMessages head and following each message's next link.
            generateSequence(ReflectionHelpers.getField<Message>(Looper.getMainLooper().queue, "mMessages")) {
                ReflectionHelpers.getField(it, "next") }
                .filter { it.callback?.javaClass?.name?.contains("DatabaseReference") == true }
                .toList().forEach { it.target.removeCallbacks(it.callback) }
        }.get()
        // No toast has appeared at 8.9 s; at 9 s the internet error toast shows, and the main
        // screen follows 800 ms later.
        looper.idleFor(Duration.ofMillis(8900))
        assertEquals(0, ShadowToast.shownToastCount())
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(app.getString(R.string.internet_error_firebase), ShadowToast.getTextOfLatestToast())
        assertMainAfter800ms(waiting)
        // A read that never answers logs no read-time event.
        assertTrue(readTimeLog().isEmpty())

        // With no document written, the read is cancelled and logs a cancel event.
        val cancelled = start(null)
        looper.idle()
        assertTrue(readTimeLog().single().contains("firebase_time_cancel="))
        assertMainAfter800ms(cancelled)
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(cancelled).nextStartedActivity)
        // The count of 1 is the toast from the first start: the cancelled read shows none, and its
        // timeout never fires later.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}

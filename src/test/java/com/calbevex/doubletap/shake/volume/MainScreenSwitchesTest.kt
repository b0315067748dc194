/*
 * Drives the switches on the main screen under Robolectric and checks three things for each one:
 * what it stores in shared preferences, which services it starts or stops, and which warnings or
 * permission screens it opens. The open helper seeds boolean flags and builds the activity. It
 * then clears the services started during setup, so nextStarted reports only what a click caused.
 * The running helper sets which services the activity manager reports as running, and the off
 * clicks check that list to decide between a stop and leaving a service alone. Permission results
 * come back through onActivityResult under request codes 100, 111 and 222.
 */
package com.calbevex.doubletap.shake.volume

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import app.adconfig.ViewIds
import com.calbevex.doubletap.shake.volume.services.DoubleTapLockService
import com.calbevex.doubletap.shake.volume.services.DoubleTapUnLockService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager

/** The gesture switches, shake sensitivity and the notification switch on the main screen, with ads off. */
@RunWith(RobolectricTestRunner::class)
class MainScreenSwitchesTest {
    /**
     * Preference keys for the double-tap screen-off and screen-on flags; the three keys after them
     * are the shake flags.
     */
    private val tap = "IS_TAP_SERVICE_ENABLED"
    private val unlock = "IS_UNLOCK_SERVICE_ENABLED"
    private val lock = "SHAKE_LOCK_STATUS"
    private val on = "SHAKE_SCREEN_ON_STATUS"
    private val lockOn = "SHAKE_LOCK_SCREEN_ON_STATUS"
    /**
     * Action of the intent sent to the lock service to stop it; the notification switch sends the
     * same action with a status extra.
     */
    private val stop = "com.calbevex.doubletap.shake.volume.stopforeground"
    /**
     * Wraps the application in its shadow on each access, so the records of started and stopped
     * services can be read and cleared.
     */
    private val app get() = shadowOf(TestSupport.app as android.app.Application)

    @Before fun setUp() = TestSupport.resetStatics()

    /**
     * Each key named here is stored as true before the activity is built, so the switches start
     * from that state.
     */
    private fun open(vararg stored: String): MainLandingPageActivity {
        stored.forEach { TestSupport.prefs().edit().putBoolean(it, true).commit() }
        val a = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get()
        app.clearStartedServices()
        return a
    }
    private fun Activity.sw(id: Int) = findViewById<SwitchCompat>(id)
    /**
     * Idles the main looper after the click so the work posted by the listener runs before the
     * test checks results.
     */
    private fun Activity.click(id: Int) { sw(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Reads each key with false as the default, so a key that was never written counts as false.
     */
    private fun flags(vararg keys: String) = keys.map { TestSupport.prefs().getBoolean(it, false) }
    /**
     * Casts the newest dialog and throws if it is not an AlertDialog.
     */
    private fun warning() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(button: Int) { warning().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Removes and returns the oldest recorded start intent, or null when none are left.
     */
    private fun nextStarted() = app.nextStartedService
    /**
     * Replaces the running-service list with exactly the given classes and clears the
     * started-service record, so the next click is judged only against this list.
     */
    private fun running(vararg services: Class<*>) {
        val am = TestSupport.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setServices(services.map { c ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(TestSupport.app, c) } })
        app.clearStartedServices()
    }

    @Test fun screenOffSwitchStoresTapFlagStartsAndStopsLockService() {
        TestSupport.grantAll()
        val a = open()
        a.click(ViewIds.screen_off_switch)
        assertEquals(listOf(true, false), flags(tap, unlock))
        assertEquals(DoubleTapLockService::class.java.name, nextStarted().component!!.className)
        // A freshly built screen reads the stored flag, so its switch starts checked.
        assertTrue(open().sw(ViewIds.screen_off_switch).isChecked)
        running(DoubleTapLockService::class.java)
        // Because the lock service is reported as running, this second click sends the stop action
        // instead of starting the service.
        a.click(ViewIds.screen_off_switch)
        assertEquals(listOf(false, false), flags(tap, unlock))
        assertEquals(stop, nextStarted().action)
        // Shake lock still needs the lock service: turning double tap off leaves it running.
        val b = open(tap, lock)
        b.click(ViewIds.screen_off_switch)
        assertEquals(listOf(false, true), flags(tap, lock))
        // Null means neither a start nor the stop action went out.
        assertNull(nextStarted())
    }

    @Test fun screenOnSwitchWarnsUntilNeverShowAgainThenStoresBothFlags() {
        TestSupport.grantAll()
        val a = open()
        a.click(ViewIds.screen_on_switch)
        assertTrue(warning().isShowing)
        // Cancelling the warning leaves the switch unchecked and stores neither flag.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(a.sw(ViewIds.screen_on_switch).isChecked)
        assertEquals(listOf(false, false), flags(tap, unlock))
        a.click(ViewIds.screen_on_switch)
        assertTrue(warning().isShowing)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(true, true), flags(tap, unlock))
        // Accepting the warning stores both flags and also checks the screen-off switch.
        assertTrue(a.sw(ViewIds.screen_on_switch).isChecked && a.sw(ViewIds.screen_off_switch).isChecked)
        running(DoubleTapUnLockService::class.java)
        a.click(ViewIds.screen_on_switch)
        assertEquals(listOf(true, false), flags(tap, unlock))
        // The unlock service is stopped through stopService, not through the stop action, and the
        // tap flag stays set.
        assertEquals(DoubleTapUnLockService::class.java.name, app.nextStoppedService.component!!.className)
        // The last warning is kept so the test can prove that a fresh screen turns the switch on
        // without showing a new dialog.
        val shown = warning()
        open().click(ViewIds.screen_on_switch)
        assertSame(shown, ShadowDialog.getLatestDialog())
        assertEquals(listOf(true, true), flags(tap, unlock))
    }

    @Test fun shakeSwitchStoresShakeLockAndOffClearsAllShakeFlags() {
        TestSupport.grantAll()
        val a = open()
        a.click(ViewIds.shake_switch)
        // Only SHAKE_LOCK_STATUS is set; the two other shake flags stay false.
        assertEquals(listOf(true, false, false), flags(lock, on, lockOn))
        assertEquals(DoubleTapLockService::class.java.name, nextStarted().component!!.className)
        // Shake lock-screen-on is turned on here so the off click below can be shown to clear it.
        a.click(ViewIds.shake_lock_on_switch)
        running(DoubleTapLockService::class.java)
        a.click(ViewIds.shake_switch)
        // Turning shake off clears all three shake flags and unchecks the lock-screen-on switch.
        assertEquals(listOf(false, false, false), flags(lock, on, lockOn))
        assertFalse(a.sw(ViewIds.shake_lock_on_switch).isChecked)
        assertEquals(stop, nextStarted().action)
    }

    @Test fun shakeOnSwitchAfterWarningStoresShakeScreenOn() {
        TestSupport.grantAll()
        // Cancelling its warning leaves double tap to screen on as it was.
        val b = open(tap, unlock)
        b.click(ViewIds.shake_on_switch)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(flags(unlock)[0] && b.sw(ViewIds.screen_on_switch).isChecked)
        assertFalse(b.sw(ViewIds.shake_on_switch).isChecked)
        // Clears every stored flag so the accept path starts from an empty store.
        TestSupport.prefs().edit().clear().commit()
        val a = open()
        a.click(ViewIds.shake_on_switch)
        press(DialogInterface.BUTTON_POSITIVE)
        // Accepting stores SHAKE_SCREEN_ON_STATUS and also turns on SHAKE_LOCK_STATUS, which
        // checks the main shake switch.
        assertEquals(listOf(true, true, false), flags(lock, on, lockOn))
        assertTrue(a.sw(ViewIds.shake_switch).isChecked && a.sw(ViewIds.shake_on_switch).isChecked)
        running(DoubleTapUnLockService::class.java)
        a.click(ViewIds.shake_on_switch)
        assertEquals(listOf(true, false), flags(lock, on))
        // Turning shake screen-on off keeps shake lock and stops the unlock service directly.
        assertEquals(DoubleTapUnLockService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test fun shakeLockOnSwitchStoresItsFlagAndClearsShakeScreenOn() {
        TestSupport.grantAll()
        val a = open(lock, on)
        // The screen is seeded with shake lock and shake screen-on; turning lock-screen-on on
        // clears shake screen-on and unchecks that switch.
        a.click(ViewIds.shake_lock_on_switch)
        assertEquals(listOf(true, false, true), flags(lock, on, lockOn))
        assertFalse(a.sw(ViewIds.shake_on_switch).isChecked)
        a.click(ViewIds.shake_lock_on_switch)
        assertEquals(listOf(true, false), flags(lock, lockOn))
        // Turning lock-screen-on off again keeps shake lock, so a fresh screen shows the main
        // shake switch checked.
        assertTrue(open().sw(ViewIds.shake_switch).isChecked)
    }

    @Test fun seekBarStoresSensitivityAndShowsStoredValue() {
        TestSupport.prefs().edit().putInt("SHAKE_SENTIVITY", 230).commit()
        val bar = open().findViewById<SeekBar>(ViewIds.seekBar)
        assertEquals(250, bar.max)
        // The bar shows the stored value minus 100. A stored 230 gives progress 130 out of a max
        // of 250, and moving the bar to 40 stores 140.
        assertEquals(130, bar.progress)
        bar.progress = 40
        assertEquals(140, TestSupport.prefs().getInt("SHAKE_SENTIVITY", 0))
    }

    @Test fun notificationSwitchStoresFlagAndForwardsToRunningLockService() {
        TestSupport.grantAll()
        val a = open(tap)
        // With only the tap flag seeded, the click stores DISPLAY_NOTIFICATION as false and sends
        // the stop action with a status of "false".
        a.click(ViewIds.ic_notification_switch)
        assertFalse(TestSupport.prefs().getBoolean("DISPLAY_NOTIFICATION", true))
        val sent = nextStarted()
        assertEquals(listOf(stop, "false"), listOf(sent.action, sent.getStringExtra("status")))
        // Turning double tap off clears the tap flag; after that, the notification switch only
        // stores its flag and sends nothing.
        a.click(ViewIds.screen_off_switch)
        app.clearStartedServices()
        a.click(ViewIds.ic_notification_switch)
        assertTrue(TestSupport.prefs().getBoolean("DISPLAY_NOTIFICATION", false))
        assertNull(nextStarted())
    }

    @Test fun missingPermissionOpensPermissionsScreenAndItsResultResets() {
        // Overlay and usage access are granted and accessibility is left off, so the shake switch
        // opens the permissions screen instead of turning on.
        ShadowSettings.setCanDrawOverlays(true)
        TestSupport.addUsageData()
        val a = open()
        a.click(ViewIds.shake_switch)
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(AppPermissionsRequestActivity::class.java.name, request.intent.component!!.className)
        assertEquals(100, request.requestCode)
        // A cancelled result unchecks the switch and leaves its flag false.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(a.sw(ViewIds.shake_switch).isChecked)
        assertEquals(listOf(false), flags(lock))
        // Granted there, the feature that asked for it is turned on.
        a.click(ViewIds.screen_off_switch)
        TestSupport.setAccessibility(true)
        // Accessibility is turned on before the OK result, so the result turns double tap on.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(flags(tap)[0] && a.sw(ViewIds.screen_off_switch).isChecked)
    }

    @Test fun eachResultCodeGoesOnWhenGrantedAndResetsOtherwise() {
        TestSupport.grantAll()
        val a = open(tap)
        for (code in listOf(100, 111, 222)) {
            // The tap flag is stored again each round because the cancelled result at the end of
            // the previous round cleared it.
            TestSupport.prefs().edit().putBoolean(tap, true).commit()
            // For every code, an OK result turns double tap on and starts the lock service.
            shadowOf(a).callOnActivityResult(code, Activity.RESULT_OK, null)
            assertTrue(flags(tap)[0] && a.sw(ViewIds.screen_off_switch).isChecked)
            assertEquals(DoubleTapLockService::class.java.name, nextStarted().component!!.className)
            if (code == 222) { // the usage-access screen comes back cancelled even after a grant
                shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, null)
                assertTrue(flags(tap)[0] && a.sw(ViewIds.screen_off_switch).isChecked)
                ShadowUsageStatsManager.reset()
            }
            // For code 100, accessibility is turned off so the cancelled result below finds a
            // permission missing; for 222, the usage data was reset just above.
            if (code == 100) TestSupport.setAccessibility(false)
            shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, null)
            // A cancelled result with a permission missing clears the flag and unchecks the
            // switch.
            assertFalse(flags(tap)[0] || a.sw(ViewIds.screen_off_switch).isChecked)
            TestSupport.setAccessibility(true)
        }
    }
}

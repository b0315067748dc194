/*
 * Tests the volume-key unlock feature. The landing-page switch writes VOLUME_LOCK_SCREEN_ON_STATUS
 * and starts VolumeUnLockServiceOld, whose captured intents are replayed through Robolectric's
 * service controller. After screen-off the service holds an active media session; a volume key
 * sent to it while the keyguard is locked must wake the device once and disable the keyguard.
 * Screen-on drops the session, and the flag, a volume_stop extra or the switch turned off makes
 * the service stop itself.
 */
package com.calbevex.doubletap.shake.volume

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import androidx.appcompat.widget.SwitchCompat
import app.adconfig.ViewIds
import app.screen.keyguard.VolumeUnlockHandler
import com.calbevex.doubletap.shake.volume.TestSupport.prefs
import com.calbevex.doubletap.shake.volume.services.VolumeUnLockServiceOld
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(RobolectricTestRunner::class)
class VolumeUnlockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keyguard get() = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    @Before
    fun setUp() = TestSupport.resetStatics()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Drains every pending started intent in order and keeps only those aimed at the volume
     * service; a later call therefore sees only newer starts.
     */
    private fun volumeServiceStarts() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == VolumeUnLockServiceOld::class.java.name }.toList()

    /** The activity manager lists the volume service as running. */
    private fun reportRunning() = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(
        listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, VolumeUnLockServiceOld::class.java) }))

    /** A volume key as the system hands it to the session that plays remotely. */
    private fun volumeKey(session: MediaSessionCompat, direction: Int) {
        // mCbStub is the framework session's callback stub; calling onAdjustVolume with caller
        // package android and the direction as its last argument reaches the session's volume
        // handling as a system key would.
        val callback = ReflectionHelpers.getField<Any>(session.mediaSession, "mCbStub")
        ReflectionHelpers.callInstanceMethod<Unit>(callback, "onAdjustVolume", from(String::class.java, "android"),
            from(Int::class.java, 0), from(Int::class.java, 1000), from(Int::class.java, direction))
        // Runs what the call posted to the main looper before the assertions read wake lock and
        // keyguard state.
        idle()
    }

    /** Woken once, the wake lock released straight away, and the keyguard off. */
    private fun wokenAndUnlocked() = ShadowPowerManager.getLatestWakeLock()?.let { !it.isHeld && shadowOf(it).timesHeld == 1 } == true &&
        !shadowOf(keyguard.newKeyguardLock("test")).isEnabled

    @Test
    fun volumeSwitchStartsTheServiceAndAVolumeKeyUnlocksWhileScreenOff() {
        val main = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get()
        val switch = main.findViewById<SwitchCompat>(ViewIds.volume_unlock_switch)
        switch.performClick()
        assertTrue(switch.isChecked)
        assertTrue(prefs().getBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", false))
        reportRunning()
        // first() takes the earliest service start made by the click; startCommand(0, 1) passes
        // flags 0 and start id 1.
        val svc = Robolectric.buildService(VolumeUnLockServiceOld::class.java, volumeServiceStarts().first())
            .create().startCommand(0, 1).get()
        // single() fails unless the foreground notification carries exactly one action.
        assertEquals("Lock", shadowOf(svc).lastForegroundNotification.actions.single().title)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle()
        val session = svc.mediaSession!!
        assertTrue(session.isActive)
        shadowOf(keyguard).setKeyguardLocked(true)
        // Direction 1 is one of the two values the handler test shows will wake.
        volumeKey(session, 1)
        assertTrue(wokenAndUnlocked())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle()
        // Screen-on releases the session, so the field reads null afterwards.
        assertNull(svc.mediaSession)
        // The next screen-off locks the phone again.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); idle()
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled)
    }

    @Test
    fun handlerWakesOnlyOnPlusOrMinusOneWhileLocked() {
        // The service is created but never started; only 1 or -1 with the keyguard locked wakes,
        // so 1 while unlocked and 0 or 2 while locked leave no wake lock.
        val handler = VolumeUnlockHandler(Robolectric.buildService(VolumeUnLockServiceOld::class.java).create().get())
        handler.onAdjustVolume(1) // keyguard not locked
        shadowOf(keyguard).setKeyguardLocked(true)
        handler.onAdjustVolume(0); handler.onAdjustVolume(2)
        assertNull(ShadowPowerManager.getLatestWakeLock())
        handler.onAdjustVolume(-1)
        assertTrue(wokenAndUnlocked())
    }

    @Test
    fun switchOffTheStopExtraOrTheFlagOffStopsTheService() {
        // Seeding the flag before setup makes the landing page start the service by itself,
        // exactly once, as single() requires.
        prefs().edit().putBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", true).commit()
        val main = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get()
        val service = Robolectric.buildService(VolumeUnLockServiceOld::class.java, volumeServiceStarts().single())
            .create().startCommand(0, 1)
        reportRunning()
        // Clicking the switch that is already on turns it off, clears the flag and starts the
        // service again; that intent is delivered as start id 2.
        main.findViewById<SwitchCompat>(ViewIds.volume_unlock_switch).performClick()
        assertFalse(prefs().getBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", true))
        service.withIntent(volumeServiceStarts().single()).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(service.get().screenReceiver)
        // Each alone stops it: the volume_stop extra with the flag on, and the flag off.
        fun stopsItself(intent: Intent) = Robolectric.buildService(VolumeUnLockServiceOld::class.java, intent)
            .create().startCommand(0, 1).get().let { shadowOf(it).isStoppedBySelf && it.screenReceiver == null }
        prefs().edit().putBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", true).commit()
        // Each check builds a fresh service, so it runs from onCreate against the flag as set just
        // before it.
        assertTrue(stopsItself(Intent(app, VolumeUnLockServiceOld::class.java).putExtra("volume_stop", true)))
        assertFalse(stopsItself(Intent(app, VolumeUnLockServiceOld::class.java)))
        prefs().edit().putBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", false).commit()
        assertTrue(stopsItself(Intent(app, VolumeUnLockServiceOld::class.java)))
    }
}

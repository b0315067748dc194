/*
 * Robolectric tests of the lock features: DoubleTapLockService's overlay, shake detection and
 * notification, ScreenBlank, the boot broadcast and AccessbilityTypingService. A lock is counted
 * as a GLOBAL_ACTION_LOCK_SCREEN global action recorded on the connected accessibility service.
 * Opening ScreenBlank shows up as the next started activity. setUp enables the tap service and
 * registers a home app so taps can count, and tearDown clears the accessibility service's static
 * instance so the next test finds none.
 */
package com.calbevex.doubletap.shake.volume

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityInteractionClient
import app.screen.shake.ShakeDetector
import com.calbevex.doubletap.shake.volume.TestSupport.app
import com.calbevex.doubletap.shake.volume.TestSupport.prefs
import com.calbevex.doubletap.shake.volume.services.DoubleTapLockService
import com.calbevex.doubletap.shake.volume.services.VolumeUnLockServiceOld
import com.calbevex.doubletap.shake.volume.utils.ScreenBlank
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class LockServiceTest {
    /**
     * Package that setUp registers as the home app; taps count while it is in front.
     */
    private val launcher = "com.example.launcher"
    /**
     * Action of the start intent that stops the lock service; tests expect it once accessibility
     * is off.
     */
    private val stop = "com.calbevex.doubletap.shake.volume.stopforeground"

    @Before
    fun setUp() {
        TestSupport.resetStatics()
        TestSupport.setAccessibility(true)
        prefs().edit().putBoolean("IS_TAP_SERVICE_ENABLED", true).commit()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Registers the launcher as resolving the home intent, which makes it the default home
        // app.
        shadowOf(app.packageManager).addResolveInfoForIntent(home,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = launcher; name = "Home" } })
    }

    /** The connected accessibility service outlives the test in the sandbox: let the next test find none. */
    @After
    fun tearDown() = ReflectionHelpers.setStaticField(AccessbilityTypingService::class.java, "instance", null)

    /** The accessibility service as the system connects it (Robolectric has no connection to hand it its info). */
    private fun connectAccessibility(): AccessbilityTypingService {
        val service = Robolectric.setupService(AccessbilityTypingService::class.java)
        val info = AccessibilityServiceInfo()
        // The proxy answers only getServiceInfo, with the info built above, and returns null for
        // every other call.
        val connection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAccessibilityServiceConnection::class.java))
            { _, m, _ -> if (m.name == "getServiceInfo") info else null } as IAccessibilityServiceConnection
        AccessibilityInteractionClient.addConnection(7, connection, false)
        // Registers the connection and sets the same id on the service, so its lookups reach the
        // proxy and onServiceConnected can read its info.
        ReflectionHelpers.setField(service, "mConnectionId", 7)
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Connecting stores the service as the static instance.
        assertSame(service, AccessbilityTypingService.instance)
        return service
    }

    /**
     * Counts the lock actions among the global actions the shadow recorded.
     */
    private fun locks(a11y: AccessbilityTypingService) = shadowOf(a11y).globalActionsPerformed.count { it == GLOBAL_ACTION_LOCK_SCREEN }
    /**
     * Creates the service and delivers one start command with start id 1.
     */
    private fun startLockService() = Robolectric.buildService(DoubleTapLockService::class.java).create().startCommand(0, 1)
    /**
     * Each tap is an ACTION_OUTSIDE touch dispatched to the overlay view.
     */
    private fun tap(svc: DoubleTapLockService) = svc.overlayView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Class name of the next activity the app started, or null; each call consumes one entry.
     */
    private fun nextActivity() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className
    private fun nextService() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

    /**
     * After addUsageData, records a MOVE_TO_FOREGROUND event for pkg msAgo milliseconds before
     * now, so usage stats show pkg as the app last moved to the front.
     */
    private fun inFront(pkg: String, msAgo: Long = 1000) {
        TestSupport.addUsageData()
        val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        shadowOf(usm).addEvent(pkg, System.currentTimeMillis() - msAgo, UsageEvents.Event.MOVE_TO_FOREGROUND)
    }

    @Test
    fun doubleTapOnOverlayLocksOrOpensScreenBlank() {
        val a11y = connectAccessibility()
        inFront(launcher)
        val controller = startLockService()
        val svc = controller.get()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(svc.windowManager)
        // Starting the service adds exactly one view, the overlay, to the window manager.
        assertEquals(listOf(svc.overlayView), wm.views)
        tap(svc); tap(svc)
        // Two quick taps lock once.
        assertEquals(1, locks(a11y))
        prefs().edit().putBoolean("IS_UNLOCK_SERVICE_ENABLED", true).commit()
        tap(svc); tap(svc)
        assertEquals(ScreenBlank::class.java.name, nextActivity())
        // With the unlock service flag on, the same double tap opens ScreenBlank instead, so the
        // lock count stays at 1.
        assertEquals(1, locks(a11y))
        controller.destroy()
        // Destroying the service removes the overlay.
        assertTrue(wm.views.isEmpty())
    }

    @Test
    fun onlyASecondTapWithin200MsLocks() {
        val a11y = connectAccessibility()
        inFront(launcher)
        val svc = startLockService().get()
        tap(svc); svc.lastTapTime -= 300; tap(svc) // 300 ms later: a new first tap
        assertEquals(0, locks(a11y))
        // The late tap was counted as a new first tap, so the next single tap completes a double
        // tap.
        assertEquals(1, svc.tapCount)
        tap(svc)
        assertEquals(1, locks(a11y))
        DoubleTapLockService.userPresent = true // typing: taps are ignored
        tap(svc); tap(svc)
        DoubleTapLockService.userPresent = false
        // With the tap service flag off, taps are ignored as well.
        prefs().edit().putBoolean("IS_TAP_SERVICE_ENABLED", false).commit()
        tap(svc); tap(svc)
        assertEquals(1, locks(a11y))
        // With the accessibility service off, a double tap resets the settings and stops the service.
        prefs().edit().putBoolean("IS_TAP_SERVICE_ENABLED", true).putBoolean("SHAKE_LOCK_STATUS", true).commit()
        TestSupport.setAccessibility(false)
        tap(svc); tap(svc)
        assertFalse(prefs().getBoolean("SHAKE_LOCK_STATUS", true))
        // The shake lock preference is cleared, and a start with the stop action is sent.
        assertEquals(stop, nextService().action)
    }

    @Test
    fun tapsCountOnlyWithALauncherThisAppOrScreenBlankInFront() {
        val svc = startLockService().get()
        // Resets the count and taps once; true when that tap was counted.
        fun counts(): Boolean { svc.tapCount = 0; tap(svc); return svc.tapCount == 1 }
        // Without usage access: the running task and the default home app.
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // Sets a single running task whose top activity belongs to pkg.
        fun top(pkg: String) = am.setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, "A") }))
        top(app.packageName); assertTrue(counts())
        top(launcher); assertTrue(counts())
        top("com.other"); assertFalse(counts())
        am.setTasks(emptyList()); assertFalse(counts())
        // While a ScreenBlank activity is current, taps count even with no running task.
        ScreenBlank.currentActivity = Activity(); assertTrue(counts())
        ScreenBlank.currentActivity = null
        // With usage access: the last app moved to the foreground.
        inFront(launcher, 2000); assertTrue(counts())
        // This event, 1000 ms ago, is newer than the launcher's at 2000 ms, so the other app is
        // taken as in front.
        inFront("com.other"); assertFalse(counts())
    }

    @Test
    fun shakeLocksOpensScreenBlankOrWakesTheLockedPhone() {
        val a11y = connectAccessibility()
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accelerometer)
        prefs().edit().putBoolean("SHAKE_LOCK_STATUS", true).putBoolean("SHAKE_LOCK_SCREEN_ON_STATUS", true).commit()
        val controller = startLockService()
        val detector = controller.get().shakeDetector!!
        var t = 0L
        fun shake() = repeat(4) {
            // Timestamps are in nanoseconds, so four samples span 300 ms, and x = 20 gives 400,
            // above the default sensitivity of 150.
            t += 100_000_000L
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(t).setValues(floatArrayOf(20f, 0f, 0f)).build())
        }
        shake()
        // With shake lock on, a shake locks once.
        assertEquals(1, locks(a11y))
        prefs().edit().putBoolean("SHAKE_SCREEN_ON_STATUS", true).commit()
        shake()
        // Adding the screen-on flag makes a shake open ScreenBlank instead.
        assertEquals(ScreenBlank::class.java.name, nextActivity())
        val km = app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        shadowOf(km).setKeyguardLocked(true)
        shake()
        // With the keyguard locked, a shake takes a wake lock once and releases it, disables the
        // keyguard and does not lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().let { !it.isHeld && shadowOf(it).timesHeld == 1 })
        assertFalse(shadowOf(km.newKeyguardLock("test")).isEnabled)
        assertEquals(1, locks(a11y))
        controller.destroy()
        // Destroying the service unregisters the detector from the sensor manager.
        assertFalse(shadowOf(sm).hasListener(detector))
    }

    @Test
    fun shakeNeedsAQuarterSecondWindowMostlyStrongSamplesAboveTheSensitivity() {
        var shakes = 0
        val listener = object : ShakeDetector.ShakeListener { override fun onShake() { shakes++ } }
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Sends one sample at ms milliseconds with only x set, so the squared magnitude is x².
        fun ShakeDetector.feed(ms: Long, x: Float) = onSensorChanged(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setTimestamp(ms * 1_000_000).setValues(floatArrayOf(x, 0f, 0f)).build())
        val d = ShakeDetector(listener, app)
        for (ms in 0L..200L step 50) d.feed(ms, 13f) // 169 > 150, but the window is under 250 ms
        assertEquals(0, shakes)
        d.feed(250, 13f)
        // The 250 ms sample widens the window to 250 ms with all five samples strong, so one shake
        // fires.
        assertEquals(1, shakes)
        d.feed(1000, 13f); d.feed(1100, 1f); d.feed(1200, 1f); d.feed(1300, 13f) // 2 of 4 strong
        assertEquals(1, shakes)
        d.feed(1400, 13f) // 3 of 5 = size/4 + size/2
        assertEquals(2, shakes)
        // Sensitivity is read from the SHAKE_SENTIVITY preference.
        prefs().edit().putInt("SHAKE_SENTIVITY", 350).commit()
        val e = ShakeDetector(listener, app)
        for (ms in 0L..300L step 100) e.feed(ms, 15f) // 225 is weak at 350
        assertEquals(2, shakes)
        prefs().edit().putInt("SHAKE_SENTIVITY", 200).commit()
        // The same detector uses the new value: 225 > 200 and the samples span 300 ms, so one more
        // shake fires.
        for (ms in 400L..700L step 100) e.feed(ms, 15f)
        assertEquals(3, shakes)
    }

    @Test
    fun notificationLockActionReachesNotificationLockService() {
        val a11y = connectAccessibility()
        val controller = startLockService()
        val n = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name) + " is running", n.extras.getString(Notification.EXTRA_TITLE))
        // Title is the app name plus " is running", with the text "Touch to open" and a single
        // action, "Lock".
        assertEquals("Touch to open", n.extras.getString(Notification.EXTRA_TEXT))
        val lock = n.actions.single()
        assertEquals("Lock", lock.title)
        lock.actionIntent.send(); idle()
        // Sending the action's PendingIntent and idling locks once.
        assertEquals(1, locks(a11y))
        prefs().edit().putBoolean("IS_UNLOCK_SERVICE_ENABLED", true).commit()
        lock.actionIntent.send(); idle()
        assertEquals(ScreenBlank::class.java.name, nextActivity())
        TestSupport.setAccessibility(false)
        lock.actionIntent.send(); idle()
        assertEquals(1, locks(a11y))
        // With accessibility off, the action does not lock, clears the unlock flag and sends the
        // stop start.
        assertFalse(prefs().getBoolean("IS_UNLOCK_SERVICE_ENABLED", true))
        val stopIntent = nextService()
        assertEquals(stop, stopIntent.action)
        controller.withIntent(stopIntent).startCommand(0, 2)
        // Delivering that stop intent as start id 2 makes the service stop itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun screenBlankClosesOnAQuickSecondTouchAndOnPause() {
        val controller = Robolectric.buildActivity(ScreenBlank::class.java).setup()
        val blank = controller.get()
        // Opening sets the window brightness to 0.
        assertEquals(0f, blank.window.attributes.screenBrightness)
        assertSame(blank, ScreenBlank.currentActivity)
        fun touch() = blank.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        touch(); blank.lastTouchTime -= 400; touch() // 400 ms apart
        assertFalse(blank.isFinishing)
        touch()
        // The third touch comes right after the second, so the screen closes.
        assertTrue(blank.isFinishing)
        val second = Robolectric.buildActivity(ScreenBlank::class.java).setup()
        second.pause()
        // Pausing alone finishes the screen.
        assertTrue(second.get().isFinishing)
        second.stop().destroy()
        // Once destroyed, no current activity is held.
        assertNull(ScreenBlank.currentActivity)
    }

    @Test
    fun bootStartsExactlyTheFlaggedServices() {
        prefs().edit().putBoolean("IS_UNLOCK_SERVICE_ENABLED", false).putBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        // The tap service flag from setUp starts the lock service first.
        assertEquals(DoubleTapLockService::class.java.name, nextService().component!!.className)
        assertEquals(VolumeUnLockServiceOld::class.java.name, nextService().component!!.className)
        // The volume flag starts VolumeUnLockServiceOld, the unlock flag being off, and no further
        // service is started.
        assertNull(nextService())
    }

    @Test
    fun accessibilityServiceMarksTypingAndClearsTheFlagsWhenDisabled() {
        val a11y = connectAccessibility()
        a11y.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED))
        assertTrue(DoubleTapLockService.userPresent)
        a11y.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED))
        // Text change and selection change events both mark the user as typing.
        assertTrue(DoubleTapLockService.userPresent)
        a11y.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED))
        // A click event clears the typing mark.
        assertFalse(DoubleTapLockService.userPresent)
        // While accessibility stays on, events start no service.
        assertNull(nextService())
        TestSupport.setAccessibility(false)
        prefs().edit().putBoolean("IS_UNLOCK_SERVICE_ENABLED", true).commit()
        a11y.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED))
        assertFalse(prefs().getBoolean("IS_TAP_SERVICE_ENABLED", true))
        assertFalse(prefs().getBoolean("IS_UNLOCK_SERVICE_ENABLED", true))
        // Once accessibility is off, the next event clears the tap and unlock flags and sends the
        // stop action.
        assertEquals(stop, nextService().action)
    }
}

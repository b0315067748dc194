/*
 * Checks the launch path: after one second of main-looper time, the splash activity has started
 * MainLandingPageActivity, and that same intent then brings the landing page through setup.
 */
package com.calbevex.doubletap.shake.volume

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherActivityLeadsToMainScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs delayed posts due within one second; if the splash had started nothing by then,
        // next would be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainLandingPageActivity::class.java.name, next.component!!.className)
        Robolectric.buildActivity(MainLandingPageActivity::class.java, next).setup()
    }
}

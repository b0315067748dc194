/*
 * Checks the lock shortcut from both ends under Robolectric. Tapping the shortcut row on the main
 * screen sends a "lockshortcut" broadcast and pins one shortcut that launches
 * LockShortCutActivity. Opening that activity while the accessibility service is present performs
 * the lock-screen global action and then finishes. TestSupport resets static state before each
 * test.
 */
package com.calbevex.doubletap.shake.volume

import android.accessibilityservice.AccessibilityService
import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockShortcutTest {
    @Before
    fun setUp() = TestSupport.resetStatics()

    @Test
    fun shortcutRowPinsLockShortcut() {
        val main = Robolectric.buildActivity(MainLandingPageActivity::class.java).setup().get()
        main.findViewById<View>(R.id.rel_shortcut).performClick()
        // Runs the work the click queued on the main looper, so the broadcast and the pin request
        // are recorded before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(main).broadcastIntents.any { it.action == "lockshortcut" })
        // single() fails the test if the click pinned no shortcut or more than one.
        val pinned = main.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("1001", pinned.id)
        assertEquals(main.getString(R.string.short_cut_label_off), pinned.shortLabel)
        assertEquals(LockShortCutActivity::class.java.name, pinned.intent!!.component!!.className)
    }

    @Test
    fun shortcutActivityLocksAndFinishes() {
        TestSupport.setAccessibility(true)
        val service = Robolectric.setupService(AccessbilityTypingService::class.java)
        // onServiceConnected needs a system connection for serviceInfo; set the instance it stores.
        setInstance(service)
        val shortcut = Robolectric.buildActivity(LockShortCutActivity::class.java).setup().get()
        // The static instance is cleared as soon as the activity is built, so it does not carry
        // over into later tests.
        setInstance(null)
        // The list holds only the lock action, so the activity asked the service for nothing else.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
        assertTrue(shortcut.isFinishing)
    }

    private fun setInstance(service: AccessbilityTypingService?) {
        // Writes the private static field named instance on the service class through reflection;
        // passing null clears it.
        AccessbilityTypingService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, service)
    }
}

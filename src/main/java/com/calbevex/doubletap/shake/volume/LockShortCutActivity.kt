package com.calbevex.doubletap.shake.volume

import android.app.Activity
import android.os.Bundle
import com.calbevex.doubletap.shake.volume.services.NotificationLockService

/**
 * Target of the pinned lock shortcut: locks the screen the way the notification's Lock action
 * does, then finishes.
 */
class LockShortCutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationLockService().lockScreen(this)
        finish()
    }
}

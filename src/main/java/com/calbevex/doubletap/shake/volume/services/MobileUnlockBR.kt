/*
 * Sets DoubleTapLockService.userPresent to false on ACTION_USER_PRESENT; the service registers an
 * anonymous subclass of this receiver at runtime.
 */
package com.calbevex.doubletap.shake.volume.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class MobileUnlockBR : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_USER_PRESENT) {
            DoubleTapLockService.userPresent = false
        }
    }
}

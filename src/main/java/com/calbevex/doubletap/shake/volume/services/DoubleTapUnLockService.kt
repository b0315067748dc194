package com.calbevex.doubletap.shake.volume.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Companion of the double tap to screen on feature; serviceRunning is true from onCreate until
 * onDestroy.
 */
class DoubleTapUnLockService : Service() {

    companion object {
        @Volatile
        var serviceRunning: Boolean = false
    }

    override fun onCreate() {
        super.onCreate()
        serviceRunning = true
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceRunning = false
    }

    override fun onBind(intent: Intent): IBinder? = null
}

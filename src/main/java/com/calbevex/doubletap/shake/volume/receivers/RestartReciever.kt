/*
 * Restarts the app's background services when a broadcast arrives. Each of the three preference
 * flags in DoubleTapScreenOnAndOff_Appz controls one service, and a flag that is missing counts as
 * disabled.
 */
package com.calbevex.doubletap.shake.volume.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.calbevex.doubletap.shake.volume.services.DoubleTapLockService
import com.calbevex.doubletap.shake.volume.services.DoubleTapUnLockService
import com.calbevex.doubletap.shake.volume.services.VolumeUnLockServiceOld

class RestartReciever : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        /** start each service whose enabled flag is stored
         * in the shared preferences. */
        try {
            // Each flag is read separately, so any combination of the three services can be
            // started.
            if (context.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                    .getBoolean("IS_TAP_SERVICE_ENABLED", false)) {
                context.startService(Intent(context, DoubleTapLockService::class.java))
            }

            if (context.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                    .getBoolean("IS_UNLOCK_SERVICE_ENABLED", false)) {
                context.startService(Intent(context, DoubleTapUnLockService::class.java))
            }

            if (context.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)
                    .getBoolean("VOLUME_LOCK_SCREEN_ON_STATUS", false)) {
                context.startService(Intent(context, VolumeUnLockServiceOld::class.java))
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }
}

package app.screen.keyguard

import android.app.KeyguardManager
import android.os.PowerManager
import androidx.media.VolumeProviderCompat
import com.calbevex.doubletap.shake.volume.services.VolumeUnLockServiceOld

class VolumeUnlockHandler(private val service: VolumeUnLockServiceOld) :
    VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 50) {

    override fun onAdjustVolume(amount: Int) {
        // Only proceed if keyguard is locked and a volume key was pressed
        if (VolumeUnLockServiceOld.isKeyguardLocked(service, service) && (amount == -1 || amount == 1)) {

            // Get KeyguardManager and lock
            val keyguardManager = service.getSystemService("keyguard") as KeyguardManager
            val keyguardLock = keyguardManager.newKeyguardLock("keyguard")

            // Create a wake lock that wakes the screen
            val powerManager = service.getSystemService("power") as PowerManager
            val wakeLock = powerManager.newWakeLock(
                PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.FULL_WAKE_LOCK,
                "VolumeUnLockServiceOld"
            )

            // Disable keyguard (unlock) until the next screen-off, and wake the screen: the release
            // right after leaves it to its usual timeout
            keyguardLock.disableKeyguard()
            service.keyguardLock = keyguardLock
            wakeLock.acquire()
            wakeLock.release()
        }
    }
}

/*
 * Receives a broadcast carrying a fixed action and locks the screen by one of three routes. On
 * Android P and later it first checks that the app's accessibility service is listed as enabled in
 * secure settings. If it is not, it resets the shake settings, asks DoubleTapLockService to leave
 * the foreground with an extra naming permissions, and does not lock. Otherwise a stored
 * preference chooses between opening ScreenBlank and calling the accessibility lock action. The
 * device admin lockNow runs instead of the accessibility action below P, or when that call throws.
 */
package com.calbevex.doubletap.shake.volume.services

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import app.screen.shake.ShakePreferences
import com.calbevex.doubletap.shake.volume.AccessbilityTypingService
import com.calbevex.doubletap.shake.volume.utils.ScreenBlank

class NotificationLockService : BroadcastReceiver() {

    /**
     * Set only in the device admin fallback of lockScreen, and this class does not read them
     * afterwards.
     */
    var devicePolicyManager: DevicePolicyManager? = null
    var adminComponent: ComponentName? = null

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // The constant comes first so that a null action compares false. Any exception while
            // locking is caught and logged, so the receiver still returns normally.
            if ("www.doubletap.com" == intent.action) {
                Log.v("sample_test_double_tap", " Service")
                lockScreen(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun lockScreen(context: Context) {

        // GLOBAL_ACTION_LOCK_SCREEN exists only from API 28, so the accessibility check is done
        // only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // check if the accessibility service is enabled.
            val accessibilityEnabled = checkAccessibilityPermission(context)
            if (!accessibilityEnabled) {
                ShakePreferences.resetShakeSettings(context)
                val intent = Intent(
                    context,
                    DoubleTapLockService::class.java
                ).apply { action = "com.calbevex.doubletap.shake.volume.stopforeground" }.also {
                    it.putExtra("open", "permissions")
                }
                context.startService(intent)

                return
            }
        }
        val mSharedPref = context.getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE)

        // When true, ScreenBlank handles the lock. NEW_TASK is required because a receiver's
        // context is not an activity.
        if (mSharedPref.getBoolean("IS_UNLOCK_SERVICE_ENABLED", false)) {
            Intent(context, ScreenBlank::class.java).run {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // If instance is null, the safe call skips the action but the return still
                    // runs. On P and later the device admin path is reached only when
                    // performGlobalAction throws.
                    AccessbilityTypingService.instance?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }

            // Fall back to the device admin lock
            try {
                devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                adminComponent = ComponentName(context, SelfAdminReceiver::class.java)
                // lockNow is called only while SelfAdminReceiver is an active admin. After
                // locking, DoubleTapUnLockService is stopped.
                if (devicePolicyManager!!.isAdminActive(adminComponent!!)) {
                    (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).lockNow()
                    context.stopService(Intent(context, DoubleTapUnLockService::class.java))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true only if ACCESSIBILITY_ENABLED is 1 and the colon-separated enabled list holds
     * "<package>/…AccessbilityTypingService", compared ignoring case. For example,
     * "p/…AccessbilityTypingService:q/Other" splits into two entries, and the first one matches
     * for package p.
     */
    private fun checkAccessibilityPermission(context: Context): Boolean {
        var accessibilityEnabled: Int = 0
        val service = context.packageName + "/com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
        try {
            // A missing setting leaves the value at 0, so the result is false.
            accessibilityEnabled = Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
        }
        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')

        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue)
                while (mStringColonSplitter.hasNext()) {
                    val accessibilityService = mStringColonSplitter.next()
                    if (accessibilityService.equals(service, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    companion object {

        /**
         * Builds an explicit intent to this receiver with the action onReceive tests. The "from"
         * and notification id extras are attached, but onReceive does not read them.
         */
        fun createNotificationIntent(context: Context, notificationId: Int): Intent {
            val broadcastIntent = Intent(context, NotificationLockService::class.java)
            broadcastIntent.action = "www.doubletap.com"
            broadcastIntent.putExtra("from", "notification")
            broadcastIntent.putExtra("key_noticiation_id", notificationId)
            return broadcastIntent
        }
    }
}

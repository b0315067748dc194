/*
 * Keeps an accessibility service that sets DoubleTapLockService.userPresent to true on text edits
 * and to false on other delivered events except selection changes. After every event or interrupt,
 * it checks whether the system still lists this service as enabled. When the service is not
 * listed, two flags in the shared preferences file are set to false, and DoubleTapLockService is
 * started with a stop action and an extra set to permissions. onServiceConnected narrows which
 * event types are delivered, sets the service flags and publishes the running instance through the
 * companion object.
 */
package com.calbevex.doubletap.shake.volume

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent
import com.calbevex.doubletap.shake.volume.services.DoubleTapLockService

class AccessbilityTypingService : AccessibilityService() {

    /**
     * Does nothing below Android P. Otherwise it reads the global accessibility switch, then walks
     * the colon-separated list of enabled service components.
     */
    fun verifyServiceEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val service: String =
                packageName + "/com.calbevex.doubletap.shake.volume.AccessbilityTypingService"
            val settingValue = try {
                Settings.Secure.getInt(
                    contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED
                )
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                // A missing setting counts as off, so the list is never read and the service is
                // treated as not enabled.
                0
            }
            val stringColonSplitter = TextUtils.SimpleStringSplitter(':')
            var serviceEnabled = false
            if (settingValue == 1) {
                val settingString = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                // A null list leaves serviceEnabled false, which leads to the same shutdown path
                // as a disabled switch.
                if (settingString != null) {
                    stringColonSplitter.setString(settingString)
                    while (stringColonSplitter.hasNext()) {
                        val accessibilityService = stringColonSplitter.next()
                        if (accessibilityService.equals(service, ignoreCase = true)) {
                            serviceEnabled = true
                            break
                        }
                    }
                }
            }
            if (!serviceEnabled) {
                val editor : SharedPreferences.Editor =
                    getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor.putBoolean(
                    "IS_UNLOCK_SERVICE_ENABLED",
                    false
                )
                // commit writes synchronously, so this flag is stored before the second edit and
                // before the intent is sent.
                editor.commit() // commit changes
                val editor2 : SharedPreferences.Editor =
                    getSharedPreferences("DoubleTapScreenOnAndOff_Appz", Context.MODE_PRIVATE).edit()
                editor2.putBoolean(
                    "IS_TAP_SERVICE_ENABLED",
                    false
                )
                editor2.commit() // commit changes

                //stop service
                val stopIntent = Intent(
                    this@AccessbilityTypingService,
                    DoubleTapLockService::class.java
                )
                // The service is reached through startService with this action rather than stopped
                // directly, so DoubleTapLockService handles its own shutdown.
                stopIntent.action = "com.calbevex.doubletap.shake.volume.stopforeground"
                stopIntent.putExtra("open", "permissions")

                startService(stopIntent)
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType ==
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
        ) {
            // A text change is taken as a sign that someone is using the device, while clicks and
            // focus events clear the flag.
            DoubleTapLockService.userPresent = true
        } else if (event.eventType ==
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED
        ) {
            // Selection changes leave the flag unchanged
        } else {
            DoubleTapLockService.userPresent = false
        }
        // Because the check runs on every delivered event, a service turned off in settings is
        // noticed on the next event.
        verifyServiceEnabled()
    }

    override fun onInterrupt() {
        verifyServiceEnabled()
    }

    @SuppressLint("NewApi")
    override fun onServiceConnected() {
        super.onServiceConnected()
        // Set the type of events that this service wants to listen to.  Others
        // aren't passed to this service.
        val info = serviceInfo
        // Only these four types arrive, so the final else branch above only ever sees clicks and
        // focus changes.
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED or
                AccessibilityEvent.TYPE_VIEW_FOCUSED or
                AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED or
                AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        // instance stays null until the system connects the service, so readers of it must handle
        // null.
        instance = this
        serviceInfo = info
    }

    companion object {
        /**
         * Callers outside the class can read this field but not assign it.
         */
        var instance: AccessbilityTypingService? = null
            private set
    }
}

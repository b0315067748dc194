/*
 * Device admin receiver whose component lockScreen must find active before calling lockNow. Its
 * enable and disable callbacks do nothing.
 */
package com.calbevex.doubletap.shake.volume.services

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

class SelfAdminReceiver : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {

    }

    override fun onDisabled(context: Context, intent: Intent) {

    }

}

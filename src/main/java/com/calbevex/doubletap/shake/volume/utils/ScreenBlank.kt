/*
 * Shows a black full-screen activity at zero brightness that keeps the screen on and closes on a
 * double tap. onCreate hides the system bars, replaces the window parameters and creates a wake
 * lock without acquiring it. onResume publishes the instance in currentActivity, and onDestroy
 * clears it. Any pause finishes the activity.
 */
package com.calbevex.doubletap.shake.volume.utils

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.PowerManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.screen.shake.applyImmersiveMode
import com.calbevex.doubletap.shake.volume.MainLandingPageActivity

class ScreenBlank : Activity(), View.OnTouchListener {

    /**
     * Time in ms of the last touch event that did not close the screen; 0 means none.
     */
    var lastTouchTime: Long = 0
    var powerManager: PowerManager? = null
    var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // The new visibility is passed to applyImmersiveMode each time the system changes the
        // bars.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            applyImmersiveMode(this, visibility)
        }
        window.decorView.setOnTouchListener(this)

        val changeAttr = window.attributes
        changeAttr.screenBrightness = 0f

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        val mainPageIntent = Intent(this, MainLandingPageActivity::class.java)

        try {
            // These assignments replace the type set above. If any of them throws, the landing
            // page starts and this activity finishes, but params is still applied below.
            params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            params.screenBrightness = 0f
            params.alpha = 1f
            params.flags =
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            params.format = PixelFormat.RGB_565
        }catch (e: Exception){
            startActivity(mainPageIntent)
            finish()
            e.printStackTrace()
        }
        // Replaces all window attributes with params, including the brightness set on changeAttr.
        window.attributes = params
        powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // The lock is only created here; it is acquired and released in onDestroy.
        wakeLock = powerManager!!.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "WakeLock"
        )
    }

    override fun onDestroy() {
        currentActivity = null
        if (wakeLock != null) {
            // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on, and releasing with
            // ON_AFTER_RELEASE keeps it lit for a while, so closing the black screen leaves the
            // display on.
            wakeLock!!.acquire()
            wakeLock!!.release()
            currentActivity = null
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Switching away ends the blank screen instead of leaving it in the back stack.
        finish()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        currentActivity = this
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val action = motionEvent.action
        // a second touch within 300 ms closes the screen
        if (action == MotionEvent.ACTION_DOWN && System.currentTimeMillis() - lastTouchTime <= 300) {
            lastTouchTime = 0
            finish()
        } else {
            lastTouchTime = System.currentTimeMillis()
        }
        // Every touch is consumed.
        return true
    }

    companion object {
        /**
         * Set in onResume and cleared in onDestroy; null while no instance is resumed.
         */
        var currentActivity: Activity? = null
    }
}

package app.screen.shake

import android.app.Activity
import android.view.View

/**
 * Enables immersive sticky mode by hiding the navigation bar, unless the
 * fullscreen bit (4) is set in [visibility].
 * The user can still swipe to show it temporarily.
 */
fun applyImmersiveMode(activity: Activity, visibility: Int) {
    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        activity.window.decorView.systemUiVisibility = flags
    }
}

/*
 * Adapts the activity into a Boolean callback that forwards each value to its loading-visibility
 * setter.
 */
package app.adconfig

import com.calbevex.doubletap.shake.volume.MainLandingPageActivity

internal class BooleanSwitchLambda(
    private val activity: MainLandingPageActivity
) : (Boolean) -> Unit {
    override fun invoke(isVisible: Boolean) {
        activity.setLoadingVisible(isVisible)
    }
}

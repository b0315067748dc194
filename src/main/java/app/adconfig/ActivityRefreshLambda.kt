/*
 * Adapts the activity into a no-argument callback that applies its pending action.
 */
package app.adconfig

import com.calbevex.doubletap.shake.volume.MainLandingPageActivity

internal class ActivityRefreshLambda(
    private val activity: MainLandingPageActivity
) : () -> Unit {
    override fun invoke() {
        activity.applyPendingAction()
    }
}

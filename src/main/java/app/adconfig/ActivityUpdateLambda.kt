package app.adconfig

import com.calbevex.doubletap.shake.volume.MainLandingPageActivity

internal class ActivityUpdateLambda(
    private val activity: MainLandingPageActivity
) : () -> Unit {
    override fun invoke() {
        activity.applyPendingAction()
    }
}

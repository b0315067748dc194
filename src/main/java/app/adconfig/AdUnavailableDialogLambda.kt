package app.adconfig

import android.os.Bundle
import app.dialog.CommonDialogFragment
import app.dialog.DialogBinder
import com.calbevex.doubletap.shake.volume.MainLandingPageActivity
import com.calbevex.doubletap.shake.volume.R
import common.utils.AppUtils

internal class AdUnavailableDialogLambda(
    private val activity: MainLandingPageActivity
) : () -> Unit {

    override fun invoke() {
        // When the check passes, run the pending action directly.
        if (AppUtils.isNetworkAvailable(activity)) {
            activity.applyPendingAction()
            return
        }

        // Otherwise, show a dialog informing the user that ads are not available.
        val header = activity.getString(R.string.ad_header)
        val manager = activity.supportFragmentManager
        val buttonText = activity.getString(R.string.watch_later)
        val message = "Please check your internet connection and try again later. No ads are available currently."

        val transaction = manager.beginTransaction()

        // Create bundle for fragment arguments (empty here)
        val bundle = Bundle()
        val dialog = CommonDialogFragment().apply {
            arguments = bundle
            listener = DialogBinder(
                dialog = this,
                header = header,
                ctaText = buttonText,
                subHeader = message
            )
            isCancelable = true
        }

        // Add the dialog to the transaction and commit it
        dialog.show(transaction, CommonDialogFragment::class.java.simpleName)
    }
}

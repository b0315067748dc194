/*
 * Binds a single-button variant of CommonDialogFragment. bindViews hides the close icon, the
 * negative button and the image, and sets the header, button label and sub header given at
 * construction. Both onDismiss and onSuccess only dismiss the dialog, so the positive button
 * simply closes it.
 */
package app.dialog

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.ads.R

class DialogBinder(private val dialog: CommonDialogFragment,
                   private val header: String,
                   private val ctaText: String,
                   private val subHeader: String) : CommonDialogFragment.DialogActionListener {
    override fun onDismiss() {
        dialog.dismiss()
    }

    /**
     * Must run from onViewCreated or later; before the view exists, every lookup returns null and
     * the texts stay unset.
     */
    override fun bindViews() {
        dialog.view
            ?.findViewById<AppCompatImageView>(R.id.img_dialog_dismiss)?.apply {
                visibility = View.GONE
            }
        dialog.view?.findViewById<AppCompatTextView>(R.id.dialog_header)?.apply {
            text = header
        }

        dialog.view?.findViewById<AppCompatTextView>(R.id.btn_negative_dialog)
            ?.apply {
               visibility = View.GONE
            }

        dialog.view?.findViewById<AppCompatTextView>(R.id.btn_positive_dialog)
            ?.apply {
                text = ctaText
            }

        dialog.setSubHeader(subHeader)
        dialog.view?.findViewById<AppCompatImageView>(R.id.img_no_access)?.apply {
            visibility = View.GONE
        }
    }

    override fun onSuccess() {
        dialog.dismiss()
    }
}

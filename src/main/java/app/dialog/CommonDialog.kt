/*
 * Shows a confirmation dialog built on CommonDialogFragment, with a header, a message, and a
 * positive and a negative button. The function creates the fragment, attaches an anonymous
 * DialogActionListener and commits it through the given FragmentManager. The fragment calls
 * bindViews from onViewCreated, which fills in the texts and hides the close icon and the image.
 * The negative button closes the dialog, and the positive button leads to successBlock.
 */
package app.dialog

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.ads.R

/**
 * Shows a CommonDialogFragment with header, message and both buttons; successBlock runs on positive
 * click.
 */
fun showCommonDialog(
    msg: String, headerMsg: String,
    supportFragmentManager: FragmentManager,
    positiveCta: String,
    negativeCta : String,
    successBlock: () -> Unit
) {

    // DialogFragment.show adds the fragment to this transaction and commits it, so nothing else
    // commits it here.
    var fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()

    val bundle = Bundle()
    val fragment = CommonDialogFragment()
    fragment.arguments = bundle

    val listener = object : CommonDialogFragment.DialogActionListener {
        override fun onDismiss() {
            fragment.dismiss()
        }

        // Runs from the fragment's onViewCreated, when fragment.view already holds the inflated
        // layout, so these lookups find their views.
        override fun bindViews() {
            fragment.view
                ?.findViewById<AppCompatImageView>(R.id.img_dialog_dismiss)?.apply {
                visibility = View.GONE
            }
            fragment.view?.findViewById<AppCompatTextView>(R.id.dialog_header)?.apply {
                text = headerMsg
            }

            // The negative button is made visible and labelled here, unlike DialogBinder, which
            // hides it.
            fragment.view?.findViewById<AppCompatTextView>(R.id.btn_negative_dialog)
                ?.apply {
                    visibility = View.VISIBLE
                }
            fragment.view?.findViewById<AppCompatTextView>(R.id.btn_negative_dialog)
                ?.apply {
                    text = negativeCta
                }

            fragment.view?.findViewById<AppCompatTextView>(R.id.btn_positive_dialog)
                ?.apply {
                    text = positiveCta
                }

            fragment.setSubHeader(msg)
            fragment.view?.findViewById<AppCompatImageView>(R.id.img_no_access)?.apply {
                visibility = View.GONE
            }
        }

        // successBlock runs before this dismiss call.
        override fun onSuccess() {
            successBlock()
            fragment.dismiss()
        }
    }
    // Must be set before the view is created, because onViewCreated reads the listener once to
    // call bindViews.
    fragment.listener = listener

    // Back press or outside touch closes the dialog without calling onDismiss or successBlock.
    fragment.isCancelable = true
    //    show dialog
    fragment.show(fragmentTransaction, CommonDialogFragment::class.java.simpleName)
}

/*
 * Hosts the dialog_common layout in a dialog whose width comes from ScreenWidthDialog. The caller
 * supplies a DialogActionListener before the view exists. onViewCreated first lets that listener
 * fill in texts and visibility through bindViews, then wires the close icon and the negative and
 * positive buttons to it. Without a listener, every click just dismisses the dialog.
 */
package app.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.ads.R

class CommonDialogFragment() : ScreenWidthDialog() {

    interface DialogActionListener {
        fun onDismiss()
        fun bindViews()
        fun onSuccess()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_common, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * super.onStart sizes the window first, and then the window background is replaced with
     * R.drawable.transparent.
     */
    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.setBackgroundDrawableResource(R.drawable.transparent)
        }
    }

    /**
     * Held only in this field, not in the arguments bundle, so an instance recreated by the
     * FragmentManager starts with it null.
     */
    var listener: DialogActionListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listener?.bindViews()

        view.findViewById<AppCompatImageView>(R.id.img_dialog_dismiss)?.setOnClickListener {
            onDismissClicked(it)
        }
        view.findViewById<AppCompatTextView>(R.id.btn_negative_dialog)?.setOnClickListener {
            onNegativeClicked(it)
        }
        view.findViewById<AppCompatTextView>(R.id.btn_positive_dialog)?.setOnClickListener {
            onPositiveClicked(it)
        }
    }

    /**
     * Works only once the view exists; before that, both lookups return null and nothing changes.
     * Gravity defaults to Gravity.LEFT.
     */
    fun setSubHeader(subHeader: String, gravity: Int = Gravity.LEFT) {
        view?.findViewById<AppCompatTextView>(R.id.txt_description)?.apply {
            text = subHeader
        }

        view?.findViewById<AppCompatTextView>(R.id.txt_description)?.apply {
            this.gravity = gravity
        }
    }

    /**
     * onDismiss returns Unit, never null, so the elvis fallback runs only when no listener is set.
     */
    fun onDismissClicked(view: View) {
        listener?.onDismiss() ?: kotlin.run {
            dismiss()
        }
    }

    fun onNegativeClicked(view: View) {
        listener?.onDismiss() ?: kotlin.run {
            dismiss()
        }
    }

    /**
     * dismiss() is requested before the listener runs, so in showCommonDialog successBlock runs
     * after this call; onSuccess is skipped when the fragment has no activity.
     */
    fun onPositiveClicked(view: View) {
        dismiss()
        activity?.apply {
            listener?.onSuccess() ?: kotlin.run {
                dismiss()
            }
        }
    }
}

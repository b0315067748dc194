/*
 * Base dialog fragment that drops the title bar and, on each start, sizes its window to 90% of the
 * display width with a wrapped height.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment

abstract class ScreenWidthDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // requestFeature has to be called before content is added to the window, which is why it
        // happens while the dialog is being created.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay
            .getMetrics(displayMetrics)
        val width: Int
        // For a display 1080 pixels wide: 1080 * 0.9 = 972 pixels, truncated by toInt().
        width = (displayMetrics.widthPixels * 0.9f).toInt()

        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window!!.setLayout(width, height)
    }
}

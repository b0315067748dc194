package app.dialog

import com.evbelor.ads.library.core.BorderedConstraintLayout

/**
 * Wraps refreshBackground for one layout as a () -> Unit callback.
 */
class LayoutInvalidateAction(private val layout: BorderedConstraintLayout) : () -> Unit {
    override fun invoke() {
        BorderedConstraintLayout.refreshBackground(layout)
    }
}

package app.dialog

import android.view.View
import kotlin.reflect.KProperty

/**
 * Property delegate; reads return the stored value without side effects.
 */
class ViewBoundProperty<T>(
    private val view: View,
    var value: T,
    private val onValueChanged: () -> Unit
) {
    operator fun getValue(
        ref: Any,
        property: KProperty<*>
    ): T {
        return value
    }

    // Stores the new value, notifies the callback and redraws the view
    operator fun setValue(
        ref: Any,
        property: KProperty<*>,
        value: T
    ) {
        this.value = value
        // Runs after the new value is stored, so onValueChanged sees it.
        onValueChanged()
        view.invalidate()
    }
}

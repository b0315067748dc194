/*
 * Shared no-argument function object; calling it does nothing at all.
 */
package com.calbevex.doubletap.shake.volume

object UnitProvider: () -> Unit {
    // No-op callback.
    override fun invoke() {
    }
}

/*
 * Unregisters the given key event dispatcher from its focus manager when the owning Compose effect
 * is disposed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

private class KeyDispatcherDisposable(
    private val kfm: KeyboardFocusManager,
    private val d: KeyEventDispatcher,
) : DisposableEffectResult {
    override fun dispose() {
        kfm.removeKeyEventDispatcher(d)
    }
}

/*
 * Implements DisposableEffectResult so that, on dispose, the global Shortcuts handler goes back to
 * the one saved when this handler was installed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.KeyEvent

/** Öncekini geri yükleyen küçük sarmalayıcı. */
class RestoreShortcutHandler(
    private val handler: (KeyEvent) -> Boolean,
    private val prev: ((KeyEvent) -> Boolean)?,
) : DisposableEffectResult {
    override fun dispose() {
        // This is an identity check. If a newer handler has replaced this one, that newer handler
        // is left in place.
        if (Shortcuts.handler === handler) Shortcuts.handler = prev
    }
}

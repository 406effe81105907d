/*
 * On dispose, puts prev back into Shortcuts.handler only while it still holds this same h, so
 * newer handlers survive.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.KeyEvent

class ShortcutDisposable(private val h: (KeyEvent) -> Boolean, private val prev: ((KeyEvent) -> Boolean)?)
    : DisposableEffectResult {
    override fun dispose() {
        if (Shortcuts.handler === h) Shortcuts.handler = prev
    }
}

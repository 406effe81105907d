/*
 * On disposal, restores the previous shortcut handler, but only if this handler is still the
 * installed one.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.KeyEvent

class ShortcutRestore
    (private val h: (KeyEvent) -> Boolean, private val prev: (KeyEvent) -> Boolean)
    : DisposableEffectResult {
    override fun dispose() {
        if (Shortcuts.handler === h) Shortcuts.handler = prev
    }
}

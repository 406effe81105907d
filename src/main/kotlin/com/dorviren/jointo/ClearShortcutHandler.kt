package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

// Clears the global shortcut handler when the screen leaves composition, unless another handler replaced it.
internal class ClearShortcutHandler(private val h: Function1<*, *>) : DisposableEffectResult {
    override fun dispose() {
        // Reference check, so a handler installed by a newer screen is left in place.
        if (Shortcuts.handler === h) Shortcuts.handler = null
    }
}

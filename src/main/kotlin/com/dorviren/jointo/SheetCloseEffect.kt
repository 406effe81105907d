package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.input.key.KeyEvent

// On dispose, releases the sheet's slot on the sheet stack and restores the
// previous shortcut handler if this sheet's handler is still installed.
class SheetCloseEffect(private val handler: (KeyEvent) -> Boolean, private val previous: (KeyEvent) -> Boolean) : DisposableEffectResult {
    override fun dispose() {
        // The handler is only swapped back if still ours, so one installed later by another sheet
        // stays.
        SheetStack.open--
        if (Shortcuts.handler === handler) Shortcuts.handler = previous
    }
}

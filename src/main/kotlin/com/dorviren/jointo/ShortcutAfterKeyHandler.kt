package com.dorviren.jointo

import androidx.compose.ui.input.key.KeyEvent

/** Forwards window key events to [Shortcuts.handleAfter]. */
internal object ShortcutAfterKeyHandler : (KeyEvent) -> Boolean {
    /**
     * Returning true marks the event consumed and stops further propagation.
     */
    override fun invoke(event: KeyEvent): Boolean = Shortcuts.handleAfter(event)
}

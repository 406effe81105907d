package com.dorviren.jointo

import androidx.compose.ui.input.key.KeyEvent

/** Forwards window key events to [Shortcuts.handle]. */
internal object ShortcutKeyHandler : (KeyEvent) -> Boolean {
    /**
     * The returned Boolean tells Compose whether the event was consumed.
     */
    override fun invoke(event: KeyEvent): Boolean = Shortcuts.handle(event)
}

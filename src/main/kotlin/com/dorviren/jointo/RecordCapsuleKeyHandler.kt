/*
 * Maps key events to two callbacks. Escape calls the cancel callback, and Space or either Enter
 * key calls the other, each only on key down. These keys return true on key up as well, so they
 * count as consumed. Every other key returns false and passes on.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class RecordCapsuleKeyHandler(
    private val onCancel: () -> Unit,
    private val onKey: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when (event.key) {
            // Escape cancels on key down; the key is consumed either way.
            Key.Escape -> {
                if (event.type == KeyEventType.KeyDown) onCancel()
                true
            }

            Key.Spacebar, Key.Enter, Key.NumPadEnter -> {
                if (event.type == KeyEventType.KeyDown) onKey()
                true
            }

            else -> false
        }
    }
}

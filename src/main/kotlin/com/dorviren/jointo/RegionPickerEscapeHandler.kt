/*
 * Ends region picking on Escape and reports the key as handled; any other key returns false and is
 * left unhandled.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

// Escape cancels region picking.
internal object RegionPickerEscapeHandler : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        if (ev.key == Key.Escape) {
            RecControl.picking = false
            return true
        }
        return false
    }
}

package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Keys for the creator, ignored while the pro sheet or the close confirmation
// is open. Escape requests close, Ctrl+S (Cmd+S) saves, Ctrl+Enter (Cmd+Enter)
// places the character when the session can place one.
class CreatorKeyHandler(
    private val s: CreatorSession,
    private val proSheet: MutableState<Boolean>,
    private val confirmClose: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val look: MutableState<CharacterLook>,
    private val baseline: MutableState<CharacterLook?>,
    private val toast: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Ctrl or Meta both count, so the shortcuts also work with Cmd.
        val cmd = ev.isCtrlPressed || ev.isMetaPressed
        return when {
            // Only key-down acts, so each press fires once; while either overlay is open, false
            // leaves the event unconsumed.
            ev.type != KeyEventType.KeyDown || proSheet.value ||
                confirmClose.value -> false
            ev.key == Key.Escape -> { requestClose(onClose, look, baseline, confirmClose); true }
            cmd && ev.key == Key.S -> { save(look, proSheet, baseline, toast); true }
            // Without an onPlace callback Ctrl+Enter is not consumed and falls through to false.
            cmd && (ev.key == Key.Enter || ev.key == Key.NumPadEnter) && s.onPlace != null -> {
                place(s, onClose, look, proSheet)
                true
            }
            else -> false
        }
    }
}

/*
 * Gates key events before they reach the app's shortcut handler, holding back text-editing keys
 * while any text field is active. A counter of open text sessions sets typing, and handle runs
 * passes first, calling handler only when the event is let through and returning false when no
 * handler is set. handleAfter turns Escape into a focus clear while typing. Each
 * textSessionStarted call needs a matching textSessionEnded.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

object Shortcuts {
    var handler: ((KeyEvent) -> Boolean)? = null

    /**
     * Compose state, so anything reading typing is refreshed when sessions open or close.
     */
    private var textSessions by mutableIntStateOf(0)

    val typing: Boolean get() = textSessions > 0

    internal fun textSessionStarted() {
        textSessions++
    }

    internal fun textSessionEnded() {
        // Clamped at zero, so an extra end call can't make the next started session look closed.
        textSessions = (textSessions - 1).coerceAtLeast(0)
    }

    var clearFocus: (() -> Unit)? = null

    /** Saves what is open (set by [Root]: the open project); does nothing before. */
    var save: () -> Unit = {}

    private val textEditKeys = setOf(
        Key.Z, Key.Y, Key.X, Key.C, Key.V, Key.A,
        Key.Backspace, Key.Delete, Key.Insert,
        Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown,
        Key.MoveHome, Key.MoveEnd,
        Key.Enter, Key.NumPadEnter, Key.Escape, Key.Tab,
    )

    fun handle(event: KeyEvent): Boolean {
        val cmd = event.isCtrlPressed || event.isMetaPressed
        return passes(event.key, event.type, cmd) && (handler?.invoke(event) ?: false)
    }

    // While a text field has focus, only space release and shortcuts that don't edit text get through.
    fun passes(key: Key, type: KeyEventType, cmd: Boolean): Boolean =
        !typing || (type == KeyEventType.KeyUp && key == Key.Spacebar) || allowWhileTyping(key, cmd)

    fun handleAfter(event: KeyEvent): Boolean {
        if (typing && event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            clearFocus?.invoke()
            return true
        }
        return false
    }

    /**
     * While typing, Ctrl+S passes but Ctrl+C stays with the field, and F5 passes even without a
     * modifier.
     */
    fun allowWhileTyping(key: Key, cmd: Boolean): Boolean =
        (cmd && key !in textEditKeys) || key == Key.F5
}

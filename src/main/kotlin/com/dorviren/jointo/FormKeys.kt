package com.dorviren.jointo

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed

/** Pure, UI-free classifier for form-field keyboard behavior. */
object FormKeys {
    fun isEnter(key: Key) = key == Key.Enter || key == Key.NumPadEnter

    /**
     * Decide what a key event means for a form field.
     * Never returns NEXT/PREVIOUS when [multiline] is false. Escape without modifiers
     * is CANCEL regardless of [multiline].
     */
    fun classify(
        key: Key,
        type: KeyEventType,
        shift: Boolean = false,
        cmd: Boolean = false,
        alt: Boolean = false,
        multiline: Boolean = false,
    ): FormKey {
        // Only key-down counts, so key-up of Enter or Escape never fires a second action.
        if (type != KeyEventType.KeyDown) return FormKey.NONE
        if (key == Key.Escape) return if (!shift && !cmd && !alt) FormKey.CANCEL else FormKey.NONE
        if (isEnter(key)) {
            return when {
                // Alt+Enter is never an action, even with Cmd held, because Alt is checked first.
                alt -> FormKey.NONE
                cmd -> FormKey.SUBMIT
                // In multiline fields plain and Shift+Enter are left to insert a newline; only
                // Cmd+Enter submits there.
                shift || multiline -> FormKey.NONE
                else -> FormKey.SUBMIT
            }
        }
        // Tab moves between fields only in multiline mode; Cmd+Tab and Alt+Tab are left alone.
        if (multiline && key == Key.Tab && !cmd && !alt) {
            return if (shift) FormKey.PREVIOUS else FormKey.NEXT
        }
        return FormKey.NONE
    }

    /**
     * Whether to "consume" a key event (swallow it so it doesn't also reach an ancestor
     * handler or insert a newline). Catches SUBMIT/NEXT/PREVIOUS, and also any key-down
     * Return in single-line mode even when [classify] flags it NONE, so it never inserts
     * a newline there.
     */
    fun consumes(action: FormKey, key: Key, type: KeyEventType, multiline: Boolean): Boolean {
        return when (action) {
            FormKey.SUBMIT, FormKey.NEXT, FormKey.PREVIOUS -> true
            // Escape is not swallowed, so ancestor handlers still receive it.
            FormKey.CANCEL -> false
            FormKey.NONE -> !multiline && type == KeyEventType.KeyDown && isEnter(key)
        }
    }

    /**
     * Validate required fields in order, focusing the first missing one. Returns true when
     * all are valid (caller proceeds to the action). A failing focus request is ignored.
     */
    fun focusMissing(vararg fields: Pair<Boolean, FocusRequester>): Boolean {
        // Fields are checked in argument order; with no fields this returns true.
        val miss = fields.firstOrNull { !it.first } ?: return true
        runCatching { miss.second.requestFocus() }
        return false
    }

    /** Cmd detection for a key event: Ctrl or Meta pressed. */
    internal fun cmdOf(event: KeyEvent) = (event.isCtrlPressed || event.isMetaPressed)
}

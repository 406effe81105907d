package com.dorviren.jointo

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager

/** Classifies key events with [FormKeys] in the preview pass: a submit key calls [onSubmit] while [enabled],
 * next/previous keys move focus. Whether the event is consumed is decided by [FormKeys.consumes]. */
fun Modifier.onSubmit(enabled: Boolean = true, multiline: Boolean = false, onSubmit: () -> Unit): Modifier = composed {
    val fm = LocalFocusManager.current
    // Read through state so the handler, built once per composition, always sees the latest
    // enabled flag and callback.
    val en by rememberUpdatedState(enabled)
    val cb by rememberUpdatedState(onSubmit)
    onPreviewKeyEvent {
        val a = FormKeys.classify(it.key, it.type, it.isShiftPressed, FormKeys.cmdOf(it), it.isAltPressed, multiline)
        when (a) {
            FormKey.SUBMIT -> if (en) cb()
            FormKey.NEXT -> fm.moveFocus(FocusDirection.Next)
            FormKey.PREVIOUS -> fm.moveFocus(FocusDirection.Previous)
            else -> Unit
        }
        // Consumption is decided apart from the action, so a submit key while disabled is treated
        // the same way as when it fires.
        FormKeys.consumes(a, it.key, it.type, multiline)
    }
}

/** Calls [onCancel] and consumes the event when [enabled] and [FormKeys] classifies it as cancel.
 * With [bubble] the handler runs in the bubbling pass instead of the preview pass. */
fun Modifier.onCancel(enabled: Boolean = true, bubble: Boolean = false, onCancel: () -> Unit): Modifier = composed {
    val en by rememberUpdatedState(enabled)
    val cb by rememberUpdatedState(onCancel)
    // Returns true only when cancel fired, so every other key passes on.
    val handler = { e: KeyEvent ->
        (en && FormKeys.classify(e.key, e.type, e.isShiftPressed, FormKeys.cmdOf(e), e.isAltPressed) == FormKey.CANCEL).also { if (it) cb() }
    }
    // Preview runs before the focused child sees the key; bubbling runs only if the child left it
    // unconsumed.
    if (bubble) onKeyEvent(handler) else onPreviewKeyEvent(handler)
}

/** Requests focus on first composition and whenever [key] changes. */
fun Modifier.autoFocus(requester: FocusRequester? = null, key: Any? = Unit, enabled: Boolean = true): Modifier = composed {
    // Remembered so the effect key stays stable across recompositions.
    val r = requester ?: remember { FocusRequester() }     // default FocusRequester if no requester
    if (enabled) LaunchedEffect(r, key) {
        // Retries on up to six frames until a request completes without throwing
        repeat(6) {
            // Waits a frame so the requester can attach first; requesting before then throws.
            withFrameNanos { }
            if (runCatching { r.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
    // Attached even when disabled, so an external requester still works.
    focusRequester(r)
}

/** Common form-field bundle: both submit and cancel clear focus. */
fun Modifier.doneKeys(multiline: Boolean = false): Modifier = composed {
    val fm = LocalFocusManager.current
    this.onSubmit(multiline = multiline, onSubmit = { fm.clearFocus() }).onCancel(onCancel = { fm.clearFocus() })
}

/** Makes the element unfocusable, so focus traversal skips it. */
fun Modifier.skipTab(): Modifier = this.focusProperties { canFocus = false }

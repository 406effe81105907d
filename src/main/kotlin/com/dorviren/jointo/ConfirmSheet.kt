package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * Asks before a step that cannot be undone: [title], the [body] text, Cancel and the red [action]
 * button. Cancel, Esc or a click outside call [onDismiss]; the action calls [onConfirm].
 */
@Composable
fun ConfirmSheet(title: String, body: String, action: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    JSheet(title, null, onDismiss) {
        confirmSheetContent(body, onDismiss, action, onConfirm)
    }
}

/*
 * Shows the question as a Material alert inside a separate desktop window; closing the window, a
 * dismiss request and the Vazgeç button all call onDismiss, and only the confirm button calls
 * onTerminate.
 */
package com.dorviren.jointo

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogWindow

/** Asks whether to end the running [activity]; [onTerminate] ends it, [onDismiss] keeps it. */
@Composable
fun KillDialog(activity: String, onTerminate: () -> Unit, onDismiss: () -> Unit) {
    DialogWindow(onCloseRequest = onDismiss, title = tr("Sonlandır")) {
        // Wrapping the alert here gives it the app's colour scheme and type.
        JointoTheme {
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text(activity) },
                text = { Text(tr("Bu işlem yanıt vermiyor. Sonlandırılsın mı?")) },
                confirmButton = { TextButton(onClick = onTerminate) { Text(tr("Sonlandır")) } },
                dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Vazgeç")) } },
            )
        }
    }
}

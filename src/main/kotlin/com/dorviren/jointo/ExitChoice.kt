/*
 * Lays out the quit prompt inside the app theme and keeps no state of its own; both choices go
 * straight to the caller's callbacks.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The quit question: [message], then cancel (stay) or confirm (save and quit). */
@Composable
fun ExitChoice(message: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
    JointoTheme {
        // Because the column fills the window, SpaceBetween keeps the message at the top and the
        // button row at the bottom.
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Text(message)
            // align(End) puts the buttons at the right edge, with cancel before confirm.
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onCancel) { Text(tr("Vazgeç")) }
                Button(onClick = onConfirm) { Text(tr("Kaydet ve çık")) }
            }
        }
    }
}

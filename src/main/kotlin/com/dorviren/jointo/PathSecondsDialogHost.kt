package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bekleyen "Süreyi ayarla…" isteği varsa yolun süresini saniye olarak soran sayfayı gösterir.
 * Applying retimes the path through [setPathSeconds] in one undo step.
 */
@Composable
fun PathSecondsDialogHost(state: EditorState) {
    // The sheet exists only while a request is pending; setting it to null dismisses it.
    val mp = PathSecondsUi.request ?: return
    val fps = state.project.fps
    // Each new request starts from the path's current length; a comma is read as a decimal point.
    var text by remember(mp) { mutableStateOf("%.1f".format(java.util.Locale.ROOT, mp.seconds(fps))) }
    val sec = text.trim().replace(',', '.').toFloatOrNull()?.takeIf { it > 0f }
    JSheet(
        title = tr("Süreyi ayarla…"),
        subtitle = trf("Yol · %s", state.pathTargetName(mp.target)),
        onDismiss = { PathSecondsUi.request = null }
    ) {
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text(tr("Saniye")) })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TonalButton(tr("Vazgeç"), Modifier.weight(1f)) { PathSecondsUi.request = null }
            GradientButton(tr("Uygula"), Modifier.weight(1f), enabled = sec != null) {
                PathSecondsUi.request = null
                // The retime session is closed at once, so an unchanged length leaves no undo step.
                if (sec != null && state.setPathSeconds(mp.id, sec)) state.endPathRetime()
            }
        }
    }
}

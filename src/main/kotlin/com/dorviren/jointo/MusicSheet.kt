package com.dorviren.jointo

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Stop

/**
 * The studio's music sheet ("Müzik…"): the built-in tracks ([MusicTrack], Pro ones locked on the
 * free plan) to listen to and pick, no music, or the user's own audio file. The pick becomes the
 * project's music, which plays in the editor and goes into the exported sound.
 */
@Composable
fun MusicSheet(state: EditorState, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val project = state.project
    state.tick  // read so a pick recomposes the rows
    // No preview outlives the sheet.
    DisposableEffect(Unit) { onDispose { ClipPreview.stop() } }

    @Composable
    fun row(title: String, desc: String?, chosen: Boolean, enabled: Boolean, preview: String?, pick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .border(1.dp, if (chosen) JointoPurple else cs.outline.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                .clickable(enabled = enabled, onClick = pick).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    color = if (enabled) cs.onSurface else cs.onSurfaceVariant)
                desc?.let { Text(it, fontSize = 11.sp, color = cs.onSurfaceVariant) }
            }
            if (chosen) Text(tr("Seçili"), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = JointoPurple)
            preview?.let { src ->
                val playing = ClipPreview.playing == src
                TonalButton(if (playing) tr("Durdur") else tr("Dinle"),
                    icon = if (playing) Icons.Default.Stop else Icons.Default.PlayArrow) { ClipPreview.toggle(src) }
            }
        }
    }

    JSheet(tr("Müzik"), tr("Animasyonuna ses ver; MP4'e otomatik eklenir."), onDismiss) {
        row(tr("Müziksiz"), null, project.music == null, true, null) { state.setMusic(null) }
        for (t in MusicTrack.entries) {
            // Pro tracks stay locked without an active Pro licence; they can still be heard.
            val ok = !t.pro || Pro.active
            row(if (ok) t.label else "${t.label} · Pro", t.desc, project.music == t.res, ok, t.res) {
                state.setMusic(t.res, t.label)
            }
        }
        SheetLabel(tr("Kendi sesin"))
        TonalButton(tr("Cihazdan ses"), Modifier.fillMaxWidth(), Icons.Default.Add) {
            FileDialogs.open(tr("Cihazdan ses"), FileDialogs.AUDIO)?.let { f ->
                // The file is checked and copied into the app's audio folder first.
                val imported = Audio.import(f, project.id)
                if (imported != null) state.setMusic(imported.first, imported.second)
                else state.message = tr("Bu ses dosyası açılamadı")
            }
        }
        Text(tr("Müzik, oynatırken editörde çalar ve MP4'te videonun uzunluğuna göre kırpılır ya da başa sarar."),
            color = cs.onSurfaceVariant, fontSize = 11.sp)
    }
}

package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * File › "Proje ayarları…": the open project's name, frame rate and soft joints, kept here until
 * "Değişiklikleri kaydet" applies them as the set_project_settings tool does (name, soft joints,
 * [setFps] and [EditorState.rebake]); the world (preset or multiple) is the inspector's
 * [WorldControls], which changes it at once.
 */
@Composable
fun ProjectSettingsSheet(state: EditorState, onDismiss: () -> Unit) {
    val p = state.project
    var name by remember { mutableStateOf(p.name) }
    var fps by remember { mutableIntStateOf(p.fps) }
    var soft by remember { mutableStateOf(p.softJoints) }
    val n = name.trim()
    JSheet(tr("Proje ayarları"), null, onDismiss) {
        StudioCaption(tr("Proje adı"))
        CollabTextField(name, { name = it.take(80) }, tr("Proje adı"))
        StudioNumberField(tr("Kare hızı · animasyonun oynatma hızı"), fps.toFloat(), 1f..60f, 0) { fps = it.roundToInt() }
        DeskToggle(tr("Yumuşak eklemler"), soft, tr("Çizgiler dirsek ve dizde kırılmak yerine yumuşakça bükülür")) { soft = it }
        WorldControls(state)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TonalButton(tr("Vazgeç"), Modifier.weight(1f), onClick = onDismiss)
            GradientButton(tr("Değişiklikleri kaydet"), Modifier.weight(1f), enabled = n.isNotEmpty()) {
                if (n != p.name || soft != p.softJoints) state.studioAction { p.name = n; p.softJoints = soft }
                if (fps != p.fps) { state.setFps(fps); state.rebake() }
                state.touchAll()
                onDismiss()
            }
        }
    }
}

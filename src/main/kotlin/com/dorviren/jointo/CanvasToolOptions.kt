package com.dorviren.jointo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorviren.jointo.icons.filled.Link
import com.dorviren.jointo.icons.filled.PushPin

/**
 * The tool panel's options of the chosen canvas tool: the Pose tool's [PoseMode] with its hint
 * (and "Sabitleri kaldır" while the frame has pins), the Bind tool's hint and "Hepsini bağla".
 */
@Composable
fun CanvasToolOptions(state: EditorState) {
    state.tick
    when (state.tool) {
        Tool.POSE -> {
            StudioChipRow(scrollable = true) {
                PoseMode.entries.forEach { k -> DeskChip(k.label, state.poseMode == k) { state.poseMode = k } }
            }
            HintText(state.poseMode.hint)
            if (state.pins.isNotEmpty()) {
                DeskSmallButton(tr("Sabitleri kaldır"), Icons.Default.PushPin, Modifier.fillMaxWidth()) { state.clearPins() }
            }
        }
        Tool.BIND -> {
            HintText(tr("Çizgiye dokun: en yakın kemiğe yapışır. \"Hepsini bağla\" hızlıdır."))
            DeskSmallButton(tr("Hepsini bağla"), Icons.Default.Link, Modifier.fillMaxWidth()) { state.bindAll() }
        }
        else -> {}
    }
}

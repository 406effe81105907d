package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dorviren.jointo.icons.filled.Highlight
import com.dorviren.jointo.icons.filled.Lightbulb
import com.dorviren.jointo.icons.filled.Palette
import kotlin.math.roundToInt

/**
 * The inspector section of the selected light ([EditorState.selLight]): its strength, radius,
 * colour and, for a spot, its direction and cone, each changed through [EditorState.editLight].
 * The light itself is moved on the canvas.
 */
@Composable
fun LightSection(state: EditorState, ui: DeskUi, pickColor: (Int, (Int) -> Unit) -> Unit) {
    // Read so the sliders follow edits made on the canvas and by undo.
    state.tick
    val l = state.light(state.selLight) ?: return
    val pct: (Float) -> String = { "${(it * 100).roundToInt()}%" }
    val deg: (Float) -> String = { "${it.roundToInt()}°" }
    StudioSection(ui, tr("Işık"), if (l.spot) Icons.Default.Highlight else Icons.Default.Lightbulb, Color(0xFFFFB547), state.lightLabel(l)) {
        StudioSlider(tr("Yoğunluk"), l.intensity, 0f..2f, pct) { v -> state.editLight(l.id, "intensity") { it.intensity = v } }
        StudioSlider(tr("Yarıçap"), l.r, 0.03f..1.5f, pct) { v -> state.editLight(l.id, "r") { it.r = v } }
        if (l.spot) {
            StudioSlider(tr("Yön"), l.angle, -180f..180f, deg) { v -> state.editLight(l.id, "angle") { it.angle = v } }
            StudioSlider(tr("Koni açısı"), l.cone, 10f..160f, deg) { v -> state.editLight(l.id, "cone") { it.cone = v } }
        }
        DeskSmallButton(tr("Renk"), Icons.Default.Palette) {
            pickColor(l.color) { c -> state.editLight(l.id, "color") { it.color = c } }
        }
        HintText(tr("Merkezi tuvalde sürükleyerek taşı."))
    }
}

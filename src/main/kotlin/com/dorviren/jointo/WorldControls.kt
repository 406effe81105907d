/*
 * Builds the Compose panel where the user sets the scene world size as width and height
 * multipliers of the project. The panel reads the current multipliers and any matching preset from
 * SceneWorld, and every change goes through state.setWorldMult. Fitting the view to the world or
 * camera is left to the callbacks in StudioMenu.actions.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.filled.Landscape
import com.dorviren.jointo.icons.filled.Videocam

// World controls panel: preset chips, custom width/height sliders when no preset is active,
// a hint text and the fit-to-world and fit-to-camera buttons.
@Composable
fun WorldControls(state: EditorState) {
    // The value is discarded; only the read of tick matters here.
    state.tick
    val p = state.project
    // This is null when the project's multipliers match no preset, and that null is what shows the
    // custom sliders below.
    val cur = SceneWorld.presetOf(p)
    val (wm, hm) = SceneWorld.mult(p)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (pre in WorldPreset.entries) {
                // Clicking a chip sets both multipliers at once from the preset; only the selected
                // chip gets the check icon.
                FilterChip(
                    selected = cur == pre,
                    onClick = { state.setWorldMult(pre.wm, pre.hm) },
                    label = { Text(tr(pre.label), fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.2.sp) },
                    leadingIcon = if (cur == pre) {
                        { Icon(Icons.Default.Check, null, Modifier.size(14.dp)) }
                    } else null,
                )
            }
        }
        // Each slider changes one axis and passes the other axis's value as it was read in this
        // composition. Width ranges from 1 to 16 times and height from 1 to 4 times.
        if (cur == null) {
            StudioSlider(
                tr("Genişlik"), wm, 1f..16f, { fmt("%.1f×", it) }, 0.5f,
                { studioEditBegan(state) },
                { state.setWorldMult(it, hm) }
            )
            StudioSlider(
            tr("Yükseklik"), hm, 1f..4f, { fmt("%.1f×", it) }, 0.5f, { studioEditBegan(state) }, { state.setWorldMult(wm, it) }
        )
        }
        HintText(
            tr("Çerçeve = kamera = çıktı. Dünya büyüyünce çerçevenin dışına da çizebilir, kuklayı uzun bir yolda yürütebilirsin; dışa aktarma yalnızca kameranın gördüğünü alır.")
        )
        // The fit buttons appear only when the project has a world.
        if (p.world != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                DeskSmallButton(tr("Sahneyi sığdır"), Icons.Default.Landscape, Modifier.weight(1f)) {
                    // The safe calls mean the button does nothing if actions or its callback is
                    // null.
                    StudioMenu.actions?.fitWorld?.invoke()
                }
                DeskSmallButton(tr("Kameraya sığdır"), Icons.Default.Videocam, Modifier.weight(1f)) {
                    StudioMenu.actions?.fitCamera?.invoke()
                }
            }
        }
    }
}

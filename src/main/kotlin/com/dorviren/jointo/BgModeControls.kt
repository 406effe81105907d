/*
 * Draws the background-placement controls, and only when the project has a background image. Each
 * mode chip writes its key straight into p.bgMode and then calls state.bump(); the tick read above
 * makes the panel redraw with the new selection. Tile mode adds a width slider, and
 * studioEditBegan runs when a drag starts, before any of its onChange writes. A depth slider keyed
 * "bg" and a hint close the panel.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable fun BgModeControls(state: EditorState) {
    // Reading the tick makes this recompose after every edit.
    state.tick
    val p = state.project
    // With no image there is nothing to place, so the whole panel is skipped.
    if (p.bgImage == null) return

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        StudioCaption(tr("Zemin yerleşimi"))

        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first string of each pair is the value stored in bgMode; the chip whose value
            // matches is drawn in the accent colour with dark text.
            listOf("fit" to tr("Sığdır"), "fill" to tr("Doldur"), "stretch" to tr("Uzat"), "tile" to tr("Tekrarla")).forEach { (v, label) ->
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(12.dp))
                        .background(if (p.bgMode == v) StudioUi.Accent else StudioUi.Recessed)
                        .clickable { p.bgMode = v; state.bump() }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) { Text(label, color = if (p.bgMode == v) Color(0xFF0B0F19) else StudioUi.Ink, style = MaterialTheme.typography.labelMedium) }
            }
        }

        // Döşeme ölçeği: ne kadar büyük yapılırsa o kadar az tekrar eder.
        if (p.bgMode == "tile") {
            val bmp = BitmapCache.get(p.bgImage)
            val wr = SceneWorld.rect(p)
            // Default tile width keeps the image's aspect ratio at the world's height.
            val auto = if (bmp != null) wr.h * bmp.width / bmp.height else wr.h
            StudioSlider(
                label = tr("Döşeme genişliği"),
                value = p.bgTileW.let { if (it > 0) it else auto },
                range = auto * 0.25f..auto * 3f,
                format = { v -> "%.1f".format(v) },
                onStart = { studioEditBegan(state) },
                onChange = { v -> p.bgTileW = v; state.bump() }
            )
        }
        DepthSlider(state, "bg", tr("Zemin derinliği"))

        HintText(tr("Döşe: görsel dünya boyunca yan yana tekrar eder (Uzun çayır dikişsizdir). Derinlik 1'den küçükse zemin kameradan yavaş kayar."))
    }
}

/*
 * Draws one brush tile for a lazy row of brushes and lets a tap select that brush. The tile at an
 * index reads the brush from items and compares it with state.brush to choose its highlight,
 * background, border and label style. Clicking writes that brush into state.brush. The sample
 * stroke is painted by Renderer.brushSample on the app's own canvas wrapper, in the editor's
 * current colour.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class BrushRowItem(
    val items: List<Brush>,
    val state: EditorState,
    val scheme: ColorScheme,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val b = items[index]
        // Selection is plain equality with the editor's current brush; the click handler below
        // writes the same value.
        val sel = state.brush == b
        // Clipping comes before background so the fill takes the 12dp rounded shape; an unselected
        // tile gets a zero-width transparent border.
        Column(
            Modifier
                .width(72.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (sel) JointoPurple.copy(0.12f) else scheme.surfaceVariant)
                .border(
                    if (sel) 2.dp else 0.dp,
                    if (sel) JointoPurple else Color.Transparent,
                    RoundedCornerShape(12.dp),
                ).clickable { state.brush = b }
                .padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Very light colours would not show on the preview, so a fixed purple is used instead.
            val lum = com.dorviren.jointo.gfx.Color.luminance(state.color)
            // Luminance above 0.85 takes the fixed colour; 0.85 or below keeps state.color.
            val previewColor = if (lum > 0.85f) 0xFF6C4DF5.toInt() else state.color

            androidx.compose.foundation.Canvas(Modifier
                .width(62.dp)
                .height(24.dp)) {
                // Wraps Compose's native canvas so Renderer can draw into the 62x24dp area, whose
                // size is given in pixels.
                val canvas = com.dorviren.jointo.gfx.Canvas(drawContext.canvas.nativeCanvas)
                Renderer.brushSample(canvas, b, previewColor, size.width, size.height)
            }

            // Selected labels use the primary colour and extra-bold weight.
            Text(
                text = b.label,
                fontSize = 10.sp,
                color = if (sel) scheme.primary else scheme.onSurface,
                fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.SemiBold,
            )
        }
    }
}

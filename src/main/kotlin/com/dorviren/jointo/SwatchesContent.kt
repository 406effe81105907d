/*
 * Draws a palette of packed ARGB colour circles, giving the fully transparent entry a surface fill
 * and a marker icon, and ends with a rainbow circle that calls the custom-colour callback.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.Block
import com.dorviren.jointo.icons.filled.Palette

// Lays out the colour swatches inside a flow row: each colour is a circle
// that picks that colour when tapped, and a final circle opens the custom colour choice.
@Composable
private fun FlowRowScope.SwatchesContent(
    colors: List<Int>, selected: Int, cs: ColorScheme,
    onPick: (Int) -> Unit, onCustom: () -> Unit
) {
    for (c in colors) {
        // Selection is exact integer equality, so same-RGB colours with different alpha stay
        // distinct, and a duplicated colour highlights each copy.
        val sel = c == selected
        // Alpha is the top byte, so an entry like 0x00FFFFFF gives ushr 24 == 0 and shows the
        // surface colour instead of drawing invisibly.
        Box(
            Modifier.size(26.dp).clip(CircleShape)
                .background(if (c ushr 24 == 0) cs.surface else Color(c))
                .border(if (sel) 3.dp else 1.dp, if (sel) JointoPurple else cs.outline, CircleShape)
                .clickable { onPick(c) },
            contentAlignment = Alignment.Center
        ) {
            // The same alpha test adds the icon, so a transparent choice still reads as a swatch.
            if (c ushr 24 == 0) Icon(Icons.Default.Block, tr("Saydam"), Modifier.size(13.dp), cs.onSurfaceVariant)
        }
    }
    // The custom circle is never shown as selected, and its gradient starts and ends on red so the
    // sweep has no visible seam.
    Box(
        Modifier.size(26.dp).clip(CircleShape)
            .background(Brush.sweepGradient(listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)))
            .clickable(onClick = onCustom),
        contentAlignment = Alignment.Center
    ) { Icon(Icons.Default.Palette, tr("Özel renk"), Modifier.size(13.dp), Color.White) }
}

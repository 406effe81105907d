/*
 * Emits, as children of the caller's flow row, one circle per TextSwatches colour and then a
 * custom-colour circle; the row handles spacing and wrapping. Tapping a swatch hands its colour
 * int to onPick, and the caller passes its choice back as selected to ring it.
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
import com.dorviren.jointo.icons.filled.Palette

// The text-effect colour swatches inside a flow row: one circle per text colour, the selected one
// ringed, and a last hue-wheel circle that opens the custom colour choice.
@Composable
internal fun FlowRowScope.fxSwatchesContent(
    onCustom: () -> Unit, selected: Int, cs: ColorScheme, onPick: (Int) -> Unit,
) {
    for (c in TextSwatches) {
        // Selection is exact int equality, so a custom colour outside the palette rings no swatch.
        val sel = c == selected
        Box(
            Modifier.size(24.dp).clip(CircleShape)
                .background(Color(c))
                .border(if (sel) 3.dp else 1.dp, if (sel) JointoPurple else cs.outline, CircleShape)
                .clickable { onPick(c) },
        )
    }
    // The sweep starts and ends on red, so the hue wheel shows no seam.
    Box(
        Modifier.size(24.dp).clip(CircleShape)
            .background(Brush.sweepGradient(listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)))
            .clickable(onClick = onCustom),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Default.Palette, tr("Özel renk"), Modifier.size(12.dp), Color.White) }
}

/*
 * Draws a wrapping row of round 22 dp colour swatches and reports each click through onPick; it
 * keeps no state, so the ring moves only when the caller passes the picked value back as color.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colour swatches for a document element: the brand kit's colours first, then the PDF tools'
 * colours, each once; [color] is ringed. With [none], a first swatch picks null (the element's own
 * colours).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DocColorRow(color: Int?, none: Boolean = false, onPick: (Int?) -> Unit) {
    // distinct keeps the first occurrence, so a colour in both lists stays at its brand-kit
    // position: brand [A, B] plus tools [B, C] gives [A, B, C].
    val colors = (BrandKit.kit.colors + PdfToolsUi.COLORS).distinct()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // The empty swatch is ringed when color is null; without none, a null color rings nothing.
        if (none) Box(
            Modifier.size(22.dp).clip(CircleShape).background(Color.White)
                .border(if (color == null) 2.dp else 1.dp, if (color == null) DocUi.sel else DocUi.line, CircleShape)
                .clickable { onPick(null) },
            contentAlignment = Alignment.Center,
        ) { Text("∅", color = DocUi.muted, fontSize = 11.sp) }
        // A color that is in neither list also leaves every swatch at the thin 1 dp border.
        for (c in colors) Box(
            Modifier.size(22.dp).clip(CircleShape).background(Color(c))
                .border(if (c == color) 2.dp else 1.dp, if (c == color) DocUi.sel else DocUi.line, CircleShape)
                .clickable { onPick(c) }
        )
    }
}

/*
 * Renders a rounded drop target whose fill, border and centred label pill switch from a faint to a
 * strong style when the shared drag state names this zone's id.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Drop-zone composable that draws a labelled target and highlights it while a drag hovers over it.
@Composable
fun DockDropZone(id: String, label: String, modifier: Modifier) {
    // Plain string equality, so a zone is highlighted only when DockDrag.over matches its id
    // exactly.
    val on = DockDrag.over == id
    // dockTarget comes before padding, so the area it receives includes the 6dp inset. When on,
    // the fill alpha goes from 0.06 to 0.22 and the border from 1.5dp at 0.45 alpha to 3dp at full
    // colour.
    Box(
        modifier
            .dockTarget(id)
            .padding(6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(JointoPurple.copy(if (on) 0.22f else 0.06f))
            .border(if (on) 3.dp else 1.5.dp, JointoPurple.copy(if (on) 1f else 0.45f),
                RoundedCornerShape(14.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The pill swaps colours: purple text on near-white when idle, white on purple when on.
        // maxLines caps long labels at two lines.
        Text(
            label,
            Modifier.clip(CircleShape)
                .background(if (on) JointoPurple else Color.White.copy(0.9f))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (on) Color.White else JointoPurple,
            fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 2,
        )
    }
}

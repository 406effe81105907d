package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pill of a StudioChipRow: an optional icon and the label. An active chip is tinted and outlined
 * in primary, the others sit on surfaceVariant with the outline colour. Each chip keeps a 6 dp gap
 * at its end, like the colour swatches the panels place in the same rows.
 */
@Composable
fun StudioChip(icon: ImageVector?, label: String, onClick: () -> Unit, active: Boolean = false) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier
            .padding(end = 6.dp)
            .clip(CircleShape)
            .background(if (active) cs.primary.copy(alpha = 0.12f) else cs.surfaceVariant)
            .border(if (active) 2.dp else 1.dp, if (active) cs.primary else cs.outline, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(12.dp), tint = if (active) cs.primary else cs.onSurfaceVariant)
        Text(
            label, fontSize = 10.sp, maxLines = 1,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            color = if (active) cs.primary else cs.onSurface,
        )
    }
}

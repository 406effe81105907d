package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pick chip of the studio panels (which puppet the camera follows): tinted and outlined in
 * primary when selected, surfaceVariant with the outline colour otherwise. The callers lay the
 * chips out in a FlowRow with their own spacing.
 */
@Composable
fun DeskChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Text(
        label,
        Modifier
            .clip(JointoShapes.xs)
            .background(if (selected) cs.primary.copy(alpha = 0.12f) else cs.surfaceVariant)
            .border(1.dp, if (selected) cs.primary else cs.outline, JointoShapes.xs)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (selected) cs.primary else cs.onSurface,
        fontSize = 11.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

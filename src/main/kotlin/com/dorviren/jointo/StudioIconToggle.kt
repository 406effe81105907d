package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * A square icon button of the studio inspector that shows an on/off state (bold, italic, inside or
 * outside): tinted and outlined in primary while active. label is the icon's description. The
 * button only reports the click; the caller decides what the new state is.
 */
@Composable
fun StudioIconToggle(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Box(
        Modifier
            .padding(end = 6.dp)
            .size(32.dp)
            .clip(JointoShapes.xs)
            .background(if (active) cs.primary.copy(alpha = 0.12f) else cs.surfaceVariant)
            .border(if (active) 2.dp else 1.dp, if (active) cs.primary else cs.outline, JointoShapes.xs)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(16.dp), tint = if (active) cs.primary else cs.onSurfaceVariant)
    }
}

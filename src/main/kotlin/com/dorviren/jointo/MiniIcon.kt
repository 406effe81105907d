package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * A small icon button of the document panels (move a page up, rotate, delete), in the DocUi ink
 * unless tint says otherwise. tip is shown as a tooltip and is the icon's description. A disabled
 * button is drawn faint and ignores clicks.
 */
@Composable
fun MiniIcon(
    icon: ImageVector,
    tip: String,
    enabled: Boolean = true,
    tint: Color = DocUi.ink,
    onClick: () -> Unit,
) {
    JTooltip(tip) {
        Box(
            Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(6.dp))
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, tip, Modifier.size(16.dp), tint = if (enabled) tint else tint.copy(alpha = 0.3f))
        }
    }
}

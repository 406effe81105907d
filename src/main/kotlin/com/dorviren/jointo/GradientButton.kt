/*
 * Draws the app's main call-to-action as a fixed-height, clipped Box whose background, ink colour
 * and clickability all follow enabled. A centred Row inside holds an optional icon and a one-line
 * label, both sized down when compact.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The main action of a sheet or page: white text on primaryGradient. A disabled button turns flat
 * surfaceVariant with muted text and ignores clicks. compact narrows the side padding and the text
 * for tight rows such as the home page's "new" buttons.
 */
@Composable
fun GradientButton(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    height: Dp = 44.dp,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Icon and label share this colour, so both dim together when disabled.
    val ink = if (enabled) Color.White else cs.onSurfaceVariant
    // Modifier order matters: clip comes before background so the fill takes the rounded shape.
    // Clickable comes before padding, so the padded margin responds to clicks too.
    Box(
        modifier
            .height(height)
            .clip(JointoShapes.sm)
            .background(if (enabled) primaryGradient else SolidColor(cs.surfaceVariant))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The icon is decorative (no description), 17 dp when compact, otherwise 19 dp.
            if (icon != null) Icon(icon, null, Modifier.size(if (compact) 17.dp else 19.dp), tint = ink)
            // One line with an ellipsis keeps a long label from outgrowing the fixed height.
            Text(
                text, color = ink, fontSize = if (compact) 13.sp else 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

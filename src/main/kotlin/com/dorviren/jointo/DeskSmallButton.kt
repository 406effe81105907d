/*
 * Renders a compact action button as a clickable Row whose colours come from two parameters, so
 * the same shape serves both normal and destructive actions.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The small icon-and-label button of the studio panels. tint colours the icon and label, background
 * fills the button; by default a primary label on a faint primary tint. Destructive actions pass a
 * red pair.
 */
@Composable
fun DeskSmallButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary,
    background: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
    onClick: () -> Unit,
) {
    // The height is fixed at 32 dp, and clipping before background and clickable keeps both the
    // fill and the click ripple inside the rounded shape. spacedBy with CenterHorizontally centres
    // the icon and label when a caller's modifier makes the button wider than its content.
    Row(
        modifier
            .height(32.dp)
            .clip(JointoShapes.xs)
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(15.dp), tint = tint)
        // The label shares the icon's tint, stays on one line, and ends in an ellipsis when the
        // width runs out.
        Text(label, color = tint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

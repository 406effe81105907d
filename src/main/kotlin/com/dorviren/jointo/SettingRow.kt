/*
 * Builds one horizontal row from left to right: a tinted icon tile, a 12 dp gap, a text column
 * that takes the remaining width, and then the optional trailing content. The `enabled` flag sets
 * both the row's dimming and whether the click is handled.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of a SettingCard: the icon on a tint of iconColor, the title with the subtitle under it,
 * and the trailing content (a switch, small buttons) at the right. With onClick the whole row is
 * clickable; a disabled row is dimmed and ignores clicks.
 */
@Composable
fun SettingRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    iconColor: Color,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val cs = MaterialTheme.colorScheme
    // The alpha applies to the whole row, so trailing controls are dimmed too. Clickable comes
    // before padding, so the padded edges also take clicks. With no onClick, the plain Modifier
    // adds nothing.
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background, so the 12% tint of iconColor follows the 10 dp corners
        // behind the full-colour icon.
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(iconColor.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(18.dp), tint = iconColor) }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text whatever width the icon and trailing content leave, so a long
        // title is cut rather than pushing the trailing content off the row.
        Column(Modifier.weight(1f)) {
            // Only the title is held to one line; the subtitle below may wrap.
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, fontSize = 12.sp, lineHeight = 16.sp, color = cs.onSurfaceVariant)
        }
        // With no trailing content, neither the 8 dp gap nor the inner Row is added.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) { trailing() }
        }
    }
}

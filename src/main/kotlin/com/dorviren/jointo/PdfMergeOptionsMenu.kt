/*
 * Provides a settings toolbar button that opens a dropdown, plus the shared icon-and-label toolbar
 * button it draws with. OptionsMenu keeps one remembered open flag: ToolBtn's click lambda sets
 * it, and the dropdown's dismiss callback clears it.
 */
package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable internal fun OptionsMenu() {
    var open by remember { mutableStateOf(false) }
    // Wrapping both in one Box makes the button the anchor that DropdownMenu positions itself
    // against.
    Box(contentAlignment = Alignment.TopStart) {
        ToolBtn(Icons.Default.Settings, td("Seçenekler")) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        }
    }
}

@Composable internal fun ToolBtn(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Modifier order matters: the outer 4dp padding sits outside the click area, clip rounds the
    // ripple to 8dp corners before clickable, and the 10dp padding after clickable is still
    // tappable. Disabled buttons ignore clicks and fade to 40% opacity.
    Row(modifier = Modifier.padding(horizontal = 4.dp).height(38.dp).clip(RoundedCornerShape(8.dp)).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 10.dp).alpha(if (enabled) 1f else 0.40f),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The content description is null because the Text beside the icon already labels the
        // button.
        Icon(icon, null, Modifier.size(20.dp), tint = cs.onSurface)
        Text(label, color = cs.onSurface, fontSize = 14.sp)
    }
}

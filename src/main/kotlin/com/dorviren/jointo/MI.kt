package com.dorviren.jointo

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Dropdown menu row with an optional leading icon; drawn in a warning color when [danger], in the
 * theme's text colour otherwise.
 */
@Composable
fun MI(
    text: String, icon: ImageVector? = null, danger: Boolean = false, onClick: () -> Unit
) {
    val ink = if (danger) Color(0xFFFF736C) else MaterialTheme.colorScheme.onSurface
    DropdownMenuItem(
        text = { Text(text, color = ink) },
        onClick = onClick,
        leadingIcon = icon?.let { { Icon(it, null, tint = ink) } }
    )
}

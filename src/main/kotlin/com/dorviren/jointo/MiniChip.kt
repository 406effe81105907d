package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The smallest chip, tinted in its own colour: a selected chip is filled with color and white text,
 * the others carry a faint tint of it. A disabled chip is dimmed and ignores clicks.
 */
@Composable
fun MiniChip(
    text: String,
    color: Color = MaterialTheme.colorScheme.primary,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    val shape = RoundedCornerShape(6.dp)
    Text(
        text,
        Modifier
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(if (selected) color else color.copy(alpha = 0.10f))
            .border(1.dp, color.copy(alpha = if (selected) 1f else 0.35f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (selected) Color.White else color,
        fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}

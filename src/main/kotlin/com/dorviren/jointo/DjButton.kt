/*
 * Draws a fixed-height rounded button for the DJ screen. Its fill depends on the on flag, and its
 * text colour depends on both the enabled and on flags.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A small button of the DJ screen: [label] on the panel colour, filled with [color] while [on].
 * A disabled button is drawn muted and ignores clicks.
 */
@Composable
internal fun DjButton(
    label: String,
    modifier: Modifier = Modifier,
    on: Boolean = false,
    color: Color = DjUi.accent,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // enabled is passed to clickable, so a disabled button still draws its fill but takes no
    // clicks.
    Box(
        modifier.height(26.dp).clip(RoundedCornerShape(6.dp))
            .background(if (on) color else DjUi.panel2)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled takes precedence over on: a disabled button that is on keeps the filled
        // background but shows muted text. softWrap = false together with maxLines = 1 keeps the
        // label on one line.
        Text(
            label, color = if (!enabled) DjUi.muted.copy(alpha = 0.5f) else if (on) Color.White else DjUi.ink,
            fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false,
        )
    }
}

/*
 * Draws a single-line Text whose modifier chain makes the padded label a rounded, tinted,
 * clickable pill; selection swaps only the fill and text colours.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pill that picks one option of a set: filled primary with white text when selected, the light
 * surfaceVariant otherwise.
 */
@Composable
fun JChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Colours follow the enclosing MaterialTheme, whereas JChipBtn takes its scheme as a
    // parameter.
    val cs = MaterialTheme.colorScheme
    // Clip comes before background so the fill is pill-shaped, and clickable comes before padding
    // so the padding is clickable too; RoundedCornerShape(50) is 50 percent, so the ends are fully
    // round.
    Text(
        label,
        modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) cs.primary else cs.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else cs.onSurface,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, textAlign = TextAlign.Center,
    )
}

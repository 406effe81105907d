/*
 * Renders one selectable tile for a Bubble, with the shape drawn on a fixed 54 by 38 dp canvas
 * above a single-line label. The selected flag drives the background, the border width and color,
 * and the label's color and weight. The tile holds no selection state, so the caller must pass the
 * new selected value back after onClick fires.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tile for a bubble shape: a rounded, bordered, clickable column that draws
// the shape on a small canvas and shows its label.
@Composable
private fun ShapeTile(shape: Bubble, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The clip comes before background, so the fill follows the 12 dp rounded corners that the
    // border also uses. Clickable sits before padding, so the touch area and ripple cover the
    // padded edges too.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) JointoPurple.copy(alpha = 0.10f) else colors.surfaceVariant.copy(alpha = 0.6f))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) JointoPurple else colors.outline,
                shape = RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The draw lambda is remembered with shape as its key, so it is rebuilt only when the
        // shape changes and not when selected toggles.
        Canvas(
            modifier = Modifier.size(width = 54.dp, height = 38.dp),
            onDraw = remember<DrawScope.() -> Unit>(shape) { { drawBubble(shape) } },
        )
        // A single line with ellipsis keeps long labels from widening or growing the tile.
        Text(
            text = shape.label,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = if (selected) JointoPurple else colors.onSurface,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A labelled colour line of the studio inspector: the label at the left and, at the right, a round
 * swatch of color (an ARGB int, as the model stores it). A click on the line calls onPick, where
 * the callers open their colour picker on that colour.
 */
@Composable
fun StudioColorRow(label: String, color: Int, ui: DeskUi, onPick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(JointoShapes.xs).clickable(onClick = onPick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StudioLabel(ui, label, Modifier.weight(1f))
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(Color(color))
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
        )
    }
}

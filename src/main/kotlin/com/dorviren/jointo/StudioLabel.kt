package com.dorviren.jointo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * The label at the left of a studio inspector control (a switch, a swatch row), in the size and
 * muted colour of StudioRow's labels. ui is the desk state of the panel the label sits in.
 */
@Composable
fun StudioLabel(ui: DeskUi, text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier, fontSize = 11.sp, fontWeight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The segmented switch of the studio inspector: the options share the width of a surfaceVariant
 * track and the one whose value equals selected is raised in white with primary text. A click on a
 * segment calls onSelect with its value, also when it is already the selected one.
 */
@Composable
fun <T> StudioSegment(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .clip(JointoShapes.xs)
            .background(cs.surfaceVariant)
            .padding(2.dp),
    ) {
        options.forEach { (value, label) ->
            val on = value == selected
            Text(
                label,
                Modifier
                    .weight(1f)
                    .clip(JointoShapes.xs)
                    .background(if (on) cs.surface else cs.surfaceVariant)
                    .clickable { onSelect(value) }
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                fontSize = 11.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                color = if (on) cs.primary else cs.onSurfaceVariant,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

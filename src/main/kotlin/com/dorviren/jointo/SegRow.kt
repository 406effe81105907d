package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A segmented row of the recording sheet chosen by position: the options share the width, the
 * one at index selected is raised in white, and a click reports the clicked index to onSelect.
 * The first value of each pair is the option's key; only the labels are shown. An index of -1
 * (a stored value that is not among the options) raises none.
 */
@Composable
fun <T> SegRow(options: List<Pair<T, String>>, selected: Int, onSelect: (Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier.fillMaxWidth().clip(shape).background(cs.onSurface.copy(alpha = 0.06f)).padding(2.dp),
    ) {
        options.forEachIndexed { i, (_, label) ->
            val on = i == selected
            Text(
                label,
                Modifier
                    .weight(1f)
                    .then(if (on) Modifier.shadow(1.dp, RoundedCornerShape(6.dp)) else Modifier)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (on) cs.surface else cs.surface.copy(alpha = 0f))
                    .clickable { onSelect(i) }
                    .padding(vertical = 5.dp),
                fontSize = 11.5.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                color = if (on) cs.onSurface else cs.onSurfaceVariant,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Shows a one-line picker, with the title at the left and a box at the right showing label(value).
 * The box opens a dropdown with one row per option. The open flag is local to this call. A pick
 * closes the list first, then calls onSelect; the value shown changes only if the caller passes a
 * new value.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A labelled drop-down of the studio inspector: title at the left, the current value's label in a
 * box at the right; a click opens the list of options, and picking one calls onSelect and closes it.
 */
@Composable
fun <T> StudioSelect(
    value: T,
    options: List<T>,
    label: (T) -> String,
    title: String,
    onSelect: (T) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Each StudioSelect keeps its own open flag, so opening one picker does not open another.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title takes the free width, which pushes the value box to the right edge.
        Text(title, Modifier.weight(1f), fontSize = 11.sp, color = cs.onSurfaceVariant, maxLines = 1)
        Box {
            // The whole value box, including the arrow, is the click target.
            Row(
                Modifier
                    .clip(JointoShapes.xs)
                    .background(cs.surfaceVariant)
                    .border(1.dp, cs.outline, JointoShapes.xs)
                    .clickable { open = true }
                    .padding(start = 8.dp, end = 2.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // label is also called for value when value is not among the options.
                Text(label(value), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = cs.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(Icons.Filled.ArrowDropDown, null, Modifier.size(18.dp), tint = cs.onSurfaceVariant)
            }
            // The menu is inside the Box, so it is anchored to the value box and not to the title.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // The option equal to value, compared with ==, is drawn bold. Picking the option
                // that is already selected still calls onSelect.
                options.forEach { o ->
                    DropdownMenuItem(
                        text = { Text(label(o), fontSize = 12.sp, fontWeight = if (o == value) FontWeight.Bold else FontWeight.Normal) },
                        onClick = { open = false; onSelect(o) },
                    )
                }
            }
        }
    }
}

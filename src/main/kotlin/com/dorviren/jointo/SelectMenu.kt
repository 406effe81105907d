package com.dorviren.jointo

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The drop-down list under a PickerBtn: one row per item, written by label, with a check on the
 * row at index selected (-1 marks none). Picking a row calls onPick with its index; the caller
 * closes the menu (expanded) and onDismiss closes it on a click outside.
 */
@Composable
fun <T> SelectMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<T>,
    selected: Int,
    label: (T) -> String,
    onPick: (Int) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        items.forEachIndexed { i, item ->
            DropdownMenuItem(
                text = {
                    Text(
                        label(item), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        fontWeight = if (i == selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                },
                onClick = { onPick(i) },
                trailingIcon = if (i == selected) {
                    { Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = cs.primary) }
                } else null,
            )
        }
    }
}

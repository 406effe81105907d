package com.dorviren.jointo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.unit.dp
import com.dorviren.jointo.icons.filled.Close
import com.dorviren.jointo.icons.filled.MoreHoriz
import com.dorviren.jointo.icons.filled.SwapHoriz

// Small icon button that opens a dropdown menu with actions for a dock panel.
@Composable
fun DockMenuButton(p: DeskPanel) {
    val cs = MaterialTheme.colorScheme
    var open by remember { mutableStateOf(false) }
    Box {
        Box(
            Modifier.size(touchSize(32.dp)).clip(RoundedCornerShape(10.dp))
                .clickable { open = true }, contentAlignment = Alignment.Center
        ) {
            // Only this icon gets a description; the item icons pass null because their text
            // already labels them.
            Icon(
                Icons.Default.MoreHoriz,
                tr("Panel seçenekleri"),
                Modifier.size(18.dp),
                tint = cs.onSurfaceVariant
            )
        }
        // Each item clears open first, so the menu closes before the panel state changes.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The desk layout docks every panel in the left or right column (or hides it); it has
            // no floating panels, so pinning, undocking and moving to another display are not
            // offered.
            // Flips the dock side: a panel in the left column moves to the bottom of the right one
            // and any other panel to the left one.
            DropdownMenuItem(
                text = { Text(tr("Taşı")) },
                leadingIcon = { Icon(Icons.Default.SwapHoriz, null, Modifier.size(18.dp)) },
                onClick = {
                    open = false
                    dockChange { l -> l.moveTo(p, if (l.sideOf(p) == DockSide.LEFT) DockSide.RIGHT else DockSide.LEFT) }
                }
            )
            HorizontalDivider()
            // Hides the panel; it keeps its column slot, so reopening returns it there.
            DropdownMenuItem(
                text = { Text(tr("Kapat"), color = cs.error) },
                leadingIcon = {
                    Icon(
                        Icons.Default.Close,
                        null,
                        Modifier.size(18.dp),
                        tint = cs.error
                    )
                },
                onClick = {
                    open = false; dockChange { l -> l.hide(p) }
                }
            )
        }
    }
}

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
import com.dorviren.jointo.icons.filled.Monitor
import com.dorviren.jointo.icons.filled.MoreHoriz
import com.dorviren.jointo.icons.filled.OpenInBrowser
import com.dorviren.jointo.icons.filled.PushPin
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
            // Pinning returns a floating panel to the dock at a fixed 180.dp width, discarding
            // whatever width it had while floating.
            if (p.isFloating) DropdownMenuItem(
                text = { Text(tr("Üste sabitle")) },
                leadingIcon = { Icon(Icons.Default.PushPin, null, Modifier.size(18.dp)) },
                onClick = { open = false; p.isFloating = false; p.width = 180.dp }
            )
            // Offered only when the panel is not already on the desktop and more than one display
            // is available. Moving it there also widens it to 340.dp.
            if (!p.isDesktopFloating && availableFloatingDisplays().size > 1) {
                DropdownMenuItem(
                    text = { Text(tr("Harici ekrana taşı")) },
                    leadingIcon = { Icon(Icons.Default.Monitor, null, Modifier.size(18.dp)) },
                    onClick = { open = false; p.isDesktopFloating = true; p.width = 340.dp }
                )
            }
            // Undocking is offered only for a docked panel. Unlike the other moves, it keeps the
            // current width.
            if (!p.isFloating && !p.isDesktopFloating) DropdownMenuItem(
                text = { Text(tr("Dock'tan çıkar")) },
                leadingIcon = { Icon(Icons.Default.OpenInBrowser, null, Modifier.size(18.dp)) },
                onClick = { open = false; p.isFloating = true }
            )
            // Flips the dock side whatever the floating state, so a floating panel re-docks on the
            // other side later.
            DropdownMenuItem(
                text = { Text(tr("Taşı")) },
                leadingIcon = { Icon(Icons.Default.SwapHoriz, null, Modifier.size(18.dp)) },
                onClick = { open = false; p.dockLeft = !p.dockLeft }
            )
            HorizontalDivider()
            // Hides the panel by clearing isOpen; the panel object itself is kept.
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
                    open = false; p.isOpen = false
                }
            )
        }
    }
}

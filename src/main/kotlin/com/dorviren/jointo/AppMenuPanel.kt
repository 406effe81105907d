package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Divider and muted colours of the menu panel. */
private val PanelLine = Color(0xFFE6E3F0)
private val PanelInk = Color(0xFF1F1B2E)
private val PanelMuted = Color(0xFF6E6B85)

/**
 * The app menu as one panel (where the window has no menu bar): the menu titles of [menus] on the
 * left, a divider running the panel's full height, and the chosen menu's entries on the right.
 * An item runs and closes the panel ([onDismiss]); a submenu opens in place; disabled menus and
 * items are muted and do nothing; a checked item shows a tick, a shortcut sits on the right.
 */
@Composable
fun AppMenuPanel(menus: List<TopMenu>, onDismiss: () -> Unit) {
    var sel by remember(menus) { mutableStateOf(menus.indexOfFirst { it.enabled }.coerceAtLeast(0)) }
    Row(
        Modifier.width(IntrinsicSize.Max).height(IntrinsicSize.Min).clip(RoundedCornerShape(10.dp))
            .background(Color.White),
    ) {
        // The columns carry the vertical padding, so the divider between them runs the panel's full height.
        Column(Modifier.width(180.dp).padding(vertical = 8.dp)) {
            menus.forEachIndexed { i, m ->
                Text(
                    tr(m.label),
                    Modifier.fillMaxWidth().height(36.dp).padding(horizontal = 6.dp).clip(RoundedCornerShape(6.dp))
                        .background(if (i == sel) JointoPurple.copy(alpha = 0.08f) else Color.Transparent)
                        .clickable(enabled = m.enabled) { sel = i }.padding(horizontal = 10.dp, vertical = 9.dp),
                    color = if (!m.enabled) PanelMuted else if (i == sel) JointoPurple else PanelInk,
                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Box(Modifier.width(1.dp).fillMaxHeight().background(PanelLine))
        Column(Modifier.width(300.dp).padding(vertical = 8.dp)) {
            menus.getOrNull(sel)?.let { MenuNodes(it.nodes, 0, onDismiss) }
        }
    }
}

/** The entries [nodes] at [depth] (submenus indent by one step). */
@Composable
private fun MenuNodes(nodes: List<MenuNode>, depth: Int, onDismiss: () -> Unit) {
    for (n in nodes) when (n) {
        is MenuNode.Sep -> Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp).height(1.dp).background(PanelLine))
        is MenuNode.Item -> MenuLine(n.label, depth, n.enabled, n.checked, n.shortcut, null) { n.run(); onDismiss() }
        is MenuNode.Sub -> {
            var open by remember(n) { mutableStateOf(false) }
            MenuLine(n.label, depth, n.enabled, null, null, open) { open = !open }
            if (open) MenuNodes(n.children, depth + 1, onDismiss)
        }
    }
}

/** One entry: tick column, label, and the shortcut or the submenu's arrow. */
@Composable
private fun MenuLine(
    label: String, depth: Int, enabled: Boolean, checked: Boolean?, shortcut: String?, open: Boolean?, onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().height(36.dp).padding(horizontal = 6.dp).clip(RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, onClick = onClick).padding(start = (8 + depth * 14).dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(Modifier.size(16.dp)) {
            if (checked == true) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = JointoPurple)
        }
        Text(tr(label), color = if (enabled) PanelInk else PanelMuted, fontSize = 13.sp, maxLines = 1)
        Spacer(Modifier.weight(1f))
        if (shortcut != null) Text(shortcut, color = PanelMuted, fontSize = 12.sp)
        if (open != null) Text(if (open) "▾" else "▸", color = PanelMuted, fontSize = 12.sp)
    }
}

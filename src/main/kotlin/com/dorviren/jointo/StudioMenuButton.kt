package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.setContent
import javax.swing.JCheckBoxMenuItem
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JRadioButtonMenuItem
import javax.swing.JSeparator

/**
 * The top bar's menu button: the studio's menus ([StudioMenus], the builders of the window's menu
 * bar) are composed into a menu bar of their own that no window shows, and the button lists them
 * in a dropdown. A menu or submenu opens in place with a back row on top; an item is clicked on
 * its Swing twin, so it runs exactly what the window's menu bar would run.
 */
@Composable
fun StudioMenuButton(a: StudioActions) {
    var open by remember { mutableStateOf(false) }
    // The menus opened so far, outermost first; empty lists the top-level menus.
    var path by remember { mutableStateOf(listOf<JMenu>()) }
    var built by remember { mutableIntStateOf(0) }
    val bar = remember { JMenuBar() }
    val ctx = rememberCompositionContext()
    DisposableEffect(a) {
        // Reading tick rebuilds the menus on every edit, as the window's menu bar does.
        val c = bar.setContent(ctx) { a.state.tick; StudioMenus(a) }
        built++
        onDispose { c.dispose() }
    }
    Box {
        IconButton(onClick = { path = emptyList(); open = true }) { Icon(Icons.Default.Menu, tr("Menü")) }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            built
            val cur = path.lastOrNull()
            if (cur != null) DropdownMenuItem(text = { Text("‹  " + cur.text) }, onClick = { path = path.dropLast(1) })
            val items = cur?.menuComponents?.toList() ?: (0 until bar.menuCount).map { bar.getMenu(it) }
            items.forEach { c ->
                when (c) {
                    is JMenu -> DropdownMenuItem(
                        text = { Text(c.text + "  ›") }, enabled = c.isEnabled, onClick = { path = path + c },
                    )
                    is JMenuItem -> DropdownMenuItem(
                        text = { Text(c.text) },
                        enabled = c.isEnabled,
                        leadingIcon = if ((c is JCheckBoxMenuItem || c is JRadioButtonMenuItem) && c.isSelected) {
                            { Icon(Icons.Default.Check, null) }
                        } else null,
                        onClick = { open = false; c.doClick(0) },
                    )
                    is JSeparator -> HorizontalDivider()
                }
            }
        }
    }
}

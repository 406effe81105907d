package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope

/** The "Recent projects" submenu: one item per entry of [AppMenu.recent], opening that project. */
@Composable
internal fun MenuScope.RecentProjectItems() {
    for ((id, name) in AppMenu.recent.take(10)) {
        Item(name.ifBlank { tr("Adsız") }) { AppMenu.openProject(id) }
    }
}

package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.MenuScope

/**
 * Menu content listing recent projects; a blank name is shown as a dash.
 */
@Suppress("ktlint:standard:class-naming")
object `ComposableSingletons$MainKt` {
    /**
     * An empty recent list renders no items.
     */
    internal val `lambda$-1483129778`:
        @Composable
        MenuScope.() -> Unit = {
            AppMenu.recent.forEach { (id, name) ->
                val label = name.ifBlank { "—" }
                // Keyed on id so a slot reused by a different project gets a handler opening that
                // project.
                Item(
                    text = label,
                    onClick = remember(id) { { AppMenu.openProject(id) } },
                )
            }
        }
}

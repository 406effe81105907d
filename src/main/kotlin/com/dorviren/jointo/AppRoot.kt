package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

/**
 * The root of one app window: the theme and [tree], the app itself ([DesktopApp] by default).
 * [windowProjectId] is the project a pinned window shows. [exposureSink] receives the widget map
 * ([McpWidgetMap]) each time it changes, for the MCP server. The default tree opens straight on
 * the app: the splash and onboarding belong to the program's start window.
 */
@Composable
fun AppRoot(
    store: ProjectStore = remember { ProjectStore() },
    films: FilmStore = remember { FilmStore() },
    windowProjectId: String? = null,
    exposureSink: (Map<String, Rect>) -> Unit = {},
    tree: @Composable () -> Unit = { DesktopApp(store, films, windowProjectId, intro = false) },
    modifier: Modifier = Modifier,
) {
    // Collects until the window leaves the composition.
    LaunchedEffect(Unit) { snapshotFlow { McpWidgetMap.snapshot() }.collect { exposureSink(it) } }
    JointoTheme {
        Box(modifier.fillMaxSize()) { tree() }
    }
}

package com.dorviren.jointo

import androidx.compose.ui.geometry.Rect

/**
 * The widgets the app windows expose to the embedded MCP server (which runs in the same JVM): id to
 * bounds in window pixels. Written by [AppRoot]'s exposure sink; volatile, so the server thread
 * reads the latest map.
 */
object McpDynamicViews {
    @Volatile var exposures: Map<String, Rect> = emptyMap()
}

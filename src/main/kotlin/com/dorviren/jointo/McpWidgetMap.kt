package com.dorviren.jointo

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/** The live widget map of the app windows: widgets put their bounds under an id while shown. */
object McpWidgetMap {
    private val widgets = mutableStateMapOf<String, Rect>()

    fun put(id: String, bounds: Rect) { widgets[id] = bounds }

    fun remove(id: String) { widgets.remove(id) }

    /** A copy of the map; read in a snapshot, so a reader recomposes when a widget moves. */
    fun snapshot(): Map<String, Rect> = widgets.toMap()
}

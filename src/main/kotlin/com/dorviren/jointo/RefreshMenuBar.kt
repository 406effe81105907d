package com.dorviren.jointo

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension

import kotlinx.coroutines.delay

/**
 * Re-lays out the window's menu bar after a short delay, collapsing it when custom chrome is active.
 */
suspend fun FrameWindowScope.refreshMenuBar() {
    delay(50)

    val mb = window.jMenuBar
    if (mb != null) {
        if (WindowChrome.custom) {
            mb.preferredSize = Dimension(0, 0)   // ignore menu bar height in custom mode
            mb.border = null
        }
        // Applies the zero preferred size to layout.
        mb.revalidate()
        mb.repaint()
    }
    // Runs even when jMenuBar is null, so the content layout still refreshes.
    window.rootPane.revalidate()
}

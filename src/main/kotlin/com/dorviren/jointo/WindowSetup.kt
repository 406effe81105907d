package com.dorviren.jointo

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Frame
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Configures the AWT window once it is up: macOS title bar, maximize fitting, custom-chrome maximize and minimum size. */
internal fun FrameWindowScope.setupWindow(saved: WinPrefs.Saved?) {
    AppWindow.window = window
    if (AppDirs.isMac) {
        // macOS: content extends under a transparent title bar without a title.
        runCatching {
            // runCatching keeps a failing property from aborting the rest of setup.
            window.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
            window.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
            window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
        }
    }
    // Fits once now, since the move listener only covers later moves.
    WindowChrome.fitMaximized(window)
    // Re-fit whenever the window moves.
    window.addComponentListener(object : ComponentAdapter() {
        override fun componentMoved(e: ComponentEvent) = WindowChrome.fitMaximized(window)
    })
    if (WindowChrome.custom) {
        // Custom chrome: native maximize requests are routed through WindowChrome.maximize.
        window.addWindowStateListener { e ->
            if (e.newState and Frame.MAXIMIZED_BOTH != 0) {
                // Drop the native maximize first so the normal bounds are back before they are recorded.
                window.extendedState = e.newState and Frame.MAXIMIZED_BOTH.inv()
                EventQueue.invokeLater { WindowChrome.maximize(window) }
            }
        }
        // A saved maximized state goes through the same custom path, and only under custom chrome.
        if (saved?.maximized == true) WindowChrome.maximize(window)
    }
    // Minimum content size of 1100x700; minimumSize includes the window decorations, so add the insets.
    val ins = window.insets
    // Example: insets of 30 on top and 8 on the other sides give a 1116x738 minimum.
    window.minimumSize = Dimension(1100 + ins.left + ins.right, 700 + ins.top + ins.bottom)
}

package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Makes this window the owner of the file dialogs and sheets opened from [content]
 * ([AppWindow.window]) while it is the active window, so they open modal to the window the user
 * works in, not to the first one.
 */
@Composable
fun FrameWindowScope.ProvideDefaultWindowModal(content: @Composable () -> Unit) {
    DisposableEffect(window) {
        val w = window
        if (AppWindow.window == null || w.isActive) AppWindow.window = w
        val l = object : WindowAdapter() {
            override fun windowActivated(e: WindowEvent) { AppWindow.window = w }
        }
        w.addWindowListener(l)
        onDispose {
            w.removeWindowListener(l)
            if (AppWindow.window === w) AppWindow.window = null
        }
    }
    content()
}

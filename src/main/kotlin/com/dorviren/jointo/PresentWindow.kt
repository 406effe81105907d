/*
 * Prepares the presentation window: paints its frame black, moves it onto the audience screen
 * unless windowed, then raises and focuses it.
 */
package com.dorviren.jointo

import androidx.compose.ui.window.FrameWindowScope

internal suspend fun presentWindow(frame: FrameWindowScope, windowed: Boolean, aud: java.awt.Rectangle) {
    frame.window.background = java.awt.Color.BLACK
    frame.window.contentPane.background = java.awt.Color.BLACK
    if (!windowed) frame.window.bounds = aud   // seyirci ekranının sınırlarına yerleştir
    frame.window.toFront()
    frame.window.requestFocus()
}

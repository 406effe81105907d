package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/**
 * Colours of the studio's small pill toggles: the chosen pill takes [Accent] (with dark text on
 * it), the others sit [Recessed] in the panel with [Ink] text.
 */
object StudioUi {
    val Accent = JointoTeal
    val Recessed = Color(0xFFF0EDFB)
    val Ink = Color(0xFF201B38)
}

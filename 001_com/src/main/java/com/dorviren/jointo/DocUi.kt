package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/**
 * Ink equals DocText's default text color 0xFF1F1B2E.
 */
object DocUi {
    val Bg = Color(0xFFEFEDF6)
    val Panel = Color(0xFFFCFCFE)
    val Line = Color(0xFFE6E3F0)
    val Ink = Color(0xFF1F1B2E)
    val Muted = Color(0xFF6E6B85)
    val Sel = Color(0xFF6C4DF5)
}

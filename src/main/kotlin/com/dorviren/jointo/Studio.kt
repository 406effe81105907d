package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/**
 * Colours of the music studio's mixer cards, on the light music palette of [MusicUi]: white
 * panels, a light inset for borders, wells and inactive tracks, and three steps of ink.
 * Literals are 0xAARRGGBB, all fully opaque.
 */
object Studio {
    val panel = Color(0xFFFFFFFF)
    val inset = Color(0xFFE6E3F0)
    val text = Color(0xFF1F1B2E)
    val textMuted = Color(0xFF6E6B85)
    val textFaint = Color(0xFF9C99B0)
    val violet = Color(0xFF6C4DF5)
    val green = Color(0xFF12A594)
}

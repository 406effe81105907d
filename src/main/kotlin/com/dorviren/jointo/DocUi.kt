package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/**
 * Ink equals DocText's default text color 0xFF1F1B2E.
 */
object DocUi {
    val bg = Color(0xFFEFEDF6)
    val panel = Color(0xFFFCFCFE)
    val line = Color(0xFFE6E3F0)
    val ink = Color(0xFF1F1B2E)
    val muted = Color(0xFF6E6B85)
    val sel = Color(0xFF6C4DF5)

    /**
     * These take their values from the brand ramp in Theme.kt: accent is JointoPurple (the same as
     * sel), teal is JointoTeal and danger is JointoDanger. faint is HomeColors.muted2, a step lighter
     * than muted; panel2 is the lane tint MusicUi.laneB, a step darker than panel.
     */
    val accent = sel
    val teal = Color(0xFF00C2A8)
    val danger = Color(0xFFE84677)
    val faint = Color(0xFF8A879D)
    val panel2 = Color(0xFFF6F4FC)
}

/*
 * Holds the music editor's fixed colours as ARGB constants, with sel reusing JointoPurple and c
 * wrapping any raw ARGB int.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

// Müzik düzenleyici renkleri.

object MusicUi {
    val bg = Color(0xFFF3F1F9)
    val panel = Color(0xFFFFFFFF)
    val line = Color(0xFFE6E3F0)
    val ink = Color(0xFF1F1B2E)
    val muted = Color(0xFF6E6B85)
    val sel = JointoPurple
    val laneA = Color(0xFFFCFBFF)
    val laneB = Color(0xFFF6F4FC)
    val rec = Color(0xFFE5484D)
    val live = Color(0xFF12A594)
    val head = Color(0xFFFF4F9A)

    // ARGB int'ten renk
    fun c(argb: Int) = Color(argb)
}

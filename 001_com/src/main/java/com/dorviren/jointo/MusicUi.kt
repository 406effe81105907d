package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

// Müzik düzenleyici renkleri.

object MusicUi {
    /**
     * Literals are 0xAARRGGBB, and every colour here is fully opaque.
     */
    val Bg = Color(0xFFF3F1F9)
    val Panel = Color(0xFFFFFFFF)
    val Line = Color(0xFFE6E3F0)
    val Ink = Color(0xFF1F1B2E)
    val Muted = Color(0xFF6E6B85)
    val Sel = JointoPurple
    val LaneA = Color(0xFFFCFBFF)
    val LaneB = Color(0xFFF6F4FC)
    val Rec = Color(0xFFE5484D)
    val Live = Color(0xFF12A594)
    val Head = Color(0xFFFF4F9A)

    // ARGB int'ten renk
    fun c(argb: Int) = Color(argb)
}

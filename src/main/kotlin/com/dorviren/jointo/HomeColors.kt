package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/**
 * These are fixed ARGB values, all fully opaque (alpha FF), and Side and Right share one value.
 */
internal object HomeColors {
    val side      = Color(0xFFFCFCFE)
    val main      = Color(0xFFF7F7FD)
    val right     = Color(0xFFFCFCFE)
    val line      = Color(0xFFF0EFF7)
    val ink       = Color(0xFF16163E)
    val ink2      = Color(0xFF2F2D4C)
    val muted     = Color(0xFF6E6B85)
    val muted2    = Color(0xFF8A879D)
    val cardLine  = Color(0xFFEFEEF5)
    val navSel    = Color(0xFFEDE8FE)
    val link      = Color(0xFF5B43E8)
    val iconBox   = Color(0xFFF3F1FE)
    val iconInk   = Color(0xFF8964FB)

    /**
     * card is the white of the theme's surface; stroke is the card outline, the same as cardLine;
     * ink1 is the primary text colour, the same as ink.
     */
    val card      = Color(0xFFFFFFFF)
    val stroke    = cardLine
    val ink1      = ink
}

package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

/**
 * These are fixed ARGB values, all fully opaque (alpha FF), and Side and Right share one value.
 */
internal object HomeColors {
    val Side      = Color(0xFFFCFCFE)
    val Main      = Color(0xFFF7F7FD)
    val Right     = Color(0xFFFCFCFE)
    val Line      = Color(0xFFF0EFF7)
    val Ink       = Color(0xFF16163E)
    val Ink2      = Color(0xFF2F2D4C)
    val Muted     = Color(0xFF6E6B85)
    val Muted2    = Color(0xFF8A879D)
    val CardLine  = Color(0xFFEFEEF5)
    val NavSel    = Color(0xFFEDE8FE)
    val Link      = Color(0xFF5B43E8)
    val IconBox   = Color(0xFFF3F1FE)
    val IconInk   = Color(0xFF8964FB)
}

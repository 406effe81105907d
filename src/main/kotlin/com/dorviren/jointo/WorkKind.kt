/*
 * Lists the kinds of work item, each pairing a background and foreground colour with a text key
 * that label passes through tr on every read.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.Color

enum class WorkKind(private val tl: String, val bg: Color, val fg: Color) {
    ANIM("Animasyon", Color(0xFFEFEAFE), Color(0xFF6C4DF5)),
    D3("3B", Color(0xFFE9E6FD), Color(0xFF4F3FC8)),
    VIDEO("Video", Color(0xFFE4EFFD), Color(0xFF2668C9)),
    SLIDES("Sunum", Color(0xFFFDEEE5), Color(0xFFC2541E)),
    DOC("Belge", Color(0xFFE3F4EA), Color(0xFF1F8A5B)),
    PDF("PDF", Color(0xFFFDE8E8), Color(0xFFC03535));
    val label: String get() = tr(tl)
}

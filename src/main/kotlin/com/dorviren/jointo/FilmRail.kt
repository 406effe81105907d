/*
 * Defines a fixed, ordered set of sections, each pairing a key string with an icon, and exposes a
 * label computed from that key through tr.
 */
package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.dorviren.jointo.icons.filled.AutoAwesome
import com.dorviren.jointo.icons.filled.MusicNote
import com.dorviren.jointo.icons.filled.Palette
import com.dorviren.jointo.icons.filled.PhotoLibrary
import com.dorviren.jointo.icons.filled.SpaceDashboard
import com.dorviren.jointo.icons.filled.SwapHoriz
import com.dorviren.jointo.icons.filled.TextFields

/**
 * labelKey is private, so callers only reach the text through label.
 */
enum class FilmRail(private val labelKey: String, val icon: ImageVector) {
    TEMPLATES("Şablonlar", Icons.Default.SpaceDashboard),
    MEDIA("Medya", Icons.Default.PhotoLibrary),
    TEXT("Metin", Icons.Default.TextFields),
    AUDIO("Ses", Icons.Default.MusicNote),
    EFFECTS("Efektler", Icons.Default.AutoAwesome),
    TRANSITIONS("Geçişler", Icons.Default.SwapHoriz),
    COLOR("Renk", Icons.Default.Palette),
    SETTINGS("Ayarlar", Icons.Default.Settings),
    /**
     * The semicolon ends the entry list, which Kotlin requires before the enum declares members.
     */
    ;

    /**
     * The getter has no backing field, so tr is called again on every read.
     */
    val label: String
        get() = tr(labelKey)
}

/*
 * Defines a fixed set of tabs, each pairing a label key with an icon; the label is not stored but
 * looked up through tr each time it is read, so it reflects what tr returns at that moment.
 */
package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector
import com.dorviren.jointo.icons.automirrored.filled.DirectionsWalk
import com.dorviren.jointo.icons.filled.accessibility
import com.dorviren.jointo.icons.filled.addPhotoAlternate
import com.dorviren.jointo.icons.filled.autoAwesome
import com.dorviren.jointo.icons.filled.checkroom
import com.dorviren.jointo.icons.filled.contentCut
import com.dorviren.jointo.icons.filled.palette
import com.dorviren.jointo.icons.filled.straighten

/**
 * labelKey stays private, so callers see only the result of tr; the Turkish strings below are the
 * keys passed to tr.
 */
enum class CTab(private val labelKey: String, val icon: ImageVector) {
    PRESETS("Hazır", Icons.Default.autoAwesome),
    BODY("Vücut", Icons.Default.accessibility),
    SKIN("Ten", Icons.Default.palette),
    HAIR("Saç", Icons.Default.contentCut),
    FACE("Yüz", Icons.Default.Face),
    TOP("Üst", Icons.Default.checkroom),
    BOTTOM("Alt", Icons.Default.straighten),
    SHOES("Ayakkabı", Icons.AutoMirrored.Filled.DirectionsWalk),
    ACC("Aksesuar", Icons.Default.Star),
    // Kullanıcının kendi görsellerini kullandığı sekme.
    OWN("Kendi görsellerin", Icons.Default.addPhotoAlternate),
    /**
     * This semicolon ends the constant list and is required because a property follows.
     */
    ;

    // Localized at call time via tr.
    val label: String get() = tr(labelKey)
}

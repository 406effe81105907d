package com.dorviren.jointo

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import java.util.concurrent.ConcurrentHashMap

private val gfontFamilies = ConcurrentHashMap<String, FontFamily>()

/**
 * The Compose font family of a Google Fonts family, built from the weights stored locally, for
 * previews in the font lists; null while no weight is local. Kept per family and set of weights, so
 * a new download gives a new family.
 */
fun gfontFamily(f: GFamily): FontFamily? {
    val ws = FontCatalogNet.localWeights(f)
    if (ws.isEmpty()) return null
    return gfontFamilies.getOrPut("${f.name}:${ws.joinToString(",")}") {
        FontFamily(ws.map { w -> Font(FontCatalogNet.fileOf(f, w), FontWeight(w)) })
    }
}

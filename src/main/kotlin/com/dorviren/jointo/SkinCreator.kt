/*
 * Lists the body-part slot names in a fixed order, an equal-length palette of opaque ARGB colors,
 * and a composable that shows one part image from disk as a thumbnail, optionally flipped
 * horizontally.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import com.dorviren.jointo.gfx.Bitmap
import java.io.File

val SLOT_ORDER = listOf(
    "head", "torso",
    "left_upper_arm",  "left_forearm",
    "right_upper_arm", "right_forearm",
    "left_thigh", "left_shin",
    "right_thigh", "right_shin",
    "mouth"
)

/**
 * Eleven Long ARGB literals, as many as SLOT_ORDER has names, each with alpha byte 0xFF.
 */
private val CUT_COLORS = listOf(
    0xFF6C4DF5L, 0xFFFF8F1FL, 0xFF2EC4B6L, 0xFFE84677L, 0xFF43A047L,
    0xFF1565C0L, 0xFFFFC107L, 0xFF8D5A3BL, 0xFF00ACC1L, 0xFF7B1FA2L, 0xFF5D4037L
)

@Composable
fun PartThumb(path: String, mirror: Boolean, modifier: Modifier) {
    // Decoded once per path; a missing or unreadable file yields no thumbnail.
    val img = remember(path) {
        // Keyed only on path, so a file changed on disk under the same path keeps its first
        // decoded image.
        runCatching { Bitmap.decode(File(path).readBytes())?.asImageBitmap() }.getOrNull()
    }
    if (img != null) {
        // Negative scaleX flips about the layer centre, so the mirrored image stays in place.
        Image(bitmap = img, contentDescription = null,
            modifier = modifier.then(if (mirror) Modifier.graphicsLayer(scaleX = -1f) else Modifier),
            contentScale = ContentScale.Fit)
    }
}

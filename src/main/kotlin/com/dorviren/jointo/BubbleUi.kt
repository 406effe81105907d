package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontFamily
import com.dorviren.jointo.gfx.Matrix

private val families = hashMapOf<String, FontFamily>()

// ARGB colours offered in the pickers
val TextSwatches =
    listOf(
        0xFF1F1B2EL, 0xFFFFFFFFL, 0xFF6C4DF5L, 0xFFFF5CAAL, 0xFF00C2A8L,
        0xFFFFB547L, 0xFFE23B3BL, 0xFF4D8EF5L
    ).map(Long::toInt)

/**
 * Literals are Longs because 0xFF… exceeds Int range; toInt keeps the same 32 ARGB bits. Includes
 * a roughly 70%-alpha black and a fully transparent fill.
 */
val FillSwatches =
    listOf(
        0xFFFFFFFFL, 0xFFFFF4C2L, 0xFFE3DBFFL, 0xFFD3F5EEL, 0xFFFFDDEBL,
        0xFFFFF1E6L, 0xFF1F1B2EL, 0xB3000000L, 0x00000000L
    ).map(Long::toInt)

val StrokeSwatches =
    listOf(
        0xFF1F1B2EL, 0xFF111111L, 0xFF6C4DF5L, 0xFFB9A3E3L, 0xFFE23B3BL,
        0xFF00C2A8L, 0xFFFFFFFFL
    ).map(Long::toInt)

// Maps a point in the bubble's local space to screen space via the bubble matrix, then `so`.
fun bubbleScreen(
    state: EditorState,
    e: TextEl,
    so: (Float, Float) -> Offset
): (Float, Float) -> Offset {
    val m: Matrix = state.bubbleMatrix(e)
    // The matrix is read once, so the returned mapper keeps the bubble's transform from when it
    // was built.
    return { lx, ly ->
        val p = floatArrayOf(lx, ly).also { m.mapPoints(it) }
        so(p[0], p[1])
    }
}

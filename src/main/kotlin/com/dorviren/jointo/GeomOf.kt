package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import kotlin.math.min

/**
 * The studio canvas layout for a view of [w] × [h] screen pixels: the stage of [p] is fitted
 * into the view, scaled by [zoom] and centred, then moved by [pan]. Returns (scale, left, top):
 * screen x = left + canvas x × scale.
 */
fun geomOf(p: Project, w: Float, h: Float, zoom: Float, pan: Offset): FloatArray {
    val pw = p.width.toFloat().coerceAtLeast(1f); val ph = p.height.toFloat().coerceAtLeast(1f)
    val s = min(w / pw, h / ph) * zoom
    // At pan zero the stage sits in the middle of the view.
    return floatArrayOf(s, w / 2f - pw * s / 2f + pan.x, h / 2f - ph * s / 2f + pan.y)
}

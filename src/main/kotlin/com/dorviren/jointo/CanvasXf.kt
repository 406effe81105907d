package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import com.dorviren.jointo.gfx.Matrix
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Pan/zoom/camera transform between screen pixels and canvas-drawing pixels. The
 * canvas zoom is [s] and pan is ([left], [top]); the optional [cam] is an extra
 * projection applied in drawing space. A screen point first goes through the canvas
 * zoom/pan, then — when [cam] is set — is mapped through the inverse camera. When [cam]
 * is null the behaviour is the plain zoom/pan transform.
 */
class CanvasXf(val s: Float, val left: Float, val top: Float, val cam: Matrix?) {
    /**
     * A singular camera fails invert and leaves inv null. toC then skips the camera step, while so
     * still applies it.
     */
    private val inv = cam?.let { m -> Matrix().takeIf { m.invert(it) } }
    /** The effective screen pixels per drawing pixel: the canvas zoom [s] times the
     *  camera's linear scale (1 when there's no camera). */
    val k: Float = s * (cam?.let { m ->
        val v = FloatArray(9); m.getValues(v); sqrt(abs(v[0] * v[4] - v[1] * v[3]))
    } ?: 1f)
    /** Map a screen-space point to canvas drawing-space via the inverse zoom/pan + camera. */
    fun toC(x: Float, y: Float): FloatArray {
        // With s = 2 and left = 10, screen x = 30 maps to (30 − 10) / 2 = 10 before the camera.
        val p = floatArrayOf((x - left) / s, (y - top) / s)
        inv?.mapPoints(p)
        return p
    }
    /**
     * Each accessor runs the full mapping, so reading both maps the point twice.
     */
    fun cx(o: Offset) = toC(o.x, o.y)[0]
    fun cy(o: Offset) = toC(o.x, o.y)[1]
    /** Drawing-space point → screen Offset. Inverse of [toC]:
     *  applies the optional camera forward, then the canvas zoom/pan. */
    fun so(x: Float, y: Float): Offset {
        val q = cam?.let { m -> val p = floatArrayOf(x, y); m.mapPoints(p); p }
            ?: floatArrayOf(x, y)
        return Offset(left + q[0] * s, top + q[1] * s)
    }
}

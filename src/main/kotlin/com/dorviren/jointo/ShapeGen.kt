/*
 * Turns a drag from an anchor to the pointer into a flat array of alternating x,y values for one
 * shape outline. points adjusts the end point for lock, mirrors the anchor for centered drawing,
 * then build emits the outline for the given kind.
 */
package com.dorviren.jointo

import java.util.ArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/** Form aracı nokta üreteci. */
object ShapeGen {

    /** Sürüklenen kutuya (ax,ay)-(bx,by) uygun düz çizgi/kontur noktaları.
     *  lock → çizgi 15° adımlara yaslanır, diğer şekiller kare orana oturur.
     *  center → (ax,ay) şeklin merkezi olur. */
    fun points(kind: ShapeKind, ax: Float, ay: Float, bx: Float, by: Float,
               lock: Boolean = false, center: Boolean = false): FloatArray {
        var ex = bx; var ey = by
        if (lock) {
            val dx = bx - ax; val dy = by - ay
            if (kind == ShapeKind.LINE) {
                // 15° ızgaraya (0,45,90...) oturt, uzunluğu koru
                val step = (PI / 12).toFloat()
                val len = hypot(dx, dy)
                // Rounds the angle to the nearest multiple of 15°, e.g. a 40° drag gives
                // 40/15≈2.67, rounded to 3, so 45°.
                val ang = (atan2(dy, dx) / step).roundToInt() * step
                ex = ax + len * cos(ang); ey = ay + len * sin(ang)
            } else {
                // orantılı: en kısa kenara oturt
                val m = minOf(abs(dx), abs(dy))
                // Each axis keeps its drag direction but takes the shorter length, e.g. dx=-30,
                // dy=10 gives an end offset of (-10, 10).
                ex = ax + if (dx < 0f) -m else m
                ey = ay + if (dy < 0f) -m else m
            }
        }
        val x0: Float; val y0: Float
        // Mirrors the end through the anchor so the anchor becomes the box center, e.g. anchor 10
        // and end 15 give a start of 5.
        if (center) { x0 = 2 * ax - ex; y0 = 2 * ay - ey } else { x0 = ax; y0 = ay }
        return build(kind, x0, y0, ex, ey)
    }

    private fun build(kind: ShapeKind, x0: Float, y0: Float, x1: Float, y1: Float): FloatArray = when (kind) {
        ShapeKind.LINE -> floatArrayOf(x0, y0, x1, y1)
        ShapeKind.RECT -> {
            val l = ArrayList<Float>()
            for ((cx, cy) in listOf(x0 to y0, x1 to y0, x1 to y1, x0 to y1, x0 to y0))
                // Each corner is added three times and the first corner is repeated to close the
                // outline, giving 15 points.
                repeat(3) { l.add(cx); l.add(cy) }
            l.toFloatArray()
        }
        ShapeKind.CIRCLE -> {
            val cx = (x0 + x1) / 2f; val cy = (y0 + y1) / 2f
            val rx = abs(x1 - x0) / 2f; val ry = abs(y1 - y0) / 2f
            // Indexes k run 0..48, so the last point sits at angle 2π and closes the ellipse; even
            // indexes hold x and odd ones y.
            FloatArray(48 * 2 + 2) { i ->
                val k = i / 2
                val a = (k / 48.0 * 2 * PI).toFloat()
                if (i % 2 == 0) cx + rx * cos(a) else cy + ry * sin(a)
            }
        }
        ShapeKind.STAR -> {
            val cx = (x0 + x1) / 2f; val cy = (y0 + y1) / 2f
            val r = max(abs(x1 - x0), abs(y1 - y0)) / 2f
            val l = ArrayList<Float>()
            for (k in 0..10) {
                // Eleven points alternate the full radius and 0.42 of it, start straight up, and
                // k=10 lands back on the top point.
                val rr = if (k % 2 == 0) r else r * 0.42f
                val a = (-PI / 2 + k * PI / 5).toFloat()
                repeat(3) { l.add(cx + rr * cos(a)); l.add(cy + rr * sin(a)) }
            }
            l.toFloatArray()
        }
    }
}

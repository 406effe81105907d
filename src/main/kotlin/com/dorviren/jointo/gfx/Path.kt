/*
 * Wraps a Skia path, with each drawing call forwarding to the held sk path and the two enums
 * mapped onto Skia direction and path-op values. The op method swaps sk for a newly built combined
 * path, so any earlier reference to sk still points at the old path. Region reads sk directly when
 * filling itself from a path.
 */
package com.dorviren.jointo.gfx

import org.jetbrains.skia.PathDirection
import org.jetbrains.skia.PathOp
import org.jetbrains.skia.RRect

class Path {
    /**
     * This is a var because op reassigns it with the combined result.
     */
    internal var sk = org.jetbrains.skia.Path()
    enum class Direction { CW, CCW }
    enum class Op { DIFFERENCE, INTERSECT, UNION, XOR, REVERSE_DIFFERENCE }

    /**
     * CW maps to CLOCKWISE, and every other value maps to COUNTER_CLOCKWISE.
     */
    private fun dir(d: Direction) =
        if (d == Direction.CW) PathDirection.CLOCKWISE else PathDirection.COUNTER_CLOCKWISE

    fun moveTo(x: Float, y: Float) { sk.moveTo(x, y) }
    fun lineTo(x: Float, y: Float) { sk.lineTo(x, y) }
    fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) { sk.quadTo(x1, y1, x2, y2) }
    fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) { sk.cubicTo(x1, y1, x2, y2, x3, y3) }
    fun close() { sk.closePath() }
    fun reset() { sk.reset() }
    fun addRoundRect(r: RectF, rx: Float, ry: Float, d: Direction) {
        sk.addRRect(RRect.makeLTRB(r.left, r.top, r.right, r.bottom, rx, ry), dir(d), 0)
    }
    fun addOval(r: RectF, d: Direction) { sk.addOval(r.sk(), dir(d), 1) }
    fun addCircle(x: Float, y: Float, radius: Float, d: Direction) { sk.addCircle(x, y, radius, dir(d)) }
    fun contains(x: Float, y: Float) = sk.contains(x, y)
    fun transform(m: Matrix) { sk.transform(m.sk()) }
    /**
     * Writes Skia's bounds into the caller's rect instead of returning a new one.
     */
    fun computeBounds(out: RectF, exact: Boolean) { val b = sk.bounds; out.set(b.left, b.top, b.right, b.bottom) }
    fun op(other: Path, op: Op): Boolean {
        val o = when (op) {
            Op.DIFFERENCE -> PathOp.DIFFERENCE
            Op.INTERSECT -> PathOp.INTERSECT
            Op.UNION -> PathOp.UNION
            Op.XOR -> PathOp.XOR
            Op.REVERSE_DIFFERENCE -> PathOp.REVERSE_DIFFERENCE
        }
        // makeCombining can return null. In that case the elvis returns false before the
        // assignment, so sk keeps its previous path.
        sk = org.jetbrains.skia.Path.makeCombining(sk, other.sk, o) ?: return false
        return true
    }
}

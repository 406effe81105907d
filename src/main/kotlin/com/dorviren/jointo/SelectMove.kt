package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Continues the Select tool's drag to scene point ([x], [y]). [shift] keeps a text box's aspect
 * while resizing and turns it in 15° steps while rotating; [alt] moves without snapping.
 */
fun EditorState.selectMove(x: Float, y: Float, shift: Boolean, alt: Boolean) {
    val d = selectDrag ?: return
    when (d.action) {
        SmartAction.MOVE_SEL -> {
            val q = toLayerOf(d.layer, x, y)
            val p = snapPoint(q[0], q[1], alt)
            val dx = p[0] - d.lx; val dy = p[1] - d.ly
            if (dx == 0f && dy == 0f) return
            val m = Matrix().apply { setTranslate(dx, dy) }
            val ms = mats()
            selection.forEach { transformElement(it, m, ms) }
            d.lx = p[0]; d.ly = p[1]; d.moved = true
            touch()
        }
        SmartAction.SCALE_SEL, SmartAction.ROTATE_SEL -> {
            val p = toLayerOf(d.layer, x, y)
            val m = Matrix()
            if (d.action == SmartAction.SCALE_SEL) {
                // Uniform scale by how much farther from the pivot the pointer is than last time.
                val d0 = kotlin.math.hypot(d.lx - d.pivotX, d.ly - d.pivotY)
                val d1 = kotlin.math.hypot(p[0] - d.pivotX, p[1] - d.pivotY)
                if (d0 < 1f || d1 < 1f) return
                m.setScale(d1 / d0, d1 / d0, d.pivotX, d.pivotY)
            } else {
                val a0 = atan2(d.ly - d.pivotY, d.lx - d.pivotX); val a1 = atan2(p[1] - d.pivotY, p[0] - d.pivotX)
                m.setRotate(Math.toDegrees((a1 - a0).toDouble()).toFloat(), d.pivotX, d.pivotY)
            }
            val ms = mats()
            selection.forEach { transformElement(it, m, ms) }
            d.lx = p[0]; d.ly = p[1]; d.moved = true
            touch()
        }
        SmartAction.MOVE_PUPPET -> {
            val p = snapPoint(x, y, alt)
            nudgePuppet(p[0] - d.lx, p[1] - d.ly)
            d.lx = p[0]; d.ly = p[1]; d.moved = true
        }
        SmartAction.SCALE_PUPPET -> { movePuppetScale(x, y); d.moved = true }
        SmartAction.BUBBLE -> {
            val e = d.bubble ?: return
            val inv = d.inv ?: return
            // The pointer in the box's own space as it was at the press (centre 0,0, unturned).
            val q = floatArrayOf(x, y).also { inv.mapPoints(it) }
            when (d.handle) {
                9 -> { e.tailX = q[0]; e.tailY = q[1] }
                8 -> {
                    // The grip sits straight above the centre, so pointing up means no change.
                    var r = d.rot + Math.toDegrees(atan2(q[1], q[0]).toDouble()).toFloat() + 90f
                    if (shift) r = Math.round(r / 15f) * 15f
                    e.rot = ((r % 360f) + 540f) % 360f - 180f
                }
                else -> {
                    val hx = Bubbles.HANDLE_DIRS[d.handle][0]; val hy = Bubbles.HANDLE_DIRS[d.handle][1]
                    val s = floatArrayOf(d.x0, d.y0).also { inv.mapPoints(it) }
                    var w = if (hx != 0) max(d.bw + hx * (q[0] - s[0]), 24f) else d.bw
                    var h = if (hy != 0) max(d.bh + hy * (q[1] - s[1]), 24f) else d.bh
                    if (shift && hx != 0 && hy != 0) {
                        val k = max(w / d.bw, h / d.bh)
                        w = d.bw * k; h = d.bh * k
                    }
                    // The opposite side stays: the centre moves half the growth toward the handle,
                    // turned with the box into its parent's space.
                    val cx = hx * (w - d.bw) / 2f; val cy = hy * (h - d.bh) / 2f
                    val r = Math.toRadians(d.rot.toDouble())
                    e.x = d.bx + (cx * cos(r) - cy * sin(r)).toFloat()
                    e.y = d.by + (cx * sin(r) + cy * cos(r)).toFloat()
                    if (hx != 0) e.bw = w
                    if (hy != 0) e.bh = h
                    // The tail tip keeps its place on the canvas.
                    e.tailX = d.tx - cx; e.tailY = d.ty - cy
                }
            }
            d.moved = true
            touch()
        }
        SmartAction.MARQUEE -> {
            // The marquee is drawn as the lasso outline and selects like it on release.
            lassoPts = floatArrayOf(d.x0, d.y0, x, d.y0, x, y, d.x0, y)
            d.lx = x; d.ly = y; d.moved = true
            bump()
        }
        else -> {}
    }
}

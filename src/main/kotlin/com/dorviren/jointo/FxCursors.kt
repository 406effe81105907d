/*
 * Maps the edit grab being dragged to a desktop pointer icon. Each icon is built once, lazily, on
 * first use through of. Move and resize wrap standard AWT cursors. Rotate draws its own 32-pixel
 * image of an arc with an arrowhead, and falls back to the hand icon if building it throws.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Point
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.geom.Arc2D
import java.awt.image.BufferedImage
import kotlin.math.cos
import kotlin.math.sin

/** Cursor‑ok (Desktop‑JVM). */
object FxCursors {

    /**
     * Returns null for NONE, meaning no grab icon. For RESIZE, light picks the horizontal ring
     * cursor instead of the diagonal corner one.
     */
    fun of(grab: FxGrab, light: Boolean): PointerIcon? = when (grab) {
        FxGrab.NONE -> null
        FxGrab.MOVE, FxGrab.AREA -> move
        FxGrab.RESIZE -> if (light) resizeRing else resizeCorner
        FxGrab.ROTATE -> rotate
    }

    private val move: PointerIcon by lazy { PointerIcon(Cursor(Cursor.MOVE_CURSOR)) }

    /** Eck‑Griff – System‑Resize‑Cursor (diagonal). */
    private val resizeCorner: PointerIcon by lazy { PointerIcon(Cursor(Cursor.SE_RESIZE_CURSOR)) }

    /** Ring‑Griff – horizontaler System‑Resize‑Cursor. */
    private val resizeRing: PointerIcon by lazy { PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)) }

    /**
     * runCatching catches any exception from drawing or from createCustomCursor, so the lazy value
     * is always set.
     */
    private val rotate: PointerIcon by lazy {
        runCatching {
            val s = 32
            val img = BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // The radius is a quarter of the size, so 8 px around the center (16,16).
            val cx = s / 2.0; val cy = s / 2.0; val r = s * 0.25
            // The arc starts at 40° and sweeps 280° counterclockwise, ending at 320° (-40°). This
            // leaves an 80° gap on the right.
            val arc = Arc2D.Double(cx - r, cy - r, r * 2, r * 2, 40.0, 280.0, Arc2D.OPEN)
            // Pfeilspitze am vorderen Ende des Bogens
            val a = Math.toRadians(-40.0)
            // Java2D y grows downward, so sin is subtracted. With a = -40°, ex ≈ 16 + 8·0.766 ≈
            // 22.1 and ey ≈ 16 + 8·0.643 ≈ 21.1, the arc's end point.
            val ex = cx + r * cos(a); val ey = cy - r * sin(a)
            val head = java.awt.geom.Path2D.Double().apply {
                moveTo(ex + 5.0, ey - 3.0); lineTo(ex - 1.0, ey + 5.0); lineTo(ex - 5.0, ey - 2.5); closePath()
            }
            // The wide white stroke is drawn first, so it forms a halo around the thin dark stroke
            // drawn over it.
            g.color = Color.WHITE; g.stroke = BasicStroke(4.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(arc); g.draw(head); g.fill(head)
            g.color = Color(0x1F, 0x1A, 0x2E); g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(arc); g.fill(head)
            g.dispose()
            // The hotspot sits at the image center, the pivot of the drawn arc.
            val cur = Toolkit.getDefaultToolkit().createCustomCursor(img, Point(s / 2, s / 2), "jointo-rotate")
            PointerIcon(cur)
        }.getOrElse { PointerIcon.Hand }
    }
}

/*
 * Builds the pointer icons for the timeline: open and closed hands are drawn with antialiasing at
 * 1x and 2x, combined into one multi-resolution image and passed to AWT as a custom cursor. Stock
 * AWT cursors serve as the fallback and as the resize and crosshair icons. Each icon is built
 * lazily on first use and then reused, and `of` maps every TlCursor value to one icon.
 */
package com.dorviren.jointo

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.geom.AffineTransform
import java.awt.geom.Area
import java.awt.geom.Line2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

object TlCursors {
    /**
     * The arc width and height both equal w, so each piece gets fully rounded ends, like a finger.
     */
    private fun addRoundRect(shape: Area, x: Double, y: Double, w: Double, h: Double) {
        shape.add(Area(RoundRectangle2D.Double(x, y, w, h, w, w)))
    }

    private fun hand(closed: Boolean, scale: Int): BufferedImage {
        // Shapes use a 32-unit grid, and g.scale maps that grid onto a 32- or 64-pixel image.
        val s = 32 * scale
        val img = BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.scale(scale.toDouble(), scale.toDouble())

        val shape = Area()
        shape.add(Area(RoundRectangle2D.Double(9.0, 14.0, 14.0, 11.0, 7.0, 7.0)))

        if (closed) {
            // Fingers start 3.5 apart at x 9, 12.5, 16 and 19.5, and each is 3.6 wide, so
            // neighbours overlap slightly.
            for (k in 0 until 4) addRoundRect(shape, 9.0 + k * 3.5, 11.0, 3.6, 7.0)
            addRoundRect(shape, 6.5, 15.0, 4.0, 6.0)
        } else {
            val tops = doubleArrayOf(7.0, 5.0, 5.5, 7.5)
            // The height puts every finger's bottom at y 18; for example, a top of 5 gives a
            // height of 13.
            for (k in 0 until 4) addRoundRect(shape, 9.0 + k * 3.5, tops[k], 3.6, 16.0 - tops[k] + 2)
            val arm = RoundRectangle2D.Double(4.5, 13.0, 4.0, 9.0, 4.0, 4.0)
            shape.add(Area(AffineTransform.getRotateInstance(-0.6, 6.5, 20.0).createTransformedShape(arm)))
        }

        g.color = Color.WHITE
        g.fill(shape)
        g.color = java.awt.Color(0x1F, 0x1A, 0x2E)
        g.stroke = BasicStroke(1.3f)
        g.draw(shape)
        g.stroke = BasicStroke(0.9f)
        // Starting k at 1 draws only the three inner finger boundaries, at x 12.5, 16 and 19.5.
        for (k in 1 until 4) {
            val x = 9.0 + k * 3.5
            g.draw(Line2D.Double(x, if (closed) 13.0 else 11.0, x, if (closed) 17.0 else 16.0))
        }
        g.dispose()
        return img
    }

    /**
     * Any Throwable from the toolkit falls back to the stock MOVE or HAND cursor.
     */
    private fun custom(closed: Boolean): PointerIcon = try {
        val tk = Toolkit.getDefaultToolkit()
        val img = java.awt.image.BaseMultiResolutionImage(hand(closed, 1), hand(closed, 2))
        // The hot spot is in 32-unit coordinates, near the palm.
        PointerIcon(
            tk.createCustomCursor(
                img,
                java.awt.Point(16, 15),
                if (closed) "jointo-grabbing" else "jointo-grab"
            )
        )
    } catch (e: Throwable) {
        PointerIcon(Cursor(if (closed) Cursor.MOVE_CURSOR else Cursor.HAND_CURSOR))
    }

    val grab: PointerIcon by lazy { custom(false) }
    val grabbing: PointerIcon by lazy { custom(true) }
    val resizeH: PointerIcon by lazy { PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)) }
    val cross: PointerIcon by lazy { PointerIcon(Cursor(Cursor.CROSSHAIR_CURSOR)) }

    /**
     * DEFAULT and HAND use Compose's built-in icons rather than AWT cursors.
     */
    fun of(c: TlCursor): PointerIcon = when (c) {
        TlCursor.DEFAULT -> PointerIcon.Default
        TlCursor.GRAB -> grab
        TlCursor.GRABBING -> grabbing
        TlCursor.RESIZE_H -> resizeH
        TlCursor.CROSS -> cross
        TlCursor.HAND -> PointerIcon.Hand
    }
}

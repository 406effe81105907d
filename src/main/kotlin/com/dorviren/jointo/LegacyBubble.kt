package com.dorviren.jointo

import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.Matrix

/**
 * The drawing of a text saved before the balloon geometry fields (bw, bh, corner, tail ...)
 * existed. The old drawing code is not part of the sources; what they keep of it is the old layout
 * that [Bubbles.migrate] reads back (text wrapped at 70% of the canvas width, the box around it).
 * This lays a copy of [e] out that way and draws it on a [w]×[w] white canvas.
 */
object LegacyBubble {
    fun draw(c: Canvas, e: TextEl, w: Int) {
        val old = e.copyElement().also { it.bw = Float.NaN; it.bh = Float.NaN }
        Bubbles.migrate(old, w)
        val p = Project("legacy", "legacy", w, w, 8, "GIF", 0xFFFFFFFF.toInt(), null)
            .also { it.frames[0].layers[0].add(old) }
        c.drawBitmap(Renderer.bitmap(p, 0, w, w, RenderOpts(transparent = false)), Matrix(), null)
    }
}

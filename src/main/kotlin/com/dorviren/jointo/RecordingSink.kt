/*
 * Collects drawing calls as DOp values in the ops list, which the caller may supply, instead of
 * drawing them. Each DocSink method appends one matching op built from its arguments, so the list
 * keeps the exact call order, including push and pop nesting as the caller issued it.
 */
package com.dorviren.jointo

import org.jetbrains.skia.Canvas

/** Sink that records every drawing call as a [DOp]. */
class RecordingSink(val ops: MutableList<DOp> = mutableListOf()) : DocSink {
    override fun rect(x: Float, y: Float, w: Float, h: Float, fill: Int?, stroke: Int?, sw: Float, radius: Float, dash: Boolean) { ops += DOp.Rect(x, y, w, h, fill, stroke, sw, radius, dash) }
    override fun oval(x: Float, y: Float, w: Float, h: Float, fill: Int?, stroke: Int?, sw: Float) { ops += DOp.Oval(x, y, w, h, fill, stroke, sw) }
    override fun poly(pts: FloatArray, closed: Boolean, fill: Int?, stroke: Int?, sw: Float, round: Boolean, dash: Boolean) { ops += DOp.Poly(pts, closed, fill, stroke, sw, round, dash) }
    /**
     * Empty strings are dropped, so text is the only call here that can leave the list unchanged.
     */
    override fun text(x: Float, y: Float, s: String, font: String, size: Float, color: Int, skew: Float) { if (s.isNotEmpty()) ops += DOp.Text(x, y, s, font, size, color, skew) }
    override fun image(img: DocImg, x: Float, y: Float, w: Float, h: Float, crop: FloatArray) { ops += DOp.Image(img, x, y, w, h, crop) }
    override fun link(x: Float, y: Float, w: Float, h: Float, url: String) { ops += DOp.Link(x, y, w, h, url) }
    override fun push(alpha: Float, rot: Float, cx: Float, cy: Float, clip: FloatArray?) { ops += DOp.Push(alpha, rot, cx, cy, clip) }
    /**
     * Pop carries no data, so the same DOp.Pop object is appended on every call.
     */
    override fun pop() { ops += DOp.Pop }
    override fun path(d: FloatArray, evenOdd: Boolean, fill: Int?, stroke: Int?, sw: Float, round: Boolean, dash: FloatArray?) { ops += DOp.Path(d, evenOdd, fill, stroke, sw, round, dash) }
    /**
     * Both callbacks are only stored in the op and are not called here.
     */
    override fun custom(x: Float, y: Float, w: Float, h: Float, skia: (Canvas, Float) -> Unit, vector: (DocSink) -> Unit) { ops += DOp.Custom(x, y, w, h, skia, vector) }
}

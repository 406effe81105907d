/*
 * Defines the drawing calls that the shape renderer sends to an output target: rectangles, ovals,
 * polylines, paths, text, images, links, pushed and popped drawing states, and custom graphics.
 * Fill and stroke colors are nullable Ints with a separate stroke width.
 */
package com.dorviren.jointo

import org.jetbrains.skia.Canvas

/** Şekil çizicinin çizim yazıcıları için ortak arabirim. */
interface DocSink {
    fun rect(x: Float, y: Float, w: Float, h: Float, fill: Int?, stroke: Int?, sw: Float, radius: Float = 0f, dash: Boolean = false)
    fun oval(x: Float, y: Float, w: Float, h: Float, fill: Int?, stroke: Int?, sw: Float)
    fun poly(pts: FloatArray, closed: Boolean, fill: Int?, stroke: Int?, sw: Float, round: Boolean = false, dash: Boolean = false)
    fun path(d: FloatArray, evenOdd: Boolean, fill: Int?, stroke: Int?, sw: Float, round: Boolean = false, dash: FloatArray? = null) {
        // By default the path goes to DocPaths.fallback with this sink, but evenOdd and dash are
        // not passed on, so only a sink that overrides path can honour them.
        DocPaths.fallback(this, d, fill, stroke, sw, round)
    }
    fun text(x: Float, y: Float, s: String, font: String, size: Float, color: Int, skew: Float = 0f)
    fun image(img: DocImg, x: Float, y: Float, w: Float, h: Float, crop: FloatArray)
    fun link(x: Float, y: Float, w: Float, h: Float, url: String)
    fun push(alpha: Float = 1f, rot: Float = 0f, cx: Float = 0f, cy: Float = 0f, clip: FloatArray? = null)
    fun pop()

    /** Özel grafik geri çağrısı. Varsayılan yalnızca [vector]'ü çalıştırır. */
    fun custom(x: Float, y: Float, w: Float, h: Float, skia: (Canvas, Float) -> Unit, vector: (DocSink) -> Unit) {
        // By default the bounds and the skia callback are ignored, so a sink that does not
        // override custom draws only through the vector form.
        vector(this)
    }
}

/*
 * Each op keeps its drawing arguments as fields, and play hands them unchanged to the DocSink
 * method of the same name, so a recorded list can be replayed onto any sink in order. Push gives
 * the sink alpha, rotation, a centre and an optional clip, and Pop calls its pop.
 */
package com.dorviren.jointo

import org.jetbrains.skia.Canvas

// Recorded drawing operations, replayed onto a DocSink.
// Custom ops carry both a Skia raster routine and a vector routine for DocSink.
sealed class DOp {
    /**
     * Every subclass overrides this with exactly one call on s.
     */
    abstract fun play(s: DocSink)

    class Rect(val x: Float, val y: Float, val w: Float, val h: Float, val fill: Int?, val stroke: Int?, val sw: Float, val r: Float, val dash: Boolean) : DOp() {
        override fun play(s: DocSink) { s.rect(x, y, w, h, fill, stroke, sw, r, dash) }
    }
    class Oval(val x: Float, val y: Float, val w: Float, val h: Float, val fill: Int?, val stroke: Int?, val sw: Float) : DOp() {
        override fun play(s: DocSink) { s.oval(x, y, w, h, fill, stroke, sw) }
    }
    /**
     * A null fill or stroke is passed through as null.
     */
    class Poly(val pts: FloatArray, val closed: Boolean, val fill: Int?, val stroke: Int?, val sw: Float, val round: Boolean, val dash: Boolean) : DOp() {
        override fun play(s: DocSink) { s.poly(pts, closed, fill, stroke, sw, round, dash) }
    }
    /**
     * Unlike Rect and Poly, the dash here is a FloatArray that may be null, not a Boolean.
     */
    class Path(val d: FloatArray, val evenOdd: Boolean, val fill: Int?, val stroke: Int?, val sw: Float, val round: Boolean, val dash: FloatArray?) : DOp() {
        override fun play(s: DocSink) { s.path(d, evenOdd, fill, stroke, sw, round, dash) }
    }
    class Text(val x: Float, val y: Float, val s: String, val font: String, val size: Float, val color: Int, val skew: Float) : DOp() {
        /**
         * this.s is needed because the parameter s shadows the text field s.
         */
        override fun play(s: DocSink) { s.text(x, y, this.s, font, size, color, skew) }
    }
    class Image(val img: DocImg, val x: Float, val y: Float, val w: Float, val h: Float, val crop: FloatArray) : DOp() {
        override fun play(s: DocSink) { s.image(img, x, y, w, h, crop) }
    }
    class Link(val x: Float, val y: Float, val w: Float, val h: Float, val url: String) : DOp() {
        override fun play(s: DocSink) { s.link(x, y, w, h, url) }
    }
    /**
     * clip may be null and is passed on as it is.
     */
    class Push(val alpha: Float, val rot: Float, val cx: Float, val cy: Float, val clip: FloatArray?) : DOp() {
        override fun play(s: DocSink) { s.push(alpha, rot, cx, cy, clip) }
    }
    /**
     * An object because Pop carries no data, so one shared instance serves every use.
     */
    object Pop : DOp() {
        override fun play(s: DocSink) { s.pop() }
    }
    /**
     * Both routines go to the sink, and DocSink.custom decides which one runs.
     */
    class Custom(val x: Float, val y: Float, val w: Float, val h: Float, val skia: Function2<Canvas, Float, Unit>, val vector: Function1<DocSink, Unit>) : DOp() {
        override fun play(s: DocSink) { s.custom(x, y, w, h, skia, vector) }
    }
}

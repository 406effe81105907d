/*
 * Renders a chart spec as vector paths and text records and writes them to a document sink at a
 * given position and size. `vector` scales the target box so its longer side is 1000 units, draws
 * the spec through Skia's SVG canvas via `svg`, and parses the result with `SvgPaths.parse`.
 * Results are kept in a shared LRU cache keyed by spec hash and scaled size. `emit` maps the
 * cached units back to the caller's box before calling the sink.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import org.jetbrains.skia.DynamicMemoryWStream
import org.jetbrains.skia.Rect
import org.jetbrains.skia.svg.SVGCanvas
import kotlin.math.abs

object ChartVector {
    class VPath(
        val d: FloatArray,
        val evenOdd: Boolean,
        val fill: Int?,
        val stroke: Int?,
        val sw: Float,
        val round: Boolean,
        val dash: FloatArray?,
    )

    class VText(
        val x: Float, val y: Float, val s: String, val weight: Int, val size: Float, val color: Int, val angle: Float,
    )

    class VChart(val paths: List<VPath>, val texts: List<VText>)

    private val cache = object : LinkedHashMap<String, VChart>(16, 0.75f, true) {
        /**
         * The map is built in access order, so when a put pushes it past 40 entries the least
         * recently used chart is dropped.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VChart>?): Boolean = size > 40
    }

    fun paths(spec: ChartSpec, w: Float, h: Float): List<VPath> = vector(spec, w, h).paths

    fun vector(spec: ChartSpec, w: Float, h: Float): VChart {
        // For example, w=200 and h=100 give k=5, so the chart is drawn at 1000x500.
        val k = 1000f / maxOf(w, h)
        val pw = w * k
        val ph = h * k
        // Texture is turned off on a copy, so it affects neither the cache key nor the rendered
        // output.
        val norm = spec.copy().also { it.texture = false }
        val key = norm.hash() + "@" + pw.toInt() + "x" + ph.toInt()
        // The lookup and the store lock separately, so two threads can render the same key, and
        // the later put replaces the earlier one.
        synchronized(cache) { cache[key]?.let { return it } }
        val svg = svg(norm, pw, ph)
        val out = SvgPaths.parse(svg)
        synchronized(cache) { cache[key] = out }
        return out
    }

    fun svg(spec: ChartSpec, pw: Float, ph: Float, t: Float = 1f): String {
        val ws = DynamicMemoryWStream()
        val c = SVGCanvas.make(Rect.makeWH(pw, ph), ws, false, false)
        // The vector flag is cleared in `finally`, so a failed draw does not leave it set for
        // later renders.
        ChartRender.vector.set(true)
        try {
            ChartRender.draw(com.dorviren.jointo.gfx.Canvas(c), spec, RectF(0f, 0f, pw, ph), t)
        } finally {
            ChartRender.vector.set(false)
        }
        c.close()
        // The stream is read only when something was written, so an empty render yields an empty
        // string.
        val b = ByteArray(ws.bytesWritten()).also { if (it.isNotEmpty()) ws.read(it, 0, it.size) }
        ws.close()
        return String(b)
    }

    fun emit(spec: ChartSpec, s: DocSink, x: Float, y: Float, w: Float, h: Float) {
        // This is the inverse of the scale in `vector`: w=200 and h=100 give k=0.2.
        val k = maxOf(w, h) / 1000f
        val v = vector(spec, w, h)
        fun sc(a: FloatArray) = FloatArray(a.size) { a[it] * k }
        for (p in v.paths) {
            // Copied so that the cached array stays in 1000-unit space.
            val d = p.d.copyOf()
            var i = 0
            while (i < d.size) {
                // The opcode sets how many x,y pairs follow: one for 0 or 1, two for 2, three for
                // 3, and none otherwise.
                val n = when (d[i].toInt()) { 0, 1 -> 1; 2 -> 2; 3 -> 3; else -> 0 }
                for (j in 0 until n) {
                    d[i + 1 + 2 * j] = x + d[i + 1 + 2 * j] * k
                    d[i + 2 + 2 * j] = y + d[i + 2 + 2 * j] * k
                }
                i += 1 + 2 * n
            }
            s.path(d, p.evenOdd, p.fill, p.stroke, p.sw * k, p.round, p.dash?.let(::sc))
        }
        for (t in v.texts) {
            val font = DocFonts.key("jakarta", false, t.weight)
            val str = DocFonts.sanitize(font, t.s)
            if (str.isBlank()) continue
            val px = x + t.x * k; val py = y + t.y * k
            // A rotation is pushed only for angles above 0.01, and it is popped after this one
            // text.
            if (abs(t.angle) > 0.01f) s.push(0f, t.angle, px, py)
            s.text(px, py, str, font, t.size * k, t.color)
            if (abs(t.angle) > 0.01f) s.pop()
        }
    }
}

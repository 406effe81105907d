package com.dorviren.jointo

/** A single text occurrence (one block rendered rotated + offset) with char↔position mapping. */
class LText(
    val id: String,
    val block: DocLayout.TBlock,
    val ox: Float, val oy: Float,   // pixel offset from the block's own origin
    val from: Int, val to: Int,     // covered line range [from, to) within block.lines
    val rot: Float, val cx: Float, val cy: Float
) {
    /**
     * Clamping yields a shorter or empty list instead of throwing on an out-of-range from/to.
     */
    val lines: List<DocLayout.TLine>
        get() = block.lines.subList(from.coerceIn(0, block.lines.size), to.coerceIn(0, block.lines.size))

    /** Map a point from this occurrence's rotated display space back to unrotated local space. */
    fun local(x: Float, y: Float): Pair<Float, Float> {
        if (rot == 0f) return x to y
        // Negative angle undoes the display rotation about (cx, cy); with rot 90, point (cx+1, cy)
        // maps to (cx, cy-1).
        val a = Math.toRadians(-rot.toDouble())
        val ca = kotlin.math.cos(a).toFloat(); val sa = kotlin.math.sin(a).toFloat()
        val dx = x - cx; val dy = y - cy
        return (cx + dx * ca - dy * sa) to (cy + dx * sa + dy * ca)
    }

    /** (x,y,height) of the caret just before char absolute-offset `off`, in local display px. */
    fun caret(off: Int): FloatArray? {
        val ln = lines.firstOrNull { off >= it.a && off < it.b }
            ?: lines.lastOrNull { off >= it.a && off <= it.b } ?: return null
        return floatArrayOf(ox + xIn(ln, off), oy + ln.top, ln.height)
    }

    fun xIn(l: DocLayout.TLine, off: Int): Float {
        // Segments with negative start carry no char offsets.
        val segs = l.segs.filter { it.start >= 0 }
        if (segs.isEmpty()) return l.emptyX
        val s = segs.firstOrNull { off in it.start..(it.start + it.len) }
        if (s != null) {
            val k = off - s.start
            // Without per-char text, width is spread evenly: w 30, len 3, k 2 gives 20.
            return s.x + (if (s.text.length == s.len) s.advance(k) else (s.w * k / maxOf(s.len, 1)))
        }
        if (off >= segs.first().start) {
            val back = segs.lastOrNull { it.start + it.len <= off }
            return if (back != null) back.x + back.w else segs.last().let { it.x + it.w }
        }
        return segs.first().x
    }

    /** Hit a display-space point → nearest absolute char offset within this occurrence. */
    fun offsetAt(px: Float, py: Float): Int {
        val (x, y) = local(px, py)
        return offsetLocal(x, y)
    }
    fun offsetLocal(x: Float, y: Float): Int {
        val ls = lines
        if (ls.isEmpty()) return 0
        // Points below the last line hit the last line.
        val ln = ls.firstOrNull { y < oy + it.top + it.height } ?: ls.last()
        var best = ln.a; var bd = Float.MAX_VALUE
        for (o in ln.a..maxOf(ln.a, lastOff(ln, ln.b))) {
            val d = kotlin.math.abs(xIn(ln, o) - (x - ox))
            if (d < bd) { bd = d; best = o }
        }
        return best
    }

    // last valid caret offset on a line (excludes a soft-wrap boundary until end of paragraph)
    private fun lastOff(l: DocLayout.TLine, end: Int): Int {
        val i = block.lines.indexOf(l)
        // A next line starting exactly where this one ends marks a soft wrap, so offset b belongs
        // to that next line.
        val soft = block.lines.getOrNull(i + 1)?.let { it.a == l.b } ?: false
        return if (soft) maxOf(end - 1, l.a) else end
    }

    /** Highlight rects [left,top,w,h] (local display px) for selection [a,b). Empty when collapsed. */
    fun rects(a: Int, b: Int): List<FloatArray> {
        val s = minOf(a, b); val e = maxOf(a, b)
        if (s == e) return emptyList()
        val out = mutableListOf<FloatArray>()
        for (l in lines) {
            if (l.b < s || l.a > e) continue
            // A selection starting exactly at a non-empty line's end belongs to the following
            // line.
            if (l.b == s && l.b != l.a) continue
            val x0 = xIn(l, maxOf(s, l.a))
            val x1 = when {
                // A line the selection runs past gets at least 3 px, so an empty or fully covered
                // line still shows.
                e >= l.b && l.b > l.a -> maxOf(xIn(l, l.b), x0 + 3f)
                else -> xIn(l, minOf(e, l.b))
            }
            if (x1 > x0 || e > l.b) out.add(floatArrayOf(ox + x0, oy + l.top, maxOf(x1 - x0, 3f), l.height))
        }
        return out
    }
}

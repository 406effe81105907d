/*
 * Converts SVG markup into a flat list of painted vector parts. Each part's path is a float array
 * of verb codes followed by coordinates, already mapped through the accumulated transform. parse
 * walks the tags in document order. Opening svg, g and a tags push an inherited style state onto a
 * stack, and their closing tags pop it. A depth counter hides everything nested inside skipped
 * elements. Each shape tag becomes a verb array through rect, ellipse, pathD or inline code, and
 * addPart then applies the matrix, resolves colors and scales the stroke width.
 */
package com.dorviren.jointo

import kotlin.math.cos
import kotlin.math.sin

/**
 * Minimal SVG → vector parts converter. Supports: rect, circle, ellipse,
 * line, polyline, polygon, path (via its d= attribute), <svg>/<g>/<a> groups
 * with transform (matrix/translate/scale/rotate/skewX/skewY), fill, stroke,
 * stroke-width, stroke-linecap, stroke-linejoin, opacity and fill-rule.
 *
 * `currentColor` and black resolve to [CURRENT]. This is intentionally
 * simpler than a full renderer: gradients, masks, clip paths, patterns,
 * text and filters are skipped.
 */
class SvgVec(
    val vx: Float, val vy: Float, val vw: Float, val vh: Float,
    val parts: List<Part>
) {
    /**
     * d holds transformed coordinates. fill and stroke are ARGB ints or CURRENT, with null meaning
     * that channel is not painted. sw is already scaled by the transform and is 0 when there is no
     * stroke. round is set if either the cap or the join is round. opacity is the clamped product
     * of the ancestors' opacities.
     */
    class Part(val d: FloatArray, val evenOdd: Boolean, val fill: Int?, val stroke: Int?, val sw: Float, val round: Boolean, val opacity: Float)

    /**
     * True whenever at least one part survived, so markup made only of skipped or unpainted
     * elements gives false.
     */
    val vectorOnly: Boolean get() = parts.isNotEmpty()

    companion object {
        /** Sentinel color for `currentColor` (and black). */
        const val CURRENT = 0xC0FFEE

        /**
         * Identity matrix in the [a,b,c,d,e,f] layout that mul and addPart use.
         */
        private val ID = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)

        /**
         * Tag names are lowercased before lookup, so clipPath and linearGradient match these
         * lowercase entries.
         */
        private val SKIP = setOf("defs", "mask", "clippath", "lineargradient", "radialgradient",
            "pattern", "symbol", "style", "title", "desc", "metadata", "text", "filter")

        fun parse(svg: String): SvgVec {
            // Group 1 is the closing slash, group 2 the tag name, group 3 the raw attribute list
            // and group 4 the self-closing slash. Attributes must be quoted, so a tag with an
            // unquoted attribute does not match and is passed over.
            val tags = Regex("<(/?)([a-zA-Z:]+)((?:\\s+[a-zA-Z_:][-a-zA-Z0-9_:.]*\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>").findAll(svg)
            // A 24×24 viewBox is kept when the root gives neither a usable viewBox nor both width
            // and height.
            var vx = 0f; var vy = 0f; var vw = 24f; var vh = 24f
            val parts = ArrayList<Part>()
            // state stack
            val stack = ArrayList<St>()
            // The root state fills with currentColor, has no stroke, width 1, opacity 1 and the
            // identity matrix. It stays at the bottom of the stack for the whole parse.
            var cur = St("currentColor", null, 1f, null, null, null, 1f, ID)
            stack.add(cur)
            // Depth of open skipped elements. For <defs><linearGradient>…</linearGradient></defs>
            // it goes 1, 2, 1, 0, and content is read again only at 0.
            var skip = 0
            for (t in tags) {
                val close = t.groupValues[1] == "/"
                val name = t.groupValues[2].lowercase()
                val selfClose = t.groupValues[4] == "/"
                if (close) {
                    if (name in SKIP) {
                        // The clamp stops a stray closing tag from driving the depth negative.
                        skip = (skip - 1).coerceAtLeast(0); continue
                    }
                    // The stack-size check keeps the root state in place, so cur stays valid even
                    // when closing tags outnumber opening ones.
                    if (skip == 0 && (name == "g" || name == "svg" || name == "a")) {
                        if (stack.size > 1) stack.removeAt(stack.size - 1); cur = stack.last()
                    }
                    continue
                }
                // A self-closing skipped tag such as <title/> does not raise the depth, since no
                // closing tag will follow it.
                if (name in SKIP) { if (!selfClose) skip++; continue }
                if (skip > 0) continue
                val a = attrs(t.groupValues[3])
                // root svg
                if (name == "svg" && stack.size == 1) {
                    // The width/height fallback is used only when viewBox lacks exactly four
                    // numbers. viewBox="0 0 48 48" gives vx 0, vy 0, vw 48, vh 48.
                    var handled = false
                    a["viewBox"]?.let {
                        val n = nums(it); if (n.size == 4) { vx = n[0]; vy = n[1]; vw = n[2]; vh = n[3]; handled = true }
                    }
                    if (!handled) {
                        // Units are dropped by nums, so width="32px" reads as 32.
                        val w = a["width"]?.let { nums(it).firstOrNull() }
                        val h = a["height"]?.let { nums(it).firstOrNull() }
                        if (w != null && h != null) { vx = 0f; vy = 0f; vw = w; vh = h }
                    }
                }
                // A state is built for every tag read, so a group's transform and paints compose
                // with its parent's before it is pushed.
                val st = inherit(cur, a)
                when (name) {
                    "svg" -> { if (!selfClose) { stack.add(st); cur = st } }
                    "g", "a" -> { if (!selfClose) { stack.add(st); cur = st } }
                    "path" -> a["d"]?.let { addPart(parts, pathD(it), st) }
                    "rect" -> {
                        // A missing width or height reads as 0, and then the rect is dropped.
                        val w = floatAttr(a, "width"); val h = floatAttr(a, "height")
                        // rx and ry stay null when absent, so rect can copy one into the other.
                        if (w > 0 && h > 0) addPart(parts, rect(floatAttr(a, "x"), floatAttr(a, "y"), w, h,
                            a["rx"]?.let { nums(it).firstOrNull() }, a["ry"]?.let { nums(it).firstOrNull() }), st)
                    }
                    "circle" -> {
                        val r = floatAttr(a, "r")
                        // A circle is an ellipse with equal radii. A missing or zero r drops it.
                        if (r > 0) addPart(parts, ellipse(floatAttr(a, "cx"), floatAttr(a, "cy"), r, r), st)
                    }
                    "ellipse" -> {
                        val rx = floatAttr(a, "rx"); val ry = floatAttr(a, "ry")
                        if (rx > 0 && ry > 0) addPart(parts, ellipse(floatAttr(a, "cx"), floatAttr(a, "cy"), rx, ry), st)
                    }
                    "line" -> {
                        // Move then line. lineOnly turns fill off, so a line with no stroke adds
                        // nothing.
                        val la = floatArrayOf(0f, floatAttr(a, "x1"), floatAttr(a, "y1"),
                            1f, floatAttr(a, "x2"), floatAttr(a, "y2"))
                        addPart(parts, la, st, lineOnly = true)
                    }
                    "polyline", "polygon" -> {
                        // Points form a flat number list, and an odd trailing number is ignored by
                        // the loop. "0,0 10,0 10,10" gives [0,0,0, 1,10,0, 1,10,10], plus a
                        // closing 4 for polygon.
                        val p = nums(a["points"] ?: "")
                        if (p.size >= 4) {
                            val d = ArrayList<Float>()
                            d.add(0f); d.add(p[0]); d.add(p[1])
                            var i = 2; while (i + 1 < p.size) { d.add(1f); d.add(p[i]); d.add(p[i + 1]); i += 2 }
                            if (name == "polygon") d.add(4f)
                            addPart(parts, d.toFloatArray(), st, lineOnly = (name == "polyline" && st.fill == null))
                        }
                    }
                }
            }
            // The size is clamped to a small positive minimum, so a zero or negative viewBox size
            // never reaches the result.
            return SvgVec(vx, vy, vw.coerceAtLeast(0.001f), vh.coerceAtLeast(0.001f), parts)
        }

        /**
         * Double-quoted values land in group 3 and single-quoted ones in group 4. Declarations in
         * style="fill:red;stroke:none" then overwrite same-named attributes, and entries lacking a
         * key or a value are dropped.
         */
        private fun attrs(s: String): Map<String, String> {
            val m = HashMap<String, String>()
            for (x in Regex("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").findAll(s))
                m[x.groupValues[1]] = x.groupValues[3].ifEmpty { x.groupValues[4] }
            run {
                val st = m["style"] ?: return@run
                for (kv in st.split(';')) {
                    val k = kv.substringBefore(':').trim(); val v = kv.substringAfter(':', "").trim()
                    if (k.isNotEmpty() && v.isNotEmpty()) m[k] = v
                }
            }
            return m
        }

        /**
         * Extracts every decimal number, exponents included, ignoring separators and units.
         * "10,-5.5e1" gives [10, -55], and "1.5.5" gives [1.5, 0.5].
         */
        private fun nums(s: String): FloatArray {
            val r = Regex("[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?")
            return r.findAll(s).map { it.value.toFloat() }.toList().toFloatArray()
        }

        /**
         * A missing attribute or one without a number reads as 0.
         */
        private fun floatAttr(a: Map<String, String>, k: String): Float = a[k]?.let { nums(it).firstOrNull() } ?: 0f

        /**
         * Each present attribute overrides the parent's value. The local transform is composed as
         * parent × local, so it acts on shape points first. Opacity multiplies, so 0.5 inside 0.5
         * gives 0.25, and a value toFloatOrNull rejects counts as 1.
         */
        private fun inherit(p: St, a: Map<String, String>): St {
            val m = a["transform"]?.let { mul(p.m, transform(it)) } ?: p.m
            return St(
                fill = a["fill"] ?: p.fill, stroke = a["stroke"] ?: p.stroke,
                sw = a["stroke-width"]?.let { nums(it).firstOrNull() } ?: p.sw,
                cap = a["stroke-linecap"] ?: p.cap, join = a["stroke-linejoin"] ?: p.join,
                rule = a["fill-rule"] ?: p.rule,
                op = p.op * (a["opacity"]?.toFloatOrNull() ?: 1f), m = m
            )
        }

        // [a,b,c,d,e,f] affine: x' = a x + c y + e, y' = b x + d y + f
        private fun mul(a: FloatArray, b: FloatArray): FloatArray = floatArrayOf(
            a[0] * b[0] + a[2] * b[1], a[1] * b[0] + a[3] * b[1],
            a[0] * b[2] + a[2] * b[3], a[1] * b[2] + a[3] * b[3],
            a[0] * b[4] + a[2] * b[5] + a[4], a[1] * b[4] + a[3] * b[5] + a[5]
        )

        /**
         * Functions are right-multiplied in order, so in "translate(10) scale(2)" a point is
         * scaled first and then translated: (1,0) becomes (12,0). A matrix() without six numbers
         * and any unrecognised text contribute nothing.
         */
        private fun transform(s: String): FloatArray {
            var m = ID
            val re = Regex("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)")
            for (x in re.findAll(s)) {
                val n = nums(x.groupValues[2])
                val t = when (x.groupValues[1]) {
                    "matrix" -> if (n.size == 6) n else ID
                    "translate" -> { val tx = n.getOrElse(0) { 0f }; val ty = n.getOrElse(1) { 0f }; floatArrayOf(1f, 0f, 0f, 1f, tx, ty) }
                    "scale" -> { val sx = n.getOrElse(0) { 1f }; val sy = if (n.size > 1) n[1] else sx; floatArrayOf(sx, 0f, 0f, sy, 0f, 0f) }
                    "rotate" -> {
                        // SVG angles are in degrees.
                        val ang = Math.toRadians(n.getOrElse(0) { 0f }.toDouble())
                        val c = cos(ang).toFloat(); val sn = sin(ang).toFloat()
                        val rot = floatArrayOf(c, sn, -sn, c, 0f, 0f)
                        if (n.size >= 3) {
                            val cx = n[1]; val cy = n[2]
                            // Conjugating by translations keeps (cx,cy) fixed. rotate(90,5,5)
                            // sends (10,5) to (5,10).
                            mul(mul(floatArrayOf(1f, 0f, 0f, 1f, cx, cy), rot), floatArrayOf(1f, 0f, 0f, 1f, -cx, -cy))
                        } else rot
                    }
                    "skewX" -> { val a = Math.toRadians(n.getOrElse(0) { 0f }.toDouble()); floatArrayOf(1f, 0f, kotlin.math.tan(a).toFloat(), 1f, 0f, 0f) }
                    else -> { val a = Math.toRadians(n.getOrElse(0) { 0f }.toDouble()); floatArrayOf(1f, kotlin.math.tan(a).toFloat(), 0f, 1f, 0f, 0f) }
                }
                m = mul(m, t)
            }
            return m
        }

        /**
         * null means not painted. none, transparent and url(...) paints also yield null, so a
         * gradient-painted channel disappears. White becomes opaque white. "#abc" is expanded to
         * "#aabbcc" before parsing. Every other unrecognised value, named colors included, falls
         * back to CURRENT.
         */
        private fun color(s: String?): Int? {
            if (s == null) return null
            val v = s.trim().lowercase()
            if (v == "none" || v == "transparent" || v.startsWith("url(")) return null
            if (v == "currentcolor") return CURRENT
            if (v == "black" || v == "#000" || v == "#000000") return CURRENT
            if (v == "white") return 0xFFFFFFFF.toInt()
            if (v.startsWith("#") && v.length == 4) {
                val t = v.drop(1).map { "$it$it" }.joinToString("")
                return parseColor("#$t")
            }
            if (v.startsWith("#")) return parseColor(v)
            if (v.startsWith("rgb(")) {
                val n = nums(v)
                // rgb() channels are clamped to 0..255 and alpha is fixed at 255. Fewer than three
                // numbers gives CURRENT.
                return if (n.size >= 3) (0xFF shl 24) or (n[0].toInt().coerceIn(0, 255) shl 16) or
                    (n[1].toInt().coerceIn(0, 255) shl 8) or n[2].toInt().coerceIn(0, 255) else CURRENT
            }
            return CURRENT
        }

        /**
         * Works on a copy so the input array stays unchanged. Each verb's points are mapped
         * through the state matrix, so translate(10,0) turns [0,1,2] into [0,11,2].
         */
        private fun addPart(out: MutableList<Part>, d0: FloatArray, st: St, lineOnly: Boolean = false) {
            if (d0.isEmpty()) return
            // apply affine to d
            val m = st.m
            val d = d0.copyOf()
            var i = 0
            while (i < d.size) {
                val verb = d[i].toInt()
                // Move and line carry one point, quad two and cubic three. Close and any other
                // code carry none.
                val n = when (verb) { 0, 1 -> 2; 2 -> 4; 3 -> 6; else -> 0 }
                for (j in 0 until n step 2) {
                    val x = d[i + 1 + j]; val y = d[i + 2 + j]
                    d[i + 1 + j] = m[0] * x + m[2] * y + m[4]
                    d[i + 2 + j] = m[1] * x + m[3] * y + m[5]
                }
                i += 1 + n
            }
            // scale stroke width by sqrt(|det|)
            val scale = kotlin.math.sqrt(kotlin.math.abs(m[0] * m[3] - m[1] * m[2]))
            val f = if (lineOnly) null else color(st.fill)
            val k = color(st.stroke)
            // A shape with neither paint resolved adds no part.
            if (f == null && k == null) return
            val round = st.cap == "round" || st.join == "round"
            // Only the exact value "evenodd" selects the even-odd rule.
            out.add(Part(d, st.rule == "evenodd", f, k, (if (k != null) st.sw else 0f) * scale, round,
                st.op.coerceIn(0f, 1f)))
        }

        private fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float): FloatArray {
            // Four cubics, one per quadrant. The path starts at (cx+rx, cy) and reaches cy+ry
            // first. k sets how far each control point sits from the on-curve point along the
            // tangent.
            val k = 0.5522848f
            // 0=MOVETO,1=LINETO,2=QUAD,3=CUBIC,4=CLOSE; encoded as [verb,x,y,...]
            return floatArrayOf(
                0f, cx + rx, cy,
                3f, cx + rx, cy + k * ry, cx + k * rx, cy + ry, cx, cy + ry,
                3f, cx - k * rx, cy + ry, cx - rx, cy + k * ry, cx - rx, cy,
                3f, cx - rx, cy - k * ry, cx - k * rx, cy - ry, cx, cy - ry,
                3f, cx + k * rx, cy - ry, cx + rx, cy - k * ry, cx + rx, cy,
                4f
            )
        }

        private fun rect(x: Float, y: Float, w: Float, h: Float, rx0: Float?, ry0: Float?): FloatArray {
            // If only one radius is given, the other mirrors it. Each radius is then clamped to
            // half its side, so w=10, h=4, rx=3 gives rx 3 and ry 2.
            var rx = rx0 ?: ry0 ?: 0f; var ry = ry0 ?: rx0 ?: 0f
            rx = rx.coerceIn(0f, w / 2); ry = ry.coerceIn(0f, h / 2)
            // A zero radius gives a plain closed four-corner outline.
            if (rx <= 0 || ry <= 0) return floatArrayOf(0f, x, y, 1f, x + w, y, 1f, x + w, y + h, 1f, x, y + h, 4f)
            val k = 0.5522848f
            // Starts just past the top-left corner and alternates straight edges with
            // quarter-corner cubics, ending back at its start.
            return floatArrayOf(
                0f, x + rx, y,
                1f, x + w - rx, y,
                3f, x + w - rx + k * rx, y, x + w, y + ry - k * ry, x + w, y + ry,
                1f, x + w, y + h - ry,
                3f, x + w, y + h - ry + k * ry, x + w - rx + k * rx, y + h, x + w - rx, y + h,
                1f, x + rx, y + h,
                3f, x + rx - k * rx, y + h, x, y + h - ry + k * ry, x, y + h - ry,
                1f, x, y + ry,
                3f, x, y + ry - k * ry, x + rx - k * rx, y, x + rx, y,
                4f
            )
        }

        /** Converts an SVG path "d" string into the verb-encoded float array. */
        fun pathD(s: String): FloatArray {
            // Skia parses the d string, including arcs and relative commands, into segments that
            // the loop reads.
            val p = org.jetbrains.skia.Path.makeFromSVGString(s)
            val out = ArrayList<Float>()
            for (g in p) {
                // Iteration ends at the first null segment.
                if (g == null) break
                when (g.verb) {
                    // MOVE carries its point in p0. Every drawing verb ends at its last point.
                    org.jetbrains.skia.PathVerb.MOVE -> { out.add(0f); out.add(g.p0!!.x); out.add(g.p0!!.y) }
                    org.jetbrains.skia.PathVerb.LINE -> { out.add(1f); out.add(g.p1!!.x); out.add(g.p1!!.y) }
                    org.jetbrains.skia.PathVerb.QUAD -> { out.add(2f); out.add(g.p1!!.x); out.add(g.p1!!.y); out.add(g.p2!!.x); out.add(g.p2!!.y) }
                    org.jetbrains.skia.PathVerb.CUBIC -> { out.add(3f); out.add(g.p1!!.x); out.add(g.p1!!.y); out.add(g.p2!!.x); out.add(g.p2!!.y); out.add(g.p3!!.x); out.add(g.p3!!.y) }
                    org.jetbrains.skia.PathVerb.CONIC -> {
                        // approximate conic with cubic
                        val w = g.conicWeight
                        // The cubic's control points sit a fraction k along the lines from each
                        // end toward the conic control point. w=1 gives k=2/3, the exact
                        // quadratic-to-cubic conversion.
                        val k = 4 * w / (3 * (1 + w))
                        val a = g.p0!!; val c = g.p1!!; val b = g.p2!!
                        out.add(3f)
                        out.add(a.x + (c.x - a.x) * k); out.add(a.y + (c.y - a.y) * k)
                        out.add(b.x + (c.x - b.x) * k); out.add(b.y + (c.y - b.y) * k)
                        out.add(b.x); out.add(b.y)
                    }
                    org.jetbrains.skia.PathVerb.CLOSE -> out.add(4f)
                    else -> {}
                }
            }
            // Releases the native path once its segments have been copied out.
            p.close()
            return out.toFloatArray()
        }

        /**
         * Paint values stay raw strings so that currentColor and none are inherited as text. They
         * are resolved only in addPart. m is the matrix accumulated from the root.
         */
        private class St(val fill: String?, val stroke: String?, val sw: Float, val cap: String?, val join: String?,
                         val rule: String?, val op: Float, val m: FloatArray)
    }
}

/*
 * Turns SVG markup into a ChartVector.VChart made of painted paths and text runs. parse builds a
 * DOM with external DTD and entity loading switched off. walk then goes depth-first down the
 * element tree, carrying an St that holds the accumulated 2x3 transform and the inherited paint
 * values. Each shape becomes a flat float segment array, where an opcode is followed by its points
 * (0 move, 1 line, 2 quadratic, 3 cubic, 4 close). apply transforms that array in place, and color
 * resolves its colors before the path is emitted. Text elements become VText with a transformed
 * origin and a scaled font size, and pathData, ellipse and roundRect are public builders for the
 * same segment format.
 */
package com.dorviren.jointo

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Parses an SVG's vector geometry into a [ChartVector.VChart].
 *
 * Handles `<path>`, `<ellipse>`, `<circle>`, `<line>`, `<polygon>`, `<polyline>`, `<rect>`
 * and `<text>`. Keeps fill, stroke (color/width/linecap/dash), opacity and fill-rule, and
 * folds the full `transform` matrix into the points.
 */
object SvgPaths {
    /**
     * Blank input, or XML that fails to parse, gives an empty chart instead of an exception.
     * Shapes and texts are appended in document order.
     */
    fun parse(svg: String): ChartVector.VChart {
        val out = ArrayList<ChartVector.VPath>()
        val texts = ArrayList<ChartVector.VText>()
        if (svg.isBlank()) return ChartVector.VChart(out, texts)
        val doc = run {
            // Namespace awareness is off, so prefixed tags keep their prefix in tagName, and walk
            // strips it.
            val f = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = false }
            // Each feature is set in its own try, so a parser that lacks one of them still gets
            // the others; a rejected feature is ignored.
            try {
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            } catch (_: Throwable) {
            }
            try {
                f.setFeature("http://xml.org/sax/features/external-general-entities", false)
            } catch (_: Throwable) {
            }
            try {
                f.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (_: Throwable) {
            }
            // runCatching turns any parse error into null, which the elvis below maps to an empty
            // chart.
            runCatching { f.newDocumentBuilder().parse(InputSource(StringReader(svg))) }.getOrNull()
        } ?: return ChartVector.VChart(out, texts)
        val root = doc.documentElement
        // The root starts with the identity matrix and the SVG initial paint: black fill, no
        // stroke, width 1 and every opacity at 1.
        walk(
            root,
            St(
                m = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f),
                fill = "black",
                fillOp = 1f,
                stroke = null,
                strokeOp = 1f,
                sw = 1f,
                cap = null,
                dash = null,
                rule = null,
                op = 1f,
            ),
            out,
            texts,
        )
        return ChartVector.VChart(out, texts)
    }

    /**
     * Resolved state handed from parent to child. m is the full matrix from the root to the
     * element, the paint fields hold inherited string values that are not yet parsed, and op is
     * the product of the opacity of every ancestor.
     */
    private class St(
        val m: FloatArray,
        val fill: String?,
        val fillOp: Float,
        val stroke: String?,
        val strokeOp: Float,
        val sw: Float,
        val cap: String?,
        val dash: String?,
        val rule: String?,
        val op: Float,
    )

    /**
     * Composes two affine matrices in SVG order [a b c d e f], where x' = a·x + c·y + e and y' =
     * b·x + d·y + f; the result applies b first, then a. Example: mul(translate(10,0), scale(2))
     * gives [2,0,0,2,10,0], which maps (1,0) to (12,0).
     */
    private fun mul(a: FloatArray, b: FloatArray): FloatArray {
        return floatArrayOf(
            a[0] * b[0] + a[2] * b[1],
            a[1] * b[0] + a[3] * b[1],
            a[0] * b[2] + a[2] * b[3],
            a[1] * b[2] + a[3] * b[3],
            a[0] * b[4] + a[2] * b[5] + a[4],
            a[1] * b[4] + a[3] * b[5] + a[5],
        )
    }

    /**
     * Pulls every number out of a string, accepting signs, leading-dot decimals and exponents, so
     * "10-5" gives 10 and -5, and "1.5.5" gives 1.5 and 0.5.
     */
    private fun nums(s: String): List<Float> =
        Regex("[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?").findAll(s).map { it.value.toFloat() }.toList()

    /**
     * Multiplies the listed functions left to right, so the rightmost one acts on points first. A
     * function name the regex does not list, such as skewX, matches nothing, and a matrix with
     * fewer than six numbers is skipped; both leave the identity for their part.
     */
    private fun transform(s: String): FloatArray {
        var m = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)
        if (s.isNullOrBlank()) return m
        for (r in Regex("(matrix|translate|scale|rotate)\\s*\\(([^)]*)\\)").findAll(s)) {
            val v = nums(r.groupValues[2])
            // Missing arguments take defaults: translate's y is 0, and a single scale value is
            // used for both axes.
            val t = when (r.groupValues[1]) {
                "matrix" -> if (v.size >= 6) floatArrayOf(v[0], v[1], v[2], v[3], v[4], v[5]) else null
                "translate" -> floatArrayOf(1f, 0f, 0f, 1f, v.getOrElse(0) { 0f }, v.getOrElse(1) { 0f })
                "scale" -> floatArrayOf(v.getOrElse(0) { 1f }, 0f, 0f, v.getOrElse(1) { v.getOrElse(0) { 1f } }, 0f, 0f)
                "rotate" -> {
                    // rotate(a, cx, cy) is built as translate(cx,cy)·rotate(a)·translate(-cx,-cy),
                    // so it turns about the given center; with no center it turns about the
                    // origin.
                    val a = Math.toRadians(v.getOrElse(0) { 0f }.toDouble())
                    val c = cos(a).toFloat()
                    val sn = sin(a).toFloat()
                    val cx = v.getOrElse(1) { 0f }
                    val cy = v.getOrElse(2) { 0f }
                    mul(mul(floatArrayOf(1f, 0f, 0f, 1f, cx, cy), floatArrayOf(c, sn, -sn, c, 0f, 0f)), floatArrayOf(1f, 0f, 0f, 1f, -cx, -cy))
                }
                else -> null
            }
            if (t != null) m = mul(m, t)
        }
        return m
    }

    /**
     * Returns ARGB, or null for no paint. Only #rrggbb, #rgb, rgb(...) and the names black and
     * white are understood, so none, url(...) or any other name leaves the element unpainted.
     * Example: "#f80" with op 0.5 expands to ff8800, and alpha (0.5·255).toInt() is 127, giving
     * 0x7FFF8800.
     */
    private fun color(v: String?, op: Float): Int? {
        if (v == null) return null
        val c = v.trim()
        var argb = 0
        when {
            c == "none" || c.startsWith("url(") -> return null
            c.startsWith("#") && c.length == 7 -> {
                argb = c.substring(1).toIntOrNull(16) ?: return null
            }
            c.startsWith("#") && c.length == 4 -> argb =
                c.substring(1).map { "$it$it" }.joinToString("").toIntOrNull(16) ?: return null
            // rgba(...) also lands here; only the first three numbers are used, each clamped to
            // 0..255.
            c.startsWith("rgb") -> {
                val n = nums(c)
                if (n.size >= 3) argb =
                    (n[0].toInt().coerceIn(0, 255) shl 16) or
                        (n[1].toInt().coerceIn(0, 255) shl 8) or n[2].toInt().coerceIn(0, 255)
                else return null
            }
            c == "black" -> argb = 0x000000
            c == "white" -> argb = 0xFFFFFF
            else -> return null
        }
        // op is clamped first, so a value above 1 still gives alpha 255.
        val a = (op.coerceIn(0f, 1f) * 255).toInt()
        if (a <= 0) return null        // fully transparent → no paint
        return (a shl 24) or argb
    }

    /**
     * A non-empty value in "style" wins over the same presentation attribute. getAttribute
     * returns "" for a missing attribute, which gives null.
     */
    private fun attr(e: Element, n: String): String? {
        val a = e.getAttribute(n)
        return style(e, n)?.takeIf { it.isNotEmpty() } ?: if (a.isNotEmpty()) a else null
    }

    /**
     * Finds the first declaration whose property name equals n. It splits on ';' and then only at
     * the first ':', so a value that contains colons survives. A declaration like "fill:" returns
     * an empty string, which attr discards.
     */
    private fun style(e: Element, n: String): String? {
        val st = e.getAttribute("style")
        if (st.isEmpty()) return null
        return st.split(';').map { it.split(':', limit = 2) }
            .firstOrNull { it.size == 2 && it[0].trim() == n }?.get(1)?.trim()
    }

    /**
     * Resolves this element's state from its parent, emits at most one path or one text for it,
     * and then recurses into its element children with that state.
     */
    private fun walk(
        e: Element,
        parent: St,
        out: MutableList<ChartVector.VPath>,
        texts: MutableList<ChartVector.VText>,
    ) {
        // A namespace prefix is dropped, so "svg:path" is handled as "path".
        val tag = e.tagName.substringAfter(':')
        // These elements are skipped together with their whole subtree, so nothing inside them is
        // drawn.
        if (tag == "filter" || tag == "pattern" || tag == "defs" || tag == "mask" ||
            tag == "image" || tag == "clipPath"
        ) return

        // The parent matrix goes on the left, so the element's own transform acts first on its
        // local coordinates.
        val m = mul(parent.m, transform(e.getAttribute("transform")))
        // Each property falls back to the inherited value when it is absent, and an unparseable
        // number also falls back. A fill of "none" is kept as a string, and color later turns it
        // into null.
        val fill = attr(e, "fill") ?: parent.fill
        val fillOp = attr(e, "fill-opacity")?.toFloatOrNull() ?: parent.fillOp
        val stroke = attr(e, "stroke") ?: parent.stroke
        val strokeOp = attr(e, "stroke-opacity")?.toFloatOrNull() ?: parent.strokeOp
        val sw = attr(e, "stroke-width")?.toFloatOrNull() ?: parent.sw
        val cap = attr(e, "stroke-linecap") ?: parent.cap
        val dash = attr(e, "stroke-dasharray") ?: parent.dash
        val rule = attr(e, "fill-rule") ?: parent.rule
        // Opacity compounds rather than replacing the parent's value: 0.5 inside a 0.5 group gives
        // 0.25, which then multiplies the fill and stroke opacities at paint time.
        val op = parent.op * (attr(e, "opacity")?.toFloatOrNull() ?: 1f)
        val st = St(m, fill, fillOp, stroke, strokeOp, sw, cap, dash, rule, op)

        if (tag == "text") {
            // First coordinate of a (possibly list-valued) x/y attribute.
            fun first(v: String): Float? =
                v.trim().trimEnd(',').trim().split(Regex(",\\s+|\\s+")).firstOrNull { it.isNotBlank() }
                    ?.replace(',', '.')?.toFloatOrNull()

            // Local origin, transformed with the full matrix.
            val x0 = first(e.getAttribute("x")) ?: 0f
            val y0 = first(e.getAttribute("y")) ?: 0f
            // The origin is mapped with the full matrix. For example, x=5, y=0 under
            // translate(10,20) scale(2) uses m = [2,0,0,2,10,20] and lands at (20,20).
            val x = m[0] * x0 + m[2] * y0 + m[4]
            val y = m[1] * x0 + m[3] * y0 + m[5]
            // The font scale is the length of the matrix's x column, so rotation alone leaves it
            // at 1, while scale(2) turns the default 12 into 24; a separate y scale is not
            // reflected.
            val s = kotlin.math.sqrt(m[0] * m[0] + m[1] * m[1])
            val fs = (attr(e, "font-size")?.let { nums(it).firstOrNull() } ?: 12f) * s
            // Numeric weights pass through; "bold" maps to 700, and any other keyword or a missing
            // attribute maps to 400.
            val w = attr(e, "font-weight")?.let { it.toIntOrNull() ?: if (it == "bold") 700 else 400 } ?: 400
            val argb = color(st.fill, st.fillOp * st.op)
            // textContent joins all descendant text, so nested tspans become one string placed at
            // the outer element's first x/y.
            val txt = e.textContent ?: ""
            if (argb != null && txt.isNotBlank()) {
                // Rotation in degrees of the transformed x axis; rotate(90) gives m[0]=0 and
                // m[1]=1, hence 90.
                val rot = Math.toDegrees(atan2(m[1].toDouble(), m[0].toDouble())).toFloat()
                texts.add(ChartVector.VText(x, y, txt, w, fs, argb, rot))
            }
            // The children of a text element are not walked, since their text is already included
            // above.
            return
        }

        // Each branch yields a segment array in the encoding that apply reads, or null when the
        // element has no usable geometry.
        val d = when (tag) {
            "path" -> DocPaths.simplify(pathData(e.getAttribute("d")))
            "polygon", "polyline" -> run {
                // At least two coordinate pairs are needed; a trailing odd number is dropped by
                // the i + 1 bound.
                val n = nums(e.getAttribute("points"))
                if (n.size < 4) return@run null
                val l = ArrayList<Float>()
                l.add(0f); l.add(n[0]); l.add(n[1])
                var i = 2
                while (i + 1 < n.size) {
                    l.add(1f); l.add(n[i]); l.add(n[i + 1]); i += 2
                }
                // Only polygon gets a closing opcode, so a polyline stays open.
                if (tag == "polygon") l.add(4f)
                l.toFloatArray()
            }
            "rect" -> run {
                // Rect geometry comes from plain attributes only, not from style.
                val x = e.getAttribute("x").toFloatOrNull() ?: 0f
                val y = e.getAttribute("y").toFloatOrNull() ?: 0f
                val w = e.getAttribute("width").toFloatOrNull() ?: 0f
                val h = e.getAttribute("height").toFloatOrNull() ?: 0f
                // A missing rx takes ry and a missing ry takes rx; each is then capped at half its
                // side, so width 10 with rx 8 uses 5.
                val rx = e.getAttribute("rx").toFloatOrNull() ?: e.getAttribute("ry").toFloatOrNull() ?: 0f
                val ry = e.getAttribute("ry").toFloatOrNull() ?: rx
                if (w <= 0f || h <= 0f) null else roundRect(x, y, w, h, rx.coerceAtMost(w / 2f), ry.coerceAtMost(h / 2f))
            }
            "circle" -> ellipse(
                e.getAttribute("cx").toFloatOrNull() ?: 0f,
                e.getAttribute("cy").toFloatOrNull() ?: 0f,
                e.getAttribute("r").toFloatOrNull() ?: 0f,
                e.getAttribute("r").toFloatOrNull() ?: 0f,
            )
            "ellipse" -> ellipse(
                e.getAttribute("cx").toFloatOrNull() ?: 0f,
                e.getAttribute("cy").toFloatOrNull() ?: 0f,
                e.getAttribute("rx").toFloatOrNull() ?: 0f,
                e.getAttribute("ry").toFloatOrNull() ?: 0f,
            )
            "line" -> floatArrayOf(
                0f, e.getAttribute("x1").toFloatOrNull() ?: 0f, e.getAttribute("y1").toFloatOrNull() ?: 0f,
                1f, e.getAttribute("x2").toFloatOrNull() ?: 0f, e.getAttribute("y2").toFloatOrNull() ?: 0f,
            )
            else -> null
        }

        // Points are transformed in place after they are built, so the stored path is already in
        // root coordinates.
        if (d != null && d.isNotEmpty()) {
            apply(d, m)
            // k is the square root of the matrix's absolute determinant, used as one scale for
            // stroke width and dash lengths; scale(2,8) gives a determinant of 16 and k of 4.
            val k = kotlin.math.sqrt(kotlin.math.abs(m[0] * m[3] - m[1] * m[2]))
            val isSegL = tag == "line"
            // A line never gets fill, only stroke.
            val fillC = when {
                isSegL -> null
                tag == "polyline" && fill == null -> null  // polyline without explicit fill: stroke only
                else -> color(st.fill, st.fillOp * st.op)
            }
            val strokeC = color(st.stroke, st.strokeOp * st.op)
            // A dasharray of "none", or one whose scaled values are all zero or empty, gives a
            // solid stroke.
            val dash = st.dash?.let { if (it == "none") null else it }?.let { nums(it).map { v -> v * k }.toFloatArray() }
                ?.takeIf { it.any { v -> v > 0f } }
            // An element with neither paint resolved is dropped, but its children are still walked
            // below.
            if (fillC != null || strokeC != null)
                out.add(
                    ChartVector.VPath(
                        d,
                        st.rule == "evenodd",
                        fillC,
                        strokeC,
                        st.sw * k,
                        st.cap == "round",
                        dash,
                    ),
                )
        }
        // Only element children recurse; text and comment nodes are passed over.
        var c: Node? = e.firstChild
        while (c != null) {
            if (c is Element) walk(c, st, out, texts)
            c = c.nextSibling
        }
    }

    /** Apply 2x3 transform in place to every point of a segment array (M/L, Q, C; Z has none). */
    private fun apply(d: FloatArray, m: FloatArray) {
        var i = 0
        while (i < d.size) {
            // The opcode sets how many points follow: 0 and 1 carry one, 2 carries two, 3 carries
            // three, and anything else carries none. The array must be well formed, since a short
            // tail would index past its end.
            val n = when (d[i].toInt()) {
                0, 1 -> 1
                2 -> 2
                3 -> 3
                else -> 0
            }
            for (j in 0 until n) {
                val x = d[i + 1 + 2 * j]
                val y = d[i + 2 + 2 * j]
                d[i + 1 + 2 * j] = m[0] * x + m[2] * y + m[4]
                d[i + 2 + 2 * j] = m[1] * x + m[3] * y + m[5]
            }
            i += 1 + 2 * n
        }
    }

    /**
     * Builds a closed ellipse from four cubic quarter arcs, with each control point placed KAPPA
     * times the radius along the tangent. It starts at the rightmost point and runs through the
     * bottom, left and top points. For cx=cy=0 and r=10, the first curve has controls (10,5.52)
     * and (5.52,10) and ends at (0,10). A non-positive radius gives null.
     */
    fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float): FloatArray? {
        if (rx <= 0f || ry <= 0f) return null
        val kx = KAPPA * rx
        val ky = KAPPA * ry
        return floatArrayOf(
            0f, cx + rx, cy,
            3f, cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry,
            3f, cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy,
            3f, cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry,
            3f, cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy,
            4f,
        )
    }

    /**
     * Shared by ellipse and roundRect as the control-point distance per unit of radius for a
     * quarter arc.
     */
    private const val KAPPA = 0.5522848f

    /**
     * With a zero radius it returns a plain closed four-corner outline. Otherwise it starts just
     * after the top-left corner and alternates straight edges with cubic corner arcs, going right,
     * down, left and up. Callers keep rx ≤ w/2 and ry ≤ h/2, as walk does; beyond that the
     * straight edges run backwards.
     */
    fun roundRect(x: Float, y: Float, w: Float, h: Float, rx: Float, ry: Float): FloatArray {
        if (rx <= 0f || ry <= 0f) return floatArrayOf(
            0f, x, y, 1f, x + w, y, 1f, x + w, y + h, 1f, x, y + h, 4f,
        )
        val kx = KAPPA * rx
        val ky = KAPPA * ry
        return floatArrayOf(
            0f, x + rx, y,
            1f, x + w - rx, y,
            3f, x + w - rx + kx, y, x + w, y + ry - ky, x + w, y + ry,
            1f, x + w, y + h - ry,
            3f, x + w, y + h - ry + ky, x + w - rx + kx, y + h, x + w - rx, y + h,
            1f, x + rx, y + h,
            3f, x + rx - kx, y + h, x, y + h - ry + ky, x, y + h - ry,
            1f, x, y + ry,
            3f, x, y + ry - ky, x + rx - kx, y, x + rx, y,
            4f,
        )
    }

    /** SVG "d" string → flat segment array. */
    fun pathData(s: String): FloatArray {
        val out = ArrayList<Float>()
        // Tokens are single command letters or numbers, so "M10-5" splits into M, 10 and -5.
        val toks = Regex("[MmLlHhVvCcSsQqTtAaZz]|[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?")
            .findAll(s).map { it.value }.toList()
        var i = 0
        var cx = 0f; var cy = 0f      // current point
        var sx = 0f; var sy = 0f      // subpath start
        var lastC = '\u0000'
        var lcx = 0f; var lcy = 0f    // last control point (for S/T reflection)
        var cmd = 'M'
        // A token counts as a number unless it starts with a command letter.
        fun isNum() = i < toks.size && toks[i][0] !in "MmLlHhVvCcSsQqTtAaZz"
        // A missing or unreadable argument reads as 0 instead of failing, and i still advances.
        fun num() = toks.getOrNull(i++)?.toFloatOrNull() ?: 0f
        while (i < toks.size) {
            // When numbers follow without a new letter, the previous command repeats.
            if (!isNum()) cmd = toks[i++][0]
            val rel = cmd.isLowerCase()
            // Relative commands use the current point as their base; absolute ones use the origin.
            val bx = if (rel) cx else 0f; val by = if (rel) cy else 0f
            when (cmd.uppercaseChar()) {
                'M' -> {
                    cx = bx + num(); cy = by + num()
                    sx = cx; sy = cy; out.addAll(listOf(0f, cx, cy))
                    // Further pairs after a moveto are treated as lineto, relative or absolute to
                    // match the moveto.
                    cmd = if (rel) 'l' else 'L'; lastC = 'M'
                }
                'L' -> {
                    cx = bx + num(); cy = by + num(); out.addAll(listOf(1f, cx, cy)); lastC = 'L'
                }
                'H' -> {
                    cx = bx + num(); out.addAll(listOf(1f, cx, cy)); lastC = 'L'
                }
                'V' -> {
                    cy = by + num(); out.addAll(listOf(1f, cx, cy)); lastC = 'L'
                }
                'C' -> {
                    val x1 = bx + num(); val y1 = by + num()
                    val x2 = bx + num(); val y2 = by + num()
                    cx = bx + num(); cy = by + num()
                    out.addAll(listOf(3f, x1, y1, x2, y2, cx, cy))
                    lcx = x2; lcy = y2; lastC = 'C'
                }
                'S' -> {
                    // S reflects the previous cubic's second control point about the current
                    // point, so control (4,4) with current point (5,5) gives (6,6); after any
                    // other command the first control is the current point.
                    val x1 = if (lastC == 'C') 2 * cx - lcx else cx
                    val y1 = if (lastC == 'C') 2 * cy - lcy else cy
                    val x2 = bx + num(); val y2 = by + num()
                    cx = bx + num(); cy = by + num()
                    out.addAll(listOf(3f, x1, y1, x2, y2, cx, cy))
                    lcx = x2; lcy = y2; lastC = 'C'
                }
                'Q' -> {
                    val x1 = bx + num(); val y1 = by + num()
                    cx = bx + num(); cy = by + num()
                    out.addAll(listOf(2f, x1, y1, cx, cy))
                    lcx = x1; lcy = y1; lastC = 'Q'
                }
                'T' -> {
                    // T mirrors the same rule for quadratics, using the last quadratic control
                    // point stored in lcx/lcy.
                    val x1 = if (lastC == 'Q') 2 * cx - lcx else cx
                    val y1 = if (lastC == 'Q') 2 * cy - lcy else cy
                    cx = bx + num(); cy = by + num()
                    out.addAll(listOf(2f, x1, y1, cx, cy))
                    lcx = x1; lcy = y1; lastC = 'Q'
                }
                'A' -> {
                    // Approximate elliptical arc with a straight segment to its end point. Consume 7 args.
                    num(); num(); num(); num(); num()
                    // Radii, rotation and the two flags are read and discarded above; only the end
                    // point is used.
                    cx = bx + num(); cy = by + num()
                    out.addAll(listOf(1f, cx, cy)); lastC = 'L'
                }
                'Z' -> { out.add(4f); cx = sx; cy = sy; lastC = 'Z'; if (isNum()) cmd = 'L' }
                else -> i++
            }
        }
        return out.toFloatArray()
    }
}

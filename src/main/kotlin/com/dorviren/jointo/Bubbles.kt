/*
 * Lays out and draws speech-bubble text elements: it sizes the bubble, fits the text inside, and
 * builds the bubble outline plus its tail, hit tests and bounds. layout() is the entry point. An
 * element with no box size is first laid out from a migrated copy. Otherwise computeLayout picks a
 * fit mode, and place() positions the text block inside innerRect, which insetFrac and the padding
 * accessors define. shape() builds the body path joined with a tail, or a row of thought dots, and
 * localBounds and hit reuse it. Layouts, shapes and migrated copies are memoised in per-thread LRU
 * maps keyed by strings, so the key builders must include every input that affects the result.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Fonts
import com.dorviren.jointo.gfx.Path
import com.dorviren.jointo.gfx.RectF
import com.dorviren.jointo.gfx.StaticLayout
import com.dorviren.jointo.gfx.TextBlock
import com.dorviren.jointo.gfx.TextPaint
import com.dorviren.jointo.gfx.Typeface
import com.dorviren.jointo.gfx.isItalic
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object Bubbles {
    const val STROKE_COLOR = 0xFF1F1B2E.toInt()
    const val PAD = 16f
    const val FIT_MIN = 10f
    const val FIT_MAX = 160f

    /**
     * insetFrac multiplies this by corner / 2. With corner 0.75 that gives about 0.11, so roughly
     * 11% of the width and of the height is trimmed on each side before padding.
     */
    private const val K45 = 0.29289323f

    /**
     * Fallback family lists passed to Fonts.systemStyled when a serif or mono face is styled other
     * than bold upright.
     */
    private val SERIF = listOf("Georgia", "Times New Roman", "Times", "DejaVu Serif", "serif")
    private val MONO = listOf("Consolas", "Courier New", "Menlo", "DejaVu Sans Mono", "monospace")

    /**
     * Each thread gets its own access-ordered LinkedHashMap, so the caches need no locking.
     * Layouts and shapes keep 200 entries each and migrated legacy copies keep 100.
     */
    private val layouts = ThreadLocal.withInitial { Lru<BubbleLayout>(200) }
    private val shapes = ThreadLocal.withInitial { Lru<BubbleShape>(200) }
    private val legacy = ThreadLocal.withInitial { Lru<TextEl>(100) }

    /**
     * NaN means unset and gives the shape default: 0.12 for BOX and 0.75 for the rest. An explicit
     * value is clamped to 0..1.
     */
    fun corner(e: TextEl): Float =
        if (!e.corner.isNaN()) e.corner.coerceIn(0f, 1f)
        else if (e.bubble == Bubble.BOX) 0.12f else 0.75f

    /**
     * The unset default scales with text size, so size 54 gives 4.32 and anything under 25 gets
     * the floor of 2. An explicit negative value becomes 0.
     */
    fun stroke(e: TextEl): Float =
        if (e.stroke.isNaN()) max(2f, e.size * 0.08f) else max(0f, e.stroke)

    fun padX(e: TextEl): Float = if (e.pad.isNaN()) Bubbles.PAD else max(0f, e.pad)

    /**
     * A NaN padY follows padX, so a single pad value controls both axes.
     */
    fun padY(e: TextEl): Float = if (e.padY.isNaN()) padX(e) else max(0f, e.padY)

    /**
     * The default is 22% of the shorter side, so a 340x150 box gets a tail 33 wide.
     */
    fun tailWidth(e: TextEl, w: Float, h: Float): Float =
        if (e.tailW.isNaN()) 0.22f * min(w, h) else max(0f, e.tailW)

    fun hasTail(e: TextEl): Boolean = e.bubble.tailed && e.tail

    /**
     * The tail point is normalised by the half-extents, and the tail shows only when it lies
     * outside the ellipse inscribed in the box. For 340x150 with the tail at (-110, 150), qx =
     * -0.65 and qy = 2, which sums to 4.42, so the tail is visible.
     */
    fun tailVisible(e: TextEl, w: Float, h: Float): Boolean {
        if (!hasTail(e)) return false
        val qx = e.tailX / (w / 2f); val qy = e.tailY / (h / 2f)
        return qx * qx + qy * qy > 1f
    }

    /**
     * ROUND picks weight 800 or 500. Bold upright SERIF and MONO come from Renderer.typeface.
     * Other SERIF and MONO styles get a system face named by suffix, for example "JointoSerifRI"
     * for regular italic.
     */
    fun face(font: TextFont, bold: Boolean, italic: Boolean): Typeface = when (font) {
        TextFont.ROUND -> Fonts.jakarta(if (bold) 800 else 500)
        TextFont.HAND -> Fonts.caveat()
        TextFont.SERIF -> if (!bold || italic) Fonts.systemStyled(
            "JointoSerif" + suffix(bold, italic), SERIF, bold, italic
        ) else Renderer.typeface(font)
        TextFont.MONO -> if (!bold || italic) Fonts.systemStyled(
            "JointoMono" + suffix(bold, italic), MONO, bold, italic
        ) else Renderer.typeface(font)
    }

    private fun suffix(bold: Boolean, italic: Boolean) =
        (if (bold) "B" else "R") + (if (italic) "I" else "")

    /**
     * True when italic is requested but the resolved face is not italic. block() then passes the
     * flag to TextBlock and narrows the wrap width.
     */
    fun fakeItalic(font: TextFont, bold: Boolean, italic: Boolean): Boolean =
        italic && !face(font, bold, italic).isItalic

    /**
     * A face that FontLib resolves for the element takes precedence over the built-in font enum.
     */
    fun faceOf(e: TextEl): Typeface =
        FontLib.faceFor(e) ?: face(e.font, e.bold, e.italic)

    fun fakeItalic(e: TextEl): Boolean = e.italic && !faceOf(e).isItalic

    /**
     * Only the built-in HAND font is enlarged, so a size of 40 lays out at 50. Custom FontLib
     * faces keep the size they are given.
     */
    fun paraSize(e: TextEl, size: Float): Float {
        if (FontLib.faceFor(e) != null) return size
        return paraSize(e.font, size)
    }

    fun paraSize(font: TextFont, size: Float): Float =
        size * if (font == TextFont.HAND) 1.25f else 1.0f

    /**
     * Returns the fraction of width and of height lost on each side to the shape's outline before
     * padding applies. THOUGHT and SHOUT use fixed fractions, while rounded shapes scale with the
     * corner.
     */
    fun insetFrac(shape: Bubble, corner: Float): FloatArray {
        return when (shape) {
            Bubble.NONE -> floatArrayOf(0f, 0f)
            Bubble.SPEECH, Bubble.WHISPER, Bubble.BOX -> {
                val i = K45 * corner / 2f
                floatArrayOf(i, i)
            }
            Bubble.THOUGHT -> floatArrayOf(0.17f, 0.19f)
            Bubble.SHOUT -> floatArrayOf(0.23f, 0.26f)
        }
    }

    /**
     * Coordinates are centred on the bubble. When padding exceeds the space left, each edge pair
     * collapses to its midpoint instead of inverting. For w = 100, f = 0.1 and pad 60, l = 20 and
     * r = -20, so both become 0.
     */
    fun innerRect(e: TextEl, w: Float, h: Float): RectF {
        val f = insetFrac(e.bubble, corner(e))
        val l = -w / 2f + f[0] * w + padX(e)
        val r = w / 2f - f[0] * w - padX(e)
        val t = -h / 2f + f[1] * h + padY(e)
        val b = h / 2f - f[1] * h - padY(e)
        return RectF(minOf(l, (l + r) / 2f), minOf(t, (t + b) / 2f), maxOf(r, (l + r) / 2f), maxOf(b, (t + b) / 2f))
    }

    /**
     * A fake italic loses 0.16 em of wrap width, never going below 1, to leave room for the slant.
     * Tracking is stored in ems and is converted here by multiplying by the paragraph size.
     */
    private fun block(e: TextEl, text: String, size: Float, color: Int, width: Float, maxLines: Int = 0): TextBlock {
        val fake = fakeItalic(e)
        val ps = paraSize(e, size)
        val w = if (fake) max(1f, width - ps * 0.16000001f) else width
        return TextBlock(
            text, faceOf(e), ps, color, e.align.ordinal,
            e.lineH, e.tracking * ps, w, maxLines, fake
        )
    }

    /**
     * The color parameter lets callers lay out with a different text color, and it is part of the
     * cache key.
     */
    fun layout(e: TextEl, p: Project? = null, color: Int = e.color): BubbleLayout {
        if (e.bw.isNaN() || e.bh.isNaN()) {
            // Elements without a box size are laid out from a migrated copy
            val key = "${e.text}|${e.font}|${e.size}|${e.bubble}|${p?.width ?: 1000}"
            // The migrated model is cached by text, font, size, shape and canvas width, with 1000
            // used when there is no project. Only a copy is laid out, so e itself is not mutated
            // here, unlike in resolve().
            val m = legacy.get()!!.getOrPut(key) {
                val c = e.copyElement(); migrate(c, p?.width ?: 1000); c
            }
            val c = e.copyElement(); c.copyModelFrom(m)
            return layout(c, p, color)
        }
        val key = layoutKey(e, color)
        return layouts.get()!!.getOrPut(key) { computeLayout(e, color) }
    }

    /**
     * Every field that changes the layout must appear here. Otherwise an edited element would get
     * a stale cached layout.
     */
    private fun layoutKey(e: TextEl, color: Int) = buildString {
        append(e.text).append('|').append(e.font).append(e.fontId).append(e.bold).append(e.italic).append('|')
        append(e.size).append('|').append(color).append('|').append(e.bw).append('x').append(e.bh).append('|')
        append(e.bubble).append(corner(e)).append('|').append(padX(e)).append(',').append(padY(e)).append('|')
        append(e.align).append(e.valign).append(e.fit).append(e.fitMin).append(',').append(e.fitMax).append('|')
        append(e.lineH).append(',').append(e.tracking)
    }

    /**
     * The wrap width depends only on the box width, so each fit mode differs only in how height
     * and font size are chosen.
     */
    private fun computeLayout(e: TextEl, color: Int): BubbleLayout {
        val w = max(1f, e.bw)
        val f = insetFrac(e.bubble, corner(e))
        val px = padX(e); val py = padY(e)
        val innerW = max(1f, w * (1f - 2f * f[0]) - 2f * px)

        when (e.fit) {
            TextFit.GROW -> {
                val b = block(e, e.text, e.size, color, innerW)
                // Inverts the inner-height formula so the text exactly fills the box. A block 100
                // tall with py 16 and an inset of 0.11 gives (100 + 32) / 0.78 ≈ 169.
                val h = (b.height + 2f * py) / (1f - 2f * f[1])
                return place(e, w, h, e.size, b, false)
            }
            TextFit.FIXED -> {
                val h = max(1f, e.bh)
                val inner = innerRect(e, w, h)
                val b = block(e, e.text, e.size, color, innerW)
                // The 0.5 tolerance absorbs float rounding. Text that is too tall is cut with an
                // ellipsis and the layout is flagged as overflowing.
                if (b.height <= inner.height() + 0.5f) return place(e, w, h, e.size, b, false)
                return place(e, w, h, e.size, truncate(e, b, e.size, color, innerW, inner.height()), true)
            }
            TextFit.SHRINK -> {
                val h = max(1f, e.bh)
                val inner = innerRect(e, w, h)
                // The order of fitMin and fitMax does not matter, and the smallest size tried is
                // 2.
                val lo = minOf(e.fitMin, e.fitMax).coerceAtLeast(2f)
                val hi = maxOf(e.fitMin, e.fitMax)
                // Sizes are tried in half-point steps, so a range of 10..160 gives 300 steps. The
                // binary search assumes that a size which fits means every smaller size fits too.
                val steps = floor((hi - lo) * 2f).toInt()
                // Binary search for the largest half-point size that fits
                var best = -1
                var a = 0; var z = steps
                while (a <= z) {
                    val mid = (a + z) ushr 1
                    if (fits(inner, innerW, block(e, e.text, sizeAt(lo, mid), color, innerW))) {
                        best = mid; a = mid + 1
                    } else z = mid - 1
                }
                if (best >= 0) {
                    val s = sizeAt(lo, best)
                    return place(e, w, h, s, block(e, e.text, s, color, innerW), false)
                }
                // Even the minimum size fails. The text is laid out at lo, truncated if it is too
                // tall, and flagged as overflowing even when only the width failed.
                val b = block(e, e.text, lo, color, innerW)
                return place(e, w, h, lo,
                    if (b.height <= inner.height() + 0.5f) b else truncate(e, b, lo, color, innerW, inner.height()),
                    true)
            }
        }
    }

    private fun sizeAt(lo: Float, k: Int): Float = lo + k * 0.5f

    /**
     * Besides height, both width measures of the block must stay within the inner width plus the
     * same 0.5 tolerance.
     */
    private fun fits(inner: RectF, innerW: Float, b: TextBlock): Boolean =
        b.height <= inner.height() + 0.5f &&
                b.minIntrinsic <= innerW + 0.5f &&
                b.longestLine <= innerW + 0.5f

    /**
     * Counts the leading lines whose bottom (baseline plus descent) fits in maxH, always keeping
     * at least one. The text is cut at the end of the last kept line, an ellipsis is added, and
     * the result is laid out again with maxLines set to that count.
     */
    private fun truncate(e: TextEl, full: TextBlock, size: Float, color: Int, width: Float, maxH: Float): TextBlock {
        var k = 0
        for (l in full.lines) {
            if (l.baseline + l.descent <= maxH + 0.5f) k++ else break
        }
        k = k.coerceAtLeast(1)
        // A block with no lines falls back to the whole text length.
        val end = (full.lines.getOrNull(k - 1)?.endExcludingWhitespaces ?: full.text.length)
        val cut = full.text.substring(0, end.coerceIn(0, full.text.length)).trimEnd() + "…"
        return block(e, cut, size, color, width, maxLines = k)
    }

    /**
     * The text always starts at the left edge of the inner rect, and horizontal alignment is left
     * to the block. A block taller than the inner rect starts above its top when valign is MIDDLE
     * or BOTTOM.
     */
    private fun place(e: TextEl, w: Float, h: Float, size: Float, b: TextBlock, overflow: Boolean): BubbleLayout {
        val inner = innerRect(e, w, h)
        val y = when (e.valign) {
            VAlign.TOP -> inner.top
            VAlign.MIDDLE -> inner.top + (inner.height() - b.height) / 2f
            VAlign.BOTTOM -> inner.bottom - b.height
        }
        return BubbleLayout(w, h, size, b, inner, inner.left, y, overflow)
    }

    fun box(e: TextEl, p: Project? = null): FloatArray {
        val l = layout(e, p)
        return floatArrayOf(l.w, l.h)
    }

    /**
     * Writes the computed height (GROW) or font size (SHRINK) back into the element. An unsized
     * element is migrated in place first, but only when a project supplies the canvas width.
     */
    fun resolve(e: TextEl, p: Project? = null) {
        if (e.bw.isNaN() || e.bh.isNaN()) {
            if (p == null) return
            migrate(e, p.width)
        }
        val l = layout(e, p)
        if (e.fit == TextFit.GROW) e.bh = l.h
        if (e.fit == TextFit.SHRINK) e.size = l.fontSize
    }

    // Ramanujan's approximation of an ellipse perimeter
    fun perimeter(a: Double, b: Double): Double =
        PI * (3.0 * (a + b) - sqrt((3.0 * a + b) * (a + 3.0 * b)))

    // Angles that split the ellipse into n arcs of equal length, starting at the top
    fun arcParams(a: Double, b: Double, n: Int): DoubleArray {
        // The ellipse is sampled at 720 points, and cum[j] is the chord length accumulated from
        // the top point (0, -b).
        val m = 720
        val step = 2.0 * PI / m
        val cum = DoubleArray(m + 1)
        var px = 0.0; var py = -b
        for (j in 1..m) {
            val t = -PI / 2 + j * step
            val x = a * cos(t); val y = b * sin(t)
            cum[j] = cum[j - 1] + hypot(x - px, y - py)
            px = x; py = y
        }
        val total = cum[m]
        val out = DoubleArray(n)
        var j = 0
        for (i in 0 until n) {
            val target = total * i / n
            // Targets rise with i, so j only moves forward. Each target angle is linearly
            // interpolated inside its sample segment.
            while (j < m - 1 && cum[j + 1] <= target) j++
            val seg = cum[j + 1] - cum[j]
            // Guards against division by zero when two samples coincide, as on a degenerate
            // ellipse.
            val f = if (seg > 0.0) (target - cum[j]) / seg else 0.0
            out[i] = -PI / 2 + (j + f) * step
        }
        return out
    }

    // Deterministic integer hash mapped to [0, 1]
    fun hash01(i: Int): Float {
        var h = i * -1640531535 + 2135587861
        h = h xor (h ushr 15)
        h *= 739982445
        h = h xor (h ushr 12)
        h *= 695872825
        h = h xor (h ushr 15)
        // Sixteen bits of the mixed value are used, so outputs step by 1/65535. The same index
        // always gives the same jitter, which keeps burst tips stable between redraws.
        return ((h ushr 8) and 0xFFFF) / 65535f
    }

    /**
     * For c up to 0.5, both radii are c times the shorter side. Above that they grow linearly
     * toward the half-width and half-height, reaching a full ellipse at c = 1. For 200x100 with c
     * = 0.75, r0 = 50 and k = 0.5, giving radii 75 and 50.
     */
    fun cornerRadii(c: Float, w: Float, h: Float): FloatArray {
        val m = minOf(w, h)
        val r0 = minOf(1f, 2f * c) * m / 2f
        val k = max(0f, 2f * c - 1f)
        return floatArrayOf(r0 + (w / 2f - r0) * k, r0 + (h / 2f - r0) * k)
    }

    /**
     * The lobe count targets a lobe length of 0.14 of w + h, clamped to 24..90. For 300x150 the
     * perimeter is about 727 and the lobe length 63, giving n = 12 and amp = min(18.2, 26.25) =
     * 18.2.
     */
    fun cloudParams(w: Float, h: Float): Pair<Int, Double> {
        val hw = w / 2.0; val hh = h / 2.0
        val p0 = perimeter(hw, hh)
        val lc = (0.14 * (w + h)).coerceIn(24.0, 90.0)
        val n = floor(p0 / lc + 0.5).toInt().coerceIn(8, 48)
        val amp = min(0.30 * p0 / n, 0.35 * min(hw, hh))
        return n to amp
    }

    /**
     * Works the same way for spikes. For 300x150 the spike length is 49.5, giving n = 15 with a
     * depth of 0.18 × 150 = 27.
     */
    fun burstParams(w: Float, h: Float): Pair<Int, Double> {
        val p0 = perimeter(w / 2.0, h / 2.0)
        val ls = (0.11 * (w + h)).coerceIn(18.0, 70.0)
        val n = floor(p0 / ls + 0.5).toInt().coerceIn(10, 64)
        return n to 0.18 * min(w, h)
    }

    /**
     * Paths are built around the bubble centre. NONE returns an empty path.
     */
    fun bodyPath(shape: Bubble, w: Float, h: Float, corner: Float): Path {
        val path = Path()
        val hw = w / 2f; val hh = h / 2f
        when (shape) {
            Bubble.NONE -> {}
            Bubble.SPEECH, Bubble.WHISPER, Bubble.BOX -> {
                val r = cornerRadii(corner, w, h)
                path.addRoundRect(RectF(-hw, -hh, hw, hh), r[0], r[1], Path.Direction.CW)
            }
            Bubble.THOUGHT -> {
                val (n, amp) = cloudParams(w, h)
                // Lobe centres sit on an ellipse shrunk by amp, with a minimum of 1, so the bulges
                // reach roughly to the box edge.
                val a = max(1.0, hw - amp); val b = max(1.0, hh - amp)
                val t = arcParams(a, b, n)
                val xs = DoubleArray(n) { a * cos(t[it]) }
                val ys = DoubleArray(n) { b * sin(t[it]) }
                // A cubic whose two control points are offset by k perpendicular to its chord
                // peaks at 3k/4. An offset of 4/3 × amp therefore bulges each lobe by amp.
                val k = 4.0 / 3.0 * amp
                path.moveTo(xs[0].toFloat(), ys[0].toFloat())
                for (i in 0 until n) {
                    val j = (i + 1) % n
                    val dx = xs[j] - xs[i]; val dy = ys[j] - ys[i]
                    // Keeps the normal finite when two lobe points coincide.
                    val l = max(1e-6, hypot(dx, dy))
                    // Points advance with increasing angle from the top. With y pointing down,
                    // this normal points away from the centre, so lobes bulge outward.
                    val nx = dy / l; val ny = -dx / l
                    path.cubicTo(
                        (xs[i] + nx * k).toFloat(), (ys[i] + ny * k).toFloat(),
                        (xs[j] + nx * k).toFloat(), (ys[j] + ny * k).toFloat(),
                        xs[j].toFloat(), ys[j].toFloat()
                    )
                }
                path.close()
            }
            Bubble.SHOUT -> {
                val (n, d) = burstParams(w, h)
                val a = hw.toDouble(); val b = hh.toDouble()
                val t = arcParams(a, b, n)
                // Tips lie at equal arc spacing on the full ellipse and are pulled inward by up to
                // 12% using the index hash.
                fun tip(i: Int): FloatArray {
                    val s = 1.0 - 0.12 * hash01(i)
                    return floatArrayOf((a * cos(t[i]) * s).toFloat(), (b * sin(t[i]) * s).toFloat())
                }
                val p0 = tip(0)
                path.moveTo(p0[0], p0[1])
                for (i in 0 until n) {
                    // The last valley pairs t[n-1] with t[0] + 2π. Otherwise its midpoint would
                    // average across the seam and land on the opposite side of the burst.
                    val tn = if (i + 1 < n) t[i + 1] else t[0] + 2.0 * PI
                    val tm = (t[i] + tn) / 2
                    // Valleys sit at the mid angle on an ellipse shrunk by the burst depth, never
                    // below 1.
                    path.lineTo((max(1.0, a - d) * cos(tm)).toFloat(), (max(1.0, b - d) * sin(tm)).toFloat())
                    val q = tip((i + 1) % n)
                    path.lineTo(q[0], q[1])
                }
                path.close()
            }
        }
        return path
    }

    /**
     * The tail base lies on the line to the tip at 0.6 of the ellipse crossing, inside the body,
     * so the union with the body leaves no gap. For 340x150 with the tail at (-110, 150), q = 4.42
     * and s = 0.285, so the base is about (-31, 43). The sides start ±w2 apart, bend through
     * controls ±w2/2 off the curved midline, and meet at the tip.
     */
    fun tailPath(e: TextEl, w: Float, h: Float): Path? {
        val hw = w / 2f; val hh = h / 2f
        val tx = e.tailX; val ty = e.tailY
        val q = tx / hw * (tx / hw) + ty / hh * (ty / hh)
        if (q <= 1f || q.isNaN()) return null
        val s = 0.6f / sqrt(q)
        val bx = tx * s; val by = ty * s
        val l = hypot((tx - bx).toDouble(), (ty - by).toDouble()).toFloat()
        if (l < 0.001f) return null
        val dx = (tx - bx) / l; val dy = (ty - by) / l
        val nx = -dy; val ny = dx
        val w2 = tailWidth(e, w, h) / 2f
        val cv = e.tailCurve.coerceIn(-1f, 1f)
        // tailCurve, clamped to -1..1, moves the midpoint sideways by up to half the tail length.
        val qx = (bx + tx) / 2f + nx * cv * l * 0.5f
        val qy = (by + ty) / 2f + ny * cv * l * 0.5f
        val path = Path()
        path.moveTo(bx + nx * w2, by + ny * w2)
        path.quadTo(qx + nx * w2 / 2f, qy + ny * w2 / 2f, tx, ty)
        path.quadTo(qx - nx * w2 / 2f, qy - ny * w2 / 2f, bx - nx * w2, by - ny * w2)
        path.close()
        return path
    }

    /**
     * Starts at the exact ellipse crossing and follows the same bend as tailPath. Dots sit at 20%,
     * 55% and 86% of the curve, and their radii shrink to 1, 0.66 and 0.4 of half the tail width.
     */
    fun thoughtDots(e: TextEl, w: Float, h: Float): FloatArray {
        val hw = w / 2f; val hh = h / 2f
        val tx = e.tailX; val ty = e.tailY
        val q = tx / hw * (tx / hw) + ty / hh * (ty / hh)
        if (q <= 1f || q.isNaN()) return FloatArray(0)
        val ex = tx / sqrt(q); val ey = ty / sqrt(q)
        val l = hypot((tx - ex).toDouble(), (ty - ey).toDouble()).toFloat()
        // l cannot be zero here because q > 1 puts the tip outside the ellipse.
        val dx = (tx - ex) / l; val dy = (ty - ey) / l
        val cv = e.tailCurve.coerceIn(-1f, 1f)
        val qx = (ex + tx) / 2f - dy * cv * l * 0.5f
        val qy = (ey + ty) / 2f + dx * cv * l * 0.5f
        val r = tailWidth(e, w, h) / 2f
        val us = floatArrayOf(0.20f, 0.55f, 0.86f)
        val rs = floatArrayOf(1.0f, 0.66f, 0.40f)
        // Triples of (x, y, radius) along the quadratic curve to the tail point
        val out = FloatArray(9)
        for (k in 0..2) {
            val u = us[k]; val v = 1f - u
            out[k * 3] = v * v * ex + 2f * v * u * qx + u * u * tx
            out[k * 3 + 1] = v * v * ey + 2f * v * u * qy + u * u * ty
            out[k * 3 + 2] = r * rs[k]
        }
        return out
    }

    /**
     * The key covers every input to the geometry. A solid tail is merged into the body so one
     * outline is stroked, while THOUGHT keeps its dots separate. The cached Path is shared, so
     * callers must not modify it.
     */
    fun shape(e: TextEl, w: Float, h: Float): BubbleShape {
        val c = corner(e)
        val tail = hasTail(e)
        val key = "${e.bubble}|$w|$h|$c|$tail|${e.tailX}|${e.tailY}|${tailWidth(e, w, h)}|${e.tailCurve}"
        return shapes.get()!!.getOrPut(key) {
            val body = bodyPath(e.bubble, w, h, c)
            var dots = FloatArray(0)
            if (tail) {
                if (e.bubble == Bubble.THOUGHT) dots = thoughtDots(e, w, h)
                else tailPath(e, w, h)?.let { body.op(it, Path.Op.UNION) }
            }
            BubbleShape(body, dots)
        }
    }

    /**
     * Returns on and off lengths scaled by stroke width, so stroke 4 gives 10.4 and 7.2. Thin
     * strokes use floors of 4 and 3.
     */
    fun dash(stroke: Float) =
        floatArrayOf(max(4f, stroke * 2.6f), max(3f, stroke * 1.8f))

    /**
     * The box is widened by each thought dot's circle or by the tail tip point, in the same
     * centred coordinates as the paths.
     */
    fun localBounds(e: TextEl, p: Project? = null): RectF {
        val l = layout(e, p)
        val r = RectF(-l.w / 2f, -l.h / 2f, l.w / 2f, l.h / 2f)
        if (hasTail(e)) {
            val sh = shape(e, l.w, l.h)
            if (e.bubble == Bubble.THOUGHT) {
                var i = 0
                // Steps through the dots as (x, y, radius) triples.
                while (i < sh.dots.size - 2) {
                    r.union(RectF(
                        sh.dots[i] - sh.dots[i + 2], sh.dots[i + 1] - sh.dots[i + 2],
                        sh.dots[i] + sh.dots[i + 2], sh.dots[i + 1] + sh.dots[i + 2]
                    ))
                    i += 3
                }
            } else if (tailPath(e, l.w, l.h) != null) {
                r.union(e.tailX, e.tailY)
            }
        }
        return r
    }

    fun hit(e: TextEl, lx: Float, ly: Float, tol: Float, p: Project? = null): Boolean {
        val l = layout(e, p)
        // The box counts as hit with half the tolerance added on each side.
        if (abs(lx) <= l.w / 2f + tol * 0.5f && abs(ly) <= l.h / 2f + tol * 0.5f) return true
        if (!hasTail(e)) return false
        val sh = shape(e, l.w, l.h)
        if (e.bubble == Bubble.THOUGHT) {
            var i = 0
            while (i < sh.dots.size - 2) {
                if (hypot(lx - sh.dots[i], ly - sh.dots[i + 1]) <= sh.dots[i + 2] + tol * 0.5f) return true
                i += 3
            }
            return false
        }
        // The tip is a sharp point, so it also accepts any touch within the full tolerance of it.
        return sh.path.contains(lx, ly) || hypot(lx - e.tailX, ly - e.tailY) <= tol
    }

    /**
     * Gives an unsized element an explicit box. The text is measured at its natural width, capped
     * at 70% of the canvas with a minimum of 40. The style is forced to bold, centred and GROW,
     * the box is sized per shape, and padding is solved so that innerRect matches the measured
     * text.
     */
    fun migrate(e: TextEl, canvasW: Int) {
        if (!e.bw.isNaN() && !e.bh.isNaN()) return
        val tp = TextPaint(1)
        tp.typeface = Renderer.typeface(e.font)
        tp.textSize = paraSize(e.font, e.size)
        val maxW = (canvasW * 0.7f).toInt().coerceAtLeast(40)
        val txt = e.text.ifEmpty { " " }
        // Takes the widest hard line, measuring empty lines as a space. The +2 below adds slack
        // against rounding.
        val naturalWidth = txt.split('\n').maxOf { StaticLayout.naturalWidth(it.ifEmpty { " " }, tp) }
        val natural = naturalWidth.toInt() + 2
        val lw = natural.coerceIn(10, maxW).toFloat()
        val lh = StaticLayout(txt, tp, lw.toInt()).height.toFloat()
        val s = e.size
        val bw0 = lw + 1.2f * s
        val bh0 = lh + 0.96f * s
        var w = 0f; var h = 0f
        e.bold = true; e.italic = false
        e.align = HAlign.CENTER; e.valign = VAlign.MIDDLE
        e.fit = TextFit.GROW
        when (e.bubble) {
            Bubble.NONE -> {
                w = lw + 0.3f * s; h = lh + 0.24f * s
            }
            Bubble.SPEECH, Bubble.WHISPER -> {
                w = bw0; h = bh0
                // The radius min(h/2, 1.1s) is stored as a fraction of the shorter side. With s =
                // 40, lw = 200 and lh = 50, the box is 248x88.4 and corner ≈ 0.498.
                e.corner = min(h / 2f, 1.1f * s) / min(w, h)
                // The outer max keeps coerceIn's bounds ordered.
                e.tailW = 1.4f * (w * 0.12f).coerceIn(0.35f * s, max(0.35f * s, 0.9f * s))
            }
            Bubble.THOUGHT -> {
                w = bw0 * 1.12f; h = bh0 * 1.24f; e.tailW = 0.60f * s
            }
            Bubble.SHOUT -> {
                w = bw0 * 1.3888f; h = bh0 * 1.68f; e.tail = false
            }
            Bubble.BOX -> {
                w = bw0; h = bh0; e.corner = 0.20f * s / min(w, h)
            }
        }
        // Uses the corner set just above, so the inset matches the final shape.
        val f = insetFrac(e.bubble, corner(e))
        w = maxOf(w, lw / (1f - 2f * f[0]))
        h = maxOf(h, lh / (1f - 2f * f[1]))
        // Solves innerRect's width formula for padding. In the example, 248 × 0.854 = 211.8, so px
        // ≈ 5.9, and 88.4 × 0.854 = 75.5, so py ≈ 12.8.
        val px = (w * (1f - 2f * f[0]) - lw) / 2f
        val py = (h * (1f - 2f * f[1]) - lh) / 2f
        e.bw = w; e.bh = h
        e.pad = max(0f, px)
        // Equal paddings store NaN so that padY keeps following pad.
        e.padY = if (abs(py - px) < 0.01f) Float.NaN else max(0f, py)
    }

    /**
     * Walks every element in every layer of every frame, and migrates only text elements that lack
     * a box size.
     */
    fun migrate(p: Project) {
        for (f in p.frames) for (l in f.layers) for (e in l) {
            if (e is TextEl && (e.bw.isNaN() || e.bh.isNaN())) migrate(e, p.width)
        }
    }

    enum class Preset(private val tl: String) {
        CLASSIC("Klasik"), COMIC("Çizgi roman"), FELT("Pastel keçe"), NARRATOR("Anlatıcı"), SUBTITLE("Altyazı");
        /**
         * The stored string is passed through tr each time label is read.
         */
        val label get() = tr(tl)
    }

    /**
     * Shared fields are reset first, then each preset sets colors, stroke, corner and padding.
     * Stroke and padding scale with scale, while corner stays a fraction. Three presets keep a
     * tailed shape and otherwise switch to SPEECH; NARRATOR and SUBTITLE always use BOX. Size,
     * text and box size are left untouched.
     */
    fun applyPreset(e: TextEl, p: Preset, scale: Float) {
        e.tracking = 0f; e.lineH = 1f; e.italic = false; e.bold = true
        e.valign = VAlign.MIDDLE; e.align = HAlign.CENTER
        e.padY = Float.NaN
        when (p) {
            Preset.CLASSIC -> {
                if (!e.bubble.tailed) e.bubble = Bubble.SPEECH
                e.font = TextFont.ROUND
                e.bubbleColor = 0xFFFFFFFF.toInt(); e.color = STROKE_COLOR; e.strokeColor = STROKE_COLOR
                e.stroke = 4f * scale; e.shadow = true; e.corner = 0.75f; e.pad = 16f * scale
            }
            Preset.COMIC -> {
                if (!e.bubble.tailed) e.bubble = Bubble.SPEECH
                e.font = TextFont.HAND
                e.bubbleColor = 0xFFFFFFFF.toInt(); e.color = 0xFF111111.toInt(); e.strokeColor = 0xFF111111.toInt()
                e.stroke = 6f * scale; e.shadow = false; e.corner = 1.0f; e.pad = 14f * scale
                e.tracking = 0.02f
            }
            Preset.FELT -> {
                if (!e.bubble.tailed) e.bubble = Bubble.SPEECH
                e.font = TextFont.ROUND
                e.bubbleColor = 0xFFFFF1E6.toInt(); e.color = 0xFF5B3F8C.toInt(); e.strokeColor = 0xFFB9A3E3.toInt()
                e.stroke = 5f * scale; e.shadow = true; e.corner = 0.7f; e.pad = 18f * scale
            }
            Preset.NARRATOR -> {
                e.bubble = Bubble.BOX
                e.font = TextFont.SERIF
                e.italic = true; e.bubbleColor = 0xFFFFF4C2.toInt(); e.color = 0xFF2B2140.toInt()
                e.strokeColor = 0xFF2B2140.toInt(); e.stroke = 3f * scale; e.shadow = true
                e.corner = 0.06f; e.pad = 14f * scale; e.align = HAlign.LEFT
            }
            Preset.SUBTITLE -> {
                e.bubble = Bubble.BOX
                e.font = TextFont.ROUND
                e.bubbleColor = 0xB3000000.toInt(); e.color = 0xFFFFFFFF.toInt()
                e.strokeColor = STROKE_COLOR; e.stroke = 0f; e.shadow = false
                e.corner = 0.30f; e.pad = 12f * scale
            }
        }
    }

    /**
     * Copies style only: text, position, box size, shape and tail position stay as they are. A
     * corner is copied only when both shapes use one, and the font id goes through
     * FontLib.setFont.
     */
    fun copyStyle(src: TextEl, dst: TextEl) {
        dst.font = src.font; FontLib.setFont(dst, src.fontId, src.fontSrc); dst.size = src.size
        dst.bold = src.bold; dst.italic = src.italic
        dst.color = src.color; dst.bubbleColor = src.bubbleColor
        dst.stroke = src.stroke; dst.strokeColor = src.strokeColor
        dst.shadow = src.shadow
        dst.pad = src.pad; dst.padY = src.padY
        dst.align = src.align; dst.valign = src.valign; dst.fit = src.fit
        dst.fitMin = src.fitMin; dst.fitMax = src.fitMax
        dst.lineH = src.lineH; dst.tracking = src.tracking
        if (src.bubble.cornered && dst.bubble.cornered) dst.corner = src.corner
        dst.tailW = src.tailW; dst.tailCurve = src.tailCurve
        dst.tfx = src.tfx?.copy()
    }

    /**
     * The new element has an explicit 340x150 box times scale, so layout skips migration. Padding
     * is set only when scaled, because an unset pad already resolves to PAD.
     */
    fun create(cx: Float, cy: Float, scale: Float, color: Int, font: TextFont, shape: Bubble): TextEl {
        val e = TextEl(
            text = "",
            x = cx, y = cy,
            size = 54f * scale,
            color = color,
            font = font,
            bubble = shape,
            bubbleColor = 0xFFFFFFFF.toInt(),
            tailX = -110f * scale,
            tailY = 150f * scale
        )
        e.bw = 340f * scale
        e.bh = 150f * scale
        if (scale != 1f) e.pad = Bubbles.PAD * scale
        return e
    }

    /**
     * Eight resize handles in (x, y) sign pairs, running clockwise from top-left.
     */
    val HANDLE_DIRS = arrayOf(
        intArrayOf(-1, -1), intArrayOf(0, -1), intArrayOf(1, -1), intArrayOf(1, 0),
        intArrayOf(1, 1), intArrayOf(0, 1), intArrayOf(-1, 1), intArrayOf(-1, 0)
    )

    /**
     * In GROW mode height is derived from the text, so the top-middle and bottom-middle handles,
     * whose x sign is 0, are disabled.
     */
    fun handleEnabled(e: TextEl, i: Int): Boolean =
        e.fit != TextFit.GROW || HANDLE_DIRS[i][0] != 0

    /**
     * Access order, set by the true argument, plus removeEldestEntry evicts the least recently
     * used entry once size exceeds cap.
     */
    private class Lru<V>(private val cap: Int) : LinkedHashMap<String, V>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, V>?) = size > cap
    }
}

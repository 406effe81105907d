/*
 * Computes chart geometry from a ChartSpec and paints it onto a Skia canvas, optionally partway
 * through an entrance animation. draw calls layout on every call, then hands the resulting
 * ChartLayout to one type-specific painter (axes plus bars, lines or points; pie; progress; gauge;
 * table) and finally paints the legend. Each painter turns the 0..1 time into per-element progress
 * through stagger and ElementAnim easings. Every filled felt shape goes through felt, which layers
 * a shadow, the wash, a shared fabric tile and a dashed stitch. Paints are per thread and are
 * reset after each temporary shader, filter or dash, fonts live in one synchronized cache, and
 * bitmap and bakeSize wrap draw for offscreen rasterizing.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Fonts
import com.dorviren.jointo.gfx.RectF
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Font
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathDirection
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders a [ChartSpec] with Skia paths. [layout] computes the geometry once, [draw] paints it
 * along a 0..1 entrance timeline: bars grow from their baseline, lines sweep out, slices unfold,
 * table rows rise in.
 */
object ChartRender {

    const val DEF_W = 0.62f

    /** When true, drop shadows are skipped. */
    val vector: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    // ---- per-thread reusable paints -------
    private class Paints {
        /**
         * Used for filled shapes; felt sets a shadow filter or a fabric shader on it temporarily
         * and clears them again after each draw.
         */
        val fill = Paint().apply { isAntiAlias = true; mode = PaintMode.FILL }
        /**
         * Used for grid, axes, line ribbons, stitches and gauge arcs; round caps and joins keep
         * dashed stitches and polyline corners soft.
         */
        val line = Paint().apply {
            isAntiAlias = true; mode = PaintMode.STROKE
            strokeCap = PaintStrokeCap.ROUND; strokeJoin = PaintStrokeJoin.ROUND
        }
        /**
         * Only its color changes from one string to the next, set inside text.
         */
        val text = Paint().apply { isAntiAlias = true; mode = PaintMode.FILL }
    }

    /**
     * One Paints set per thread: painters change color, width, shader, filter and dash on these
     * objects, so sharing them across threads would let concurrent renders overwrite each other
     * mid-draw.
     */
    private val tl = ThreadLocal.withInitial { Paints() }

    /**
     * NaN maps to 0, so a bad time value renders the start state instead of flowing into geometry.
     */
    private fun clamp01(v: Float): Float = if (v.isNaN()) 0f else v.coerceIn(0f, 1f)

    /** Stagger a per-element tween over the timeline: element i of n starts later, each runs for [span]. */
    fun stagger(t: Float, i: Int, n: Int, span: Float = 0.55f): Float {
        // A single element just follows the timeline directly.
        if (n <= 1) return clamp01(t)
        // Starts are spread evenly over 0..(1 - span), so the last element ends exactly at t = 1;
        // with span 0.55 and n = 3, element 1 starts at 0.225 and at t = 0.5 is (0.5 - 0.225) /
        // 0.55 = 0.5 done.
        val start = (i.toFloat() / (n - 1)) * (1f - span)
        return clamp01((t - start) / span)
    }

    /**
     * Skips the font call for empty strings; used both for layout sizing and for truncation in
     * text.
     */
    private fun measure(s: String, f: Font): Float = if (s.isEmpty()) 0f else f.measureTextWidth(s)

    // =================================================================================================
    // Layout — geometry shared by rendering and baking
    // =================================================================================================

    /** Full geometry for [spec] inside [rect]. No drawing, no animation. */
    fun layout(spec: ChartSpec, rect: RectF): ChartLayout {
        val data = spec.data
        val w = rect.width(); val h = rect.height()
        // All sizes scale off the shorter side, floored at 1 so a zero-sized rect still yields
        // positive sizes; for 400x300, unit is 300, padding 16.5, title font 22.2 and label font
        // max(8, 12.9) = 12.9.
        val unit = max(1f, min(w, h))
        val pad = unit * 0.055f
        val fontTitle = unit * 0.074f
        val fontLabel = max(8f, unit * 0.043f)
        var left = rect.left + pad
        var right = rect.right - pad
        var top = rect.top + pad
        var bottom = rect.bottom - pad
        // The title baseline is set before top moves down, so a title takes 1.3 title heights off
        // the top of the plot area.
        val titleY = top + fontTitle * 0.82f
        if (spec.title.isNotBlank()) top += fontTitle * 1.3f

        // ---- legend strip (bottom) ----
        val legendLabels: List<Pair<String, Int>> = when {
            // Legend entries per type: radial charts list row labels; scatter skips series 0,
            // which holds the x values, and lists the rest only when there are at least two y
            // series, with color index s - 1 to match the points; axis charts list series only
            // when there is more than one.
            !spec.legend -> emptyList()
            spec.type.radial -> data.rows.mapIndexed { i, r -> r.label to spec.color(i) }
            spec.type == ChartType.SCATTER ->
                if (data.series.size > 2) data.series.drop(1).mapIndexed { i, s -> s to spec.color(i) }
                else emptyList()
            spec.type.axes -> if (data.series.size > 1) data.series.mapIndexed { i, s -> s to spec.color(i) } else emptyList()
            else -> emptyList()
        }
        val legend = mutableListOf<ChartLegend>()
        if (legendLabels.isNotEmpty()) {
            // Same weight-700 label font that draw uses for the chips, so measured widths match
            // painted widths.
            val lf = font(700, fontLabel)
            val swatch = fontLabel * 0.8f
            val gapX = fontLabel * 0.9f
            val lineH = fontLabel * 1.5f
            // wrap into rows
            val rows = mutableListOf<MutableList<Pair<Pair<String, Int>, Float>>>()
            var cur = mutableListOf<Pair<Pair<String, Int>, Float>>()
            var curW = 0f
            // Greedy wrapping: an item starts a new row when adding it plus the gap would exceed
            // the plot width; the first item of a row is always accepted, even if it alone is
            // wider.
            for (item in legendLabels) {
                val iw = swatch + fontLabel * 0.35f + measure(item.first, lf)
                if (cur.isNotEmpty() && curW + gapX + iw > (right - left)) {
                    rows += cur; cur = mutableListOf(); curW = 0f
                }
                curW += (if (cur.isEmpty()) 0f else gapX) + iw
                cur.add(item to iw)
            }
            if (cur.isNotEmpty()) rows += cur
            // At most three rows are laid out; items beyond them get no legend chip.
            val shown = rows.take(3)
            // Rows stack upward from the bottom edge, each swatch vertically centered in its
            // lineH-tall row.
            var y = bottom - lineH * shown.size + (lineH - swatch) / 2
            for (row in shown) {
                val width = row.sumOf { it.second.toDouble() }.toFloat() + gapX * (row.size - 1)
                // Each row is centered horizontally on the chart.
                var x = (left + right) / 2 - width / 2
                for ((item, iw) in row) {
                    legend += ChartLegend(item.first, item.second, x, y)
                    x += iw + gapX
                }
                y += lineH
            }
            // Shrinks the plot area so the layout below never overlaps the legend strip.
            bottom -= lineH * shown.size + fontLabel * 0.4f
        }

        val bars = mutableListOf<ChartBar>()
        val slices = mutableListOf<ChartSlice>()
        val lines = mutableListOf<ChartLine>()
        val points = mutableListOf<ChartPoint>()
        val yTicks = mutableListOf<ChartTick>()
        val xTicks = mutableListOf<ChartTick>()
        val cats = mutableListOf<ChartTick>()
        val meters = mutableListOf<ChartMeter>()
        // Defaults for the types that never reassign them; each branch below replaces plot.
        var plot = RectF(left, top, right, bottom)
        var zero = 0f
        var rowH = 0f
        var colX = floatArrayOf()

        val nR = data.rows.size
        // At least one series, so the loops and the bar slot division still run when the data has
        // no series.
        val nS = data.series.size.coerceAtLeast(1)
        val labelW = font(600, fontLabel)

        when (spec.type) {
            ChartType.BAR, ChartType.STACK, ChartType.LINE, ChartType.AREA,
            ChartType.HBAR, ChartType.HSTACK -> {
                // value range
                var vMin = 0.0; var vMax = 0.0
                // The range starts at 0 on both sides, so the scale always includes zero unless
                // yMin or yMax override it.
                for (r in 0 until nR) {
                    // Stacked charts need per-row sums of positives and negatives kept apart,
                    // since positive segments stack up and negative ones down; values 3, -2, 4
                    // give pos 7 and neg -2.
                    if (spec.type.stacked) {
                        var pos = 0.0; var neg = 0.0
                        for (s in 0 until nS) {
                            val v = data.value(r, s); if (v.isNaN()) continue
                            if (v >= 0) pos += v else neg += v
                        }
                        vMax = max(vMax, pos); vMin = min(vMin, neg)
                    } else for (s in 0 until nS) {
                        val v = data.value(r, s); if (!v.isNaN()) { vMax = max(vMax, v); vMin = min(vMin, v) }
                    }
                }
                if (!spec.yMin.isNaN()) vMin = spec.yMin
                if (!spec.yMax.isNaN()) vMax = spec.yMax
                // Passes 4 for horizontal types and 5 for vertical ones; labels are formatted with
                // the scale step.
                val sc = NiceScale.of(vMin, vMax, if (spec.type.horizontal) 4 else 5)
                val ticks = sc.ticks.map { it to chartAxisLabel(spec, it, sc.step) }

                if (!spec.type.horizontal) {
                    // The left margin reserves the widest tick label plus room for a rotated y
                    // title; the bottom reserves category labels and an optional x title.
                    val yLabelW = ticks.maxOfOrNull { measure(it.second, labelW) } ?: 0f
                    left = left + yLabelW + fontLabel * 0.6f + if (spec.yTitle.isNotBlank()) fontLabel * 1.5f else 0f
                    bottom = bottom - fontLabel * 1.7f - if (spec.xTitle.isNotBlank()) fontLabel * 1.5f else 0f
                    // Extra top headroom when value labels are shown, since they sit above
                    // positive bars.
                    top += fontLabel * if (spec.values) 1.2f else 0.6f
                    plot = RectF(left, top, right - fontLabel * 0.3f, bottom)
                    // The baseline is 0 clamped into the scale range, so bars grow from the
                    // nearest scale edge when the range excludes zero.
                    zero = yOf(plot, sc, 0.0.coerceIn(sc.min, sc.max))
                    for ((v, lab) in ticks) yTicks += ChartTick(v, yOf(plot, sc, v), lab)
                    // Each row gets an equal band; coerceAtLeast avoids dividing by zero when
                    // there are no rows.
                    val band = plot.width() / nR.coerceAtLeast(1)
                    for (r in 0 until nR) {
                        val cx = plot.left + band * (r + 0.5f)
                        cats += ChartTick(r.toDouble(), cx, data.rows[r].label)
                        // Line and area charts only need the category ticks here; their polylines
                        // are built after this loop.
                        if (spec.type == ChartType.LINE || spec.type == ChartType.AREA) continue
                        val bw = band * 0.72f
                        // Stacked segments skip NaN and zero values; each starts at the running
                        // positive or negative total, so a row 3, -2, 4 yields segments 0..3,
                        // 0..-2 and 3..7, and keeps its base pixel as the growth baseline.
                        if (spec.type.stacked) {
                            var pos = 0.0; var neg = 0.0
                            for (s in 0 until nS) {
                                val v = data.value(r, s); if (v.isNaN() || v == 0.0) continue
                                val base = if (v >= 0) pos else neg
                                val tip = base + v
                                if (v >= 0) pos = tip else neg = tip
                                bars += ChartBar(r, s, RectF(cx - bw / 2, min(yOf(plot, sc, base), yOf(plot, sc, tip)),
                                    cx + bw / 2, max(yOf(plot, sc, base), yOf(plot, sc, tip))),
                                    v, yOf(plot, sc, base), false)
                            }
                        } else {
                            // Grouped bars split the 72% band into nS slots, each bar inset 6% and
                            // 88% wide; a 100 px band with 3 series gives 24 px slots and 21.12 px
                            // bars.
                            val sb = bw / nS
                            for (s in 0 until nS) {
                                val v = data.value(r, s); if (v.isNaN()) continue
                                val bx = cx - bw / 2 + sb * s + sb * 0.06f
                                val y = yOf(plot, sc, v)
                                // min and max keep the rect well formed for negative values, which
                                // extend below the zero line.
                                bars += ChartBar(r, s, RectF(bx, min(y, zero), bx + sb * 0.88f, max(y, zero)),
                                    v, zero, false)
                            }
                        }
                    }
                    if (spec.type == ChartType.LINE || spec.type == ChartType.AREA) {
                        for (s in 0 until nS) {
                            // Points skip NaN values; rows records the source row of each point so
                            // drawLines can look up its value for labels.
                            val pts = ArrayList<Float>(); val rows = ArrayList<Int>()
                            for (r in 0 until nR) {
                                val v = data.value(r, s); if (v.isNaN()) continue
                                pts += plot.left + band * (r + 0.5f); pts += yOf(plot, sc, v)
                                rows += r
                            }
                            lines += ChartLine(s, pts.toFloatArray(), rows.toIntArray())
                        }
                    }
                } else {
                    // horizontal bars
                    val catW = min(w * 0.32f, data.rows.maxOfOrNull { measure(it.label, labelW) } ?: 0f)
                    // Category labels sit left of the plot, their reserved width capped at 32% of
                    // the chart width; longer labels are truncated when drawn.
                    left = left + catW + fontLabel * 0.6f + if (spec.yTitle.isNotBlank()) fontLabel * 1.5f else 0f
                    bottom = bottom - fontLabel * 1.7f - if (spec.xTitle.isNotBlank()) fontLabel * 1.5f else 0f
                    val lastW = ticks.lastOrNull()?.let { measure(it.second, labelW) } ?: 0f
                    // The right margin keeps half of the last tick label, which is centered on the
                    // plot edge, inside the chart, or leaves room for value labels past the bar
                    // ends if that is larger.
                    right -= max(lastW / 2, if (spec.values) fontLabel * 3.2f else 0f)
                    top += fontLabel * 0.3f
                    plot = RectF(left, top, right, bottom)
                    zero = xOf(plot, sc, 0.0.coerceIn(sc.min, sc.max))
                    // For horizontal types the value ticks also go into yTicks, but their
                    // positions are x coordinates.
                    for ((v, lab) in ticks) yTicks += ChartTick(v, xOf(plot, sc, v), lab)
                    val band = plot.height() / nR.coerceAtLeast(1)
                    for (r in 0 until nR) {
                        val cy = plot.top + band * (r + 0.5f)
                        cats += ChartTick(r.toDouble(), cy, data.rows[r].label)
                        val bh = band * 0.72f
                        // Same stacking as the vertical case, with base and tip mapped to x and
                        // the bar flagged horizontal.
                        if (spec.type.stacked) {
                            var pos = 0.0; var neg = 0.0
                            for (s in 0 until nS) {
                                val v = data.value(r, s); if (v.isNaN() || v == 0.0) continue
                                val base = if (v >= 0) pos else neg
                                val tip = base + v
                                if (v >= 0) pos = tip else neg = tip
                                bars += ChartBar(r, s, RectF(min(xOf(plot, sc, base), xOf(plot, sc, tip)),
                                    cy - bh / 2, max(xOf(plot, sc, base), xOf(plot, sc, tip)),
                                    cy + bh / 2), v, xOf(plot, sc, base), true)
                            }
                        } else {
                            val sb = bh / nS
                            for (s in 0 until nS) {
                                val v = data.value(r, s); if (v.isNaN()) continue
                                val by = cy - bh / 2 + sb * s + sb * 0.06f
                                val x = xOf(plot, sc, v)
                                bars += ChartBar(r, s, RectF(min(x, zero), by, max(x, zero), by + sb * 0.88f),
                                    v, zero, true)
                            }
                        }
                    }
                }
            }

            ChartType.SCATTER -> {
                // NaN marks that no value has been seen yet, so the first finite value sets each
                // bound.
                var xMin = Double.NaN; var xMax = Double.NaN
                var yMin = Double.NaN; var yMax = Double.NaN
                for (r in 0 until nR) {
                    // Column 0 is the x value; a row without one contributes no points at all.
                    val xv = data.value(r, 0); if (xv.isNaN()) continue
                    xMin = if (xMin.isNaN()) xv else min(xMin, xv)
                    xMax = if (xMax.isNaN()) xv else max(xMax, xv)
                    for (s in 1 until nS) {
                        val yv = data.value(r, s); if (yv.isNaN()) continue
                        yMin = if (yMin.isNaN()) yv else min(yMin, yv)
                        yMax = if (yMax.isNaN()) yv else max(yMax, yv)
                    }
                }
                if (!spec.yMin.isNaN()) yMin = spec.yMin
                if (!spec.yMax.isNaN()) yMax = spec.yMax
                // Without any data the x and y ranges fall back to 0..1.
                val xs = NiceScale.of(if (xMin.isNaN()) 0.0 else xMin, if (xMax.isNaN()) 1.0 else xMax, 5)
                // Y starts at zero unless the data is all positive and its spread is smaller than
                // its minimum: 80..100 (spread 20 < 80) starts at 80, while 10..100 starts at 0; a
                // negative minimum is kept as is.
                val ys = NiceScale.of(if (yMin.isNaN()) 0.0 else min(0.0, yMin).let { if (yMin > 0) (if (yMax - yMin < yMin) yMin else it) else it }, if (yMax.isNaN()) 1.0 else yMax, 5)
                val yLabels = ys.ticks.map { it to chartAxisLabel(spec, it, ys.step) }
                val yLabelW = yLabels.maxOfOrNull { measure(it.second, labelW) } ?: 0f
                left = left + yLabelW + fontLabel * 0.6f + if (spec.yTitle.isNotBlank()) fontLabel * 1.5f else 0f
                bottom = bottom - fontLabel * 1.7f - if (spec.xTitle.isNotBlank()) fontLabel * 1.5f else 0f
                top += fontLabel * 0.6f; right -= fontLabel * 0.8f
                plot = RectF(left, top, right, bottom)
                // Scatter has no zero baseline; zero holds the plot bottom.
                zero = yOf(plot, ys, ys.min)
                for ((v, lab) in yLabels) yTicks += ChartTick(v, yOf(plot, ys, v), lab)
                for (v in xs.ticks) xTicks += ChartTick(v, xOf(plot, xs, v),
                    NumFmt(decimals = if (xs.step >= 1) 0 else 1).format(v, spec.lang))
                for (r in 0 until nR) {
                    val xv = data.value(r, 0); if (xv.isNaN()) continue
                    for (s in 1 until nS) {
                        val yv = data.value(r, s); if (yv.isNaN()) continue
                        // The point's series index is s - 1, so it matches the legend colors,
                        // which skip column 0.
                        points += ChartPoint(s - 1, r, xOf(plot, xs, xv), yOf(plot, ys, yv), xv, yv)
                    }
                }
            }

            ChartType.PIE, ChartType.DONUT -> {
                // Negative and NaN values count as zero in the total and get no slice.
                val total = data.rows.indices.sumOf { r ->
                    data.value(r, 0).let { if (it.isNaN() || it < 0) 0.0 else it }
                }
                val cx = (left + right) / 2; val cy = (top + bottom) / 2
                // The radius is 94% of half the smaller side, floored at 1 px; donuts cut out the
                // inner 56%.
                val r = max(1f, min(right - left, bottom - top) / 2 * 0.94f)
                val r0 = if (spec.type == ChartType.DONUT) r * 0.56f else 0f
                plot = RectF(cx - r, cy - r, cx + r, cy + r)
                // Angles are Skia degrees, clockwise from 3 o'clock with y pointing down, so -90
                // starts at 12 o'clock; values 1 and 3 give slices starting at -90 sweeping 90 and
                // at 0 sweeping 270.
                var a = -90f
                // A zero total makes no slices, so there is no division by zero.
                if (total > 0) for (r2 in data.rows.indices) {
                    val v = data.value(r2, 0); if (v.isNaN() || v <= 0) continue
                    val sw = (v / total * 360).toFloat()
                    slices += ChartSlice(r2, cx, cy, r, r0, a, sw, v, v / total)
                    a += sw
                }
            }

            ChartType.PROGRESS -> {
                val n = nR.coerceAtLeast(1)
                val rh = (bottom - top) / n
                // The target falls back to 100 when unset or zero, so values read as percent and
                // the ratio never divides by zero.
                val target = if (spec.target.isNaN() || spec.target == 0.0) 100.0 else spec.target
                for (r in 0 until nR) {
                    val v = data.value(r, 0).let { if (it.isNaN()) 0.0 else it }
                    // Track thickness is 34% of the row, capped at 13% of unit; the track sits 62%
                    // down its row, leaving space above for label and value.
                    val th = min(rh * 0.34f, unit * 0.13f)
                    val cy = top + rh * r + rh * 0.62f - th / 2
                    meters += ChartMeter(r, RectF(left, cy, right, cy + th),
                        (v / target).toFloat().coerceIn(0f, 1f), v, data.rows[r].label)
                }
            }

            ChartType.GAUGE -> {
                val n = nR.coerceAtLeast(1)
                val cellW = (right - left) / n
                val target = if (spec.target.isNaN() || spec.target == 0.0) 100.0 else spec.target
                for (r in 0 until nR) {
                    val v = data.value(r, 0).let { if (it.isNaN()) 0.0 else it }
                    // The gauge radius fits both 92% of half the cell width and the height left
                    // after the labels, where the drawn block is 1.36 radii tall.
                    val rr = max(1f, min(cellW / 2 * 0.92f, (bottom - top - fontLabel * 1.9f) / 1.36f))
                    val cx = left + cellW * (r + 0.5f)
                    // Centers the block of semicircle, value and label vertically in the available
                    // height.
                    val cy = top + rr + (bottom - top - (rr * 1.36f + fontLabel * 1.9f)) / 2
                    meters += ChartMeter(r, RectF(cx - rr, cy - rr, cx + rr, cy + rr),
                        (v / target).toFloat().coerceIn(0f, 1f), v, data.rows[r].label)
                }
            }

            ChartType.TABLE -> {
                // One extra row for the header.
                val n = nR + 1 // header + rows
                rowH = (bottom - top) / n.coerceAtLeast(1)
                val cols = nS + 1
                val tf = font(700, min(fontLabel, rowH * 0.42f))
                // The first column fits the header text and the widest row label plus half a row
                // of padding, capped at 45% of the width; the other columns share the rest
                // equally.
                val firstW = max(measure(tr("Kategori"), tf),
                    data.rows.maxOfOrNull { measure(it.label, tf) } ?: 0f) + rowH * 0.5f
                val restW = ((right - left) - min(firstW, (right - left) * 0.45f)) / max(1, cols - 1)
                // colX holds cols + 1 column boundaries, from the left to the right edge;
                // drawTable paints each column between consecutive pairs.
                colX = FloatArray(cols + 1)
                colX[0] = left
                colX[1] = left + min(firstW, (right - left) * 0.45f)
                for (c in 2..cols) colX[c] = colX[c - 1] + restW
                plot = RectF(left, top, right, top + rowH * n)
            }
        }
        return ChartLayout(rect, plot, unit, titleY, bars, slices, lines, points, yTicks, xTicks, cats,
            meters, legend, fontTitle, fontLabel, zero, rowH, colX)
    }

    // ---- screen coordinate helpers ----
    private fun yOf(plot: RectF, sc: NiceScale.Scale, v: Double): Float =
        (plot.bottom - (v - sc.min) / (sc.max - sc.min) * plot.height()).toFloat()
    /**
     * Linear maps from scale values to pixels over the plot; yOf flips the axis so larger values
     * sit higher.
     */
    private fun xOf(plot: RectF, sc: NiceScale.Scale, v: Double): Float =
        (plot.left + (v - sc.min) / (sc.max - sc.min) * plot.width()).toFloat()

    // =================================================================================================
    // Felt material — one look shared by every type
    // =================================================================================================

    /** Fabric tile, made once and repeated: short random strokes, alternately light and dark. */
    private val fabric: Bitmap by lazy {
        // A 64 px tile drawn with a fixed Random seed, so the weave is identical on every run and
        // thread.
        val tile = 64
        val bmp = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp.sk)
        val rnd = java.util.Random(7)
        val p = Paint().apply { isAntiAlias = true; mode = PaintMode.STROKE; strokeWidth = 0.9f; strokeCap = PaintStrokeCap.ROUND }
        repeat(260) {
            val x = rnd.nextFloat() * tile; val y = rnd.nextFloat() * tile
            val ang = rnd.nextFloat() * 3.1415927f; val len = 2f + rnd.nextFloat() * 5f
            // Even strokes are light and odd strokes dark, both translucent.
            p.color = if (it % 2 == 0) 0x30FFFFFF else 0x1C000000
            // a few continuations so the weave tiles seamlessly
            for (ox in intArrayOf(-tile, 0, tile)) for (oy in intArrayOf(-tile, 0, tile)) {
                // Each stroke is drawn at all nine tile offsets, so a stroke crossing an edge
                // reappears on the opposite edge and the REPEAT shader shows no seams.
                c.drawLine(x + ox, y + oy, x + ox + cos(ang) * len, y + oy + sin(ang) * len, p)
            }
        }
        // lazy builds the tile once, on first use, and shares it across threads.
        bmp
    }

    /**
     * Moves each RGB channel toward 255 by the fraction k and keeps alpha; channel 128 with k =
     * 0.5 becomes 128 + 127 * 0.5 = 191.
     */
    private fun lighten(c: Int, k: Float): Int {
        val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
        fun ch(v: Int) = (v + (255 - v) * k).toInt().coerceIn(0, 255)
        return (c and 0xFF000000.toInt()) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }

    /**
     * Scales each RGB channel by 1 - k and keeps alpha; channel 200 with k = 0.25 becomes 150.
     */
    private fun darken(c: Int, k: Float): Int {
        val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
        fun ch(v: Int) = (v * (1 - k)).toInt().coerceIn(0, 255)
        return (c and 0xFF000000.toInt()) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }

    /**
     * Multiplies the color's existing alpha by a instead of replacing it; ushr keeps the top byte
     * unsigned, so alpha 255 at a = 0.62 becomes 158.
     */
    private fun withAlpha(c: Int, a: Float): Int {
        val aa = (((c ushr 24) * a.coerceIn(0f, 1f)).toInt() shl 24)
        return aa or (c and 0x00FFFFFF)
    }

    private fun lum(c: Int): Double = A11yColor.luminance(c)

    /** Ink that reads on [bg]: white unless the theme ink contrasts at least as well. */
    private fun onColor(bg: Int, ink: Int): Int =
        if (A11yColor.contrast(ink, bg) >= A11yColor.contrast(-1, bg)) ink else -1

    /**
     * Paint one felt shape: a soft contact shadow, the wash, (when [ChartSpec.texture]) the fabric
     * weave over the shape, and a light dashed stitch along [inset].
     */
    private fun felt(c: Canvas, spec: ChartSpec, shape: Path, inset: Path?, color: Int,
                     unit: Float, alpha: Float, pt: Paints) {
        // Only FELT style gets shadow, texture and stitch; other styles draw a flat fill.
        val f = pt.fill
        if (spec.style == ChartStyle.FELT) {
            f.color = withAlpha(color, alpha)
            // The shadow falls straight down; it is built per call because it depends on unit and
            // alpha.
            f.imageFilter = ImageFilter.makeDropShadow(0f, unit * 0.008f, unit * 0.006f,
                unit * 0.006f, withAlpha(0x40201040, alpha), null, null)
            // The vector flag is read per thread, so one thread can render shadow-free output
            // without affecting others.
            if (vector.get() == true) f.imageFilter = null
            c.drawPath(shape, f)
            // Filters, shaders and dashes are cleared right after use because the same Paints
            // serve every later shape on this thread.
            f.imageFilter = null
            if (spec.texture) {
                // The texture scale grows with chart size but never drops below half the tile
                // resolution.
                val s = max(0.5f, unit / 520f)
                f.shader = fabric.image().makeShader(FilterTileMode.REPEAT, FilterTileMode.REPEAT,
                    SamplingMode.LINEAR, Matrix33.makeScale(s))
                // Setting alpha after the shader keeps the weave's own colors while fading it
                // together with the shape.
                f.alpha = (255 * alpha).toInt()
                c.drawPath(shape, f)
                f.shader = null
            }
            if (inset != null) {
                val l = pt.line
                // The stitch is a lightened version of the fill color, dashed with lengths tied to
                // unit and floored in px so small charts still show dashes.
                l.color = withAlpha(lighten(color, 0.62f), 0.95f * alpha)
                l.strokeWidth = max(1.2f, unit * 0.0065f)
                l.pathEffect = PathEffect.makeDash(floatArrayOf(max(2.5f, unit * 0.017f), max(2f, unit * 0.011f)), 0f)
                c.drawPath(inset, l)
                l.pathEffect = null
            }
        } else {
            f.color = withAlpha(color, alpha)
            c.drawPath(shape, f)
        }
    }

    /** Rounded rect as a path, corner radius in px. */
    private fun rrPath(r: RectF, rad: Float, corners: FloatArray? = null): Path = Path().apply {
        // corners, when given, holds eight radii, an x/y pair per corner in Skia's order top-left,
        // top-right, bottom-right, bottom-left.
        val rr = if (corners == null) RRect.makeLTRB(r.left, r.top, r.right, r.bottom, rad)
        else RRect.makeComplexLTRB(r.left, r.top, r.right, r.bottom, corners)
        addRRect(rr)
    }

    // =================================================================================================
    // Draw
    // =================================================================================================

    private val fontCache = HashMap<Long, Font>()

    /** Fonts cached by weight and size rounded to a quarter pixel. */
    private fun font(weight: Int, size: Float): Font {
        // The key packs the weight into the high 32 bits and the float bits of the quarter-pixel
        // size into the low 32; 12.9 rounds to 52 / 4 = 13.0, so 12.9 and 13.05 share one Font.
        val key = (weight.toLong() shl 32) or (
            java.lang.Float.floatToIntBits(Math.round(size * 4) / 4f).toLong() and 0xFFFFFFFFL)
        // Unlike the Paints, this cache is shared by all threads, so access is synchronized.
        synchronized(fontCache) {
            return fontCache.getOrPut(key) {
                val typeface = Fonts.jakarta(weight)
                // The size is floored at 1 px.
                val px = max(1f, Math.round(size * 4) / 4f)
                Fonts.font(typeface, px)
            }
        }
    }

    private fun text(c: Canvas, s: String, x: Float, y: Float, f: Font, color: Int, align: Int,
                     pt: Paints, maxW: Float = Float.MAX_VALUE) {
        if (s.isEmpty()) return
        var str = s
        var w = measure(str, f)
        // Truncation runs only when the string is too wide and maxW exceeds the font size;
        // characters are dropped until the text plus an ellipsis fits, keeping at least one.
        if (w > maxW && maxW > f.size) {
            while (str.length > 1 && measure(str + "…", f) > maxW) str = str.dropLast(1)
            str += "…"; w = measure(str, f)
        }
        pt.text.color = color
        // align 0 starts at x, 1 centers on x and any other value ends at x; y is the baseline.
        val dx = when (align) { 0 -> 0f; 1 -> -w / 2; else -> -w }
        c.drawString(str, x + dx, y, f, pt.text)
    }

    /**
     * Paint [spec] into [rect]. [t] is the 0..1 entrance timeline (1 = fully drawn).
     * Value labels may sit just outside a bar's rect; drawing is clipped to [rect] plus a small margin.
     */
    fun draw(canvas: com.dorviren.jointo.gfx.Canvas, spec: ChartSpec, rect: RectF, t: Float = 1f) {
        val c = canvas.sk
        // Layout is recomputed on every call, so each animation frame reflects the current spec
        // and rect.
        val L = layout(spec, rect)
        // This thread's paints; every helper below receives them as pt.
        val pt = tl.get()!!
        val u = L.unit
        val tt = clamp01(t)
        // frame completes in the first quarter of the timeline; title, axes and legend fade in
        // with it.
        val frame = clamp01(tt / 0.25f)

        val save = c.save()
        // The clip leaves 3% of unit around the rect and 5% below it, so labels just outside bars
        // and shadows are not cut off.
        c.clipRect(Rect.makeLTRB(rect.left - u * 0.03f, rect.top - u * 0.03f,
            rect.right + u * 0.03f, rect.bottom + u * 0.05f))

        // background wash (transparent → rely on the surface behind)
        if (spec.bg ushr 24 != 0) {
            // The background is painted only when its alpha byte is nonzero; it fades in over the
            // first 15% of the timeline, with a stitch 3% of unit inside its edge.
            val inset = u * 0.03f
            felt(c, spec, rrPath(RectF(rect.left, rect.top, rect.right, rect.bottom), u * 0.06f),
                rrPath(RectF(rect.left + inset, rect.top + inset, rect.right - inset, rect.bottom - inset), u * 0.04f),
                spec.bg, u, clamp01(tt / 0.15f), pt)
        }

        val ink = spec.ink
        // Dimmed ink for tick labels and grid.
        val inkDim = withAlpha(ink, 0.62f)

        // ---- title ----
        if (spec.title.isNotBlank()) {
            text(c, spec.title, rect.centerX(), L.titleY, font(800, L.fontTitle), withAlpha(ink, frame),
                1, pt, rect.width() * 0.92f)
        }

        val lf = font(600, L.fontLabel)
        // Value labels use a slightly larger, heavier font than tick labels.
        val vf = font(800, L.fontLabel * 1.02f)

        when (spec.type) {
            ChartType.BAR, ChartType.STACK, ChartType.LINE, ChartType.AREA, ChartType.HBAR,
            ChartType.HSTACK, ChartType.SCATTER -> {
                // Axes are drawn before the series, so bars, lines and points sit over the grid.
                drawAxes(c, spec, L, frame, inkDim, lf, pt)
                when (spec.type) {
                    ChartType.BAR, ChartType.STACK, ChartType.HBAR, ChartType.HSTACK ->
                        drawBars(c, spec, L, tt, vf, pt)
                    ChartType.SCATTER -> drawPoints(c, spec, L, tt, pt)
                    else -> drawLines(c, spec, L, tt, vf, pt)
                }
            }
            ChartType.PIE, ChartType.DONUT -> drawPie(c, spec, L, tt, vf, pt)
            ChartType.PROGRESS -> drawProgress(c, spec, L, tt, lf, vf, pt)
            ChartType.GAUGE -> drawGauge(c, spec, L, tt, lf, pt)
            ChartType.TABLE -> drawTable(c, spec, L, tt, pt)
        }

        // ---- legend chips ----
        if (L.legend.isNotEmpty()) {
            val lfont = font(700, L.fontLabel)
            val swatch = L.fontLabel * 0.8f
            val lt = tt // legend fades in with a slight stagger
            L.legend.forEachIndexed { i, lg ->
                val a = frame * stagger(lt, i, L.legend.size, 0.7f).coerceAtLeast(frame * 0.6f)
                val r = RectF(lg.x, lg.y, lg.x + swatch, lg.y + swatch)
                felt(c, spec, rrPath(r, swatch * 0.28f), null, lg.color, u, a, pt)
                text(c, lg.label, lg.x + swatch + L.fontLabel * 0.35f, lg.y + swatch * 0.86f,
                    lfont, withAlpha(ink, a), 0, pt)
            }
        }

        // Restores the clip and any transforms.
        c.restoreToCount(save)
    }

    // ---- axes & grid -------------------------------------------------------------------------

    private fun drawAxes(c: Canvas, spec: ChartSpec, L: ChartLayout, a: Float, ink: Int, lf: Font, pt: Paints) {
        val plot = L.plot
        val l = pt.line
        val horiz = spec.type.horizontal
        // grid lines + value labels
        for (tk in L.vTicks) {
            if (spec.grid) {
                l.color = withAlpha(ink, 0.18f * a)
                l.strokeWidth = max(1f, L.unit * 0.003f)
                l.pathEffect = if (spec.style == ChartStyle.FELT)
                    PathEffect.makeDash(floatArrayOf(L.unit * 0.012f, L.unit * 0.009f), 0f) else null
                if (horiz) c.drawLine(tk.pos, plot.top, tk.pos, plot.bottom, l)
                else c.drawLine(plot.left, tk.pos, plot.right, tk.pos, l)
                l.pathEffect = null
            }
            // Value labels sit under the plot for horizontal charts and right-aligned left of it
            // otherwise.
            if (horiz) text(c, tk.label, tk.pos, plot.bottom + L.fontLabel * 1.25f, lf,
                withAlpha(ink, a), 1, pt)
            else text(c, tk.label, plot.left - L.fontLabel * 0.45f, tk.pos + L.fontLabel * 0.35f,
                lf, withAlpha(ink, a), 2, pt)
        }
        // axis lines
        l.color = withAlpha(ink, 0.55f * a)
        l.strokeWidth = max(1.2f, L.unit * 0.005f)
        // Scatter draws both axes at the plot edges plus its own x tick labels; the other axis
        // charts draw one line at the zero baseline.
        if (spec.type == ChartType.SCATTER) {
            c.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, l)
            c.drawLine(plot.left, plot.top, plot.left, plot.bottom, l)
            for (tk in L.xTicks) text(c, tk.label, tk.pos, plot.bottom + L.fontLabel * 1.25f, lf,
                withAlpha(ink, a), 1, pt)
        } else if (horiz) c.drawLine(L.zero, plot.top, L.zero, plot.bottom, l)
        else c.drawLine(plot.left, L.zero, plot.right, L.zero, l)
        // category labels
        if (L.cats.isNotEmpty()) {
            val band = if (horiz) plot.height() / L.cats.size else plot.width() / L.cats.size
            // Horizontal category labels are thinned when bands are shorter than a label line:
            // font 12 and 5 px bands give ceil(2.64) = 3, so every third label is drawn.
            val every = if (horiz) max(1, ceil(L.fontLabel * 1.1 / band).toInt()) else 1
            L.cats.forEachIndexed { i, tk ->
                if (i % every != 0) return@forEachIndexed
                // Horizontal category labels are right-aligned before the plot and truncated to
                // the margin left of it.
                if (horiz) text(c, tk.label, plot.left - L.fontLabel * 0.5f
                        - if (spec.yTitle.isNotBlank()) 0f else 0f, tk.pos + L.fontLabel * 0.35f, lf,
                    withAlpha(spec.ink, a), 2, pt, plot.left - L.box.left - L.fontLabel)
                else text(c, tk.label, tk.pos, plot.bottom + L.fontLabel * 1.25f, lf,
                    withAlpha(spec.ink, a), 1, pt, band * 0.98f)
            }
        }
        // axis titles
        val tf = font(700, L.fontLabel)
        if (spec.xTitle.isNotBlank())
            text(c, spec.xTitle, plot.centerX(), plot.bottom + L.fontLabel * 2.7f, tf, withAlpha(spec.ink, a), 1, pt, plot.width())
        if (spec.yTitle.isNotBlank()) {
            val s = c.save()
            // The y title rotates about a point one padding plus most of a label height in from
            // the left, centered on the plot; the save and restore undo the rotation.
            c.translate(L.box.left + L.unit * 0.055f + L.fontLabel * 0.8f, plot.centerY())
            c.rotate(-90f)
            text(c, spec.yTitle, 0f, 0f, tf, withAlpha(spec.ink, a), 1, pt, plot.height())
            c.restoreToCount(s)
        }
    }

    // ---- series ---------------------------------------------------------------------------

    private fun drawBars(c: Canvas, spec: ChartSpec, L: ChartLayout, t: Float, vf: Font, pt: Paints) {
        // All bars of one row share a stagger index, so a category's grouped or stacked bars grow
        // together.
        val n = spec.data.rows.size
        val felt = spec.style == ChartStyle.FELT
        for (b in L.bars) {
            val g = ElementAnim.e3(stagger(t, b.row, n))
            // Bars that have not started yet are skipped entirely.
            if (g <= 0.001f) continue
            // A copy, so the layout rect stays intact for the value label pass.
            val r = RectF(b.rect.left, b.rect.top, b.rect.right, b.rect.bottom)
            // grow from the baseline
            if (b.horizontal) {
                // Positive bars keep their left end at the baseline and grow right; negative ones
                // keep the right end and grow left.
                if (b.value >= 0) r.right = r.left + r.width() * g else r.left = r.right - r.width() * g
            } else {
                // The same for vertical bars: positive ones grow upward from the bottom edge,
                // negative ones downward from the top.
                if (b.value >= 0) r.top = r.bottom - r.height() * g else r.bottom = r.top + r.height() * g
            }
            val thick = if (b.horizontal) r.height() else r.width()
            val len = if (b.horizontal) r.width() else r.height()
            // The corner radius is capped at half the length, so a short, growing bar never gets
            // radii larger than itself.
            val rad = min(thick * 0.22f, len / 2)
            // plain bars round only their free end; stacked segments stay square
            val shape = when {
                felt -> rrPath(r, rad)
                spec.type.stacked -> rrPath(r, 0f)
                else -> {
                    // Non-felt plain bars round only the free end: positive vertical bars round
                    // the top corners, negative ones the bottom, horizontal ones the right or left
                    // end.
                    val cap = min(thick * 0.12f, len / 2)
                    val corners = if (b.horizontal) {
                        if (b.value >= 0) floatArrayOf(0f, 0f, cap, cap, cap, cap, 0f, 0f)
                        else floatArrayOf(cap, cap, 0f, 0f, 0f, 0f, cap, cap)
                    } else {
                        if (b.value >= 0) floatArrayOf(cap, cap, cap, cap, 0f, 0f, 0f, 0f)
                        else floatArrayOf(0f, 0f, 0f, 0f, cap, cap, cap, cap)
                    }
                    rrPath(r, 0f, corners)
                }
            }
            val ins = max(1.5f, thick * 0.1f)
            // A stitch inset only when the bar is over four insets long in both directions, so
            // tiny bars get no crossed stitching.
            val inset = if (felt && thick > ins * 4 && len > ins * 4)
                rrPath(RectF(r.left + ins, r.top + ins, r.right - ins, r.bottom - ins), max(0f, rad - ins))
            else null
            felt(c, spec, shape, inset, spec.color(b.series), L.unit, 1f, pt)
        }
        // value labels — fade in once their bar is up
        if (!spec.values) return
        for (b in L.bars) {
            val g = stagger(t, b.row, n)
            // Labels fade in as the row's progress goes from 0.7 to 1.
            val a = clamp01((g - 0.7f) / 0.3f); if (a <= 0f) continue
            val s = spec.format(b.value)
            val tw = measure(s, vf)
            val color = spec.color(b.series)
            if (spec.type.stacked) {
                val r = b.rect
                // Stacked labels go inside the segment only when they fit, in white or ink
                // depending on contrast with the segment color.
                val fit = if (b.horizontal) r.width() > tw + vf.size * 0.6f && r.height() > vf.size * 1.1f
                else r.height() > vf.size * 1.3f && r.width() > tw * 1.05f
                if (fit) text(c, s, r.centerX(), r.centerY() + vf.size * 0.35f, vf,
                    withAlpha(onColor(color, spec.ink), a), 1, pt)
            } else if (b.horizontal) {
                // The label sits just past the bar's free end, aligned away from the bar.
                val x = if (b.value >= 0) b.rect.right + vf.size * 0.35f else b.rect.left - vf.size * 0.35f
                text(c, s, x, b.rect.centerY() + vf.size * 0.35f, vf, withAlpha(spec.ink, a),
                    if (b.value >= 0) 0 else 2, pt)
            } else {
                // Vertical labels go above positive bars and below negative ones, allowed up to
                // 1.6 bar widths or their own width.
                val y = if (b.value >= 0) b.rect.top - vf.size * 0.4f else b.rect.bottom + vf.size * 1.05f
                text(c, s, b.rect.centerX(), y, vf, withAlpha(spec.ink, a), 1, pt, max(b.rect.width() * 1.6f, tw))
            }
        }
    }

    private fun drawLines(c: Canvas, spec: ChartSpec, L: ChartLayout, t: Float, vf: Font, pt: Paints) {
        val plot = L.plot
        // All lines sweep together over the whole timeline; at t = 1 the sweep edge is 2 px past
        // the right edge, so points on that edge are reached.
        val g = ElementAnim.ss(t)
        val xEnd = plot.left + (plot.width() + 2f) * g // draw the path to the growing x
        val felt = spec.style == ChartStyle.FELT
        val lw = max(2f, L.unit * if (felt) 0.016f else 0.011f)
        for (ln in L.lines) {
            val color = spec.color(ln.series)
            // trim the polyline at xEnd and mark growing dots as they get passed
            val pts = ln.pts
            // A line needs at least one point, which is two floats.
            if (pts.size < 2) continue
            val path = Path().apply { moveTo(pts[0], pts[1]) }
            var lastX = pts[0]; var lastY = pts[1]
            var i = 2
            while (i + 1 < pts.size) {
                val x0 = pts[i - 2]; val y0 = pts[i - 1]; val x1 = pts[i]; val y1 = pts[i + 1]
                // Whole segments left of the sweep edge are appended; the segment crossing it is
                // cut at xEnd with y interpolated linearly, and the walk stops there.
                if (x1 <= xEnd) { path.lineTo(x1, y1); lastX = x1; lastY = y1; i += 2; continue }
                if (xEnd > x0) { // interpolate the tip
                    val f = (xEnd - x0) / (x1 - x0)
                    lastX = xEnd; lastY = y0 + (y1 - y0) * f
                    path.lineTo(lastX, lastY)
                }
                break
            }
            // Lines whose first point the sweep has not reached yet are skipped.
            if (xEnd < pts[0]) continue
            // area fill under the traced part
            if (spec.type == ChartType.AREA) {
                // The area closes from the tip down to the zero baseline and back to the first
                // point's x.
                val area = Path().apply { addPath(path); lineTo(lastX, L.zero); lineTo(pts[0], L.zero); closePath() }
                val f = pt.fill
                f.color = withAlpha(color, if (felt) 0.42f else 0.32f)
                c.drawPath(area, f)
                if (felt && spec.texture) {
                    f.shader = fabric.image().makeShader(FilterTileMode.REPEAT, FilterTileMode.REPEAT,
                        SamplingMode.LINEAR, Matrix33.makeScale(max(0.5f, L.unit / 520f)))
                    // Fixed weave alpha of 160 of 255 over the translucent fill.
                    f.alpha = 160
                    c.drawPath(area, f)
                    f.shader = null
                }
            }
            // the stitched felt ribbon
            val l = pt.line
            if (felt) {
                l.color = color; l.strokeWidth = lw
                l.imageFilter = ImageFilter.makeDropShadow(0f, L.unit * 0.006f, L.unit * 0.005f,
                    L.unit * 0.005f, 0x40201040, null, null)
                if (vector.get() == true) l.imageFilter = null
                c.drawPath(path, l)
                l.imageFilter = null
                // The stitch runs along the ribbon's center at 22% of its width.
                l.color = lighten(color, 0.65f); l.strokeWidth = max(1.0f, lw * 0.22f)
                l.pathEffect = PathEffect.makeDash(floatArrayOf(max(2.5f, L.unit * 0.016f), max(2f, L.unit * 0.011f)), 0f)
                c.drawPath(path, l)
                l.pathEffect = null
            } else {
                l.color = color; l.strokeWidth = lw
                c.drawPath(path, l)
            }
            // point dots along the traced part
            var p = 0
            while (p + 1 < pts.size) {
                val px = pts[p]; val py = pts[p + 1]
                if (px <= xEnd + 0.5f) {
                    // Dot scale input reaches 1 once the tip is a sixth of the plot width past the
                    // point; on a 600 px plot, 50 px past gives 0.5 before easing.
                    val sinceDot = (xEnd - px) / max(1f, plot.width()) * 6f // progress since the tip passed
                    val scale = ElementAnim.back(clamp01(sinceDot))
                    val r = lw * 1.05f * scale
                    val f = pt.fill
                    // The dot fill is a pale tint in felt style and white otherwise, with a ring
                    // in the line color.
                    f.color = if (felt) lighten(color, 0.85f) else -1
                    c.drawCircle(px, py, r, f)
                    l.color = color; l.strokeWidth = max(1f, lw * 0.45f)
                    c.drawCircle(px, py, r, l)
                    // Values appear once the dot is nearly full size; p / 2 indexes rows, which
                    // maps the point back to its data row.
                    if (spec.values && scale > 0.9f && p / 2 < ln.rows.size) {
                        val v = spec.data.value(ln.rows[p / 2], ln.series)
                        text(c, spec.format(v), px, py - r - vf.size * 0.45f, vf,
                            withAlpha(spec.ink, clamp01((scale - 0.9f) / 0.1f)), 1, pt)
                    }
                }
                p += 2
            }
        }
    }

    private fun drawPoints(c: Canvas, spec: ChartSpec, L: ChartLayout, t: Float, pt: Paints) {
        val n = L.points.size
        val r0 = max(3f, L.unit * 0.022f)
        val felt = spec.style == ChartStyle.FELT
        for ((i, q) in L.points.withIndex()) {
            // Points pop in one by one in list order, with a shorter span of 0.35.
            val s = ElementAnim.back(stagger(t, i, n, 0.35f))
            if (s <= 0.001f) continue
            val color = spec.color(q.series)
            val r = r0 * s
            val shape = Path().apply { addCircle(q.x, q.y, r) }
            // A stitch ring only for dots wider than 5 px.
            val inset = if (felt && r > 5f) Path().apply { addCircle(q.x, q.y, r * 0.62f) } else null
            felt(c, spec, shape, inset, color, L.unit, 1f, pt)
        }
    }

    // ---- pie / donut -----------------------------------------------------------------------

    private fun slicePath(cx: Float, cy: Float, r: Float, r0: Float, start: Float, sweep: Float): Path {
        val p = Path()
        // A slice of nearly 360 degrees becomes a full circle; the inner circle runs
        // counter-clockwise so it cuts the hole under winding fill.
        if (sweep >= 359.99f) { // full ring for a single slice
            p.addCircle(cx, cy, r)
            if (r0 > 0) p.addCircle(cx, cy, r0, PathDirection.COUNTER_CLOCKWISE)
            return p
        }
        val outer = Rect.makeLTRB(cx - r, cy - r, cx + r, cy + r)
        if (r0 > 0) {
            val inner = Rect.makeLTRB(cx - r0, cy - r0, cx + r0, cy + r0)
            // Ring segment: the outer arc runs forward, then the inner arc backward from the end
            // angle, closed into one outline.
            p.arcTo(outer, start, sweep, true)
            p.arcTo(inner, start + sweep, -sweep, false)
            p.closePath()
        } else {
            // A pie wedge starts at the center, so closePath returns there.
            p.moveTo(cx, cy)
            p.arcTo(outer, start, sweep, false)
            p.closePath()
        }
        return p
    }

    private fun drawPie(c: Canvas, spec: ChartSpec, L: ChartLayout, t: Float, vf: Font, pt: Paints) {
        // Layout angles start at -90, so a slice start plus 90 is its offset from 12 o'clock,
        // which is compared with the sweep front total360.
        val total360 = 360f * ElementAnim.ss(t) // unfolds clockwise from 12 o'clock
        val felt = spec.style == ChartStyle.FELT
        val gap = if (felt) L.unit * 0.008f else L.unit * 0.004f
        for (s in L.slices) {
            // visible is the part of the slice behind the sweep front: with slices -90/90 and
            // 0/270 and total360 = 180, the first shows 90 degrees and the second 180 - 90 = 90.
            val visible = (total360 - (s.start + 90f)).coerceIn(0f, s.sweep)
            if (visible <= 0.05f) continue
            val color = spec.color(s.row)
            val mid = Math.toRadians((s.start + visible / 2).toDouble())
            // Slices are pushed out along their visible mid angle to leave gaps, unless there is
            // only one slice.
            val push = if (L.slices.size > 1) gap else 0f
            val cx = s.cx + (cos(mid) * push).toFloat()
            val cy = s.cy + (sin(mid) * push).toFloat()
            val shape = slicePath(cx, cy, s.r, s.r0, s.start, visible)
            val inset = if (felt) {
                // a stitched contour just inside the rim
                val ins = max(2f, s.r * 0.045f)
                val deg = Math.toDegrees((ins / s.r).toDouble()).toFloat()
                // A stitch only when the slice is wide enough both by angle and by radius.
                if (visible > deg * 2.6f && s.r - ins > s.r0 + ins * 2)
                    (if (s.r0 > 0) slicePath(cx, cy, s.r - ins, s.r0 + ins, s.start + deg, visible - deg * 2)
                    else insetWedge(cx, cy, s.r - ins, s.start + deg, visible - deg * 2, ins))
                else null
            } else null
            felt(c, spec, shape, inset, color, L.unit, 1f, pt)
        }
        // donut center total
        if (spec.type == ChartType.DONUT && L.slices.isNotEmpty()) {
            // The donut center shows the total of all slice values, counting up with the easing
            // and fading in over the last 40%.
            val total = L.slices.sumOf { it.value }
            val s0 = L.slices[0]
            val a = clamp01((t - 0.6f) / 0.4f)
            val tf = font(800, s0.r0 * 0.42f)
            text(c, spec.format(total * ElementAnim.e3(t)), s0.cx, s0.cy + tf.size * 0.35f,
                tf, withAlpha(spec.ink, max(a, 0f)), 1, pt, s0.r0 * 1.7f)
        }
        // percent labels inside slices big enough to hold them
        if (!spec.values) return
        for (s in L.slices) {
            // A percent label fades in as the sweep front covers 60% to 100% of its slice; slices
            // under 14 degrees get none.
            val a = clamp01((total360 - (s.start + 90f) - s.sweep * 0.6f) / max(1f, s.sweep * 0.4f))
            if (a <= 0f || s.sweep < 14f) continue
            val mid = Math.toRadians((s.start + s.sweep / 2).toDouble())
            // The label sits midway through a donut ring, or at 64% of a pie radius.
            val rr = if (s.r0 > 0) (s.r + s.r0) / 2 else s.r * 0.64f
            val x = s.cx + (cos(mid) * rr).toFloat()
            val y = s.cy + (sin(mid) * rr).toFloat()
            // Whole percents at 10% or above or within 0.05 of an integer, otherwise one decimal:
            // 7.5% keeps one, 7.02% shows none.
            val s2 = NumFmt(decimals = if (s.frac * 100 >= 10 || abs(s.frac * 100 - round(s.frac * 100)) < 0.05) 0 else 1, percent = true).format(s.frac * 100, spec.lang)
            text(c, s2, x, y + vf.size * 0.35f, vf,
                withAlpha(onColor(spec.color(s.row), spec.ink), a), 1, pt)
        }
    }

    /** Wedge contour offset inward by ~[ins] px (used for the stitched inner edge). */
    private fun insetWedge(cx: Float, cy: Float, r: Float, start: Float, sweep: Float, ins: Float): Path {
        val p = Path()
        val mid = Math.toRadians((start + sweep / 2).toDouble())
        val half = Math.toRadians((sweep / 2).toDouble())
        // apex moved out along the mid ray so both straight edges sit about ins inside the slice edges
        val k = (ins / max(0.15, sin(half.coerceAtMost(Math.PI / 2)))).toFloat()
        val ax = cx + (cos(mid) * k).toFloat(); val ay = cy + (sin(mid) * k).toFloat()
        p.moveTo(ax, ay)
        p.arcTo(Rect.makeLTRB(cx - r, cy - r, cx + r, cy + r), start, sweep, false)
        p.closePath()
        return p
    }

    // ---- progress / gauge -------------------------------------------------------------------

    private fun drawProgress(c: Canvas, spec: ChartSpec, L: ChartLayout, t: Float, lf: Font, vf: Font, pt: Paints) {
        val n = L.meters.size
        val felt = spec.style == ChartStyle.FELT
        for (m in L.meters) {
            // Each meter staggers by its row.
            val g = ElementAnim.e3(stagger(t, m.row, n))
            val b = m.box
            val rad = b.height() / 2
            val color = spec.color(m.row)
            // track
            val track = rrPath(b, rad)
            val f = pt.fill
            // The track fades in over the first 20% of the timeline.
            f.color = withAlpha(if (felt) lighten(color, 0.78f) else 0xFFE9E5F2.toInt(), clamp01(t / 0.2f))
            c.drawPath(track, f)
            // fill
            val fw = b.width() * m.frac * g
            if (fw > 0.5f) {
                // The fill is drawn at least as wide as the bar height, or as the full fill if
                // that is shorter, so the rounded ends keep their shape; while fw is below the
                // height, alpha drops in proportion instead.
                val r = RectF(b.left, b.top, b.left + max(fw, min(b.height(), b.width() * m.frac)), b.bottom)
                val ins = max(1.5f, b.height() * 0.16f)
                val inset = if (felt && r.width() > ins * 4)
                    rrPath(RectF(r.left + ins, r.top + ins, r.right - ins, r.bottom - ins), max(0f, rad - ins))
                else null
                felt(c, spec, rrPath(r, rad), inset, color, L.unit, if (fw < b.height()) (fw / b.height()) else 1f, pt)
            }
            // labels
            val a = clamp01(t / 0.25f)
            // The label goes left above the bar, truncated to 65% of its width; the value goes
            // right-aligned above its end.
            text(c, m.label, b.left, b.top - lf.size * 0.5f, font(700, L.fontLabel * 1.05f),
                withAlpha(spec.ink, a), 0, pt, b.width() * 0.65f)
            if (spec.values) {
                val target = if (spec.target.isNaN() || spec.target == 0.0) 100.0 else spec.target
                // The value counts up with the fill: as a percent of the target when the format is
                // percent, otherwise as the raw value.
                val s = if (spec.fmt.percent) spec.format(m.value / target * 100 * g)
                else spec.format(m.value * g)
                text(c, s, b.right, b.top - lf.size * 0.5f, vf, withAlpha(spec.ink, a), 2, pt)
            }
        }
    }

    private fun drawGauge(c: Canvas, spec: ChartSpec, L: ChartLayout, t: Float, lf: Font, pt: Paints) {
        val felt = spec.style == ChartStyle.FELT
        for (m in L.meters) {
            val cx = m.box.centerX(); val cy = m.box.centerY()
            val r = m.box.width() / 2
            val th = r * 0.24f
            val color = spec.color(m.row)
            // The oval is inset by half the stroke, so the thick arc stays inside the meter box.
            val oval = Rect.makeLTRB(cx - r + th / 2, cy - r + th / 2, cx + r - th / 2, cy + r - th / 2)
            val l = pt.line
            l.strokeCap = PaintStrokeCap.ROUND
            // track arc
            l.strokeWidth = th
            l.color = withAlpha(if (felt) lighten(color, 0.78f) else 0xFFE9E5F2.toInt(), clamp01(t / 0.2f))
            // The track is the upper half circle: from 180 degrees at 9 o'clock it sweeps 180
            // clockwise through 12 o'clock to 3 o'clock.
            c.drawArc(oval.left, oval.top, oval.right, oval.bottom, 180f, 180f, false, l)
            // value arc (grows)
            val g = ElementAnim.e3(t)
            // The value arc covers frac of that half circle, eased over the whole timeline.
            val sweep = 180f * m.frac * g
            if (sweep > 0.3f) {
                if (felt) {
                    l.color = color
                    l.imageFilter = ImageFilter.makeDropShadow(0f, L.unit * 0.008f, L.unit * 0.006f,
                        L.unit * 0.006f, 0x40201040, null, null)
                    if (vector.get() == true) l.imageFilter = null
                    c.drawArc(oval.left, oval.top, oval.right, oval.bottom, 180f, sweep, false, l)
                    l.imageFilter = null
                    l.color = lighten(color, 0.62f); l.strokeWidth = max(1.2f, L.unit * 0.0065f)
                    l.pathEffect = PathEffect.makeDash(floatArrayOf(max(2.5f, L.unit * 0.017f), max(2f, L.unit * 0.011f)), 0f)
                    // The stitch follows the center line of the value arc, whose radius is r - th
                    // / 2.
                    val ri = r - th / 2
                    c.drawArc(cx - ri, cy - ri, cx + ri, cy + ri, 180f, sweep, false, l)
                    l.pathEffect = null
                } else {
                    l.color = color
                    c.drawArc(oval.left, oval.top, oval.right, oval.bottom, 180f, sweep, false, l)
                }
            }
            l.strokeCap = PaintStrokeCap.ROUND
            // needle
            val ang = Math.toRadians((180f + 180f * m.frac * g).toDouble())
            val nl = r * 0.6f
            l.color = spec.ink
            l.strokeWidth = max(2f, r * 0.045f)
            c.drawLine(cx, cy, cx + (cos(ang) * nl).toFloat(), cy + (sin(ang) * nl).toFloat(), l)
            val f = pt.fill
            f.color = spec.ink
            c.drawCircle(cx, cy, max(3f, r * 0.07f), f)
            // value + label below
            val target = if (spec.target.isNaN() || spec.target == 0.0) 100.0 else spec.target
            val s = if (spec.fmt.percent) spec.format(m.value / target * 100 * g) else spec.format(m.value * g)
            val vf = font(800, r * 0.24f)
            // The value text is not faded, only gated by spec.values; the label below fades over
            // the first quarter.
            if (spec.values) text(c, s, cx, cy + r * 0.11f + vf.size * 0.85f, vf, spec.ink, 1, pt, r * 1.6f)
            text(c, m.label, cx, cy + r * 0.36f + L.fontLabel * 1.35f, font(700, L.fontLabel * 1.05f),
                withAlpha(spec.ink, clamp01(t / 0.25f)), 1, pt, r * 2f)
        }
    }

    // ---- table ------------------------------------------------------------------------------

    private fun drawTable(c: Canvas, spec: ChartSpec, L: ChartLayout, t: Float, pt: Paints) {
        val data = spec.data
        val rh = L.rowH
        // Nothing is drawn without a positive row height and at least one column.
        if (rh <= 0f || L.colX.size < 2) return
        val tf = font(700, min(L.fontLabel, rh * 0.42f))
        val hf = font(800, min(L.fontLabel, rh * 0.42f))
        // The header plus one row per data row, staggered with span 0.5.
        val n = data.rows.size + 1
        val felt = spec.style == ChartStyle.FELT
        val head = spec.color(0)
        for (r in 0 until n) {
            val a = ElementAnim.e3(stagger(t, r, n, 0.5f))
            if (a <= 0.001f) continue
            // Rows rise into place: each starts 30% of a row lower and slides up as a goes to 1.
            val y0 = L.plot.top + rh * r + (1f - a) * rh * 0.3f
            val row = RectF(L.plot.left, y0, L.plot.right, y0 + rh)
            // header pill or zebra stripe
            if (r == 0) {
                // The header row is a felt pill in series color 0; every second data row (r = 2,
                // 4, ...) gets a pale stripe of that color.
                val shape = rrPath(row, rh * 0.22f)
                val ins = max(1.5f, rh * 0.1f)
                felt(c, spec, shape, if (felt) rrPath(RectF(row.left + ins, row.top + ins, row.right - ins,
                    row.bottom - ins), rh * 0.16f) else null, head, L.unit, a, pt)
            } else if (r % 2 == 0) {
                val f = pt.fill
                f.color = withAlpha(lighten(head, 0.86f), a)
                c.drawRRect(RRect.makeLTRB(row.left, row.top, row.right, row.bottom, rh * 0.18f), f)
            }
            // Header text is white or ink, whichever contrasts with the header color.
            val txtColor = if (r == 0) onColor(head, spec.ink) else spec.ink
            val base = y0 + rh * 0.5f + tf.size * 0.35f
            for (col in 0 until L.colX.size - 1) {
                val x0 = L.colX[col]; val x1 = L.colX[col + 1]
                // The header row shows the translated first-column title and the series names;
                // other rows show the row label and formatted values.
                val s: String = when {
                    r == 0 && col == 0 -> tr("Kategori")
                    r == 0 -> data.series.getOrElse(col - 1) { "" }
                    col == 0 -> data.rows[r - 1].label
                    else -> spec.format(data.value(r - 1, col - 1))
                }
                // The first column is left-aligned and value columns right-aligned, each padded
                // 0.3 row heights and truncated to the column width minus 0.4 row heights.
                if (col == 0) text(c, s, x0 + rh * 0.3f, base, if (r == 0) hf else tf,
                    withAlpha(txtColor, a), 0, pt, x1 - x0 - rh * 0.4f)
                else text(c, s, x1 - rh * 0.3f, base, if (r == 0) hf else tf,
                    withAlpha(txtColor, a), 2, pt, x1 - x0 - rh * 0.4f)
            }
        }
    }

    // =================================================================================================
    // Baking helpers
    // =================================================================================================

    /** Rasterize [spec] into a bitmap of [w]x[h] — fully drawn (t=1) by default. */
    fun bitmap(spec: ChartSpec, w: Int, h: Int, t: Float = 1f): Bitmap {
        // Dimensions are floored at 1 px; the chart fills the whole bitmap.
        val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // Wraps the bitmap in the gfx Canvas that draw expects.
        val c = com.dorviren.jointo.gfx.Canvas(bmp)
        draw(c, spec, RectF(0f, 0f, w.toFloat(), h.toFloat()), t)
        return bmp
    }

    /** Texture size for a panel of [ew]x[eh] scene units (long side lands on [BAKE_SIDE], each side at least 16). */
    fun bakeSize(ew: Float, eh: Float): Pair<Int, Int> {
        // Scales the longer absolute side to BAKE_SIDE, counting sides below 1 as 1: 4 x 3 gives
        // 720 x 540, 0.1 x 0.1 gives 72 x 72, and 100 x 1 gives 720 x 7 raised to 16.
        val s = BAKE_SIDE / max(1f, max(abs(ew), abs(eh)))
        val w = (abs(ew) * s).toInt().coerceAtLeast(16)
        val h = (abs(eh) * s).toInt().coerceAtLeast(16)
        return w to h
    }

    /** Long side, in pixels, of a baked panel texture. */
    const val BAKE_SIDE = 720

    /**
     * Euclidean distance between two points.
     */
    internal fun dist(ax: Float, ay: Float, bx: Float, by: Float): Float =
        sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by))
}

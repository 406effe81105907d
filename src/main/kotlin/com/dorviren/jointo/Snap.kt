package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Автопривязки при перетаскивании. Порог = tol × TH_K.
 * Все вычисления в мировой плоскости; сам блок не сдвигается — возвращается
 * только смещение (dx, dy) и линии/интервалы для подсказок.
 */
object Snap {
    const val TH_K = 0.6f

    /**
     * For example, tol=10 gives a threshold of 6.
     */
    fun threshold(tol: Float) = tol * TH_K

    /** Аксис-выровненный прямоугольник в мировой плоскости. */
    class Box(val l: Float, val t: Float, val r: Float, val b: Float) {
        constructor(rf: RectF) : this(rf.left, rf.top, rf.right, rf.bottom)
        val cx get() = (l + r) / 2f
        val cy get() = (t + b) / 2f
        val w get() = r - l
        val h get() = b - t
        fun shift(dx: Float, dy: Float) = Box(l + dx, t + dy, r + dx, b + dy)
        internal fun swap() = Box(t, l, b, r)        // транспонируем оси — единый код
        val finite
            get() = l.isFinite() && t.isFinite() && r.isFinite() && b.isFinite() &&
                    r >= l && b >= t

        override fun toString() = "Box($l, $t, $r, $b)"
    }

    /** Найден равный шаг. Горизонтальный: a,b — x-отрезок маркера, at — y (центр). */
    class Gap(val horizontal: Boolean, val a: Float, val b: Float, val at: Float)

    /** Линия уровня: вертикальная (pos=x, a..b=span по y) либо горизонтальная. */
    class Line(val vertical: Boolean, val pos: Float, val a: Float, val b: Float, val canvas: Boolean)

    class Result(val dx: Float, val dy: Float, val lines: List<Line>, val gaps: List<Gap>)

    /** Снэп перетаскивания: m — габарит в мировой плоскости до смещения;
     *  targets — цели привязки; canvas — контент кадра (если есть).
     *  Бэйс: стороны + центры m против сторон/центров targets∪canvas. */
    fun solve(m: Box, targets: List<Box>, canvas: Box?, th: Float): Result {
        val x = axis(m, targets, canvas, th, false)
        /**
         * The y axis reuses the x code on transposed boxes. The swapped flag flips the orientation
         * of the Gap and Line values produced.
         */
        val y = axis(m.swap(), targets.map { it.swap() }, canvas?.swap(), th, true)
        val dx = x?.d ?: 0f
        val dy = y?.d ?: 0f
        /**
         * Guides are built from the already snapped box, so they match the final position.
         */
        val f = m.shift(dx, dy)
        return Result(dx, dy,
            lines(f, targets, canvas, false) + lines(f.swap(), targets.map { it.swap() }, canvas?.swap(), true),
            (x?.gaps ?: emptyList()) + (y?.gaps ?: emptyList()))
    }

    private class Cand(val d: Float, val gaps: List<Gap>)

    /** m — габарит в мировой плоскости до смещения; targets — цели привязки;
     *  canvas — контент кадра (если есть).
     *  При swapped оси уже переставлены (Box.swap) — код выравнивания один. */
    private fun axis(m: Box, targets: List<Box>, canvas: Box?, th: Float, swapped: Boolean): Cand? {
        val cands = ArrayList<Cand>()
        val mE = floatArrayOf(m.l, m.cx, m.r)
        fun offer(d: Float, gaps: List<Gap>) { if (abs(d) <= th) cands.add(Cand(d, gaps)) }
        fun overlaps(a: Box, b: Box) = a.t < b.b && a.b > b.t
        fun gap(a: Float, b: Float, p: Box, q: Box) =
            Gap(!swapped, a, b, (max(p.t, q.t) + min(p.b, q.b)) / 2f)
        // Бэйс: линии контента кадра + стороны и центр каждой цели.
        if (canvas != null) for (e in floatArrayOf(canvas.l, canvas.cx, canvas.r))
            for (p in mE) offer(e - p, emptyList())
        for (t in targets) for (p in floatArrayOf(t.l, t.cx, t.r)) for (e in mE) offer(p - e, emptyList())
        // равный интервал: ближайшие цели того же ряда (overlap по y) слева/справа
        val row = targets.filter { overlaps(it, m) }
        /**
         * A neighbour must overlap m across the axis and may reach into m by up to th.
         */
        val left = row.filter { it.r <= m.l + th && it.cx < m.cx }.maxByOrNull { it.r }
        val right = row.filter { it.l >= m.r - th && it.cx > m.cx }.minByOrNull { it.l }
        /**
         * Centring is offered only when the free span between the neighbours is wider than m, so
         * both gaps come out positive. With left.r=0, right.l=100 and m at 10..40, dBoth=25 and m
         * moves to 35..65, leaving 35 on each side.
         */
        if (left != null && right != null && right.l - left.r > m.w) {
            // центрирование между левым и правым соседом
            val dBoth = (left.r + right.l - m.l - m.r) / 2f
            val mShift = m.shift(dBoth, 0f)
            offer(dBoth, listOf(gap(left.r, mShift.l, left, mShift), gap(mShift.r, right.l, mShift, right)))
        }
        // равный интервал по цепочке: шаг между соседом и его ближайшим соседом
        // переносится на промежуток между соседом и m
        left?.let { a ->
            targets.filter { it !== a && overlaps(it, a) && it.r <= a.l + 0.5f }.maxByOrNull { it.r }?.let { a2 ->
                val g = a.l - a2.r
                // Gaps of 0.5 or less count as touching or overlapping and give no equal-spacing
                // candidate.
                if (g > 0.5f) {
                    // This puts m.l at a.r+g, so the gap from a to m equals the gap from a2 to a.
                    // With a2.r=0, a.l=20 (g=20) and a.r=50, m.l lands at 70.
                    val d = a.r + g - m.l
                    val f = m.shift(d, 0f)
                    offer(d, listOf(gap(a2.r, a.l, a2, a), gap(a.r, f.l, a, f)))
                }
            }
        }
        right?.let { b ->
            targets.filter { it !== b && overlaps(it, b) && it.l >= b.r - 0.5f }.minByOrNull { it.l }?.let { b2 ->
                val g = b2.l - b.r
                if (g > 0.5f) {
                    val d = b.l - g - m.r
                    val f = m.shift(d, 0f)
                    offer(d, listOf(gap(f.r, b.l, f, b), gap(b.r, b2.l, b, b2)))
                }
            }
        }
        /**
         * The smallest |d| wins. If nothing fell within th, null makes solve use a zero shift on
         * this axis.
         */
        val best = cands.minByOrNull { abs(it.d) } ?: return null
        /**
         * Every candidate within 0.5 of the winning offset keeps its gap markers, so coinciding
         * equal spacings are all shown.
         */
        return Cand(best.d, cands.filter { abs(it.d - best.d) < 0.5f }.flatMap { it.gaps })
    }

    /** Линии уровня, на которых финальная рамка f вровень с контентом кадра
     *  или с целями (совпадение сторон/центров с допуском 0.5). */
    private fun lines(f: Box, targets: List<Box>, canvas: Box?, swapped: Boolean): List<Line> {
        val fE = floatArrayOf(f.l, f.cx, f.r)
        val out = ArrayList<Line>()
        if (canvas != null) for (e in floatArrayOf(canvas.l, canvas.cx, canvas.r)) {
            if (fE.any { abs(it - e) < 0.5f }) linesAdd(out, swapped, e, canvas.t, canvas.b, true)
        }
        for (t in targets) for (p in floatArrayOf(t.l, t.cx, t.r)) {
            if (fE.any { abs(it - p) < 0.5f }) linesAdd(out, swapped, p, min(f.t, t.t), max(f.b, t.b), false)
        }
        return out
    }

    private fun linesAdd(out: ArrayList<Line>, swapped: Boolean, pos: Float, a: Float, b: Float, cv: Boolean) {
        // Lines within 0.5 of each other merge: their spans join and the canvas flag is kept if
        // either had it.
        val i = out.indexOfFirst { abs(it.pos - pos) < 0.5f }
        if (i < 0) out.add(Line(!swapped, pos, a, b, cv))
        else out[i] = Line(!swapped, out[i].pos, min(out[i].a, a), max(out[i].b, b), out[i].canvas || cv)
    }
}

package com.dorviren.jointo

/**
 * Векторные пути в виде плоского массива float с командами:
 *   0 = MOVE x y · 1 = LINE x y · 2 = QUAD cx cy x y · 3 = CUBIC c1x c1y c2x c2y x y · 4 = CLOSE.
 *
 * Для Skia кривые сохраняются как есть; для вывода полилиниями кривые «сплющиваются».
 */
object DocPaths {

    // коды команд
    const val M = 0f
    const val L = 1f
    const val Q = 2f
    const val C = 3f
    const val Z = 4f

    /**
     * Сплющивает данные пути в полилинии и отдаёт их сборщику `poly`.
     * Каждый подконтур — отдельный poly (замкнутый, если был CLOSE).
     */
    fun fallback(s: DocSink, d: FloatArray, fill: Int?, stroke: Int?, sw: Float, round: Boolean) {
        for ((pts, closed) in flatten(d)) {
            if (pts.size >= 4) s.poly(pts, closed, fill, stroke, sw, round)
        }
    }

    /**
     * Разворачивает команды в наборы полилиний. Кривые (QUAD/CUBIC) разбиты на [steps]
     * равных шагов параметра t. Возвращает список полилиний (точки x,y подряд) — по одной
     * на подконтур (каждый MOVE начинает новый); флаг — был ли подконтур замкнут CLOSE.
     * Подконтуры меньше чем из двух точек отбрасываются.
     */
    fun flatten(d: FloatArray, steps: Int = 10): List<Pair<FloatArray, Boolean>> {
        val out = ArrayList<Pair<FloatArray, Boolean>>()
        val cur = ArrayList<Float>()
        var cx = 0f; var cy = 0f
        var sx = 0f; var sy = 0f
        fun flush(closed: Boolean) {
            // A polyline needs at least two points (4 floats), so a lone MOVE or an empty run
            // produces no output.
            if (cur.size >= 4) out.add(cur.toFloatArray() to closed)
            cur.clear()
        }
        var i = 0
        while (i < d.size) {
            // toInt truncates the code, and any code other than 0..3 is treated as CLOSE,
            // consuming one float.
            when (d[i].toInt()) {
                // A MOVE ends the previous subcontour as open.
                0 -> { flush(false); cx = d[i + 1]; cy = d[i + 2]; sx = cx; sy = cy; cur.add(cx); cur.add(cy); i += 3 }
                1 -> { cx = d[i + 1]; cy = d[i + 2]; cur.add(cx); cur.add(cy); i += 3 }
                2 -> {
                    val qx = d[i + 1]; val qy = d[i + 2]; val ex = d[i + 3]; val ey = d[i + 4]
                    // Sampling starts at k = 1 because the point at t = 0 is the current point,
                    // which is already in cur. The last sample (t = 1, u = 0) equals the end
                    // point, so with steps = 10 each curve adds 10 points.
                    for (k in 1..steps) { val t = k.toFloat() / steps; val u = 1f - t
                        cur.add(u * u * cx + 2 * u * t * qx + t * t * ex)
                        cur.add(u * u * cy + 2 * u * t * qy + t * t * ey) }
                    cx = ex; cy = ey; i += 5
                }
                3 -> {
                    val x1 = d[i + 1]; val y1 = d[i + 2]; val x2 = d[i + 3]; val y2 = d[i + 4]
                    val ex = d[i + 5]; val ey = d[i + 6]
                    for (k in 1..steps) { val t = k.toFloat() / steps; val u = 1f - t
                        cur.add(u*u*u*cx + 3*u*u*t*x1 + 3*u*t*t*x2 + t*t*t*ex)
                        cur.add(u*u*u*cy + 3*u*u*t*y1 + 3*u*t*t*y2 + t*t*t*ey) }
                    cx = ex; cy = ey; i += 7
                }
                else -> { flush(true); cx = sx; cy = sy; i += 1 }   // CLOSE
            }
        }
        // A trailing subcontour without CLOSE is emitted as open.
        flush(false)
        return out
    }

    /** Вектор → org.jetbrains.skia.Path (масштаб k), кривые сохранены. */
    fun skia(d: FloatArray, k: Float): org.jetbrains.skia.Path {
        val p = org.jetbrains.skia.Path()
        var i = 0
        while (i < d.size) {
            when (d[i].toInt()) {
                0 -> { p.moveTo(d[i + 1] * k, d[i + 2] * k); i += 3 }
                1 -> { p.lineTo(d[i + 1] * k, d[i + 2] * k); i += 3 }
                2 -> { p.quadTo(d[i + 1] * k, d[i + 2] * k, d[i + 3] * k, d[i + 4] * k); i += 5 }
                3 -> { p.cubicTo(d[i + 1] * k, d[i + 2] * k, d[i + 3] * k, d[i + 4] * k, d[i + 5] * k, d[i + 6] * k); i += 7 }
                else -> { p.closePath(); i += 1 }
            }
        }
        return p
    }

    /**
     * Упрощение path'а (Ramer–Douglas–Peucker): кривые сплющиваются, точки почти прямых
     * участков выкидываются, результат состоит только из MOVE/LINE/CLOSE.
     * [eps] — макс. допустимое отклонение.
     */
    fun simplify(d: FloatArray, eps: Float = 0.3f, minCurves: Int = 120): FloatArray {
        // пути, где кривых меньше minCurves, возвращаются без изменений
        val n = counts(d)
        // When there are too few curves, the same array is returned unchanged.
        if (n[2] + n[3] < minCurves) return d
        // разворачиваем в полилинии, упрощаем RDP, пишем обратно
        val out = ArrayList<Float>()
        for ((pts, closed) in flatten(d, steps = 6)) {
            // flatten only yields polylines with at least two points, and rdp keeps both ends, so
            // keep[0] and keep[1] always exist.
            val keep = rdp(pts, eps)
            out.add(M); out.add(keep[0]); out.add(keep[1])
            for (j in 2 until keep.size step 2) { out.add(L); out.add(keep[j]); out.add(keep[j + 1]) }
            if (closed) out.add(Z)
        }
        return out.toFloatArray()
    }

    /** Ramer–Douglas–Peucker по плоскому массиву [x,y,x,y…]. Концы сохраняются. */
    private fun rdp(p: FloatArray, eps: Float): FloatArray {
        val n = p.size / 2
        if (n <= 2) return p
        val keep = BooleanArray(n); keep[0] = true; keep[n - 1] = true
        // An explicit stack is used, so long polylines do not deepen the call stack.
        val stack = ArrayDeque<IntArray>(); stack.addLast(intArrayOf(0, n - 1))
        while (stack.isNotEmpty()) {
            val seg = stack.removeLast(); val a = seg[0]; val b = seg[1]
            if (b <= a + 1) continue
            val ax = p[2 * a]; val ay = p[2 * a + 1]; val bx = p[2 * b]; val by = p[2 * b + 1]
            val dx = bx - ax; val dy = by - ay; val len = kotlin.math.sqrt(dx * dx + dy * dy)
            var maxd = -1f; var idx = -1
            for (i in a + 1 until b) {
                // A degenerate chord, where the ends coincide as in a closed contour, falls back
                // to distance from point a.
                val d = if (len < 1e-4f) kotlin.math.sqrt(
                    (p[2 * i] - ax) * (p[2 * i] - ax) + (p[2 * i + 1] - ay) * (p[2 * i + 1] - ay))
                        else kotlin.math.abs((p[2 * i] - ax) * dy - (p[2 * i + 1] - ay) * dx) / len
                if (d > maxd) { maxd = d; idx = i }
            }
            // If no point exceeds eps, every inner point of the segment is dropped.
            if (maxd > eps) { keep[idx] = true; stack.addLast(intArrayOf(a, idx)); stack.addLast(intArrayOf(idx, b)) }
        }
        val out = ArrayList<Float>()
        for (i in 0 until n) if (keep[i]) { out.add(p[2 * i]); out.add(p[2 * i + 1]) }
        return out.toFloatArray()
    }

    /** Число команд каждого кода в path'е; коды вне 0..4 приводятся к ближайшему. */
    fun counts(d: FloatArray): IntArray {
        val c = IntArray(5); var i = 0
        // coerceIn maps 7 to CLOSE (1 float) and −1 to MOVE (3 floats).
        while (i < d.size) { val t = d[i].toInt(); val code = t.coerceIn(0, 4); c[code]++
            i += when (code) { 0, 1 -> 3; 2 -> 5; 3 -> 7; else -> 1 } }
        return c
    }
}

/*
 * Holds one editable path shape of five kinds and turns its parameters into a flat polyline of x,y
 * pairs for drawing. polyline chooses by kind: circle and ellipse go through sweep, arc builds a
 * circular arc through start, end and the bulge point, and curve chains cubic Bézier segments
 * built from curveNodes and curveHandle. moveStartTo shifts every stored point so the whole shape
 * moves rigidly. toJson and fromJson round-trip the fields under short keys; fromJson clamps deg
 * and bulge and trims arrays of the wrong length.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/** خط مسار تفاعلي مُعامَل:
 *  - FREE : نقاط حرّة [x1,y1,...] بعد نقطة البداية.
 *  - CIRCLE: مركز (cx,cy) + قوس (deg درجة، cw اتجاه). البداية ON المحيط.
 *  - ELLIPSE: نفس CIRCLE بنصفي قطرين (rx,ry).
 *  - ARC  : قوس بين (sx,sy) و (ex,ey) + انتفاخ bulge (>0 يسار اتجاه A→B).
 *  - CURVE: عقد مع مقبض تحكم لكل عقدة (مقبض صفر = مقبض تقديري تلقائي). */
class PathShape(var kind: PathKind = PathKind.FREE) {
    var sx = 0f; var sy = 0f                        // البداية
    var pts = floatArrayOf()                        // FREE
    /**
     * NaN means the center is not set yet; hasCenter requires both coordinates to be set.
     */
    var cx = Float.NaN; var cy = Float.NaN; var rx = 0f; var ry = 0f
    var deg = 360f; var cw = true                   // CIRCLE/ELLIPSE
    /**
     * The end point stays NaN until it is placed, and hasEnd tests for that.
     */
    var ex = Float.NaN; var ey = Float.NaN; var bulge = 0.3f   // ARC
    /**
     * Nodes come in groups of four, and each handle is an offset relative to its own node, not an
     * absolute point.
     */
    var nodes = floatArrayOf()                      // CURVE [x,y,hx,hy,...]
    var h0x = 0f; var h0y = 0f                      // CURVE: مقبض العقدة الأولى

    /**
     * Arrays are duplicated with copyOf because moveStartTo edits pts and nodes in place and would
     * otherwise change the copy too.
     */
    fun copy() = PathShape(kind).also {
        it.sx = sx; it.sy = sy; it.pts = pts.copyOf(); it.cx = cx; it.cy = cy; it.rx = rx; it.ry = ry
        it.deg = deg; it.cw = cw; it.ex = ex; it.ey = ey; it.bulge = bulge; it.nodes = nodes.copyOf()
        it.h0x = h0x; it.h0y = h0y
    }

    val hasCenter get() = !cx.isNaN() && !cy.isNaN()
    val hasEnd get() = !ex.isNaN() && !ey.isNaN()
    /**
     * A circle's radius is not stored; it is the distance from the start point to the center, so
     * rx and ry play no part for CIRCLE.
     */
    val radius: Float get() = if (hasCenter) hypot((sx - cx).toDouble(), (sy - cy).toDouble()).toFloat() else 0f
    /** هل الشكل مكتمل بما يكفي ليُرسم/يُحفظ. */
    val ready: Boolean get() = when (kind) {
        PathKind.FREE -> pts.size >= 2
        PathKind.CIRCLE -> hasCenter && radius >= 2f
        PathKind.ELLIPSE -> hasCenter && rx >= 2f && ry >= 2f
        // An arc counts as ready only once its chord is at least 2 px long.
        PathKind.ARC -> hasEnd && hypot((ex - sx).toDouble(), (ey - sy).toDouble()).toFloat() >= 2f
        PathKind.CURVE -> nodes.size >= 4
    }
    /** المغلق = تراجع إلى البداية فعلاً (الأشكال المغلقة بطبيعتها تعود بإحكام). */
    val closed: Boolean get() = when (kind) {
        // Needs at least two points after the start, and the last one must land within 12 px of
        // the start.
        PathKind.FREE -> pts.size >= 4 &&
            hypot((pts[pts.size - 2] - sx).toDouble(), (pts[pts.size - 1] - sy).toDouble()).toFloat() < 12f
        // deg must be a whole number of turns within 0.001 and at least 359.9; 720 gives 2 turns
        // and counts as closed, while 540 gives 1.5 and does not.
        PathKind.CIRCLE, PathKind.ELLIPSE -> ready && abs(deg / 360f - round(deg / 360f)) < 0.001f && deg >= 359.9f
        PathKind.ARC -> false
        // size-4 and size-3 are the x and y of the last node.
        PathKind.CURVE -> nodes.size >= 8 &&
            hypot((nodes[nodes.size - 4] - sx).toDouble(), (nodes[nodes.size - 3] - sy).toDouble()).toFloat() < 12f
    }

    /** عدد اللفّات (deg / 360)، محصور بين 0.25 و 10 عند الضبط. */
    var turns: Float
        get() = deg / 360f
        set(v) { deg = v.coerceIn(0.25f, 10f) * 360f }

    // ---- نقل البداية: ينقل الشكل كاملاً صلباً (إزاحة كل النقاط+المقابض) ----
    fun moveStartTo(x: Float, y: Float) {
        val dx = x - sx
        val dy = y - sy
        if (dx == 0f && dy == 0f) return
        sx = x; sy = y
        // Even indices are x values and odd indices are y values.
        for (i in pts.indices) pts[i] += if (i % 2 == 0) dx else dy     // FREE
        if (hasCenter) { cx += dx; cy += dy }
        if (hasEnd) { ex += dx; ey += dy }
        var i = 0
        // Only the first two values of each group are shifted; the handles are relative, so they
        // move with their node automatically.
        while (i + 3 < nodes.size) { nodes[i] += dx; nodes[i + 1] += dy; i += 4 }   // CURVE: المقابض نسبية
    }

    // =============================== الشكل المُولَّد ===============================

    /** مقبضا نصفي قطري الإهليلج: أفقي وعمودي، كلاهما في الجهة المقابلة للبداية. [hx,hy, vx,vy] */
    fun ellipseHandles(): FloatArray {
        // The 0.5 px dead zone settles ties; if sx is 10 px right of cx, hx is -1 and the
        // horizontal handle sits at cx - rx.
        val hx = if (sx > cx + 0.5f) -1f else 1f
        val hy = if (sy < cy - 0.5f) 1f else -1f
        return floatArrayOf(cx + hx * rx, cy, cx, cy + hy * ry)
    }
    /** زاوية نقطة البداية على الإهليلج/الدائرة (بمقياس rx,ry). */
    fun ellipseT0(): Float = atan2((sy - cy) / (ry.coerceAtLeast(0.001f)), (sx - cx) / rx.coerceAtLeast(0.001f))

    /** إطار القوس: منتصف الوتر + وحدة عمودية + مسافة الوتر. */
    fun arcFrame(): FloatArray {
        val dx = ex - sx; val dy = ey - sy
        val L = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        // For A=(0,0) and B=(10,0) this gives midpoint (5,0), perpendicular (0,-1) and L=10; L is
        // floored at 0.001 so the division cannot blow up.
        return floatArrayOf((sx + ex) / 2f, (sy + ey) / 2f, dy / L, -dx / L, L)   // [mx,my, px,py(يسار A→B), L]
    }
    /** نقطة انتفاخ القوس (العارضة/المقبض). */
    fun arcMid(): FloatArray {
        val f = arcFrame()
        // The offset scales with chord length: with bulge 0.3 and L=10 the point sits 3 px from
        // the midpoint.
        return floatArrayOf(f[0] + f[2] * bulge * f[4], f[1] + f[3] * bulge * f[4])
    }

    /** عقد بهيئة موحّدة [x,y,hx,hy,...]: العقدة الأولى = البداية ومقبضها h0، ثم nodes. */
    fun curveNodes(): FloatArray = floatArrayOf(sx, sy, h0x, h0y) + nodes       // [0] = البداية

    /** مقبض عقدة فعلي: المقبض المحفوظ، أو تقديري من العقدتين المجاورتين (مقبض صفر).
     *  @param all مصفوفة العقد الموحّدة — مرّرها حين تحسب عدّة مقابض (كل استدعاء يبنيها مجدداً = O(n²)). */
    fun curveHandle(i: Int, all: FloatArray = curveNodes()): FloatArray {
        // n counts the start as node 0.
        val n = all.size / 4
        val hx = all[i * 4 + 2]; val hy = all[i * 4 + 3]
        if (hx != 0f || hy != 0f) return floatArrayOf(hx, hy)
        if (n < 2) return floatArrayOf(0f, 0f)
        val a = max(0, i - 1); val b = min(n - 1, i + 1)
        // An end node uses the gap to its single neighbour divided by 3, and an inner node uses
        // the gap between both neighbours divided by 6; for x=0,10,30, node 1 gets 5 and node 0
        // gets about 3.33.
        val k = if (i == 0 || i == n - 1) 0.33333334f else 0.16666667f
        return floatArrayOf((all[b * 4] - all[a * 4]) * k, (all[b * 4 + 1] - all[a * 4 + 1]) * k)
    }

    // ---- بولي‌لاين الشكل ----

    fun polyline(): FloatArray = when (kind) {
        PathKind.FREE -> floatArrayOf(sx, sy) + pts
        // The sweep begins at the start point's angle, so the circle passes through the start.
        PathKind.CIRCLE -> { val r = radius; val a0 = atan2(sy - cy, sx - cx); sweep(a0, { cx + r * cos(it) }, { cy + r * sin(it) }, r) }
        PathKind.ELLIPSE -> {
            val a0 = ellipseT0()
            // The start may not lie on the ellipse, because ellipseT0 only gives its direction;
            // this offset moves the whole ellipse so that angle a0 lands exactly on the start.
            val dx = sx - (cx + rx * cos(a0)); val dy = sy - (cy + ry * sin(a0))   // إزاحة تضبط start بالضبط
            sweep(a0, { cx + rx * cos(it) + dx }, { cy + ry * sin(it) + dy }, max(rx, ry))
        }
        PathKind.ARC -> arcPolyline()
        PathKind.CURVE -> curvePolyline()
    }

    private fun sweep(a0: Float, fx: (Float) -> Float, fy: (Float) -> Float, r: Float): FloatArray {
        // The span is in radians and turns negative when cw is false, which flips the direction of
        // travel.
        val span = Math.toRadians(deg.toDouble()).toFloat() * (if (cw) 1f else -1f)
        // Segment count is the larger of one per 2 degrees and one per 3 px of arc length, held
        // between 8 and 20000; deg 360 with r 100 gives max(180, 210) = 210.
        val n = min(maxOf(8, maxOf(ceil(abs(deg) / 2f).toInt(), ceil(abs(span) * r / 3f).toInt())), 20000)
        val out = FloatArray((n + 1) * 2)
        for (i in 0..n) { val a = a0 + span * i / n; out[i * 2] = fx(a); out[i * 2 + 1] = fy(a) }
        // Overwriting the first point removes float drift, so the polyline starts exactly at
        // sx,sy.
        out[0] = sx; out[1] = sy                      // ثبّت البداية بالضبط
        return out
    }

    private fun arcPolyline(): FloatArray {
        val f = arcFrame(); val L = f[4]
        if (abs(bulge) < 0.001f) {                                 // تقوّس ~صفر → خط مستقيم
            return floatArrayOf(sx, sy, ex, ey)
        }
        // s is the sagitta and h the half-chord, and R follows from the sagitta relation; L=10 and
        // bulge 0.3 give s=3, h=5 and R≈5.67.
        val s = abs(bulge) * L; val h = L / 2f
        val R = (h * h + s * s) / (2f * s)
        val sign = if (bulge > 0) 1f else -1f
        // The center lies on the perpendicular through the midpoint at signed distance s-R; here
        // that is -2.67, on the side opposite the bulge.
        val ncx = f[0] + f[2] * sign * (s - R); val ncy = f[1] + f[3] * sign * (s - R)
        val ta = atan2(sy - ncy, sx - ncx).toDouble()
        val te = atan2(ey - ncy, ex - ncx).toDouble()
        val m = arcMid(); val tm = atan2(m[1] - ncy, m[0] - ncx).toDouble()
        val tau = 2 * Math.PI
        fun posDiff(a: Double) = ((a % tau) + tau) % tau
        // ccw is the increasing-angle sweep from start to end; if the bulge point falls inside it,
        // that direction is used, otherwise the arc runs the other way round.
        val ccw = posDiff(te - ta); val mid = posDiff(tm - ta)
        val span = if (mid <= ccw) ccw else ccw - tau
        val n = min(maxOf(8, maxOf(Math.ceil(Math.abs(Math.toDegrees(span)) / 2.0).toInt(), Math.ceil(Math.abs(span) * R / 3.0).toInt())), 4000)
        val out = FloatArray((n + 1) * 2)
        for (i in 0..n) { val a = ta + span * i / n; out[i * 2] = (ncx + R * cos(a)).toFloat(); out[i * 2 + 1] = (ncy + R * sin(a)).toFloat() }
        out[0] = sx; out[1] = sy
        // Both ends are pinned exactly so the arc meets its handles without drift.
        out[out.size - 2] = ex; out[out.size - 1] = ey
        return out
    }

    private fun curvePolyline(): FloatArray {
        val all = curveNodes()                       // موحّد: [0]=start+h0 ثم العقد الأخرى
        val n = all.size / 4
        // With fewer than two nodes there is no segment, so only the start point is returned.
        if (n < 2) return floatArrayOf(sx, sy)
        val out = ArrayList<Float>(n * 64)
        out.add(sx); out.add(sy)
        for (i in 0 until n - 1) {
            val p0x = all[i * 4]; val p0y = all[i * 4 + 1]
            val p3x = all[(i + 1) * 4]; val p3y = all[(i + 1) * 4 + 1]
            // Passing all avoids rebuilding the node array on every call.
            val ha = curveHandle(i, all); val hb = curveHandle(i + 1, all)
            // The outgoing control is the node plus its handle and the incoming control is the
            // next node minus its handle, so the handle sets the tangent through each node.
            val p1x = p0x + ha[0]; val p1y = p0y + ha[1]
            val p2x = p3x - hb[0]; val p2y = p3y - hb[1]
            // The control polygon's length bounds the curve length and sets how finely it is
            // sampled.
            val len = hypot((p1x - p0x).toDouble(), (p1y - p0y).toDouble()).toFloat() +
                hypot((p2x - p1x).toDouble(), (p2y - p1y).toDouble()).toFloat() +
                hypot((p3x - p2x).toDouble(), (p3y - p2y).toDouble()).toFloat()
            val steps = ceil(len / 2f).toInt().coerceIn(12, 2000)   // تشريح ثابت ~كل 2 px
            // k starts at 1 because t=0 repeats the previous segment's last point.
            for (k in 1..steps) {
                val t = k.toFloat() / steps; val mu = 1f - t
                val a = mu * mu * mu; val b = 3 * mu * mu * t; val c = 3 * mu * t * t; val d = t * t * t
                out.add(a * p0x + b * p1x + c * p2x + d * p3x)
                out.add(a * p0y + b * p1y + c * p2y + d * p3y)
            }
        }
        return out.toFloatArray()
    }

    // ==================================== JSON ====================================
    private fun arr(a: FloatArray): JSONArray = JSONArray().also { for (v in a) it.put(v.rtt()) }
    /**
     * Rounds to one decimal place, so 12.345 becomes 12.3.
     */
    private fun Float.rtt(): Double {
        return Math.round(this * 10.0) / 10.0   // تدوير لمنزلة عشرية واحدة
    }

    fun toJson(): JSONObject {
        val o = JSONObject().put("k", kind.key).put("a", JSONArray().put(sx.rtt()).put(sy.rtt()))
        when (kind) {
            PathKind.FREE -> o.put("p", arr(pts))
            PathKind.CIRCLE, PathKind.ELLIPSE -> {
                // deg keeps two decimals and bulge keeps three, finer than the one decimal used
                // for coordinates.
                o.put("c", JSONArray().put(cx.rtt()).put(cy.rtt()))
                    .put("deg", (deg * 100.0).let { Math.round(it) / 100.0 }).put("cw", cw)
                // Only the ellipse stores radii, since a circle's radius comes from its start and
                // center.
                if (kind == PathKind.ELLIPSE) o.put("r", JSONArray().put(rx.rtt()).put(ry.rtt()))
            }
            PathKind.ARC -> o.put("e", JSONArray().put(ex.rtt()).put(ey.rtt())).put("b", (bulge * 1000.0).let { Math.round(it) / 1000.0 })
            PathKind.CURVE -> o.put("h0", JSONArray().put(h0x.rtt()).put(h0y.rtt())).put("n", arr(nodes))
        }
        return o
    }

    companion object {
        /**
         * A missing array reads as empty, and any entry that is not a number becomes 0.
         */
        private fun JSONArray?.f(): FloatArray {
            this ?: return FloatArray(0)
            return FloatArray(length()) { optDouble(it, 0.0).toFloat() }
        }

        fun fromJson(o: JSONObject?): PathShape? {
            o ?: return null
            val s = PathShape(PathKind.of(o.optString("k")))
            // Without a complete start point the shape is rejected and null is returned.
            val a = o.optJSONArray("a").f(); if (a.size < 2) return null
            s.sx = a[0]; s.sy = a[1]
            when (s.kind) {
                // A trailing unpaired value is dropped so pts keeps x,y pairs.
                PathKind.FREE -> { val p = o.optJSONArray("p").f(); s.pts = if (p.size % 2 == 0) p else p.copyOf(p.size - 1) }
                PathKind.CIRCLE, PathKind.ELLIPSE -> {
                    val c = o.optJSONArray("c").f(); if (c.size >= 2) { s.cx = c[0]; s.cy = c[1] }
                    // deg is clamped to between 1 and 3600, which is at most 10 turns.
                    s.deg = o.optDouble("deg", 360.0).toFloat().coerceIn(1f, 3600f); s.cw = o.optBoolean("cw", true)
                    val r = o.optJSONArray("r").f(); if (r.size >= 2) { s.rx = r[0]; s.ry = r[1] }
                }
                PathKind.ARC -> {
                    val e = o.optJSONArray("e").f(); if (e.size >= 2) { s.ex = e[0]; s.ey = e[1] }
                    s.bulge = o.optDouble("b", 0.3).toFloat().coerceIn(-3f, 3f)
                }
                PathKind.CURVE -> {
                    val h = o.optJSONArray("h0").f(); if (h.size >= 2) { s.h0x = h[0]; s.h0y = h[1] }
                    // Truncates to whole groups of four; 10 values keep 8.
                    val n = o.optJSONArray("n").f(); s.nodes = n.copyOf(n.size - n.size % 4)
                }
            }
            return s
        }

        /** التقاط زوايا 15°: يدوّر متّجه الإزاحة لأقرب مضاعف لـ15° مع حفظ الطول. */
        fun snap15(dx: Float, dy: Float): FloatArray {
            val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
            // A near-zero vector has no usable angle, so it is returned unchanged.
            if (len < 1e-4f) return floatArrayOf(dx, dy)
            val step = Math.PI / 12
            // The step is π/12, or 15°; (10,3) at about 16.7° snaps to 15° and keeps its length of
            // about 10.44.
            val ang = Math.round(atan2(dy.toDouble(), dx.toDouble()).toFloat() / step) * step
            return floatArrayOf((len * cos(ang)).toFloat(), (len * sin(ang)).toFloat())
        }

        /** نصف القطر الآخر: يُعيد (rr, d2') مع rr ≥ max(r1, |d1|) و d2'=|d2|/√(1-(|d1|/rr)²).
         *  إن كان |d2| < 0.5 يُعاد old كقيمة ثانية. */
        fun otherRadius(r1: Float, d1: Float, d2: Float, old: Float): Pair<Float, Float> {
            val ad1 = abs(d1); val ad2 = abs(d2)
            // When |d2| is tiny, the old second radius is kept.
            if (ad2 < 0.5f) return Pair(max(r1, ad1), old)
            // rr is pushed just past |d1| so disc stays positive; r1=0 and d1=10 give rr=10.505.
            val rr = max(r1, ad1 * 1.0005f + 0.5f)
            val disc = 1f - (ad1 / rr) * (ad1 / rr)         // (cosθ)²
            // Continuing that case, disc≈0.0938, and d2=3 gives d2n≈9.79; the 1e-6 floor keeps the
            // square root above zero.
            val d2n = ad2 / sqrt(maxOf(disc, 1e-6f))
            return Pair(rr, d2n)
        }
    }
}

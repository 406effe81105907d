package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil

/**
 * Autofollow camera: a simulated path that keeps one puppet, or a group of puppets, framed.
 * It is blended over the keyed camera. Paths are sampled once, cached by [signature] and
 * read back by [cameraAt].
 */
object CameraFollow {

    /** Sample clock of the simulated path, independent of the project fps. */
    const val HZ = 60

    /** Velocity look-ahead window, in seconds. */
    const val LEAD_DT = 0.25

    /** Velocity (frame widths per second) at which the look-ahead saturates. */
    const val LEAD_V = 0.5

    /** Keys read by [fromJson]; any others are kept in [CamFollow.extra]. */
    private val KNOWN = setOf(
        "g", "st", "en", "sm", "dz", "lx", "ly", "z", "ox", "oy", "lead", "bl", "gs", "az"
    )

    /** Simulated paths keyed by [signature]: an LRU capped at 24 entries. */
    private val cache = object : LinkedHashMap<Long, Samples>(16, 0.75f, true) {
        // With access order, each read refreshes an entry, and the 25th insert evicts the least
        // recently read entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Samples>): Boolean = size > 24
    }

    private fun roundTo3Places(v: Float): Double = Math.round(v * 1000.0) / 1000.0

    fun toJson(list: List<CamFollow>): JSONArray = JSONArray().apply {
        for (f in list) put(JSONObject().apply {
            // Extras are written first so that a known key always overwrites a same-named extra.
            f.extra?.let { x -> for (k in x.keys()) put(k, x.get(k)) }
            put("g", f.g)
            put("st", roundTo3Places(f.st))
            put("en", roundTo3Places(f.en))
            put("sm", roundTo3Places(f.sm))
            put("dz", JSONArray().put(roundTo3Places(f.dzx)).put(roundTo3Places(f.dzy)))
            put("lx", f.lx)
            put("ly", f.ly)
            // org.json refuses NaN, so an unset zoom is stored as null, and fromJson reads null
            // back as NaN.
            put("z", if (f.z.isNaN()) JSONObject.NULL else roundTo3Places(f.z))
            put("ox", roundTo3Places(f.ox))
            put("oy", roundTo3Places(f.oy))
            put("lead", roundTo3Places(f.lead))
            put("bl", roundTo3Places(f.bl))
            // gs and az are omitted when they are empty or zero, which matches the defaults in
            // fromJson.
            if (f.gs.isNotEmpty()) put("gs", JSONArray().also { arr -> f.gs.forEach { arr.put(it) } })
            if (f.az > 0f) put("az", roundTo3Places(f.az))
        })
    }

    fun fromJson(a: JSONArray?): MutableList<CamFollow> {
        val out = mutableListOf<CamFollow>()
        if (a == null) return out
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // Entries without "g" are dropped, and their unknown keys are lost with them.
            if (!o.has("g")) continue
            val dz = o.optJSONArray("dz")
            val f = CamFollow(
                g = o.optInt("g", 0),
                st = o.optDouble("st", 0.0).toFloat(),
                en = o.optDouble("en", 0.0).toFloat(),
                sm = o.optDouble("sm", 0.35).toFloat().coerceIn(0f, 2f),
                dzx = (dz?.optDouble(0, 0.2) ?: 0.2).toFloat().coerceIn(0f, 0.9f),
                dzy = (dz?.optDouble(1, 0.15) ?: 0.15).toFloat().coerceIn(0f, 0.9f),
                lx = o.optBoolean("lx", false),
                ly = o.optBoolean("ly", true),
                z = if (o.has("z") && !o.isNull("z")) o.optDouble("z", 1.0).toFloat() else Float.NaN,
                ox = o.optDouble("ox", 0.0).toFloat(),
                oy = o.optDouble("oy", 0.0).toFloat(),
                lead = o.optDouble("lead", 0.15).toFloat().coerceIn(0f, 0.5f),
                bl = o.optDouble("bl", 0.4).toFloat().coerceIn(0f, 5f),
            )
            // Non-integer entries become -1. Negative ids, the path's own puppet and duplicates
            // are then removed.
            o.optJSONArray("gs")?.let { arr ->
                f.gs = IntArray(arr.length()) { j -> arr.optInt(j, -1) }
                    .filter { it >= 0 && it != f.g }.distinct().toIntArray()
            }
            val az = o.optDouble("az", 0.0).toFloat()
            // coerceIn would pass NaN through, so NaN is mapped to 0 (no auto zoom) first.
            f.az = if (az.isNaN()) 0f else az.coerceIn(0f, 0.4f)
            // Unknown keys are kept so they round-trip through toJson.
            val extra = JSONObject()
            for (k in o.keys()) if (k !in KNOWN) extra.put(k, o.get(k))
            if (extra.length() > 0) f.extra = extra
            out += f
        }
        return out
    }

    private fun valid(p: Project, f: CamFollow): Boolean =
        f.g in p.rig.puppets.indices && f.en > f.st

    /** The last valid path whose time range contains `t`. */
    fun active(p: Project, t: Float): CamFollow? =
        p.camFollow.lastOrNull { valid(p, it) && t >= it.st && t <= it.en }

    /** The camera at `t`: the keyed curve, overridden by the active path, or past its end by
     * the latest finished path when no camera keys follow it. */
    fun cameraAt(p: Project, t: Float): FloatArray? {
        val key = KeyAnim.cameraAt(p, t)
        if (p.camFollow.isEmpty()) return key // no paths: the keyed camera as is
        active(p, t)?.let { return apply(p, it, t, key ?: Track.CAMERA_IDENTITY) }
        // No active path: the latest finished path holds its end frame unless camera keys
        // follow it.
        val coast = p.camFollow
            .filter { valid(p, it) && it.en < t && !keysAfter(p, it) }
            .maxByOrNull { it.en } ?: return key
        // keysAfter is false for this path, so apply skips the ease-out and the held end frame
        // keeps the ease-in weight.
        return apply(p, coast, coast.en, key ?: Track.CAMERA_IDENTITY)
    }

    /** Does the camera track have a key at or after this path's end? */
    fun keysAfter(p: Project, f: CamFollow): Boolean =
        p.tracks.firstOrNull { it.isCamera }?.keys?.any { it.t >= f.en - 1e-4f } == true

    /** Every puppet a path keeps framed: its own puppet plus [CamFollow.gs], de-duplicated,
     * without ids outside the rig. */
    fun followed(p: Project, f: CamFollow): List<Int> =
        (listOf(f.g) + f.gs.toList())
            .distinct().filter { it in p.rig.puppets.indices }

    /** Per-frame target of a path: times in seconds, center points and, for group or
     * auto-zoom paths, the width and height of the followed puppets' bounds. */
    private class Target(
        val t: DoubleArray,
        val x: DoubleArray,
        val y: DoubleArray,
        val w: DoubleArray? = null,
        val h: DoubleArray? = null,
    ) {
        /** Interpolated span (width, height), or null when the target carries no bounds. */
        fun spanAt(tau: Double): DoubleArray? {
            val ww = w
            val hh = h
            val n = t.size
            if (ww == null || hh == null || n == 0) return null
            if (tau <= t[0]) return doubleArrayOf(ww[0], hh[0])
            if (tau >= t[n - 1]) return doubleArrayOf(ww[n - 1], hh[n - 1])
            var lo = 0
            var hi = n - 1
            while (hi - lo > 1) {
                val m = (lo + hi) / 2
                // This keeps t[lo] <= tau < t[hi].
                if (t[m] <= tau) lo = m else hi = m
            }
            val span = t[hi] - t[lo]
            // When two frames share a time (span 0), the earlier value is used.
            val u = if (span <= 0.0) 0.0 else (tau - t[lo]) / span
            return doubleArrayOf(ww[lo] + (ww[hi] - ww[lo]) * u, hh[lo] + (hh[hi] - hh[lo]) * u)
        }

        fun at(tau: Double): DoubleArray {
            val n = t.size
            if (n == 0) return doubleArrayOf(0.0, 0.0)
            if (tau <= t[0]) return doubleArrayOf(x[0], y[0])
            if (tau >= t[n - 1]) return doubleArrayOf(x[n - 1], y[n - 1])
            var lo = 0
            var hi = n - 1
            while (hi - lo > 1) {
                val m = (lo + hi) / 2
                if (t[m] <= tau) lo = m else hi = m
            }
            val span = t[hi] - t[lo]
            val u = if (span <= 0.0) 0.0 else (tau - t[lo]) / span
            return doubleArrayOf(x[lo] + (x[hi] - x[lo]) * u, y[lo] + (y[hi] - y[lo]) * u)
        }
    }

    /** One puppet: its root bone head plus the frame's root offset, without bounds. */
    private fun target(p: Project, g: Int): Target {
        val gp = p.rig.puppets[g]
        val b = p.rig.bones.getOrNull(gp.root)
        val n = p.frames.size
        val t = DoubleArray(n)
        val x = DoubleArray(n)
        val y = DoubleArray(n)
        var units = 0
        val fps = p.fps.coerceAtLeast(1).toDouble()
        for (i in 0 until n) {
            val f = p.frames[i]
            val ofs = f.pose.offsetOf(gp.root)
            // Times accumulate holds, and each hold counts at least 1. For example, at fps 12 with
            // holds 2, 1, 3, t is 0, 0.167 and 0.25.
            t[i] = units / fps
            x[i] = (b?.hx ?: 0f).toDouble() + ofs[0]
            y[i] = (b?.hy ?: 0f).toDouble() + ofs[1]
            units += f.hold.coerceAtLeast(1)
        }
        return Target(t, x, y)
    }

    /** Per-frame box around the head and tail world points of every bone of the followed
     * puppets. A single-puppet path keeps its root point as center and takes the span
     * symmetrically around it; a group is centered on the box midpoint. A single-puppet path
     * without auto zoom uses the root point alone. */
    private fun target(p: Project, f: CamFollow): Target {
        val g2 = followed(p, f)
        // The path carries bounds only when there is a group or auto zoom. simulate relies on this
        // to decide whether cz exists.
        if (g2.size <= 1 && f.az <= 0f) return target(p, f.g)
        val n = p.frames.size
        val t = DoubleArray(n)
        val x = DoubleArray(n)
        val y = DoubleArray(n)
        val w = DoubleArray(n)
        val h = DoubleArray(n)
        val tilt = g2.size <= 1
        val single = if (tilt) target(p, f.g) else null
        var units = 0
        val fps = p.fps.coerceAtLeast(1).toDouble()
        for (i in 0 until n) {
            val fr = p.frames[i]
            val m = RigMath.matrices(p.rig, fr.pose)
            var x0 = Double.MAX_VALUE
            var x1 = -Double.MAX_VALUE
            var y0 = Double.MAX_VALUE
            var y1 = -Double.MAX_VALUE
            for (g in g2) {
                val gp = p.rig.puppets[g]
                // The bone range is clipped to the rig size, so a puppet whose count runs past the
                // bone list is cut short.
                for (bone in gp.start until minOf(gp.start + gp.count, p.rig.bones.size)) {
                    for (q in arrayOf(RigMath.headWorld(p.rig, m, bone), RigMath.tailWorld(p.rig, m, bone))) {
                        x0 = minOf(x0, q[0].toDouble()); x1 = maxOf(x1, q[0].toDouble())
                        y0 = minOf(y0, q[1].toDouble()); y1 = maxOf(y1, q[1].toDouble())
                    }
                }
            }
            // With no bones in range the box stays inverted. It collapses to a zero span at the
            // origin, so the zoom is not limited.
            if (x0 > x1) { x0 = 0.0; x1 = 0.0; y0 = 0.0; y1 = 0.0 }
            t[i] = units / fps
            x[i] = single?.x?.get(i) ?: ((x0 + x1) / 2.0)
            y[i] = single?.y?.get(i) ?: ((y0 + y1) / 2.0)
            // The span is doubled around the root so that a view centered on the root still holds
            // every bone. For example, root x 100 with a box of 40..200 gives w = 2 * max(100, 60)
            // = 200.
            w[i] = if (single != null) 2.0 * maxOf(x1 - x[i], x[i] - x0) else x1 - x0
            h[i] = if (single != null) 2.0 * maxOf(y1 - y[i], y[i] - y0) else y1 - y0
            units += fr.hold.coerceAtLeast(1)
        }
        return Target(t, x, y, w, h)
    }

    /** Zoom the path holds: its own, else the keyed zoom, clamped to 0.1..8. */
    private fun zoomOf(f: CamFollow, key: FloatArray): Double =
        (if (f.z.isNaN()) (if (key.size > 2) key[2] else 1f) else f.z)
            .coerceIn(0.1f, 8f).toDouble()

    /** Camera centers (and auto zoom, if any) sampled at [HZ] from time [st]. */
    class Samples(val st: Double, val cx: DoubleArray, val cy: DoubleArray, val cz: DoubleArray? = null)

    /**
     * Samples the path from its start to its end at [HZ]:
     *
     *  - the desired point is the target plus the offset, led by the target's velocity over
     *    [LEAD_DT], bounded at [LEAD_V],
     *  - a dead zone sized to the zoomed view holds the tracked point until the desired point
     *    leaves it,
     *  - the output follows the tracked point through a critically damped spring,
     *  - with auto zoom, the zoom is fit to the followed span and smoothed the same way.
     */
    fun simulate(p: Project, f: CamFollow): Samples {
        val tg = target(p, f)
        val auto = f.az > 0f && tg.w != null
        val w = p.width.toDouble()
        val h = p.height.toDouble()
        val dt = 1.0 / HZ
        // The 1e-9 keeps exact multiples from rounding up. For example, st = 0 and en = 2 give 120
        // steps and 121 samples. Negative spans give 0, and the cap is 30 minutes of samples at 60
        // Hz.
        val n = ceil((f.en - f.st).toDouble() * HZ - 1e-9).toInt().coerceIn(0, 30 * HZ * 60)
        val cx = DoubleArray(n + 1)
        val cy = DoubleArray(n + 1)
        val cz = if (auto) DoubleArray(n + 1) else null
        var zp = 0.0
        var zv = 0.0 // the zoom runs the same spring as the center
        val az = 1.0 - 2.0 * f.az
        // fromJson clamps az to 0..0.4, so az here runs from 1 down to 0.2. For example, az 0.1
        // gives fit 0.8, which is a 10% margin on each side.
        val fit = az.coerceAtLeast(0.1) // share of the view the span may fill
        var ax = 0.0
        var ay = 0.0 // tracked point
        var px = 0.0
        var py = 0.0 // eased output
        var vx = 0.0
        var vy = 0.0
        val sm = f.sm.toDouble()
        val omega = if (sm > 0) 2.0 / sm else 0.0 // 0 = no smoothing: output = tracked point
        // Rational approximation of exp(-omega * dt).
        val decay = omega * dt
        // Worked example: sm = 0.35 gives omega ≈ 5.71 and decay ≈ 0.0952, so expNeg ≈ 1 / 1.0999
        // ≈ 0.9093, against exp(-0.0952) ≈ 0.9092.
        val expNeg = (1.0 / (1.0 + decay + 0.48 * decay * decay + 0.235 * decay * decay * decay))
        var i = 0
        while (i <= n) {
            val tau = f.st + i * dt
            val key = KeyAnim.cameraAt(p, tau.toFloat()) ?: Track.CAMERA_IDENTITY
            var z = zoomOf(f, key)
            if (cz != null) {
                val sp0 = tg.spanAt(tau)!!
                // A locked axis keeps the keyed center (see apply), so there the span the view
                // must hold is taken around that center rather than around the target.
                val tc = tg.at(tau)
                val sp = doubleArrayOf(
                    if (f.lx) sp0[0] + 2.0 * kotlin.math.abs(tc[0] - (w / 2 + key.getOrElse(0) { 0f })) else sp0[0],
                    if (f.ly) sp0[1] + 2.0 * kotlin.math.abs(tc[1] - (h / 2 + key.getOrElse(1) { 0f })) else sp0[1])
                // Auto zoom can only lower the zoom below the path's or keyed zoom, never raise
                // it. Spans under 1e-3 are skipped so the quotient cannot blow up. For example,
                // 1920 * 0.8 / 2000 = 0.768.
                val zw = if (sp[0] > 1e-3) minOf(z, w * fit / sp[0]) else z
                val zhh = if (sp[1] > 1e-3) minOf(zw, h * fit / sp[1]) else zw
                val zt = zhh.coerceIn(0.1f.toDouble(), 8.0)
                // The zoom spring starts at rest on the target zoom, matching the center seeding
                // below.
                if (i == 0 || omega <= 0.0) {
                    zp = zt // first sample or no smoothing: take the target zoom
                    zv = 0.0
                } else {
                    // Critically damped spring toward the target zoom.
                    val zd = zp - zt
                    val tz = (zv + omega * zd) * dt
                    zv = (zv - omega * tz) * expNeg
                    zp = zt + (zd + tz) * expNeg
                }
                cz[i] = zp
                z = zp
            }
            // This uses the smoothed zoom, so the dead zone and the lead follow the zoom as it
            // eases.
            val vwNow = w / z
            val vhNow = h / z
            val tt = tg.at(tau)
            // Before the first frame, at() returns the first point, so the velocity reads low
            // during the first LEAD_DT of the animation.
            val t0 = tg.at(tau - LEAD_DT)
            val vwX = (tt[0] - t0[0]) / LEAD_DT
            // Only x is led. The velocity is normalized by half a frame width per second and
            // clamped to ±1, then scaled by lead times the visible width. For example, at w =
            // 1920, z = 1 and lead 0.15, a target moving 960 units/s is shifted 288; at 480
            // units/s it is shifted 144.
            val desx = tt[0] + f.ox + f.lead * vwNow * (vwX / (LEAD_V * w)).coerceIn(-1.0, 1.0)
            val desy = tt[1] + f.oy
            // Seeding every state with the first desired point starts the path on target instead
            // of easing in from the origin.
            if (i == 0) {
                ax = desx; ay = desy; px = desx; py = desy
                vx = 0.0
                vy = 0.0
            } else {
                // Dead zone in the zoomed view: the visible world window is w/z wide, so the
                // tolerance scales with zoom.
                val bx = f.dzx * vwNow / 2
                val by = f.dzy * vhNow / 2
                // The tracked point moves only far enough to put the desired point on the zone
                // edge. For example, dzx 0.2 at w 1920 and z 1 gives a slack of ±192.
                if (desx - ax > bx) ax = desx - bx else if (desx - ax < -bx) ax = desx + bx
                if (desy - ay > by) ay = desy - by else if (desy - ay < -by) ay = desy + by
                if (omega <= 0.0) {
                    px = ax; py = ay; vx = 0.0; vy = 0.0
                } else {
                    // omega = 2 / sm, so a larger sm gives a slower settle. The velocity carries
                    // over between samples, so the output can trail a moving target.
                    val tx = (vx + omega * (px - ax)) * dt
                    vx = (vx - omega * tx) * expNeg
                    px = ax + (px - ax + tx) * expNeg
                    val ty = (vy + omega * (py - ay)) * dt
                    vy = (vy - omega * ty) * expNeg
                    py = ay + (py - ay + ty) * expNeg
                }
            }
            cx[i] = px
            cy[i] = py
            i++
        }
        return Samples(f.st.toDouble(), cx, cy, cz)
    }

    /** Hash of everything [simulate] reads; keys the sample cache. */
    fun signature(p: Project, f: CamFollow): Long {
        // bl is not mixed because only weight() in apply reads it, so changing the blend keeps the
        // cached samples.
        var h = -3750763034362895579L // FNV-1a 64-bit offset basis, mixed byte by byte
        fun mix(v: Long) {
            var x = v; repeat(8) { h = (h xor (x and 0xffL)) * 1099511628211L; x = x ushr 8 }
        }
        fun mixF(v: Float) = mix(v.toRawBits().toLong())
        mix(p.width.toLong()); mix(p.height.toLong()); mix(p.fps.toLong())
        mix(p.frames.size.toLong())
        mix(f.g.toLong()); mixF(f.st); mixF(f.en); mixF(f.sm)
        mixF(f.dzx); mixF(f.dzy); mix(if (f.lx) 1L else 0L); mix(if (f.ly) 1L else 0L)
        mixF(f.z); mixF(f.ox); mixF(f.oy); mixF(f.lead); mixF(f.az)
        f.gs.forEach { mix(it.toLong() + 1000) }
        p.tracks.firstOrNull { it.isCamera }?.keys?.forEach { k ->
            mixF(k.t); mix(k.ease.ordinal.toLong()); k.v.forEach(::mixF)
        }
        p.rig.puppets.getOrNull(f.g)?.let { gp ->
            p.rig.bones.getOrNull(gp.root)?.let { b -> mixF(b.hx); mixF(b.hy) }
            for (fr in p.frames) { val o = fr.pose.offsetOf(gp.root); mixF(o[0]); mixF(o[1]); mix(fr.hold.toLong()) }
        }
        // Group or auto-zoom paths also read the followed puppets' bones and poses.
        val g2 = followed(p, f)
        if (g2.size > 1 || f.az > 0f) for (g in g2) {
            val gp = p.rig.puppets[g]
            val bones = gp.start until minOf(gp.start + gp.count, p.rig.bones.size)
            mix(g.toLong())
            for (bone in bones) {
                val b = p.rig.bones[bone]
                mix(b.parent.toLong()); mixF(b.hx); mixF(b.hy); mixF(b.tx); mixF(b.ty)
            }
            for (fr in p.frames) for (bone in bones) {
                val ps = fr.pose
                mixF(ps.angles[bone] ?: 0f); mixF(ps.scaleOf(bone)); mixF(ps.sizeOf(bone)); mixF(ps.stretchOf(bone))
                val o = ps.offsets[bone]; if (o != null) { mixF(o[0]); mixF(o[1]) }
            }
        }
        return h
    }

    fun samples(p: Project, f: CamFollow): Samples {
        val sig = signature(p, f)
        // The lookup and the store are separate locks, so two threads may both simulate the same
        // signature. The key is the 64-bit hash alone.
        return synchronized(cache) { cache[sig] } ?: simulate(p, f).also {
            synchronized(cache) { cache[sig] = it }
        }
    }

    /** 0..1 ease-in over `bl` seconds after the start, and with `out` also an ease-out over
     * `bl` seconds before the end. */
    fun weight(f: CamFollow, t: Float, out: Boolean = true): Float {
        if (f.bl <= 0f) return 1f
        // Worked example: bl 0.4, st 0. At t 0.1, a = 0.25 and the weight is 0.156; at t 0.2, a =
        // 0.5 and the weight is 0.5.
        val a = minOf(1f, minOf((t - f.st) / f.bl, if (out) (f.en - t) / f.bl else 1f)).coerceIn(0f, 1f)
        return a * a * (3f - 2f * a) // smoothstep: zero slope at both ends
    }

    /** Auto zoom at `t`, or null when the path has none. Linear between the samples. */
    fun zoomAt(s: Samples, t: Float): Double? {
        val cz = s.cz ?: return null
        val n = cz.size - 1
        // u is a sample index. For example, t = st + 0.5 gives sample 30, and times past the end
        // hold the last sample.
        val u = ((t - s.st) * HZ).coerceAtLeast(0.0)
        val k = Math.floor(u).toInt().coerceIn(0, n)
        if (k >= n) return cz[n]
        return cz[k] + (cz[k + 1] - cz[k]) * (u - k)
    }

    /** Interpolated camera center at `t` (linear between the samples). */
    fun centerAt(s: Samples, t: Float): DoubleArray {
        val n = s.cx.size - 1
        val u = ((t - s.st) * HZ).coerceAtLeast(0.0)
        val k = Math.floor(u).toInt().coerceIn(0, n)
        if (k >= n) return doubleArrayOf(s.cx[n], s.cy[n])
        val fr = u - k
        return doubleArrayOf(s.cx[k] + (s.cx[k + 1] - s.cx[k]) * fr, s.cy[k] + (s.cy[k + 1] - s.cy[k]) * fr)
    }

    /** Blends the simulated camera over the keyed camera `key` with [weight]. The center is
     * kept inside the project's world rect; locked axes keep the keyed value. */
    fun apply(p: Project, f: CamFollow, t: Float, key: FloatArray): FloatArray {
        val s = samples(p, f)
        val c = centerAt(s, t)
        val w = p.width.toDouble()
        val h = p.height.toDouble()
        val zb = zoomAt(s, t)
        val z = zb ?: zoomOf(f, key)
        // Keep the view inside the world; center it on an axis where the view is wider.
        p.world?.let { wr ->
            val vw = w / z
            val vh = h / z
            // Example: w 1920 and z 2 give vw 960, so in a world 0..4000 the center is kept in
            // 480..3520.
            c[0] = if (vw >= wr.w) (wr.l + wr.r) / 2.0 else c[0].coerceIn(wr.l + vw / 2.0, wr.r - vw / 2.0)
            c[1] = if (vh >= wr.h) (wr.t + wr.b) / 2.0 else c[1].coerceIn(wr.t + vh / 2.0, wr.b - vh / 2.0)
        }
        // Ease out only when camera keys follow the path's end.
        val wt = weight(f, t, out = keysAfter(p, f))
        var x = key.getOrElse(0) { 0f }
        var y = key.getOrElse(1) { 0f }
        var zoom = key.getOrElse(2) { 1f }
        val r = key.getOrElse(3) { 0f }
        // The keyed x and y are offsets of the center from the frame middle, so the world center
        // is shifted by half the frame.
        val pivX = w / 2f
        val pivY = h / 2f
        // ly is true by default, so a path read from JSON without "ly" keeps the keyed y.
        if (!f.lx) x += ((c[0] - pivX).toFloat() - x) * wt
        if (!f.ly) y += ((c[1] - pivY).toFloat() - y) * wt
        // Without auto zoom or its own zoom, the keyed zoom is kept unblended.
        if (zb != null) zoom += (zb.toFloat() - zoom) * wt
        else if (!f.z.isNaN()) zoom += (f.z.coerceIn(0.1f, 8f) - zoom) * wt
        return floatArrayOf(x, y, zoom, r)
    }

    /** Drops the paths that follow puppet `g` and renumbers the puppet ids above it. */
    fun removePuppet(p: Project, g: Int) {
        // Removal happens before renumbering, so only ids above g are shifted.
        p.camFollow.removeAll { it.g == g }
        for (c in p.camFollow) {
            if (c.g > g) c.g -= 1
            c.gs = c.gs.filter { it != g }.map { if (it > g) it - 1 else it }.toIntArray()
        }
    }
}

package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Yol boyunca yürüme/koşu/zıplama/süzülme pozlarını ve nesne izlerini
 * üreten mantık katmanı.
 */
object PathMotion {

    // ——— Hız sabiti ———
    /** Yürüyüş/koşu zemin hızı: kare başına, figür yüksekliği (gh) ve tempo (k) ile ölçeklenir. */
    fun baseSpeed(g: PathGait): Float = when (g) {
        PathGait.WALK -> 7f / 120f
        PathGait.RUN -> 14f / 128f
        PathGait.JUMP -> 0.06f   // hesaplanmaz; deterministik arc hesabı üzerinden
        PathGait.GLIDE -> 0.05f
    }

    /** Yol boyunca kaç sıçrayış olacağı. */
    private fun hops(len: Float, gh: Float, pace: PathPace): Int =
        max(1, (len / (0.6f * gh * (0.75f + 0.25f * pace.k))).roundToInt())

    // ——— Çerçeve sayısı önerisi ———
    fun suggestFrames(len: Float, gh: Float, gait: PathGait, pace: PathPace): Int {
        if (gait == PathGait.JUMP) {
            // Frames per hop: NORMAL 10, FAST 6 (10/1.6 rounds down), SLOW 17.
            val per = max(6, (10f / pace.k).roundToInt())
            // The extra frame lets the last one land exactly on the path end.
            return (hops(len, gh, pace) * per + 1).coerceIn(2, 600)
        }
        // Path units moved per frame: WALK, gh 120, NORMAL moves 7 per frame, so len 700 suggests
        // 101 frames. gh below 1 is raised to 1.
        val v = baseSpeed(gait) * gh.coerceAtLeast(1f) * pace.k
        return (ceil(len / v).toInt() + 1).coerceIn(2, 600)
    }

    /** Yol-nesnesi çerçeve sayısı önerisi — daire/elips: tur başına ~3 sn;
     *  diğer şekiller süzülme hızıyla. */
    fun suggestObjectFrames(len: Float, shape: PathShape, pace: PathPace, fps: Int, ref: Float): Int {
        if (shape.kind.round) {
            // One turn takes 3 s at NORMAL: 30 fps and 2 turns give 180 frames.
            return (fps * 3f * shape.turns / pace.k).roundToInt().coerceIn(2, 600)
        }
        // diğer şekiller süzülme hızıyla
        return suggestFrames(len, ref, PathGait.GLIDE, pace)
    }

    // ——— Hız dağılımı (slow-fast-slow) ———
    /** u∈[0,1] → u∈[0,1]; kenarlarda yavaş, ortada hızlı. */
    fun ease(u: Float, smooth: Boolean): Float {
        val x = u.coerceIn(0f, 1f)
        if (!smooth) return x
        val r = 0.2f                      // yavaş kenar payı
        // With r = 0.2 the middle speed is 1.25, so the three pieces meet: ease(0.2) is 0.125 on
        // both sides, ease(0.5) = 0.5 and ease(1) = 1.
        val v = 1f / (1f - r)             // orta bölgedeki sabit hız
        return when {
            x < r -> 0.5f * v * x * x / r
            x > 1f - r -> 1f - 0.5f * v * (1f - x) * (1f - x) / r
            else -> v * (x - r / 2f)
        }
    }

    // ——— Yay-uzunluğu örnekleri ———
    /**
     * Her karenin yol boyunca ilerleme miktarını ve zıplamada sıçrama fazını
     * üretir. Zıplama dışında `phase == null`.
     */
    fun arcs(len: Float, spec: PathSpec, frames: Int, gh: Float): Pair<FloatArray, FloatArray?> {
        val n = frames
        if (spec.gait == PathGait.JUMP) {
            // Hop length is 0.6·gh scaled by pace: len 300, gh 100, NORMAL gives 5 hops, never
            // fewer than 1.
            val h = hops(len, gh, spec.pace)
            val phase = FloatArray(n)
            val s = FloatArray(n)
            for (i in 0 until n) {
                // Divides by n − 1, so n must be at least 2; the last frame reaches p = h.
                val p = i.toFloat() / (n - 1) * h
                // Clamping k to h − 1 keeps the final frame in the last hop with u = 1, so s ends
                // at len.
                val k = min(p.toInt(), h - 1)
                val u = p - k
                phase[i] = u
                // Travel happens only between phase 0.16 and 0.74; outside it the figure stays in
                // place. generate uses the same 1.6/5.8 mapping for height.
                val v = ((u * 10f - 1.6f) / 5.8f).coerceIn(0f, 1f)
                s[i] = len * (k + v) / h
            }
            return s to phase
        }
        if (spec.loop) {
            // A loop divides by n, so the last frame stops short of len and does not repeat the
            // first.
            return FloatArray(n) { i -> len * i / n } to null
        }
        return FloatArray(n) { i -> len * ease(i.toFloat() / (n - 1), spec.smooth) } to null
    }

    // ——— Dönüş ofseti ———
    /** Her kare için teğet açısının ilk kareye göre birikimli değişimi (derece). */
    fun rotations(path: FloatArray, c: FloatArray, s: FloatArray): FloatArray {
        val out = FloatArray(s.size)
        if (s.isEmpty()) return out
        // A path whose end lies within 0.5 of its start counts as closed for tangent lookup.
        val closed = path.size >= 4 && hypot(
            path[0] - path[path.size - 2],
            path[1] - path[path.size - 1]
        ) < 0.5f
        var prev = PathGeom.tangent(path, c, s[0], closed)
        var acc = 0f
        for (i in s.indices) {
            val a = PathGeom.tangent(path, c, s[i], closed)
            var d = a - prev
            // Wrapping each step into [−180, 180] stops a tangent crossing ±180° from adding a
            // full turn; out[0] is always 0.
            while (d > 180f) d -= 360f
            while (d < -180f) d += 360f
            acc += d
            prev = a
            out[i] = acc
        }
        return out
    }

    // ——— Baktırma (pencere + histerezis) ———
    fun facing(
        path: FloatArray, c: FloatArray, s: FloatArray,
        startDir: Int, face: Boolean, win: Float
    ): IntArray {
        val n = s.size
        if (!face) return IntArray(n) { startDir }
        val len = c.last()
        fun dirAt(x: Float): Int {
            val a = (x - win).coerceAtLeast(0f)
            val b = (x + win).coerceAtMost(len)
            if (b - a < 1e-3f) return 0
            val pa = PathGeom.at(path, c, a)
            val pb = PathGeom.at(path, c, b)
            val dx = pb[0] - pa[0]
            // Only horizontal travel above 35% of the window span counts; smaller moves return 0
            // so the previous direction holds.
            return if (abs(dx) > 0.35f * (b - a)) (if (dx > 0) 1 else -1) else 0
        }
        var dir = startDir
        // İlk belirgin yönü bulmak için yolu tara
        val steps = max(1f, len / 64f)
        var probe = 0f
        while (probe <= len) {
            val d = dirAt(probe)
            if (d != 0) { dir = d; break }
            probe += steps
        }
        val out = IntArray(n)
        for (i in 0 until n) {
            val d = dirAt(s[i])
            if (d != 0) dir = d
            out[i] = dir
        }
        return out
    }

    // ——— Üretim ———
    /**
     * Verilen yol boyunca her kare için pozu üretir; konumlar yolun
     * başlangıcına göredir.
     */
    fun generate(
        path: FloatArray,
        spec: PathSpec,
        frames: Int,
        s: Float,
        gh: Float,
        baseDir: Int = 1,
        baseAngles: Map<Int, Float> = emptyMap(),
        baseSx: Map<Int, Float> = emptyMap(),
    ): List<Pose> {
        val n = frames.coerceAtLeast(2)
        val c = PathGeom.cumulative(path)
        val len = c.last()
        val (arc, phase) = arcs(len, spec, n, gh)
        // Window half-width is 12% of figure height, at least 6 units.
        val dirs = facing(path, c, arc, if (baseDir < 0) -1 else 1, spec.face, max(6f, 0.12f * gh))
        val rot = if (spec.turn) rotations(path, c, arc) else null
        val x0 = path[0]
        val y0 = path[1]

        // sqrt softens pace: SLOW gives 0.77, FAST 1.26, both inside the clamp.
        val stride = sqrt(spec.pace.k).coerceIn(0.75f, 1.3f)
        val run = spec.gait == PathGait.RUN
        // Path distance per 96-step cycle: gh 100 walking at NORMAL gives 70.
        val cycle = 0.7f * gh * stride * (if (run) 1.25f else 1f)
        val wp = WalkParams(style = if (run) WalkStyle.RUN else WalkStyle.NORMAL, stride = stride)
        val jumpPoses = if (spec.gait == PathGait.JUMP)
            (0 until Motion.JUMP.frames).map { Motion.JUMP.pose(it, s, gh) } else emptyList()
        val hopLen = if (spec.gait == PathGait.JUMP) len / hops(len, gh, spec.pace) else 0f
        // Jump height is 45% of hop length, kept within 0.15–0.35 of figure height.
        val jumpH = (0.45f * hopLen).coerceIn(0.15f * gh, 0.35f * gh)

        return (0 until n).map { k ->
            val p = PathGeom.at(path, c, arc[k])
            val dir = dirs[k]
            val a = linkedMapOf<Int, Float>()
            val sx = linkedMapOf<Int, Float>()
            var dy = 0f

            when (spec.gait) {
                // The cycle index comes from distance, not frame number, so steps follow ground
                // travel; the double modulo keeps it in 0..95.
                PathGait.WALK, PathGait.RUN -> {
                    // Döngü fazı kat edilen yoldan türer (96 adımlık döngü)
                    val pose = Motions.walkPose(
                        wp.copy(dir = dir), ((arc[k] / cycle * 96f).roundToInt() % 96 + 96) % 96, 96, s, gh, 0f
                    )
                    // Swing fades in over the first 0.3 cycle and out over the last; a loop has no
                    // ends, so it stays full.
                    val ramp = 0.3f * cycle
                    // Yolun başında ve sonunda salınım yumuşakça söner
                    val env = if (spec.loop) 1f
                    else Motions.smooth(min(1f, min(arc[k], len - arc[k]) / ramp))
                    for ((b, v) in pose.angles) a[b] = v * env
                    sx += pose.sx
                    dy = pose.dy * env
                }
                PathGait.JUMP -> {
                    val ph = phase!![k] * 10f
                    // Phase 1 gives ph = 10; the % 10 lookups wrap it to pose 0 and CROUCH[0].
                    val pi = ph.toInt().coerceIn(0, 10)
                    val u = ph - pi
                    val pa = jumpPoses[pi % 10]
                    val pb = jumpPoses[(pi + 1) % 10]
                    val keys = pa.angles.keys + pb.angles.keys
                    for (b in keys) {
                        val va = pa.angles[b] ?: 0f
                        val vb = pb.angles[b] ?: 0f
                        a[b] = Motions.lerp(va, vb, u)
                    }
                    val cr = Motions.lerp(CROUCH[pi % 10], CROUCH[(pi + 1) % 10], u)
                    val v = ((ph - 1.6f) / 5.8f).coerceIn(0f, 1f)
                    // The arc term peaks at jumpH when v = 0.5 and is 0 at take-off and landing.
                    dy = 20f * s * cr - jumpH * 4f * v * (1f - v)
                    if (dir < 0) { a[0]?.let { a[0] = -it }; sx[0] = -1f }
                }
                PathGait.GLIDE -> {
                    a += baseAngles
                    // Key 0's scale is set by the facing rule below.
                    for ((b, v) in baseSx) if (b != 0) sx[b] = v
                    val baseDirEff = if (baseDir < 0) -1 else 1
                    // baseAngles are posed for baseDir, so the root angle is mirrored only when
                    // facing differs from it.
                    if (dir != baseDirEff) a[0]?.let { a[0] = -it }
                    if (dir < 0) sx[0] = -1f
                }
            }

            // Rotation is added after mirroring, so it is never flipped itself.
            if (rot != null) a[0] = (a[0] ?: 0f) + rot[k]

            Pose(dx = p[0] - x0, dy = p[1] - y0 + dy, angles = a, sx = sx)
        }
    }

    // ——— Yol-nesnesi izi ———
    /**
     * Nesnenin her kare için yol üzerindeki (x, y, dönüş°, ölçek çarpanı)
     * durumunu üretir.
     */
    fun objectTrack(path: FloatArray, spec: PathSpec, frames: Int): List<FloatArray> {
        val n = frames.coerceAtLeast(2)
        val c = PathGeom.cumulative(path)
        // The lower bound avoids dividing by zero in the scale ramp for a zero-length path.
        val len = c.last().coerceAtLeast(1e-3f)
        val (arc, _) = arcs(len, spec.copy(gait = PathGait.GLIDE), n, 1f)
        val rot = if (spec.turn) rotations(path, c, arc) else null
        val x0 = path[0]
        val y0 = path[1]
        return (0 until n).map { k ->
            val p = PathGeom.at(path, c, arc[k])
            // Scale ramps with distance: spec.scale 2 at half the path gives 1.5.
            floatArrayOf(
                p[0] - x0, p[1] - y0,
                if (rot != null) rot[k] else 0f,
                1f + (spec.scale - 1f) * (arc[k] / len)
            )
        }
    }

    // ——— Yol-nesnesi anahtar-kare sadeleştirmesi ———
    /**
     * Doğrusal ara değerlemeyle [tol] içinde temsil edilebilen kareleri atarak
     * anahtar kare endekslerini seçer. Döndürülen endeksler sıralı ve uçlar
     * (0, n-1) dahil.
     */
    fun simplify(t: FloatArray, v: List<FloatArray>, tol: Float): List<Int> {
        val n = t.size
        if (n <= 2) return (0 until n).toList()
        val keep = ArrayList<Int>()
        keep.add(0)
        var a = 0
        // Greedy: grow the segment from a until some in-between frame leaves tol in any component,
        // then make j − 1 a key.
        for (j in 2 until n) {
            // a→j doğrusu ara karelerin hepsini tolerans dahilinde temsil ediyor mu?
            var ok = true
            for (m in a + 1 until j) {
                // The lower bound guards against two frames with equal times.
                val u = (t[m] - t[a]) / (t[j] - t[a]).coerceAtLeast(1e-6f)
                for (d in v[m].indices) {
                    if (abs(v[a][d] + (v[j][d] - v[a][d]) * u - v[m][d]) > tol) { ok = false; break }
                }
                if (!ok) break
            }
            if (!ok) {
                // a→j temsil edemiyor: önceki kare (j-1) bir anahtar kare olsun,
                // yeni temel oradan başlasın.
                keep.add(j - 1)
                a = j - 1
            }
        }
        keep.add(n - 1)
        return keep.distinct()
    }

    // sıçrama fazı başına çömelme miktarı (10 adım)
    private val CROUCH = floatArrayOf(0f, 1f, 0.2f, 0f, 0f, 0f, 0f, 0.1f, 1f, 0.3f)
    private const val HOP = 0.6f
}

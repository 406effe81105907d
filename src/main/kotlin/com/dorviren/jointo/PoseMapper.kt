package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import kotlin.math.atan2

/**
 * Algılanan gövde duruşunu rigin açılarına / köklere çevirir.
 */
object PoseMapper {

    const val MIN_SCORE = 0.3f

    /**
     * The ten captured angles map onto the group's first ten bones, so smaller rigs are rejected.
     */
    fun supports(g: RigGroup) = g.kind == "humanoid" && g.count >= 10

    /** Karedeki noktaları (yeterli skorlu olanları) konumlara çevirip duruşu açılara çevirir.
     *  [mirror] açıkken x, kare genişliğine göre yansıtılır. */
    fun capture(k: Keypoints, mirror: Boolean): BodyCapture? {
        val pts = HashMap<Int, Offset>()
        for (i in 0 until 17) {
            // Points under MIN_SCORE are dropped, so later lookups see null rather than a weak
            // position.
            if (k.score[i] < MIN_SCORE) continue
            // Mirroring flips x within the frame width, for example w=640, x=100 gives 540.
            val x = if (mirror) k.w - k.x[i] else k.x[i]
            pts[i] = Offset(x, k.y[i])
        }
        return capture(pts)
    }

    /** Karedeki duruşu açılara çevirir. */
    fun capture(pts: Map<Int, Offset>): BodyCapture? {
        val lsh = pts[5]; val rsh = pts[6]
        val lhp = pts[11]; val rhp = pts[12]
        if (lsh == null || rsh == null || lhp == null || rhp == null) return null

        val shm = (lsh + rsh) / 2f
        val hpm = (lhp + rhp) / 2f
        val torso = (shm - hpm).getDistance()
        // Also keeps first.torso at least 10 when toPose divides by it.
        if (torso < 10f) return null

        fun deg(a: Offset?, b: Offset?): Float {
            // NaN marks an undetected segment; toPose then keeps the bone's previous angle.
            if (a == null || b == null) return Float.NaN
            return Math.toDegrees(atan2((b.y - a.y).toDouble(), (b.x - a.x).toDouble())).toFloat()
        }

        // "A" tarafı: ekranda solda kalan omuz / kalça
        val leftArmIsL = lsh.x < rsh.x
        // A and B are chosen by screen x, not by anatomical side, so a mirrored frame does not
        // swap limbs.
        val (sA, eA, wA) = if (leftArmIsL) Triple(lsh, pts[7], pts[9]) else Triple(rsh, pts[8], pts[10])
        val (sB, eB, wB) = if (leftArmIsL) Triple(rsh, pts[8], pts[10]) else Triple(lsh, pts[7], pts[9])

        val leftLegIsL = lhp.x < rhp.x
        val (hA, kA, aA) = if (leftLegIsL) Triple(lhp, pts[13], pts[15]) else Triple(rhp, pts[14], pts[16])
        val (hB, kB, aB) = if (leftLegIsL) Triple(rhp, pts[14], pts[16]) else Triple(lhp, pts[13], pts[15])

        // Baş noktası: iki kulağın ortası, yoksa burun
        val le = pts[3]; val re = pts[4]
        val headTop = if (le != null && re != null) (le + re) / 2f else pts[0]

        // 10 açı: gövde, baş, kolA1, kolA2, kolB1, kolB2, bacakA1, bacakA2, bacakB1, bacakB2
        val ang = floatArrayOf(
            deg(hpm, shm), deg(shm, headTop),
            deg(sA, eA), deg(eA, wA),
            deg(sB, eB), deg(eB, wB),
            deg(hA, kA), deg(kA, aA),
            deg(hB, kB), deg(kB, aB)
        )
        return BodyCapture(ang, hpm.x, hpm.y, torso, pts)
    }

    /** Açıyı -180..180 aralığına sarar. */
    fun wrap(d: Float): Float {
        var v = d
        // NaN passes through, since both comparisons fail. 370 gives 10.
        while (v > 180f) v -= 360f
        while (v < -180f) v += 360f
        return v
    }

    /** Duruşu rigin açılarına çevirir. [first] başlangıç anı (pozisyonun
     *  KAYMASI için), [prev] önceki kare (yumuşatma için). */
    fun toPose(
        p: Project,
        g: RigGroup,
        c: BodyCapture,
        first: BodyCapture,
        prev: Pose?,
        smooth: Float = 0.45f
    ): Pose {
        val bones = p.rig.bones
        val n = minOf(g.count, c.ang.size)
        // Yerel açı = dünya açısı farkları → önce dünya delta'yı buluyoruz.
        val delta = FloatArray(n) { i ->
            val b = bones[g.start + i]
            val rest = Math.toDegrees(
                atan2((b.ty - b.hy).toDouble(), (b.tx - b.hx).toDouble())
            ).toFloat()
            if (c.ang[i].isNaN()) Float.NaN else wrap(c.ang[i] - rest)
        }

        val out = Pose()
        for (i in 0 until n) {
            val abs = g.start + i
            val bone = bones[abs]
            // A parent outside the group means the world delta is used as the local angle.
            val par = bone.parent - g.start
            var cand = when {
                delta[i].isNaN() -> Float.NaN
                par in 0 until n ->
                    if (delta[par].isNaN()) Float.NaN else wrap(delta[i] - delta[par])
                else -> delta[i]
            }
            val ang = prev?.angles?.get(abs)
            // Algılanmayan kemik önceki açısını (yoksa 0) korur.
            if (cand.isNaN()) {
                cand = ang ?: 0f
            } else if (ang != null) {
                // Wrapping the difference takes the short way: 170 to -170 moves +20, times 0.45
                // gives 179.
                cand = ang + wrap(cand - ang) * smooth
            }
            // Limits are applied after smoothing, so the stored angle is always in range.
            if (bone.limited) {
                cand = cand.coerceIn(bone.min, bone.max)
            }
            out.angles[abs] = cand
        }
        // Köke kayma: kalçanın ilk kareye göre kayması, algılanan gövde boyu
        // ile grubun ilk kemiğinin boyu oranında ölçeklenir.
        val b0 = bones[g.start]
        val gLen = kotlin.math.hypot(
            (b0.tx - b0.hx).toDouble(), (b0.ty - b0.hy).toDouble()
        ).toFloat()
        // Example: bone 80, torso 160 gives scale 0.5, so a 40 px hip shift moves the root 20.
        val scale = gLen / first.torso
        var ox = (c.hipX - first.hipX) * scale
        var oy = (c.hipY - first.hipY) * scale
        prev?.offsetOf(g.root)?.let { f ->
            ox = f[0] + (ox - f[0]) * smooth
            oy = f[1] + (oy - f[1]) * smooth
        }
        // Kayma tuval boyutunun %45'iyle sınırlı.
        out.setOffset(
            g.root,
            ox.coerceIn(-p.width * 0.45f, p.width * 0.45f),
            oy.coerceIn(-p.height * 0.45f, p.height * 0.45f)
        )
        return out
    }
}

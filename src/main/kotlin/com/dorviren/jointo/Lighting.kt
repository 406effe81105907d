package com.dorviren.jointo

import com.dorviren.jointo.gfx.Matrix
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.GradientStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Path
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Işık ve atmosfer: göz kırpma, solunum, temas gölgesi, mood tonu,
 * ışık havuzları ve vinyet.
 *
 * Hepsi saf matematik + Skia gradyanı.
 */
object Lighting {

    private val style = GradientStyle(FilterTileMode.CLAMP, true, null)

    /* ───────── Göz kırpma takvimi ───────── */
    const val BLINK_PERIOD = 4.0   // sn bloğu
    const val BLINK_PHASE = 1.37   // her göz için dönem içi kayma

    /** Zamanlanmış göz kapanma ölçeği (0–1); 1 = açık, <1 = kırpıyor.
     *  Tohum g → her gözün takvimi farklı çakışır. */
    fun blink(p: Project, g: Int, t: Float): Float {
        // A negative seed has no blink schedule, so the eye always stays open.
        if (!p.idleBlink || g < 0) return 1f
        // Each seed shifts time by its own multiple of 1.37 s, so eyes with different seeds fall
        // into different 4 s blocks and don't blink together.
        val tt = t + g * BLINK_PHASE
        val blk = floor(tt / BLINK_PERIOD).toInt()
        // The block number and seed are hashed. Int multiplication may overflow and wrap, and the
        // mask clears the sign bit, so h % 1000 stays in 0..999.
        val h = ((blk * 73856093) xor (g * 19349663)) and 0x7fffffff
        val frac = (h % 1000) / 1000.0
        // Within its block, a blink starts between 0.6 s and about 2.8 s (0.6 + 0.999 * 2.2).
        val blinkAt = blk * BLINK_PERIOD + 0.6 + frac * 2.2
        // Lasts 0.18 s or 1.5 frames, whichever is longer, so a blink spans at least one frame. At
        // 12 fps that is 0.18 s, and at 4 fps 0.375 s. The fps is floored at 1 to avoid dividing
        // by zero.
        val dur = max(0.18, 1.5 / p.fps.coerceAtLeast(1))
        val u = (tt - blinkAt) / dur
        if (u < 0 || u >= 1) return 1f
        // This is 1 at both ends of the blink and 0.08 at its middle (u = 0.5).
        return (1.0 - 0.92 * sin(Math.PI * u)).toFloat()
    }

    /** Bir element göz mü? (kapanan bölge) */
    fun isEye(e: Element): Boolean = when (e) {
        is ImageEl -> e.role == "eyes" || e.path.startsWith("res:char_eyes_")
        is Part -> e.role == "eyes"
        else -> false
    }

    /* ───────── Solunum ───────── */
    /**
     * Boşta solunum: her kuklanın kökü hafifçe döner ve yukarı-aşağı kayar,
     * iki kemikten uzun gruplarda ikinci kemik ters yönde döner.
     * Orijinal poz bozulmaz; kopyası döndürülür.
     */
    fun breathe(p: Project, pose: Pose, t: Float): Pose {
        if (!p.idleBreath) return pose
        val groups = p.rig.puppets
        if (groups.isEmpty()) return pose
        // One breath lasts 3.5 s.
        val s = sin(2 * Math.PI * t / 3.5).toFloat()
        val q = pose.copyPose()
        for (g in groups) {
            val root = g.root
            // Groups whose root index is out of range are skipped.
            if (root !in p.rig.bones.indices) continue
            q.angles[root] = (q.angles[root] ?: 0f) + 1.2f * s
            if (g.count > 1) q.angles[root + 1] = (q.angles[root + 1] ?: 0f) - 0.8f * s
            val o = q.offsetOf(root)
            q.setOffset(root, o[0], o[1] + 2f * s)    // yukarı-aşağı
        }
        return q
    }

    /* ───────── Temas gölgesi ───────── */
    /** Gruptaki kemiklerin baş/kuyruk uçları; `mats` null ise dinlenme
     *  konumları, değilse dünya konumları. */
    private fun endpoints(rig: Rig, g: RigGroup, mats: Array<Matrix>?): List<FloatArray> {
        val out = ArrayList<FloatArray>()
        // Clamped to the bone count so a group running past the last bone can't index out of
        // range.
        for (idx in g.start until min(rig.bones.size, g.start + g.count)) {
            val b = rig.bones[idx]
            if (mats == null) {
                out += floatArrayOf(b.hx, b.hy)       // dinlenme konumu
                out += floatArrayOf(b.tx, b.ty)
            } else {
                out += RigMath.headWorld(rig, mats, idx)
                out += RigMath.tailWorld(rig, mats, idx)
            }
        }
        return out
    }

    /** Bu karede görünür katmanlardaki elementlerin bağlı olduğu kukla
     *  gruplarının indeksleri. */
    private fun visiblePuppets(p: Project, f: Frame): Set<Int> {
        val groups = p.rig.puppets
        val out = HashSet<Int>()
        for ((li, layer) in p.layers.withIndex()) {
            // Hidden or nearly transparent layers don't make a puppet visible.
            if (!layer.visible || layer.opacity <= 0.003f) continue
            val els = f.layers.getOrNull(li) ?: continue
            for (e in els) {
                val b = e.bone
                if (b < 0) continue
                // A bone belongs to the first group whose range [start, start + count) contains
                // it.
                val gi = groups.indexOfFirst { b >= it.start && b < it.start + it.count }
                if (gi >= 0) out.add(gi)
            }
            // Once every group is found, no further layers need scanning.
            if (out.size == groups.size) break    // hepsi zaten bulundu
        }
        return out
    }

    /**
     * Ayakların dibine yumuşak elips gölge; kukla yerden yükseldikçe gölge
     * daralır ve solar. `frame` verilirse yalnız o karede görünür kuklalara
     * çizilir.
     */
    fun drawShadows(c: Canvas, p: Project, pose: Pose, frame: Frame? = null) {
        if (!p.scene.shadows) return
        val rig = p.rig
        val groups = rig.puppets
        if (groups.isEmpty()) return
        val mats = RigMath.matrices(rig, pose)
        // Null means no frame was given, and every puppet gets a shadow.
        val shown = frame?.let { visiblePuppets(p, it) }
        val paint = Paint().apply { isAntiAlias = true }
        for ((gi, g) in groups.withIndex()) {
            if (shown != null && gi !in shown) continue
            val rest = endpoints(rig, g, null)
            if (rest.isEmpty()) continue
            // Y grows downward, so the largest rest y is the ground line and the y span is the
            // rest height.
            val ground = rest.maxOf { it[1] }
            val gh = ground - rest.minOf { it[1] }
            val gwRest = rest.maxOf { it[0] } - rest.minOf { it[0] }
            val now = endpoints(rig, g, mats)
            val low = now.maxOf { it[1] }                          // en çok aşağı = ayak tabanı
            val feet = now.sortedByDescending { it[1] }.take(2)   // en alttaki iki uç
            val cx = feet.map { it[0] }.average().toFloat()
            val h = max(0f, ground - low)                          // yerden yükseklik
            // Floored at 1 to avoid dividing by zero. k reaches 1 once the puppet is lifted 60% of
            // its rest height.
            val hmax = max(1f, gh * 0.6f)
            val k = min(1f, h / hmax)                              // 0 yerde → 1 yüksekte
            // For example, a rest width of 100 at k = 0.5 gives 100 * 0.55 * 0.75 = 41.25.
            val gw = gwRest * 0.55f * (1f - 0.5f * k)              // havada dar
            val ghh = gw * 0.16f                                    // gölge yüksekliği
            // Alpha falls to 0 at k = 1, so a fully lifted puppet is skipped by the next check.
            val a = 0.22f * (1f - k)
            if (a <= 0.003f || gw <= 1f) continue
            val cy = ground + 4f                                   // ayakların hemen dibi
            c.save()
            c.translate(cx, cy)
            // The circle of radius gw/2 becomes an ellipse gw wide and 0.16 * gw tall. The
            // gradient is squashed with it because it is drawn in the same transformed space.
            c.scale(1f, ghh / gw)                                  // daireyi dikeyde ezerek elips yap
            paint.shader = Shader.makeRadialGradient(
                0f, 0f, gw / 2f, intArrayOf(argb(a, 0), argb(a * 0.75f, 0), argb(0f, 0)),
                floatArrayOf(0f, 0.5f, 1f), style
            )
            c.drawCircle(0f, 0f, gw / 2f, paint)
            c.restore()
        }
        paint.close()
    }

    /**
     * Alpha is clamped to 0..1 and scaled to 0..255, and any alpha byte in rgb is dropped.
     */
    private fun argb(a: Float, rgb: Int): Int =
        ((a.coerceIn(0f, 1f) * 255).toInt() shl 24) or (rgb and 0x00ffffff)

    /* ───────── Zaman ışıklandırma ───────── */
    /** Mood + yoğunluk → tam ekran MULTIPLY tint. */
    fun drawMood(c: Canvas, p: Project) {
        val m = Mood.of(p.scene.mood)
        if (m == Mood.NONE) return
        val a = (m.k * p.scene.strength).coerceIn(0f, 1f)
        if (a <= 0f) return
        val paint = Paint().apply {
            color = argb(a, m.color)
            blendMode = BlendMode.MULTIPLY
        }
        c.drawRect(Rect.makeWH(p.width.toFloat(), p.height.toFloat()), paint)
        paint.close()
    }

    /** Aktif ışık havuzları — SCREEN karışımlı radyal gradyan; spot ışıklar
     *  koniye kırpılır. */
    fun drawLights(c: Canvas, p: Project, t: Float) {
        val lights = p.scene.lights
        if (lights.isEmpty()) return
        val w = p.width.toFloat(); val h = p.height.toFloat()
        val paint = Paint().apply { isAntiAlias = true; blendMode = BlendMode.SCREEN }
        for (l in lights) {
            // Both ends of the time window are inclusive.
            if (t < l.start || t > l.end) continue
            val cx = l.x * w; val cy = l.y * h
            // The radius is a fraction of the larger canvas side.
            val r = l.r * max(w, h)
            if (r <= 0.5f) continue
            val inten = l.intensity.coerceAtLeast(0f)
            // Renk şiddetle (en çok 1) ölçeklenir; şiddet opaklığa da yansır.
            val k = min(1f, inten)
            val col = l.color
            val rr = ((col shr 16 and 0xff) * k).toInt().coerceIn(0, 255)
            val gg = ((col shr 8 and 0xff) * k).toInt().coerceIn(0, 255)
            val bb = ((col and 0xff) * k).toInt().coerceIn(0, 255)
            // For example, intensity 0.5 halves the color and gives alpha 0.45. From about 1.11
            // upward, alpha stays at 1.
            val a0 = (0.9f * inten).coerceIn(0f, 1f)
            val inner = argb(a0, (rr shl 16) or (gg shl 8) or bb)
            paint.shader = Shader.makeRadialGradient(
                cx, cy, r, intArrayOf(inner, inner and 0x00ffffff), null, style
            )
            c.save()
            if (l.spot) {
                val conePath = Path()
                conePath.moveTo(cx, cy)
                // The center plus an arc from angle - cone/2 sweeping cone degrees, closed, forms
                // a pie wedge.
                conePath.arcTo(
                    Rect.makeLTRB(cx - r, cy - r, cx + r, cy + r),
                    l.angle - l.cone / 2f, l.cone, false
                )
                conePath.closePath()
                c.clipPath(conePath, true)
                conePath.close()
            }
            c.drawCircle(cx, cy, r, paint)
            c.restore()
        }
        paint.close()
    }

    /** Sinematik vinyet — köşe karartma. */
    fun drawVignette(c: Canvas, p: Project) {
        val v = p.scene.vignette
        if (v <= 0f) return
        val w = p.width.toFloat(); val h = p.height.toFloat()
        // Half the diagonal, so the gradient reaches the corners. It stays clear to 62% of that
        // radius and darkens to 0.55 * v at the corners.
        val r = kotlin.math.hypot(w.toDouble(), h.toDouble()).toFloat() / 2f
        val paint = Paint()
        paint.shader = Shader.makeRadialGradient(
            w / 2f, h / 2f, r,
            intArrayOf(0, 0, argb(0.55f * v, 0)),
            floatArrayOf(0f, 0.62f, 1f), style
        )
        c.drawRect(Rect.makeWH(w, h), paint)
        paint.close()
    }

    /** Açıdan (derece) birim yön vektörü. */
    fun dir(angleDeg: Float): FloatArray {
        val a = Math.toRadians(angleDeg.toDouble())
        return floatArrayOf(kotlin.math.cos(a).toFloat(), kotlin.math.sin(a).toFloat())
    }
}

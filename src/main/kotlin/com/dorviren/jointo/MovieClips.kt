package com.dorviren.jointo

import com.dorviren.jointo.gfx.Canvas
import org.json.JSONArray
import kotlin.math.min

/**
 * Alt projeler — mevcut projenin İÇİNE gömülen hareketli "sprite klip" kopyaları.
 * Sahne ile birlikte gider (linkli değil).
 */
object MovieClips {

    const val KEY = "mclips"

    /** Projenin yüklü alt-projeleri. */
    fun of(p: Project): List<MovieClip> = p.mclips

    /**
     * t anında bu kopyanın hangi karesi çizilecek? null = sahnede yok o an.
     */
    fun frameAt(c: MovieClip, t: Float): Int? {
        val sp = c.project() ?: return null
        if (sp.frames.isEmpty() || t < c.start) return null
        if (!c.end.isNaN() && t > c.end) return null
        // Clip length is at least one frame's duration, so the modulo below never divides by zero.
        // With fps 0 (coerced to 1) the minimum is 1 s, and at 24 fps it is 1/24 s.
        val len = sp.totalSeconds.coerceAtLeast(1f / sp.fps.coerceAtLeast(1))
        var lt = (t - c.start) * c.speed
        // A looping clip wraps around. A non-looping clip is held just below its length, so it
        // stays on its last frame.
        lt = if (c.loop) lt % len else lt.coerceAtMost(len - 0.0005f)
        return sp.frameAt(lt).coerceIn(0, sp.frames.size - 1)
    }

    /** Geçerli iç içe kopya çizim derinliği — sonsuz döngülere karşı. */
    private val depth = ThreadLocal.withInitial { 0 }

    /** Sahnede t anında görünen, istenen katmandaki (arka/ön) kopyaları çizer. */
    fun draw(c: Canvas, p: Project, t: Float, back: Boolean) {
        val list = p.mclips
        // The ThreadLocal counter limits nesting to two levels, so clips that contain each other
        // cannot recurse endlessly.
        if (list.isEmpty() || depth.get() >= 2) return
        depth.set(depth.get() + 1)
        try {
            for (mc in list) {
                if (mc.back != back) continue
                val sp = mc.project() ?: continue
                val fi = frameAt(mc, t) ?: continue
                val s = c.save()
                c.translate(mc.x, mc.y)
                if (mc.rot != 0f) c.rotate(mc.rot)
                c.scale(mc.scale, mc.scale)
                // Shifting by half the size centres the clip on (x, y), so rotation and scale
                // pivot around its middle.
                c.translate(-sp.width / 2f, -sp.height / 2f)
                // A nested clip is drawn with the default render options.
                Renderer.render(c, sp, fi, sp.width, sp.height, RenderOpts())
                // Restoring to the saved count stops this clip's transforms from affecting the
                // next clip.
                c.restoreToCount(s)
            }
        } finally {
            depth.set(depth.get() - 1)
        }
    }

    /**
     * Başka bir projeden (kaynak) bir kopya üret; hedef ekranda ortada başlar.
     * Kaynağın o anki hali JSON olarak gömülür.
     */
    fun create(target: Project, source: Project, at: Float): MovieClip {
        // The clip fills half of the tighter axis. For example, a 1080×1080 source on a 1080×1920
        // target gives min(1, 1.78) × 0.5 = 0.5.
        val fit = (min(target.width.toFloat() / source.width, target.height.toFloat() / source.height) * 0.5f)
            .coerceIn(0.05f, 4f)
        return MovieClip(
            id = MovieClip.newId(),
            name = source.name,
            Json.toJson(source),
            x = target.width / 2f, y = target.height / 2f,
            scale = fit,
            start = at,
        )
    }

    // ── Saf kalıcılık: MovieClip listesi ↔ JSON ───────────────────────────────

    fun read(a: JSONArray?): List<MovieClip> {
        val out = ArrayList<MovieClip>()
        a ?: return out
        for (i in 0 until a.length()) {
            // Entries that are not objects or do not parse are skipped silently.
            a.optJSONObject(i)?.let { MovieClip.fromJson(it)?.let(out::add) }
        }
        return out
    }

    fun write(list: List<MovieClip>): JSONArray {
        val a = JSONArray()
        for (x in list) a.put(x.toJson())
        return a
    }

    // Aday proje listesinin önbelleği — 15 sn geçerli.

    @Volatile private var cand: Pair<Long, List<Project>>? = null

    /** Eklemeye uygun projeler (kendi altında alt-projesi olmayanlar — iç içeliği önler). */
    fun candidates(exclude: String): List<Project> {
        val now = System.currentTimeMillis()
        // A failed read is also cached as an empty list for 15 s.
        val list = cand?.takeIf { now - it.first < 15_000 }?.second ?: run {
            val read = try { ProjectStore().list() } catch (_: Throwable) { emptyList() }
            cand = now to read
            read
        }
        return list
            .filter { it.id != exclude && it.frames.isNotEmpty() && it.mclips.isEmpty() }
            .sortedByDescending { it.updatedAt }
            .take(15)
    }
}

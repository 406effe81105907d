/*
 * Builds ARGB color palettes from four sources: a fixed table of five-color presets, pixels
 * sampled from a bitmap, HSV hue rotations of one base color, and the colors used by a project's
 * elements. Image extraction flows from extract, which samples pixels into RGB triples, to
 * extractPoints, which seeds clusters with k-means++, refines them with Lloyd steps and returns
 * the cluster means. The image and project paths both drop colors that are close to a color
 * already kept, using near, and order what remains by how often it occurs.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Color
import java.util.Random

/**
 * Color tools: curated preset palettes, image-based palette extraction, and
 * color-harmony suggestions. Palettes are plain ARGB color lists.
 */
object Palettes {
    // Adlar Türkçe (ekranda tercüme edilir); presets/presetKeys aynı sıralı liste.
    private val presetsRaw: List<Pair<String, List<Long>>> = listOf(
        "Keçe bahçe" to listOf(0x7FB069L, 0xE6AA68L, 0xCA3C25L, 0xF4E9CDL, 0x3E5641L),
        "Keçe deniz" to listOf(0x2E86ABL, 0x7FC8F8L, 0xF6F4D2L, 0xF29E4CL, 0x1B4965L),
        "Keçe şeker" to listOf(0xF7A6C1L, 0xB9A3E3L, 0xFFE38AL, 0x8ED1C6L, 0xFFFFFFL),
        "Keçe orman" to listOf(0x4F6D3AL, 0x8C6A43L, 0xD9B26FL, 0xA7C4A0L, 0x2F3B2AL),
        "Kraft kâğıt" to listOf(0xC8A27CL, 0x8B5E3CL, 0xF3E6D3L, 0x3D2B1FL, 0xE07A5FL),
        "Kâğıt kesik" to listOf(0xEF476FL, 0xFFD166L, 0x06D6A0L, 0x118AB2L, 0x073B4CL),
        "Gün batımı" to listOf(0xFF7B54L, 0xFFB26BL, 0xFFD56FL, 0x939B62L, 0x5B4B8AL),
        "Okyanus" to listOf(0x03045EL, 0x0077B6L, 0x00B4D8L, 0x90E0EFL, 0xCAF0F8L),
        "Pastel rüya" to listOf(0xCDB4DBL, 0xFFC8DDL, 0xFFAFCCL, 0xBDE0FEL, 0xA2D2FFL),
        "Sonbahar" to listOf(0x780116L, 0xC32F27L, 0xD8572AL, 0xDB7C26L, 0xF7B538L),
        "Nane" to listOf(0x2D6A4FL, 0x40916CL, 0x74C69DL, 0xB7E4C7L, 0xD8F3DCL),
        "Lavanta" to listOf(0x5A189AL, 0x7B2CBFL, 0x9D4EDDL, 0xC77DFFL, 0xE0AAFFL),
        "Kahve dükkânı" to listOf(0x3E2723L, 0x6D4C41L, 0xA1887FL, 0xD7CCC8L, 0xFFAB40L),
        "Retro" to listOf(0x264653L, 0x2A9D8FL, 0xE9C46AL, 0xF4A261L, 0xE76F51L),
        "Neon gece" to listOf(0x0D0221L, 0x261447L, 0xFF2A6DL, 0x05D9E8L, 0xD1F7FFL),
        "Toprak" to listOf(0x582F0EL, 0x7F4F24L, 0x936639L, 0xA68A64L, 0xB6AD90L),
        "Kurumsal mavi" to listOf(0x0B2545L, 0x13315CL, 0x134074L, 0x8DA9C4L, 0xEEF4EDL),
        "Çocuk odası" to listOf(0xFF595EL, 0xFFCA3AL, 0x8AC926L, 0x1982C4L, 0x6A4C93L),
        "Kış" to listOf(0x22223BL, 0x4A4E69L, 0x9A8C98L, 0xC9ADA7L, 0xF2E9E4L),
        "Bahar" to listOf(0xF4F1BBL, 0x9BC1BCL, 0x5CA4A9L, 0xE6EBE0L, 0xED6A5AL),
        "Siyah beyaz" to listOf(0x000000L, 0x404040L, 0x808080L, 0xC0C0C0L, 0xFFFFFFL),
        "Jointo" to listOf(0x6C4DF5L, 0xED5AA8L, 0x2EC4B6L, 0xFFB547L, 0x1F1B2EL)
    )

    // RGB -> opaque ARGB
    private fun c(hex: Long): Int = (hex or 0xFF000000L).toInt()

    /** Curated harmonious presets (ARGB), names translated. */
    val presets: List<NamedPalette>
        get() = presetsRaw.map { (n, l) -> NamedPalette(tr(n), l.map { c(it) }) }

    /**
     * Holds the raw preset names before tr is applied, in the same order as presets, so index i in
     * both lists refers to the same palette.
     */
    internal val presetKeys: List<String>
        get() = presetsRaw.map { it.first }

    /** Extract a palette from an image: sample pixels, k-means cluster, drop near-duplicates (sorted by usage). */
    fun extract(b: Bitmap, k: Int = 6): List<Int> {
        // Sampling stride on both axes: a 960x480 image gives 960/96 = 10, so about 96x48 pixels
        // are read. When the longer side is under 192, the stride is 1 and every pixel is read.
        val step = maxOf(1, maxOf(b.width, b.height) / 96)
        val px = IntArray(b.width * b.height)
        // Copies the whole bitmap row by row, with a stride of one width, so pixel (x, y) is at y
        // * width + x.
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        val pts = ArrayList<IntArray>()
        var y = 0
        while (y < b.height) { var x = 0
            // Skips pixels whose alpha is below 128 and unpacks the rest into {r, g, b} triples in
            // the range 0..255.
            while (x < b.width) { val c = px[y * b.width + x]; if ((c ushr 24) >= 128) pts.add(intArrayOf((c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)); x += step }; y += step }
        return extractPoints(pts, k)
    }

    /**
     * Expects {r, g, b} triples and returns at most min(k, pts.size) opaque colors, fewer if
     * clusters end up empty, collapse together or are near duplicates; empty input gives an empty
     * list.
     */
    fun extractPoints(pts: List<IntArray>, k: Int): List<Int> {
        if (pts.isEmpty()) return emptyList()
        val kk = minOf(k, pts.size)
        // The seed is fixed, so the same points and k always give the same palette.
        val rnd = Random(0x4A6F696EL)
        // k-means++ seeding
        val cent = ArrayList<FloatArray>()
        // Picks the first centroid uniformly at random from the points.
        val first = pts[rnd.nextInt(pts.size)]; cent.add(floatArrayOf(first[0].toFloat(), first[1].toFloat(), first[2].toFloat()))
        val d = DoubleArray(pts.size)
        while (cent.size < kk) {
            var sum = 0.0
            // Each point's weight is its weighted squared distance to its nearest centroid, so
            // far-off points are more likely to seed the next cluster.
            for (i in pts.indices) { d[i] = cent.minOf { dist(pts[i], it) }; sum += d[i] }
            // A zero total means every point sits on an existing centroid, so seeding stops early
            // with fewer than kk centroids.
            if (sum <= 0.0) break
            var r = rnd.nextDouble() * sum; var pick = pts.size - 1
            // The pick defaults to the last point in case rounding leaves r just above zero after
            // the loop.
            for (i in pts.indices) { r -= d[i]; if (r <= 0.0) { pick = i; break } }
            val p = pts[pick]; cent.add(floatArrayOf(p[0].toFloat(), p[1].toFloat(), p[2].toFloat()))
        }
        // Lloyd iterations
        val assign = IntArray(pts.size)
        // Runs a fixed twelve rounds of assign-then-average, with no convergence test.
        repeat(12) {
            for (i in pts.indices) { var best = 0; var bd = Double.MAX_VALUE
                for (j in cent.indices) { val v = dist(pts[i], cent[j]); if (v < bd) { bd = v; best = j } }; assign[i] = best }
            val sums = Array(cent.size) { DoubleArray(4) }
            for (i in pts.indices) { val s = sums[assign[i]]; s[0] += pts[i][0]; s[1] += pts[i][1]; s[2] += pts[i][2]; s[3] += 1.0 }
            // A cluster that received no points keeps its previous centroid.
            for (j in cent.indices) if (sums[j][3] > 0) cent[j] = floatArrayOf((sums[j][0] / sums[j][3]).toFloat(), (sums[j][1] / sums[j][3]).toFloat(), (sums[j][2] / sums[j][3]).toFloat())
        }
        // order by cluster size desc (then index), drop near-duplicates
        val counts = IntArray(cent.size); assign.forEach { counts[it]++ }
        // Drops empty clusters and sorts the rest by size, largest first; equal sizes keep their
        // centroid index order.
        val order = cent.indices.filter { counts[it] > 0 }.sortedWith(compareByDescending<Int> { counts[it] }.thenBy { it })
        val out = ArrayList<Int>()
        for (j in order) {
            // Truncates each mean to an int and clamps it to 0..255.
            val c = Color.rgb(cent[j][0].toInt().coerceIn(0, 255), cent[j][1].toInt().coerceIn(0, 255), cent[j][2].toInt().coerceIn(0, 255))
            // Because larger clusters come first, a near duplicate always gives way to the
            // more-used color.
            if (out.none { near(it, c, 18) }) out.add(c)
        }
        return out
    }

    /**
     * Weights the channel differences 2, 4 and 3, so a difference of 10 in green scores 400,
     * against 200 in red and 300 in blue.
     */
    private fun dist(p: IntArray, c: FloatArray): Double {
        // perceptual-ish (weighted rgb)
        val r = p[0] - c[0]; val g = p[1] - c[1]; val b = p[2] - c[2]; return 2.0 * r * r + 4.0 * g * g + 3.0 * b * b
    }

    private fun dist(p: IntArray, q: IntArray): Double = dist(p, floatArrayOf(q[0].toFloat(), q[1].toFloat(), q[2].toFloat()))

    /**
     * Matches only if all three channel differences are within tol: with tol 18, (100,100,100) and
     * (118,90,100) match, but (119,90,100) does not.
     */
    fun near(a: Int, b: Int, tol: Int): Boolean =
        Math.abs(Color.red(a) - Color.red(b)) <= tol && Math.abs(Color.green(a) - Color.green(b)) <= tol && Math.abs(Color.blue(a) - Color.blue(b)) <= tol

    /** Harmonies derived from a base color (HSV hue rotation) — includes the base itself first. */
    fun harmony(base: Int, h: Harmony): List<Int> {
        val hsv = FloatArray(3); Color.colorToHSV(base, hsv)
        val s = hsv[1]; val v = hsv[2]
        // Rotates the hue and wraps it into 0..360. Kotlin's % keeps the sign, so a hue of 30
        // rotated by -60 gives -30, and adding 360 then taking % 360 yields 330; 300 + 120 gives
        // 60.
        fun hue(dh: Float, s2: Float = s, v2: Float = v): Int { val h2 = (hsv[0] + dh) % 360f; return Color.HSVToColor(floatArrayOf(((h2 + 360f) % 360f), s2.coerceIn(0f, 1f), v2.coerceIn(0f, 1f))) }
        // Every harmony yields five colors with base first; the others vary hue, saturation scaled
        // down, or value raised (capped at 1) or lowered.
        val out = when (h) {
            Harmony.COMPLEMENTARY -> listOf(base, hue(0f, s * 0.6f, (v + 0.2f).coerceAtMost(1f)), hue(180f), hue(180f, s * 0.6f, (v + 0.2f).coerceAtMost(1f)), hue(0f, s, v * 0.55f))
            Harmony.ANALOGOUS -> listOf(base, hue(-30f), hue(30f), hue(-60f, s * 0.8f), hue(60f, s * 0.8f))
            Harmony.TRIADIC -> listOf(base, hue(120f), hue(240f), hue(120f, s * 0.5f, (v + 0.15f).coerceAtMost(1f)), hue(240f, s * 0.5f, (v + 0.15f).coerceAtMost(1f)))
            Harmony.SPLIT -> listOf(base, hue(150f), hue(210f), hue(0f, s * 0.45f, (v + 0.25f).coerceAtMost(1f)), hue(0f, s, v * 0.5f))
            Harmony.MONO -> listOf(base, hue(0f, s * 0.35f, (v + 0.30f).coerceAtMost(1f)), hue(0f, s * 0.65f, (v + 0.15f).coerceAtMost(1f)), hue(0f, s, v * 0.7f), hue(0f, s, v * 0.4f))
        }
        // Forces full alpha on every entry, including base.
        return out.map { 0xFF000000.toInt() or it }
    }

    /** Colors already used in the document (top frequencies), usable as a "theme". */
    fun documentColors(p: Project?, max: Int = 16): List<Int> {
        if (p == null) return emptyList()
        val n = LinkedHashMap<Int, Int>()
        // Skips colors with alpha below 16 and counts the rest as opaque, so the same RGB at
        // different alphas shares one count.
        fun add(c: Int) { if ((c ushr 24) < 16) return; val o = c or 0xFF000000.toInt(); n[o] = (n[o] ?: 0) + 1 }
        add(p.bgColor)
        val seen = HashSet<String>()
        // Keys on id plus class name, so an element repeated across frames or layers is counted
        // once; counts therefore reflect distinct elements, not occurrences.
        for (f in p.frames) for (l in f.layers) for (e in l) { if (!seen.add(e.id + ":" + e.javaClass.simpleName)) continue
            // The stroke color counts only when its width is positive. Eraser strokes, a bubble of
            // NONE and a zero tint add nothing.
            when (e) { is Part -> { add(e.fill); if (e.strokeW > 0f) add(e.stroke) }
                is Stroke -> if (!e.eraser) add(e.color)
                is Fill -> add(e.color)
                is TextEl -> { add(e.color); if (e.bubble != Bubble.NONE) add(e.bubbleColor) }
                is ImageEl -> if (e.tint != 0) add(e.tint) } }
        // en sık kullanılanlar önce, birbirine yakın tonlar elenir
        val out = ArrayList<Int>()
        // The sort is stable, so among equal counts, first-seen colors win, starting with bgColor.
        // A color within 6 per channel of one already kept is dropped however often it is used.
        for (c in n.entries.sortedByDescending { it.value }.map { it.key }) if (out.none { near(it, c, 6) }) out.add(c)
        // The max cap is applied after near-duplicate removal.
        return out.take(max)
    }
}

/*
 * Audits a Project for accessibility problems and applies one-tap fixes to them. run calls each
 * checker in turn, and every checker appends A11yFinding entries to one shared list, which is then
 * sorted into the report. Text contrast and size, caption gaps for clips, missing alt text, chart
 * colours under colour-blind simulation, luminance flashes, and camera or element shake are each
 * checked separately. A finding records the frame, layer, element or effect id, background colour
 * and suggestion found during the check. applyFix later reads those fields to change the project,
 * so a finding should be applied to the project it was produced from.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import kotlin.math.cbrt
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Erişilebilirlik denetimi: kontrast, yazı boyutu, altyazı boşluğu,
 * alternatif metin, çizelge renklerinin renk körlüğünde ayırt edilmesi,
 * parlama ve sarsıntı denetlenir; her bulgu için tek dokunuşluk
 * düzeltme sunulur (applyFix).
 */
object A11yCheck {

    /** Büyük metin eşiği (1080p referansında px): normal / koyu. */
    const val LARGE_PX = 24f
    /**
     * Bold text counts as large from this smaller reference size.
     */
    const val LARGE_BOLD_PX = 18.66f

    /** "Çok küçük yazı" eşikleri (1080p referansında px). */
    const val SMALL_PX = 22f
    /**
     * Text below this reference size is reported as an error; text between this and SMALL_PX is
     * reported as a warning.
     */
    const val TINY_PX = 16f

    /** Boyut düzeltmesinin hedefi (1080p referansında px). */
    const val FIX_PX = 30f
    /** Kamera sarsıntısı eşikleri: kısa kenara oranla genlik ve frekans (Hz). */
    const val SHAKE_AMP = 0.01f
    /**
     * A shake effect is flagged only when its amplitude ratio and its frequency both exceed these
     * limits.
     */
    const val SHAKE_HZ = 3f

    /** Boyutu 1080p referansına ölçekler. */
    fun refPx(p: Project, sizePx: Float): Float =
        sizePx * 1080f / min(p.width, p.height).coerceAtLeast(1)

    /**
     * Example: in a 720×1280 project, size 20 scales to 20·1080/720 = 30 reference px, which is at
     * least 24, so the text is large even when not bold.
     */
    fun isLarge(p: Project, e: TextEl): Boolean {
        val r = refPx(p, e.size)
        return r >= LARGE_PX || (e.bold && r >= LARGE_BOLD_PX)
    }

    /** Gereken kontrast oranı: AA'da büyük/normal metin 3:1/4.5:1,
     *  AAA'da 4.5:1/7:1. */
    fun required(p: Project, e: TextEl, aaa: Boolean): Double = when {
        // Large text gets the lower requirement in both AA and AAA.
        isLarge(p, e) -> if (aaa) 4.5 else 3.0
        else -> if (aaa) 7.0 else 4.5
    }

    /** Alternatif metin önerisi: grafikse verilerinden, değilse dosya adından. */
    fun altSuggestion(e: ImageEl): String {
        val s = e.chart
        if (s != null) {
            val d = s.data
            // Blank parts are dropped, so a chart without a title yields only the type label, with
            // no dangling separator.
            val head = listOf(s.type.label, s.title).filter { it.isNotBlank() }.joinToString(": ")
            // Only the first eight rows are described, and each row is its label followed by its
            // formatted values joined with " / ".
            val body = d.rows.take(8).joinToString(", ") { r ->
                r.label + " " + r.v.joinToString(" / ") { s.format(it) }
            }
            // The body is appended after a dash only if it is non-blank, and the whole text is
            // capped at 400 characters.
            return (head + if (body.isBlank()) "" else " — $body").take(400)
        }
        // Runs of dashes and underscores become spaces, and whole words of six or more lowercase
        // hex digits are removed.
        val name = File(e.path).nameWithoutExtension.replace(Regex("[-_]+"), " ")
            .replace(Regex("\\b[0-9a-f]{6,}\\b"), "").trim()
        // If nothing readable remains, a translated generic label is used.
        return if (name.isNotBlank()) name else tr("Görsel")
    }

    /**
     * Tam denetim. [maxScan] parlama taramasının kare üst sınırıdır;
     * [res] kontrastın ölçüldüğü çözünürlüktür (en kısa kenar, px).
     */
    fun run(p: Project, aaa: Boolean = false, maxScan: Int = 720, res: Int = 360): A11yReport {
        val out = ArrayList<A11yFinding>()
        // Returns the number of distinct text element ids examined, which the report stores.
        val sites = checkTexts(p, aaa, res, out)
        checkCaptions(p, out)
        checkAlt(p, out)
        checkCharts(p, out)
        // Returns the number of luminance samples scanned and the highest flash rate found.
        val (flashScanned, peak) = checkFlash(p, maxScan, out)
        checkShake(p, out)
        // Önce önem derecesi, sonra tür ve kare sırası
        out.sortWith(compareBy({ it.sev.ordinal }, { it.kind.ordinal }, { it.frame }))
        // The report labels the level "AAA" or "AA" from the flag.
        return A11yReport(out, if (aaa) "AAA" else "AA", sites, flashScanned, peak)
    }

    // ── Kontrast ──

    private class Site(val fi: Int, val li: Int, val e: TextEl)

    /**
     * Copies are keyed by element id in first-seen order. Each id yields at most one contrast
     * finding and one size finding, placed at the copy with the worst contrast.
     */
    private fun checkTexts(p: Project, aaa: Boolean, res: Int, out: MutableList<A11yFinding>): Int {
        // Element kimliğine göre toplanır: aynı metnin karelerdeki kopyaları
        // tek bulgu olur, düzeltme tüm kopyalara yazılır (applyFix).
        val sites = LinkedHashMap<String, MutableList<Site>>()
        p.frames.forEachIndexed { fi, f ->
            f.layers.forEachIndexed { li, els ->
                if (p.layers.getOrNull(li)?.visible == false) return@forEachIndexed
                // Only non-blank text with a negative bone value is considered.
                for (e in els) if (e is TextEl && e.text.isNotBlank() && e.bone < 0) {
                    sites.getOrPut(e.id) { mutableListOf() }.add(Site(fi, li, e))
                }
            }
        }
        /**
         * Scale so the shortest side equals res. Example: 1920×1080 with res 360 gives k = 1/3 and
         * a 640×360 render, with each side at least 8 px.
         */
        val k = res / min(p.width, p.height).toFloat().coerceAtLeast(1f)
        val w = (p.width * k).toInt().coerceAtLeast(8)
        val h = (p.height * k).toInt().coerceAtLeast(8)
        for ((id, list) in sites) {
            // İlk ve ortadaki kopyada ölçülür; en kötü sonuç geçerlidir.
            val picks = listOf(list.first(), list[list.size / 2]).distinctBy { it.fi }
            var worst = Double.MAX_VALUE
            var at = picks[0]
            var bgAt = 0
            for (s in picks) {
                val e = s.e
                val bg = backgroundOf(p, s, w, h, k)
                // Alpha is forced opaque so the ratio uses the solid text colour.
                var r = A11yColor.contrast(e.color or 0xFF000000.toInt(), bg)
                // Yeterince kalın konturda metin kontura karşı da okunur.
                val ol = e.tfx?.outline
                // The outline counts only if its width is at least 5% of the font size, and then
                // the better of the two ratios is kept.
                if (ol != null && ol.w >= e.size * 0.05f)
                    r = maxOf(r, A11yColor.contrast(e.color, ol.c))
                // The lowest ratio, its site and its background are kept. The background is stored
                // in the finding as the colour applyFix must contrast against.
                if (r < worst) {
                    worst = r; at = s; bgAt = bg
                }
            }
            val e = at.e
            val need = required(p, e, aaa)
            // Newlines become spaces, and text longer than 32 characters is cut with an ellipsis.
            val label = "“" + e.text.replace('\n', ' ').take(32) + (if (e.text.length > 32) "…" else "") + "”"
            if (worst < need) {
                // The result is an error when the ratio falls more than 1.0 (large text) or 1.5
                // (normal text) below the requirement, or under 2:1. Example: normal AA needs 4.5,
                // so 2.9 is an error and 3.2 is a warning.
                val sev = if (worst < need - (if (isLarge(p, e)) 1.0 else 1.5) || worst < 2.0) A11ySev.ERROR
                else A11ySev.WARN
                out.add(
                    A11yFinding(
                        A11yKind.CONTRAST, sev,
                        trf("%s: kontrast %s, en az %s gerekli", label, ratioText(worst), ratioText(need)),
                        frame = at.fi, layer = at.li, elementId = id,
                        fix = A11yFixKind.CONTRAST, value = worst, bg = bgAt
                    )
                )
            }
            // The size check uses the copy chosen by the contrast loop.
            val px = refPx(p, e.size)
            if (px < SMALL_PX) {
                val sev = if (px < TINY_PX) A11ySev.ERROR else A11ySev.WARN
                out.add(
                    A11yFinding(
                        A11yKind.SMALL_TEXT, sev,
                        trf("%s: yazı çok küçük (1080p'de %d px)", label, Math.round(px)),
                        frame = at.fi, layer = at.li, elementId = id,
                        fix = A11yFixKind.SIZE, value = px.toDouble()
                    )
                )
            }
        }
        return sites.size
    }

    /**
     * Formats a ratio with one decimal, such as "4.5:1".
     */
    private fun ratioText(v: Double) = fmt("%.1f:1", v)

    /** Metnin oturduğu zemin rengi: bant ya da opak baloncuk varsa onun
     *  rengi, yoksa karenin metin kutusu altındaki piksellerin doğrusal
     *  uzaydaki ortalaması. */
    private fun backgroundOf(p: Project, s: Site, w: Int, h: Int, k: Float): Int {
        val e = s.e
        // A band wins outright; its colour is composited with over against -1, which as ARGB is
        // opaque white.
        e.tfx?.band?.let { return A11yColor.over(it.c, -1) }
        // A bubble counts as the background only when its alpha is above 200 of 255.
        if (e.bubble != Bubble.NONE && (e.bubbleColor ushr 24) > 200)
            return e.bubbleColor or 0xFF000000.toInt()
        // The frame is rendered with this text hidden, so its own glyphs do not enter the average.
        val b = Renderer.bitmap(
            p, s.fi, w, h,
            RenderOpts(hideText = e)
        )
        // The finally block recycles the bitmap even if sampling throws.
        try {
            val box = Bubbles.box(e, p)
            // Only the inner 92% of width and 80% of height of the text box is sampled, which
            // trims edges that may belong to other content.
            val bw = box[0] * 0.92f
            val bh = box[1] * 0.8f
            // Box edges are scaled to render pixels and clamped. x1 ≥ x0+1 and y1 ≥ y0+1 guarantee
            // at least one pixel, even for text off-screen.
            val x0 = ((e.x - bw / 2) * k).toInt().coerceIn(0, w - 1)
            val x1 = ((e.x + bw / 2) * k).toInt().coerceIn(x0 + 1, w)
            val y0 = ((e.y - bh / 2) * k).toInt().coerceIn(0, h - 1)
            val y1 = ((e.y + bh / 2) * k).toInt().coerceIn(y0 + 1, h)
            val px = IntArray((x1 - x0) * (y1 - y0))
            b.getPixels(px, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0)
            // Ortalama doğrusal uzayda alınır.
            var r = 0.0; var g = 0.0; var bl = 0.0
            for (c in px) {
                // Yarı saydam pikseller proje zemin rengi üzerine bindirilir.
                val o = A11yColor.over(c, p.bgColor or 0xFF000000.toInt())
                val l = A11yColor.linear(o)
                r += l[0]; g += l[1]; bl += l[2]
            }
            // The count is guarded against zero.
            val n = px.size.coerceAtLeast(1)
            // The per-channel linear means are converted back to sRGB and packed as an opaque
            // colour.
            return (0xFF000000.toInt()) or
                (A11yColor.linToSrgb(r / n) shl 16) or
                (A11yColor.linToSrgb(g / n) shl 8) or A11yColor.linToSrgb(bl / n)
        } finally {
            b.recycle()
        }
    }

    // ── Altyazı boşluğu: sesi olup hiç metni olmayan klipler ──

    private fun checkCaptions(p: Project, out: MutableList<A11yFinding>) {
        // Clips longer than 0.3 s are treated as voiced; shorter ones are ignored.
        val voiced = p.clips.filter { it.duration > 0.3f }
        if (voiced.isEmpty()) return
        for (c in voiced) {
            // Every frame from the clip's start to its end, inclusive, is searched.
            val f0 = p.frameAt(c.start)
            val f1 = p.frameAt(c.start + c.duration)
            // Any non-blank text on any layer counts, hidden layers included, and frame indices
            // past the end count as no text.
            val has = (f0..f1).any { fi ->
                p.frames.getOrNull(fi)?.layers?.any { l -> l.any { it is TextEl && it.text.isNotBlank() } } == true
            }
            // elementId carries the clip id, which the CAPTION fix looks up among p.clips.
            if (!has) out.add(
                A11yFinding(
                    A11yKind.CAPTIONS, A11ySev.WARN,
                    trf("Seslendirme “%s” (%s sn) sırasında ekranda yazı ya da altyazı yok",
                        c.name.take(30), fmt("%.1f", c.duration)),
                    frame = f0, elementId = c.id, fix = A11yFixKind.CAPTION
                )
            )
        }
    }

    // ── Alternatif metin ──

    private fun checkAlt(p: Project, out: MutableList<A11yFinding>) {
        val seen = HashSet<String>()
        p.frames.forEachIndexed { fi, f ->
            f.layers.forEachIndexed { li, els ->
                for (e in els) {
                    // Images with a non-negative bone or a non-empty role are skipped.
                    if (e !is ImageEl || e.bone >= 0 || e.role.isNotEmpty()) continue
                    // Each image id is reported once, at its first frame and layer.
                    if (!seen.add(e.id)) continue
                    // The alt suggestion is computed now and stored in the finding for applyFix.
                    if (e.alt.isBlank()) out.add(
                        A11yFinding(
                            A11yKind.ALT_TEXT, A11ySev.INFO,
                            trf("%s: alternatif metin yok",
                                e.chart?.type?.label ?: File(e.path).name.take(28)),
                            frame = fi, layer = li, elementId = e.id, fix = A11yFixKind.ALT,
                            suggestion = altSuggestion(e)
                        )
                    )
                }
            }
        }
    }

    // ── Çizelge renkleri renk körü dostu mu ──

    private fun checkCharts(p: Project, out: MutableList<A11yFinding>) {
        val seen = HashSet<String>()
        p.frames.forEachIndexed { fi, f ->
            f.layers.forEachIndexed { li, els ->
                for (e in els) {
                    // Only image elements carrying a chart are checked.
                    val s = (e as? ImageEl)?.chart ?: continue
                    if (!seen.add(e.id)) continue
                    // Ayırt edilmesi gereken renk sayısı çizelge türüne göre
                    val n = when {
                        // Radial charts colour each row, scatter charts colour one fewer than the
                        // series count, and other axis charts colour each series; any other type
                        // has no colours to compare.
                        s.type.radial -> s.data.rows.size
                        s.type == ChartType.SCATTER -> s.data.series.size - 1
                        s.type.axes -> s.data.series.size
                        else -> 0
                    }
                    // With fewer than two colours there is no pair to confuse.
                    if (n < 2) continue
                    var worst = Double.MAX_VALUE
                    var kind: ColorBlind? = null
                    // Each colour-blind simulation is applied to every pair of colours, and the
                    // smallest ΔE found, with the simulation that produced it, is kept.
                    for (cb in ColorBlind.entries) {
                        // Tüm renk körlüğü türlerinde en yakın renk çifti
                        for (i in 0 until n) for (j in i + 1 until n) {
                            val d = deltaE(cb.apply(s.color(i)), cb.apply(s.color(j)))
                            if (d < worst) {
                                worst = d; kind = cb
                            }
                        }
                    }
                    val cb = kind
                    // Pairs closer than ΔE 12 are reported, naming the simulation in which they
                    // are closest.
                    if (worst < 12.0 && cb != null) out.add(
                        A11yFinding(
                            A11yKind.COLORBLIND, A11ySev.WARN,
                            trf("Çizelge renklerinden ikisi %s görüşte birbirine çok yakın", cb.label),
                            frame = fi, layer = li, elementId = e.id, fix = A11yFixKind.PALETTE, value = worst
                        )
                    )
                }
            }
        }
    }

    /** CIE76 ΔE: iki rengin CIELAB uzayındaki uzaklığı. */
    fun deltaE(a: Int, b: Int): Double {
        // Both colours are converted with lab below, and the result is their Euclidean distance.
        val p = lab(a)
        val q = lab(b)
        return sqrt((p[0] - q[0]).pow(2) + (p[1] - q[1]).pow(2) + (p[2] - q[2]).pow(2))
    }

    // ── Parlama + sarsıntı ──

    /**
     * Parlama: her örnek karede dört çeyreğin ortalama luminansı ayrı bir
     * dizi. Örnek çözünürlüğü kısa kenarda 64 px. Animasyonsuz projede
     * aynı kare art arda gelirse yeniden çizilmez.
     */
    fun luminanceSeries(p: Project, maxScan: Int): Pair<Array<DoubleArray>, Float> {
        // Frame rate is clamped to 1–60 so sample times stay finite.
        val fps = p.fps.coerceIn(1, 60).toFloat()
        // The timeline gives a frame index for each output sample, and at most maxScan samples are
        // kept.
        val seq = Exporter.timeline(p).take(maxScan)
        // Scale so the shortest side is 64 px, with each side at least 8 px.
        val k = 64f / min(p.width, p.height).coerceAtLeast(1).toFloat()
        val w = (p.width * k).toInt().coerceAtLeast(8)
        val h = (p.height * k).toInt().coerceAtLeast(8)
        // One array per quadrant, with one entry per sample.
        val q = Array(4) { DoubleArray(seq.size) }
        val px = IntArray(w * h)
        // -1 matches no frame, so the first sample is always rendered.
        var last = -1
        // Efekt, element animasyonu ya da kamera takibi varsa aynı kare de
        // zamana göre değişebilir; o zaman her örnek yeniden çizilir.
        val animated = p.fx.isNotEmpty() || ElementAnim.any(p) || p.camFollow.isNotEmpty()
        val cache = DoubleArray(4)
        for ((n, fi) in seq.withIndex()) {
            // A repeated frame index reuses the cached quadrant means unless the project is
            // animated.
            if (fi != last || animated) {
                val b = Renderer.bitmap(
                    p, fi, w, h,
                    RenderOpts(audioTime = n / fps)
                )
                b.getPixels(px, 0, w, 0, 0, w, h)
                b.recycle()
                val acc = DoubleArray(4)
                val cnt = IntArray(4)
                for (y in 0 until h) for (x in 0 until w) {
                    // Bit 0 marks the right half and bit 1 the lower half of y. Example: w = 114
                    // puts x = 57 in the right half.
                    val qi = (if (x >= w / 2) 1 else 0) + (if (y >= h / 2) 2 else 0)
                    acc[qi] += A11yColor.luminance(px[y * w + x])
                    cnt[qi]++
                }
                // Each quadrant's mean luminance is cached, with a zero count guarded.
                for (i in 0 until 4) cache[i] = acc[i] / cnt[i].coerceAtLeast(1)
                last = fi
            }
            // Every sample gets a value, whether it was freshly rendered or cached.
            for (i in 0 until 4) q[i][n] = cache[i]
        }
        return q to fps
    }

    private fun checkFlash(p: Project, maxScan: Int, out: MutableList<A11yFinding>): Pair<Int, Float> {
        val (q, fps) = luminanceSeries(p, maxScan)
        var best = 0f
        var at = -1
        // Each quadrant is counted separately; the highest rate and the sample index reported with
        // it are kept.
        for (series in q) {
            val (n, i) = FlashCounter.count(series, fps)
            if (n > best) {
                best = n; at = i
            }
        }
        // More than three flashes per second is always an error.
        if (best > 3f) {
            val seq = Exporter.timeline(p)
            // The sample index is mapped back to a frame index through the full timeline, falling
            // back to 0.
            val fi = seq.getOrElse(at.coerceAtLeast(0)) { 0 }
            // Parlama anına denk gelen patlama/sarsıntı efekti düzeltmenin hedefi olur.
            val t = at / fps
            // The first burst or shake effect whose span, padded by 0.5 s on each side, contains
            // that time becomes the fix target.
            val fx = p.fx.firstOrNull {
                (it.kind == FxKind.BURST.key || it.kind == FxKind.SHAKE.key) &&
                    t >= it.start - 0.5f && t <= it.end + 0.5f
            }
            out.add(
                A11yFinding(
                    A11yKind.FLASH, A11ySev.ERROR,
                    trf("Saniyede %s parlama (en çok 3): ışığa duyarlı izleyicilerde nöbet riski",
                        fmt("%.1f", best)),
                    frame = fi, fxId = fx?.id,
                    fix = if (fx != null) A11yFixKind.EFFECT else null, value = best.toDouble()
                )
            )
        }
        // Returns the sample count and the peak rate, even when nothing was flagged.
        return q[0].size to best
    }

    private fun checkShake(p: Project, out: MutableList<A11yFinding>) {
        // Amplitude is measured relative to the shortest side.
        val unit = min(p.width, p.height).toFloat()
        for (e in p.fx) {
            // Example: in a 1080×1920 project, amplitude 15 gives 0.0139 > 0.01, and at 4 Hz > 3
            // the effect is flagged.
            if (e.kind == FxKind.SHAKE.key && e.amp / unit > SHAKE_AMP && e.freq > SHAKE_HZ) out.add(
                A11yFinding(
                    A11yKind.SHAKE, A11ySev.WARN,
                    trf("Hızlı kamera sarsıntısı (%s Hz, %s): baş dönmesine yol açabilir",
                        fmt("%.0f", e.freq), pct(e.amp / unit)),
                    frame = p.frameAt(e.start), fxId = e.id,
                    fix = A11yFixKind.EFFECT, value = e.freq.toDouble()
                )
            )
            // Kısa patlama efektleri çoksa tek bir uyarı verilir.
            if (e.kind == FxKind.BURST.key && e.end - e.start < 0.6f &&
                p.fx.count { it.kind == FxKind.BURST.key } >= 4
            ) {
                // This note is emitted at most once.
                out.add(
                    A11yFinding(
                        A11yKind.FLASH, A11ySev.INFO,
                        tr("Art arda çok sayıda patlama efekti: parlama riskine dikkat"),
                        frame = p.frameAt(e.start), fxId = e.id,
                        fix = A11yFixKind.EFFECT
                    )
                )
                break
            }
        }
        // Elementlerdeki hızlı titreme animasyonu da sarsıntı sayılır.
        for ((fi, f) in p.frames.withIndex()) f.layers.forEachIndexed { li, els ->
            for (e in els) {
                // Only elements with an emphasis animation are considered.
                val em = e.anim?.emph ?: continue
                // Shake emphasis faster than 0.34 s per cycle is flagged, and only the first such
                // element found is reported.
                if (em.k == AnimPreset.SHAKE && em.dur < 0.34f) {
                    out.add(
                        A11yFinding(
                            A11yKind.SHAKE, A11ySev.INFO,
                            tr("Çok hızlı titreme animasyonu"),
                            frame = fi, layer = li, elementId = e.id, fix = A11yFixKind.EFFECT
                        )
                    )
                    return
                }
            }
        }
    }

    // ── Düzeltmeler ──

    /** Aynı kimlikli tüm kopyalar; düzeltme hepsine yazılır. */
    fun copies(p: Project, id: String): List<Element> =
        p.frames.flatMap { f -> f.layers.flatMap { l -> l.filter { it.id == id } } }.distinct()

    /**
     * Tek dokunuşluk düzeltme. Değiştiremiyorsa false döner.
     */
    fun applyFix(p: Project, f: A11yFinding, aaa: Boolean = false): Boolean {
        // Each branch returns true when at least one target was found and changed.
        when (f.fix) {
            null -> return false
            A11yFixKind.CONTRAST -> {
                // All text copies sharing the id are recoloured together.
                val els = copies(p, f.elementId ?: return false).filterIsInstance<TextEl>()
                val e = els.firstOrNull() ?: return false
                // Eşiğin biraz üstü hedeflenir.
                val need = required(p, e, aaa) + 0.15
                // The colour is adjusted against the background stored in the finding, which was
                // the worst one measured.
                val color = A11yColor.fix(e.color or 0xFF000000.toInt(), f.bg, need)
                els.forEach { c -> c.color = color }
                return els.isNotEmpty()
            }
            A11yFixKind.SIZE -> {
                val els = copies(p, f.elementId ?: return false).filterIsInstance<TextEl>()
                // Target size in project pixels. Example: a shortest side of 720 gives 30·720/1080
                // = 20.
                val ref = A11yCheck.FIX_PX * min(p.width, p.height) / 1080f
                for (e in els) {
                    // Copies already at or above the target are left unchanged.
                    if (e.size >= ref) continue
                    // Example: size 12 grows to 20, so k = 1.667 and the box dimensions are scaled
                    // by the same factor.
                    val k = ref / e.size
                    e.size = ref
                    // Kutu da aynı oranda büyür
                    if (!e.bw.isNaN()) e.bw *= k
                    if (!e.bh.isNaN()) e.bh *= k
                    // Sığdırma küçültmesi hedefin altına inmez
                    e.fitMin = minOf(e.fitMin, ref).coerceAtLeast(ref)
                    Bubbles.resolve(e, p)
                }
                return els.isNotEmpty()
            }
            A11yFixKind.ALT -> {
                val els = copies(p, f.elementId ?: return false).filterIsInstance<ImageEl>()
                // The stored suggestion is used when non-blank; otherwise one is computed for each
                // copy.
                for (e in els) e.alt = f.suggestion.ifBlank { altSuggestion(e) }
                return els.isNotEmpty()
            }
            A11yFixKind.PALETTE -> {
                val els = copies(p, f.elementId ?: return false).filterIsInstance<ImageEl>()
                for (e in els) {
                    val s = e.chart ?: continue
                    // The safe palette is set and custom colours are cleared before the chart is
                    // rebaked.
                    s.palette = ChartPalette.SAFE
                    s.colors = null
                    ChartBake.rebake(p, e)
                }
                return els.isNotEmpty()
            }
            A11yFixKind.EFFECT -> {
                // Efekt kimliği varsa efekt, yoksa elementin titreme animasyonu yumuşatılır
                val id = f.fxId
                if (id != null) {
                    val fx = p.fx.firstOrNull { it.id == id } ?: return false
                    if (fx.kind == FxKind.SHAKE.key) {
                        // Frequency is capped at 90% of the threshold; 5 Hz becomes 2.7 Hz.
                        fx.freq = minOf(fx.freq, A11yCheck.SHAKE_HZ * 0.9f)
                        // Example: with a shortest side of 1080 the cap is 9.72, so amplitude 20
                        // becomes min(8, 9.72) = 8, a ratio of 0.0074.
                        fx.amp = minOf(
                            fx.amp * 0.4f,
                            min(p.width, p.height) * A11yCheck.SHAKE_AMP * 0.9f
                        )
                    } else {
                        // Any other effect kind has its glow, size, rate and speed scaled down.
                        fx.glow *= 0.3f
                        fx.size *= 0.7f
                        fx.rate *= 0.5f
                        fx.speed *= 0.7f
                    }
                    // Once the effect is found, true is returned whatever its kind.
                    return true
                }
                val els = copies(p, f.elementId ?: return false)
                for (e in els) {
                    val em = e.anim?.emph ?: continue
                    // 0.6 s is above the 0.34 s flag limit, so the element no longer triggers the
                    // check.
                    if (em.k == AnimPreset.SHAKE) em.dur = maxOf(em.dur, 0.6f) // titreme yavaşlar
                }
                return els.isNotEmpty()
            }
            A11yFixKind.CAPTION -> {
                // For caption findings, elementId holds the clip id.
                val clip = p.clips.firstOrNull { it.id == f.elementId } ?: return false
                val f0 = p.frameAt(clip.start)
                val f1 = p.frameAt(clip.start + clip.duration)
                val size = A11yCheck.FIX_PX * min(p.width, p.height) / 1080f
                // White text in a dark box bubble, centred horizontally at 88% of the height and
                // sized to the same target as the size fix.
                val e = TextEl(
                    tr("Altyazı yaz…"), p.width / 2f, p.height * 0.88f, size,
                    color = 0xFFFFFFFF.toInt(), bubble = Bubble.BOX, bubbleColor = 0xE61F1B2E.toInt()
                ).apply {
                    tail = false; shadow = false; bw = p.width * 0.8f
                    Bubbles.resolve(this, p)
                }
                // The new layer's index is taken before the layer is added.
                val li = p.layers.size
                // Altyazı yeni bir katmana, klibin süresindeki karelere eklenir.
                p.layers.add(Layer(tr("Altyazı")))
                // Every frame gets an empty list for the new layer, so layer indices stay aligned
                // with p.layers.
                for (fr in p.frames) fr.layers.add(mutableListOf())
                // The range is clamped to the last frame, and each frame receives its own copy of
                // the caption.
                for (fi in f0..f1.coerceAtMost(p.frames.size - 1))
                    p.frames[fi].layers[li].add(e.copyElement())
                return true
            }
        }
    }

    // ── CIELAB (D65) ──

    private fun lab(c: Int): DoubleArray {
        // Converts to linear RGB, then to XYZ with the D65 white point dividing X and Z.
        val l = A11yColor.linear(c)
        val x = (0.4124 * l[0] + 0.3576 * l[1] + 0.1805 * l[2]) / 0.95047
        val y = 0.2126 * l[0] + 0.7152 * l[1] + 0.0722 * l[2]
        val z = (0.0193 * l[0] + 0.1192 * l[1] + 0.9505 * l[2]) / 1.08883
        // Cube root above the threshold, with a linear segment below it for very dark values.
        fun f(t: Double) = if (t > 0.008856) cbrt(t) else 7.787 * t + 16.0 / 116
        val fx = f(x); val fy = f(y); val fz = f(z)
        // Returns L, a and b in that order.
        return doubleArrayOf(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz))
    }
}

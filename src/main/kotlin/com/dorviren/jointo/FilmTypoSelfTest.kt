/*
 * Runs self-tests for film text typography, film version history and brand templates, each
 * registered through the supplied check callback as a label plus a body that returns a short
 * summary. Most bodies build a throwaway Film of FilmText items, draw it with FilmPlayer into an
 * ARGB IntArray, and then compare whole arrays (diff) or the bounding box of bright pixels (ink)
 * to prove that a field changes or leaves the drawing. JSON checks round-trip films through
 * FilmStore.toJson and fromJson. The version and string tests change shared History and I18n state
 * and undo those changes in finally blocks. The preview/export test also writes an MP4 copy into
 * outDir.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** Film yazı tipografisi ve sürüm öz testleri: her yazının yazı tipi/kalınlık/boyut/hizalama/satır
 *  aralığı ve yazı rengi, sürüm geçmişi (adlandırma, geri yükleme, tek geri al, küçük resim) ve
 *  marka şablonları (⌘K'da etiketli, son tasarımlarda gizli, marka kiti varsayılanı). Piksel
 *  testleri gerçek çizimi ölçer. */
internal object FilmTypoSelfTest {

    /**
     * Registers seven labelled checks in a fixed order. Inside the bodies, check(Boolean) { … } is
     * the standard-library check, which throws IllegalStateException with the lazy message when
     * the condition is false.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        check("film yazısı: yazı rengi (\"tc\") başlıkta uygulanır, JSON gidiş-dönüş, ayarlanmamışsa yazılmaz") {
            val films = FilmStore()
            val t = FilmText("Renkli başlık ğüş", 0f, 3f, FilmTextStyle.TITLE)
            val f = film(t)
            val jsonKeys = films.toJson(f).toString()
            // An unset textColor must not be written at all, so the raw JSON text must not contain
            // a "tc" key.
            check(!jsonKeys.contains("\"tc\":")) { "ayarsızken tc yazıldı" }
            val white = render(f)
            t.textColor = 0xFFE5484D.toInt()
            val red = render(f)
            // A pixel counts as red when R > 180, G < 110 and B < 110. For example, 0xFFE5484D
            // gives R 229, G 72 and B 77, so it qualifies.
            val redPx = red.count { p -> ((p shr 16) and 0xFF) > 180 && ((p shr 8) and 0xFF) < 110 && (p and 0xFF) < 110 }
            val redBefore = white.count { p -> ((p shr 16) and 0xFF) > 180 && ((p shr 8) and 0xFF) < 110 && (p and 0xFF) < 110 }
            // Lists the six most frequent pixel values with their counts; it only feeds the
            // failure message.
            val top = red.groupBy { it }.entries.sortedByDescending { it.value.size }
                .take(6).joinToString { "%08x×%d".format(it.key, it.value.size) }
            // Requires more than 50 red pixels and more than four times the red count of the
            // default render, so that red-ish antialiasing alone cannot pass.
            check(redPx > 50 && redPx > redBefore * 4) {
                "kırmızı yazı çizilmedi ($redBefore → $redPx; $top)"
            }
            // The colour must survive a toJson/fromJson round trip as the same ARGB int.
            val back = films.fromJson(films.toJson(f)).texts.first().textColor
            check(back != null && back == 0xFFE5484D.toInt()) { "tc gidiş-dönüş" }
            check(t.copyText().textColor == t.textColor) { "kopyada tc kayboldu" }
            t.textColor = null
            // Clearing textColor back to null must reproduce the default render exactly, pixel for
            // pixel, not merely something close to it.
            check(render(f).contentEquals(white)) { "tc silinince eski çizim dönmedi" }
            "kırmızı piksel $redBefore → $redPx"
        }
        check("film yazısı tipografisi: JSON gidiş-dönüş, ayarsızken yazılmaz, eski okuyucu, alan yoksa piksel aynı") { json() }
        check("film yazısı tipografisi: yazı tipi / kalınlık / boyut / hizalama / satır aralığı piksel etkisi") { pixels() }
        check("film yazısı tipografisi: önizleme = dışa aktarma (MP4 karesi, film pikseli ölçeği)") { previewExport(outDir) }
        check("film sürüm geçmişi: adlandır, geri yükle (tek geri alma), küçük resim") { versions() }
        check("marka şablonları: listelerde gizli, ⌘K aramada etiketli; marka kiti yazı tipi varsayılanı") { templates() }
        check("film tipografisi ve sürümler: metinler beş dilde") { strings() }
    }

    /** Varsayılan çizim boyutu (320×640, dikey). */
    private const val W = 320
    private const val H = 640

    /**
     * Gives each test film a random UUID id so that films never collide, and appends the texts in
     * argument order.
     */
    private fun film(vararg xs: FilmText, w: Int = W, h: Int = H): Film =
        Film(UUID.randomUUID().toString(), "tipografi", w, h).apply { xs.forEach { texts.add(it) } }

    /**
     * Lays the film out with an empty map and draws one frame at time t. The default of 1 s falls
     * inside the 0–3 s span used by most texts. Pixels are copied row-major with stride w, and the
     * bitmap is recycled, so only the returned array outlives the call.
     */
    private fun render(f: Film, w: Int = W, h: Int = H, t: Float = 1f): IntArray {
        val segs = FilmPlayer.layout(f, emptyMap())
        val bmp = FilmPlayer.bitmap(segs, t, w, h, f, emptyMap())
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        bmp.recycle()
        return px
    }

    /** Parlak piksellerin sınırı (x0, y0, x1, y1); yok ise null. */
    private fun ink(px: IntArray, w: Int, h: Int, min: Int = 170): IntArray? {
        var x0 = w
        var y0 = h
        var x1 = -1
        var y1 = -1
        for (y in 0 until h) {
            for (x in 0 until w) {
                val p = px[y * w + x]
                // Approximates luminance with weights of 3, 6 and 1 tenths. White gives 255, but
                // pure red gives (765 + 0 + 0) / 10 = 76, so saturated red strokes are not counted
                // as ink at the default minimum of 170.
                val lum = (((p shr 16) and 0xFF) * 3 + ((p shr 8) and 0xFF) * 6 + (p and 0xFF)) / 10
                if (lum >= min) {
                    if (x < x0) x0 = x; if (x > x1) x1 = x
                    if (y < y0) y0 = y; if (y > y1) y1 = y
                }
            }
        }
        // x1 stays at -1 only when no pixel reached the threshold, so null means "nothing bright
        // drawn".
        return if (x1 < 0) null else intArrayOf(x0, y0, x1, y1)
    }

    /**
     * Counts positions whose pixels differ; b must be at least as long as a.
     */
    private fun diff(a: IntArray, b: IntArray): Int = a.indices.count { a[it] != b[it] }

    // ── JSON + eski çizim değişmez ──────────────────────────────────────────────────────────
    private fun json(): String {
        val store = FilmStore()
        val plain = FilmText("Başlık ğüşıöç", 0f, 3f)
        val f0 = film(plain)
        val j0 = store.toJson(f0).getJSONArray("tx").getJSONObject(0)
        // None of the six typography keys may appear when the text has no typography set.
        for (k in listOf("ff", "ffs", "fw", "fz", "al", "lh")) {
            check(!j0.has(k)) { "ayarsızken yazıldı: $k" }
        }
        check(!store.fromJson(store.toJson(f0)).texts[0].hasTypo) { "ayarsız okununca tipografi var" }

        // Tam alan gidiş-dönüşü.
        val t = FilmText("Merhaba", 0f, 3f, FilmTextStyle.LOWER, "alt")
        t.fontId = "usr:abc123"; t.fontSrc = "/tmp/yok.ttf"
        t.weight = 500; t.size = 96f; t.align = 2; t.lineH = 1.4f
        val r = store.fromJson(store.toJson(film(t))).texts[0]
        // lineH is compared with a tolerance because it passes through a JSON number on its way
        // back into a Float.
        check(r.fontId == "usr:abc123" && r.fontSrc == "/tmp/yok.ttf" && r.weight == 500 &&
            r.size == 96f && r.align == 2 && kotlin.math.abs(r.lineH!! - 1.4f) < 0.0001f) { "gidiş-dönüş: ${r.fontId} ${r.fontSrc} ${r.weight} ${r.size} ${r.align} ${r.lineH}" }
        // The new fields must be parsed into their own properties; nothing may spill into the
        // catch-all extra object.
        check(r.extra == null) { "yeni alanlar extra'ya düştü: ${r.extra}" }
        val cp = r.copyText()
        check(cp.fontId == r.fontId && cp.size == r.size && cp.align == r.align && cp.weight == r.weight && cp.lineH == r.lineH) { "copyText" }

        // Sınır dışı değerler okunurken sınırlara çekilir.
        val j = store.toJson(film(FilmText("x", 0f, 1f)))
        val jt = j.getJSONArray("tx").getJSONObject(0)
        // Writes out-of-range values straight into the JSON. The asserts below show they are
        // clamped on read: size 99999 → 400, align 7 → 2, weight 5 → 100 and lineH 0.01 → 0.7.
        jt.put("fz", 99999).put("al", 7).put("fw", 5).put("lh", 0.01)
        val b = store.fromJson(j).texts[0]
        check(b.size == 400f && b.align == 2 && b.weight == 100 && b.lineH == 0.7f) {
            "sınırlar: ${b.size} ${b.align} ${b.weight} ${b.lineH}"
        }

        // Bilinen alanlar extra'dan okunur ve oradan çıkar; bilinmeyen alanlar extra'da kalır.
        val t2 = FilmText("Merhaba", 0f, 3f).apply {
            // Simulates older data in which typography keys sat inside extra. On read, ff, fz and
            // al must be promoted into fields and removed from extra, while the unknown karaoke
            // key stays there.
            extra = JSONObject().put("ff", "lib:poppins").put("fz", 80).put("al", 0).put("karaoke", 1)
        }
        val o2 = store.fromJson(store.toJson(film(t2))).texts[0]
        check(o2.fontId == "lib:poppins" && o2.size == 80f && o2.align == 0 &&
            o2.extra?.optInt("karaoke") == 1 && o2.extra?.has("ff") == false) { "eski okuyucu: ${o2.fontId} ${o2.size} ${o2.extra}" }

        // Çizim değişmezliği: alan yokken her stil çizilir; gidiş-dönüşte piksel aynı;
        // tipografi silinince eski çizim döner.
        for (st in FilmTextStyle.entries) {
            // The LOWER style gets a second line so that its subtitle path is drawn too.
            val a = FilmText("Eski çizim ğüş", 0f, 3f, st, if (st == FilmTextStyle.LOWER) "alt satır" else "")
            val before = render(film(a))
            // Guards against a blank frame: at least one pixel must differ from the first.
            check(before.any { it != before[0] }) { "${st.name} çizilmedi" }
            check(diff(before, render(store.fromJson(store.toJson(film(a))))) == 0) { "${st.name} gidiş-dönüş pikseli değişti" }
            // Scales the style's computed default size (at width 320) by 1.5 and adds a font,
            // which should move more than 50 pixels.
            val aWithTypo = a.copyText().also { it.size = FilmTypo.sizeOf(a, 320f) * 1.5f; it.fontId = "lib:lora" }
            check(diff(before, render(film(aWithTypo))) > 50) { "${st.name} tipografi çizimi etkilemedi" }
            // Clearing both fields must fall back to exactly the untouched rendering.
            aWithTypo.fontId = null; aWithTypo.size = null
            check(diff(before, render(film(aWithTypo))) == 0) { "${st.name} tipografi silinince eski çizim dönmedi" }
        }
        return "6 alan; ayarsızken yazılmaz; eski okuyucu extra'dan geri okunur; 4 stilde piksel aynı"
    }

    // ── Piksel: yazı tipi / kalınlık / boyut / hizalama / satır aralığı ─────────────────────
    private fun pixels(): String {
        // Baseline: the white title "Jointo" with default typography. bb is its ink box and the
        // reference for the size and centring checks.
        val base = render(film(pixelsT()))
        val bb = ink(base, W, H) ?: error("yazı çizilmedi")

        // Yazı tipi: ayrı gövde etkisi; eksik aile varsayılana düşer.
        val serif = render(film(pixelsT { fontId = "lib:playfair" }))
        check(diff(base, serif) > 200) { "yazı tipi pikseli değişmedi" }
        val j800 = render(film(pixelsT { weight = 800 }))
        // An unknown user font id must render identically to no font at the same weight, meaning
        // it falls back to the default family.
        check(diff(j800, render(film(pixelsT { fontId = "usr:yok"; weight = 800 }))) == 0) { "bulunamayan yazı tipi varsayılana düşmedi" }

        // Kalınlık: ailede en yakın kalınlık seçilir (Medium → Regular, Black → Bold).
        fun pop(w: Int) = render(film(pixelsT { fontId = "lib:poppins"; weight = w }))
        val p4 = pop(400); val p5 = pop(500); val p7 = pop(700); val p9 = pop(900)
        // Poppins at 500 must match 400 exactly and 900 must match 700 exactly, which shows that
        // the nearest available weight is chosen.
        check(diff(p4, p5) == 0 && diff(p7, p9) == 0) { "en yakın kalınlık: 500→400 ${diff(p4, p5)}, 900→700 ${diff(p7, p9)}" }
        check(diff(p4, p7) > 100) { "kalınlık etkisiz" }
        // Both a Poppins text with no weight and a fully default text report the label "Bold".
        check(FilmTypo.weightLabel(pixelsT { fontId = "lib:poppins" }) == "Bold" &&
            FilmTypo.weightLabel(pixelsT()) == "Bold") { "kalınlık etiketi" }
        check(diff(j800, render(film(pixelsT { weight = 400 }))) > 100) { "Jakarta 400" }

        // Boyut: iki kat boy yazı kutusunu yaklaşık iki kat genişletir.
        val def = FilmTypo.sizeOf(pixelsT(), 320f)
        // Without a size set, sizeOf for a title at width 320 yields exactly 32.
        check(def == 32f) { "varsayılan boy $def" }
        val big = ink(render(film(pixelsT { size = def * 2f })), W, H)!!
        // Ratio of ink widths. At double size the box should be about twice as wide, within
        // 1.8–2.2.
        val ratio = (big[2] - big[0]).toFloat() / (bb[2] - bb[0])
        check(ratio in 1.8f..2.2f) { "boyut oranı %.2f".format(ratio) }

        // Hizalama: sol/sağ kenar payı; ortalanmış başlık yatayda ortada.
        val left = ink(render(film(pixelsT { align = 0 })), W, H)!!
        val right = ink(render(film(pixelsT { align = 2 })), W, H)!!
        // The side margin is 7 % of the width, 22.4 px here. Left ink must start within 6 px of
        // it, and right ink must end within 6 px of 320 − 1 − 22.4.
        val pad = 0.07f * W
        check(kotlin.math.abs(left[0] - pad) < 6 && kotlin.math.abs((W - 1 - right[2]) - pad) < 6) {
            "hizalama: sol ${left[0]}, sağ ${right[2]}"
        }
        // The default title is centred: the middle of its ink box lies within 4 px of x = 160.
        check(kotlin.math.abs((bb[0] + bb[2]) / 2f - W / 2f) < 4) { "orta: ${bb[0]}..${bb[2]}" }

        // Alt bantta sağa hizalama yazıyı sağa taşır.
        val lowL = ink(render(film(pixelsT("Adın Soyadın", FilmTextStyle.LOWER))), W, H)!!
        val lowR = ink(render(film(pixelsT("Adın Soyadın", FilmTextStyle.LOWER) { align = 2 })), W, H)!!
        // For the lower band, right alignment must shift the start more than 40 px to the right
        // and push the right edge past 272 (W − 48).
        check(lowR[0] > lowL[0] + 40 && lowR[2] > W - 48) { "alt bant sağa: ${lowL[0]} → ${lowR[0]}..${lowR[2]}" }
        // Altyazıda sola hizalama yazıyı sola taşır.
        val capC = ink(render(film(pixelsT("Altyazı", FilmTextStyle.CAPTION))), W, H)!!
        val capL = ink(render(film(pixelsT("Altyazı", FilmTextStyle.CAPTION) { align = 0 })), W, H)!!
        // For a caption, left alignment must move the ink start more than 40 px left of its
        // centred position.
        check(capL[0] < capC[0] - 40) { "altyazı sola: ${capC[0]} → ${capL[0]}" }

        // Satır aralığı: aynı iki satırda yükseklik ölçekle büyür.
        val l1 = ink(render(film(pixelsT("Bir\nİki"))), W, H)!!
        val l2 = ink(render(film(pixelsT("Bir\nİki") { lineH = 2f })), W, H)!!
        // With lineH = 2 the two-line block must be more than 1.3 times as tall as with the
        // default spacing.
        check(l2[3] - l2[1] > (l1[3] - l1[1]) * 1.3f) { "satır aralığı: ${l1[3] - l1[1]} → ${l2[3] - l2[1]}" }

        // Yerleşik yazı tipleri çizimi değiştirir; Yuvarlak varsayılandır.
        check(diff(base, render(film(pixelsT { FilmTypo.setFont(this, null, TextFont.HAND) }))) > 200) { "yerleşik biçim" }
        // Choosing the ROUND built-in leaves fontId null, so it is stored the same way as no
        // choice at all.
        check(pixelsT { FilmTypo.setFont(this, null, TextFont.ROUND) }.fontId == null) { "Yuvarlak varsayılandır" }
        // Kenarlık efekti ile yazı tipi birlikte çizilir.
        check(diff(serif, render(film(pixelsT {
            // A 3 px red outline on top of the Playfair font must still change more than 100
            // pixels compared with Playfair alone.
            fontId = "lib:playfair"; tfx = TextFx(outline = FxLine(0xFFFF0000.toInt(), 3f))
        }))) > 100) { "efekt + yazı tipi" }

        return "yazı tipi Δ${diff(base, serif)} px, Medium=Regular, Black=Bold, boy ×%.2f, sol ${left[0]} / sağ ${right[2]}, satır ${l1[3] - l1[1]}→${l2[3] - l2[1]}".format(ratio)
    }

    /**
     * Test text shown from 0 to 3 s in white (color −1); cfg runs after construction, so it can
     * override any field.
     */
    private fun pixelsT(
        text: String = "Jointo", st: FilmTextStyle = FilmTextStyle.TITLE,
        cfg: FilmText.() -> Unit = {},
    ): FilmText = FilmText(text, 0f, 3f, st, color = -1).apply(cfg)

    // ── Önizleme = dışa aktarma: yarı çözünürlükte ±2 px; MP4 karesi kodek yuvarlaması için ±3 ──
    private fun previewExport(outDir: File): String {
        // The film is 640×1280, so rendering at 320×640 is an exact half scale.
        val t = FilmText("Benim filmim", 0f, 2f, FilmTextStyle.TITLE, color = -1).apply {
            fontId = "lib:poppins"; weight = 700; size = 96f; align = 0
        }
        val f = film(t, w = 640, h = 1280)
        val half = ink(render(f, 320, 640), 320, 640)!!
        val full = ink(render(f, 640, 1280), 640, 1280)!!
        // Each box coordinate at half resolution must be within 2 px of the full-resolution value
        // halved. For example, a full x0 of 90 requires a half x0 between 43 and 47.
        for (i in 0 until 4) {
            check(kotlin.math.abs(full[i] / 2f - half[i]) <= 2f) { "ölçek: tam ${full.toList()} yarım ${half.toList()}" }
        }
        // Dışa aktarma çizimi (ExportFrames ile) önizlemeyle piksel piksel aynı.
        val segs = FilmPlayer.layout(f, emptyMap())
        // Rebuilds the export path by hand: a black ARGB canvas drawn through FilmPlayer.draw with
        // an ExportFrames source. use closes that source after drawing.
        val ebmp = Bitmap.createBitmap(320, 640, Bitmap.Config.ARGB_8888)
        FilmPlayer.ExportFrames().use { vf ->
            val c = Canvas(ebmp).apply { drawColor(0xFF000000.toInt()) }
            FilmPlayer.draw(c, segs, 1f, 320, 640, f, emptyMap(), vf)
        }
        val epx = IntArray(320 * 640)
        ebmp.getPixels(epx, 0, 320, 0, 0, 320, 640)
        // The export drawing must equal the preview render with zero differing pixels.
        check(diff(epx, render(f, 320, 640)) == 0) { "dışa aktarma çizimi önizlemeden farklı" }
        // Gerçek MP4 karesi: kodeğin ÇIKIŞ boyutu yazı kutusunu değiştirmemeli.
        val mp4 = FilmPlayer.export(f, emptyMap(), 640, false) {}
        try {
            val frame = VideoReader(mp4.absolutePath).use { it.bitmapAt(1.0) }
                ?: error("MP4 karesi çözülmedi")
            // The frame decoded at 1.0 s must be 320×640, the size the half-resolution preview is
            // compared against.
            check(frame.width == 320 && frame.height == 640) { "MP4 boyutu ${frame.width}×${frame.height}" }
            val vpx = IntArray(320 * 640)
            frame.getPixels(vpx, 0, 320, 0, 0, 320, 640)
            val vb = ink(vpx, 320, 640)!!
            for (i in 0 until 4) {
                check(kotlin.math.abs(vb[i] - half[i]) <= 3) { "MP4 yazı kutusu ${vb.toList()} önizleme ${half.toList()}" }
            }
            // Kopya outDir'e yazılır.
            mp4.copyTo(File(outDir, "film-typo.mp4"), overwrite = true)
        } finally {
            mp4.delete()
        }
        return "film pikseli ölçeği ±2 px, dışa aktarma çizimi = önizleme, MP4 karesi ±3 px (${half.toList()})"
    }

    // ── Sürümler ────────────────────────────────────────────────────────────────────────────
    private fun versions(): String {
        val films = FilmStore()
        // Builds a film with one shot and one text and saves it first, so that load and restore
        // have a stored copy to work with.
        val f = Film(
            UUID.randomUUID().toString(), "Sürüm filmi ğüş", 640, 1280,
            mutableListOf(Shot("title", title = "Başlık", seconds = 2f)),
        )
        f.texts.add(FilmText("bir", 0f, 2f))
        films.save(f)
        try {
            val ed = FilmEditor(f, films)
            // A film editor's version host has kind "f" and no openCopy.
            check(ed.versionHost().kind == "f" && ed.versionHost().openCopy == null) { "film sürüm sahibi" }
            // The first edit sets text "iki" and font Lora; this state is then named as a version.
            ed.edit { f.texts[0].text = "iki"; f.texts[0].fontId = "lib:lora" }
            val v = ed.nameVersion("İlk taslak") ?: error("adlandırılmadı")
            check(v.name == "İlk taslak") { "ad: ${v.name}" }
            // The second edit changes the text to "üç", clears the font and adds a second shot,
            // giving the state that undo later returns to.
            ed.edit {
                f.texts[0].text = "üç"; f.texts[0].fontId = null
                f.shots.add(Shot("title", title = "Son", seconds = 1f))
            }
            // Pending history is flushed before listing, so the edits just made appear.
            History.flush()
            val versions = History.list("f", f.id)
            // Needs at least three entries, the first one unnamed and one named "İlk taslak".
            check(versions.size >= 3 && versions.first().name == null &&
                versions.any { it.name == "İlk taslak" }) { "sürüm listesi: ${versions.map { it.name }}" }
            // Adlandırılmış sürümün küçük resmi.
            val thumb = ed.versionThumb(v, 120)
            check(thumb != null && thumb.width > 0) { "sürüm küçük resmi" }
            // Geri yükleme metni, fontId'yi ve sahneleri döndürür.
            check(ed.restoreVersion(v)) { "geri yüklenemedi" }
            // Restoring the named version brings back its text, its font and a single shot.
            check(f.texts[0].text == "iki" && f.texts[0].fontId == "lib:lora" && f.shots.size == 1) {
                "geri yüklenen: ${f.texts[0].text} ${f.shots.size}"
            }
            check(films.load(f.id)?.texts?.get(0)?.text == "iki") { "geri yükleme diske yazılmadı" }
            ed.undo() // TEK geri al, geri yüklemeyi geri alır
            // After one undo, the film is back to "üç" with two shots and no font.
            check(f.texts[0].text == "üç" && f.shots.size == 2 && f.texts[0].fontId == null) {
                "tek geri al: ${f.texts[0].text} ${f.shots.size}"
            }
            ed.redo()
            check(f.texts[0].text == "iki") { "yinele" }
            History.flush()
            // Restoring must itself add a history entry, so the list grows beyond the earlier
            // size.
            check(History.list("f", f.id).size > versions.size) { "geri yükleme yeni sürüm açmadı" }
            return "${History.list("f", f.id).size} sürüm; adlandırılmış geri yüklendi, tek adımda geri alındı"
        } finally {
            // Test filmi ve sürümleri silinir.
            films.delete(f, false)
            // Removes every stored version of the test film along with the film itself.
            History.drop("f", f.id)
        }
    }

    // ── Marka şablonları + varsayılan yazı tipi ─────────────────────────────────────────────
    private fun templates(): String {
        val proje = Templates.create(TemplateKind.BLANK, "Kahve afişi", Aspect.SQUARE, 12, -1, null)
        val sablon = Templates.create(TemplateKind.BLANK, "Kurumsal şablon kopyası", Aspect.SQUARE, 12, -1, null)
        // Marks only the second project as a brand template through extra.brandTemplate, which
        // holds a display name and a timestamp.
        sablon.extra = JSONObject().put(
            "brandTemplate",
            JSONObject().put("name", "Kurumsal duyuru").put("at", 1L),
        )
        val all = listOf(proje, sablon)
        val vis = BrandTemplates.visible(all)
        // visible must drop the template and keep just the plain project, and recent works must
        // not list the template either.
        check(vis == listOf(proje)) { "görünür: ${vis.map { it.name }}" }
        check(recentWorks(vis, emptyList(), emptyList(), 5)
            .none { it.id == sablon.id }) { "son tasarımlarda şablon" }
        // ⌘K araması etiketi taşır ve şablonu bulur; düz proje etiketi korunur.
        val iz = HomeSearch.search("kurumsal", all, emptyList())
        // The query matches the template, and its hit must show the brand name "Kurumsal duyuru"
        // as its title, not the project name, with the localized "Marka şablonu" label as its
        // subtitle.
        val isabet = checkNotNull(iz.firstOrNull { it.id == sablon.id }) { "aramada şablon yok: ${iz.map { it.title }}" }
        check(isabet.kind == HomeSearch.Kind.PROJECT && isabet.title == "Kurumsal duyuru" &&
            isabet.sub == tr("Marka şablonu")) { "isabet: ${isabet.title} / ${isabet.sub}" }
        check(HomeSearch.search("marka şablonu", all, emptyList()).any { it.id == sablon.id }) { "etiketle arama" }
        // single throws unless exactly one hit carries the project's id; that hit must carry the
        // plain "Proje" label.
        check(HomeSearch.search("kahve", all, emptyList()).single { it.id == proje.id }.sub == tr("Proje")) {
            "proje etiketi"
        }
        // Marka kiti varsayılanı: başlık stili başlık yazı tipini, altyazı gövde yazı tipini alır; boş kit dokunmaz.
        val kit = BrandKitBData("lib:playfair", "lib:worksans")
        // With a two-font kit, a TITLE text takes the first font and a CAPTION text the second; an
        // empty kit leaves the text without any typography.
        val t1 = FilmText("x", 0f, 1f, FilmTextStyle.TITLE).also { FilmTypo.applyBrandDefault(it, kit) }
        val t2 = FilmText("x", 0f, 1f, FilmTextStyle.CAPTION).also { FilmTypo.applyBrandDefault(it, kit) }
        val t3 = FilmText("x", 0f, 1f, FilmTextStyle.POP).also { FilmTypo.applyBrandDefault(it, BrandKitBData()) }
        check(t1.fontId == "lib:playfair" && t2.fontId == "lib:worksans" && !t3.hasTypo) {
            "marka varsayılanı: ${t1.fontId} ${t2.fontId} ${t3.fontId}"
        }
        // Ad çözümü: kütüphane ve yerleşik yazı tipi adları.
        check(FilmTypo.resolve("Poppins") == "lib:poppins" && FilmTypo.resolve("hand") == "bi:HAND" &&
            FilmTypo.resolve("round") == "" && FilmTypo.resolve("yok") == null) { "resolve" }
        return "şablon listelerde gizli, aramada “${isabet.sub}”; marka kiti başlık/gövde; MCP adları çözülür"
    }

    // ── Dil: yeni anahtarlar beş dilde; yer tutucu sayıları eşit ────────────────────────────
    private fun strings(): String {
        val rows = FilmTypoRows
        // Matches printf-style placeholders such as %s or %1.0f so that their counts can be
        // compared across languages.
        val ph = Regex("%[a-z.0-9]+")
        for (row in rows) {
            // Every row must have five non-blank entries, with row[0] as the key.
            check(row.size == 5 && row.all { it.isNotBlank() }) { "eksik: ${row[0]}" }
            for (i in 1..4) {
                // Each translation must carry exactly as many placeholders as the key.
                check(ph.findAll(row[i]).count() == ph.findAll(row[0]).count()) { "yer tutucu: ${row[0]}" }
            }
            check(listOf(CanvaBEn, CanvaBDe, CanvaBFr, CanvaBEs).all { it.containsKey(row[0]) }) { "tabloda yok: ${row[0]}" }
        }
        // Kullanılan her anahtar diğer dört dilde çevrilmiş olmalı (tr() çevirisiz anahtarı olduğu gibi döndürür).
        val keys = listOf(
            "Yazı tipi", "Yazı boyutu", "Hizalama", "Satır aralığı",
            "Sola hizala", "Ortala", "Sağa hizala", "Sürümler…",
            "Sürüm olarak adlandır…", "Sürüm olarak adlandır",
            "Efektler", "Renk", "Metin", "Kaydet",
        ) + rows.map { it[0] }
        // Saves the current language, tries every language except TR, and restores the saved one
        // in finally even if a lookup throws.
        val prev = I18n.lang
        val missing = try {
            Lang.entries.filter { it != Lang.TR }.flatMap { l ->
                I18n.set(l)
                // tr returns the key unchanged when it has no translation, so an equal result
                // marks the key as missing for that language.
                keys.filter { tr(it) == it }.map { "${l.code}:$it" }
            }
        } finally {
            I18n.set(prev)
        }
        check(missing.isEmpty()) { "çevirisiz: $missing" }
        return "${rows.size} yeni satır × 5 dil; ${keys.size} arayüz anahtarı dört dilde"
    }
}

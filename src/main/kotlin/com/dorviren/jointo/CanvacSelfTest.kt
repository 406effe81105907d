/*
 * Runs self-checks for the charting, accessibility, recording, YouTube upload, MCP tool and
 * translation features, and writes sample images under a canvac folder. `run` calls each group in
 * a fixed order and passes the caller's `check(label, block)` reporter to it. Each block returns a
 * short summary string on success. Inside a block, a bare `check(Boolean) { msg }` does not match
 * the reporter's `(String, () -> String)` signature, so it resolves to Kotlin's `check`, which
 * throws `IllegalStateException` with the lazy message; `error(...)` throws the same way. The
 * groups share no state except `dir`, the `blank()` project factory and the `save`/`near` helpers.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import com.dorviren.jointo.gfx.Canvas
import com.dorviren.jointo.gfx.RectF
import com.sun.net.httpserver.HttpServer
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canvac sınamaları: çizelge doğruluğu, erişilebilirlik, kayıt, YouTube, MCP ve dört dil.
 * Görseller [outDir]/canvac altına yazılır.
 */
object CanvacSelfTest {

    /**
     * `outDir` is only the parent directory: all PNG, WAV and XLSX outputs go into its canvac
     * subfolder. `check` receives a label and a block and decides how to run and report it.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        // `mkdirs()` returns false when the folder already exists, so a repeated run does not fail
        // here.
        val dir = File(outDir, "canvac").apply { mkdirs() }
        charts(dir, check)
        a11y(dir, check)
        record(dir, check)
        youtube(check)
        mcp(check)
        strings(check)
    }

    // ── Çizelge motoru ──

    private fun charts(dir: File, check: (String, () -> String) -> Unit) {
        // Draws every ChartType in every ChartStyle into one image laid out four cells per row, so
        // nothing is measured here beyond "draw did not throw".
        check("çizelge: tüm türler × iki stil çiziliyor (galeri)") {
            val cw = 360
            val ch = 270
            // Cell count is types × 2, which matches the styles loop only while ChartStyle has two
            // entries. Rows are rounded up with `(n0 + 3) / 4`; for example, 13 types give 26
            // cells and 29 / 4 = 7 rows.
            val n0 = ChartType.entries.size * 2
            val bmp = Bitmap.createBitmap(cw * 4, ch * ((n0 + 3) / 4), Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            c.drawColor(0xFFF4F1FA.toInt())
            var n = 0
            for (st in ChartStyle.entries) {
                for (t in ChartType.entries) {
                    val spec = ChartSpec.create(t, title = t.label).also { it.style = st; it.lang = "tr" }
                    // Cell n goes to column n % 4 and row n / 4; for example, n = 5 gives x = 360
                    // and y = 270.
                    val x = n % 4 * cw
                    val y = n / 4 * ch
                    // Each chart gets its cell inset by 8 px on every side, at scale 1.
                    ChartRender.draw(c, spec, RectF(x + 8f, y + 8f, x + cw - 8f, y + ch - 8f), 1f)
                    n++
                }
            }
            save(bmp, File(dir, "chart-gallery.png"))
            "${ChartType.entries.size} tür × ${ChartStyle.entries.size} stil → chart-gallery.png"
        }
        // Compares layout geometry against hand-computed values rather than pixels, so it stays
        // valid when colours or fonts change.
        check("çizelge: veri → geometri altın değerleri (ölçek, çubuk boyu, pasta açıları, yığın, dağılım)") {
            val s1 = NiceScale.of(0.0, 37.0, 5)
            // For data 0..37 with five ticks, the expected axis is 0..40 in steps of 10, which
            // gives the ticks 0, 10, 20, 30 and 40.
            check(near(s1.min, 0.0) && near(s1.max, 40.0) && near(s1.step, 10.0) && s1.ticks.size == 5) {
                "ölçek 37: ${s1.min}..${s1.max}/${s1.step}"
            }
            // For a fractional maximum of 0.83, the expected step is 0.2 and the top is 1.0.
            val s2 = NiceScale.of(0.0, 0.83, 5)
            check(near(s2.step, 0.2) && near(s2.max, 1.0)) { "ölçek 0,83: ${s2.step} ${s2.max}" }
            // With a negative minimum, both ends are expected to round outward to the step: −12
            // goes to −20 and 31 goes to 40.
            val s3 = NiceScale.of(-12.0, 31.0, 5)
            check(near(s3.min, -20.0) && near(s3.max, 40.0) && near(s3.step, 10.0)) { "ölçek −12..31: ${s3.min}..${s3.max}" }
            val d1 = ChartData(mutableListOf("v"), mutableListOf(
                ChartRow("a", mutableListOf(10.0)), ChartRow("b", mutableListOf(20.0)),
                ChartRow("c", mutableListOf(40.0))))
            val bar = ChartSpec(ChartType.BAR, d1)
            bar.title = ""
            bar.legend = false
            // With the title cleared and the legend off, the tallest bar (40, the axis top) is
            // expected to fill the plot height exactly.
            val L = ChartRender.layout(bar, RectF(0f, 0f, 400f, 300f))
            check(L.bars.size == 3) { "çubuk sayısı ${L.bars.size}" }
            val h = L.bars.map { it.rect.height() }
            // Bar heights must keep the data ratios 10:20:40, that is, 2× and 4× the first bar,
            // within 0.001.
            check(near(h[1] / h[0], 2f, 0.001f) && near(h[2] / h[0], 4f, 0.001f)) { "oranlar $h" }
            check(near(h[2], L.plot.height(), 0.01f) &&
                near(L.bars[0].rect.bottom, L.zero, 0.01f) && near(L.zero, L.plot.bottom, 0.01f)) { "eksen dolumu / taban" }
            check(L.vTicks.map { it.value } == listOf(0.0, 10.0, 20.0, 30.0, 40.0) &&
                L.vTicks.map { it.label } == listOf("0", "10", "20", "30", "40")) { "çentikler ${L.vTicks.map { it.label }}" }
            val band = L.plot.width() / 3
            // Each bar is centred in an equal band, plot width / 3 wide, at band × (i + 0.5). Its
            // width is expected to be band × 0.72 × 0.88; for example, a 300 px plot gives 100 ×
            // 0.6336 ≈ 63.4 px.
            check(L.bars.withIndex().all { (i, b) ->
                near(b.rect.centerX(), L.plot.left + band * (i + 0.5f), 0.01f) &&
                    near(b.rect.width(), band * 0.72f * 0.88f, 0.01f)
            }) { "çubuk konum / genişlik" }
            // Pasta: 10,20,30,40 → 36/72/108/144°.
            val pd = ChartData(mutableListOf("v"),
                (1..4).map { ChartRow("r$it", mutableListOf(it * 10.0)) }.toMutableList())
            val pie0 = ChartSpec(ChartType.PIE, pd).also { it.legend = false }
            val P = ChartRender.layout(pie0, RectF(0f, 0f, 300f, 300f))
            // Sweeps are rounded to three decimals before comparing. The shares 10/100, 20/100,
            // 30/100 and 40/100 of 360° give 36, 72, 108 and 144.
            check(P.slices.map { Math.round(it.sweep * 1000) / 1000f } == listOf(36f, 72f, 108f, 144f)) {
                "dilimler ${P.slices.map { it.sweep }}"
            }
            // The first slice starts at −90° (12 o'clock), and each later start adds the previous
            // sweep: −90+36 = −54, −54+72 = 18, 18+108 = 126.
            check(P.slices.map { Math.round(it.start * 1000) / 1000f } == listOf(-90f, -54f, 18f, 126f)) {
                "başlangıçlar ${P.slices.map { it.start }}"
            }
            // In a 300×300 box with the legend off, the centre is expected at (150, 150), and the
            // slice fractions must add up to 1.
            check(near(P.slices[0].cx, 150f) && near(P.slices[0].cy, 150f) &&
                near(P.slices.sumOf { it.frac }, 1.0)) { "merkez / oran" }
            // The same spec is reused as a donut: the inner radius r0 is expected to be 0.56 of
            // the outer radius.
            pie0.type = ChartType.DONUT
            val Pd = ChartRender.layout(pie0, RectF(0f, 0f, 300f, 300f))
            check(near(Pd.slices[0].r0 / Pd.slices[0].r, 0.56f, 1e-4f)) { "halka" }
            // Yığın: 10 + 30 → 40 birim, üst üste.
            val sd = ChartData(mutableListOf("a", "b"), mutableListOf(ChartRow("x", mutableListOf(10.0, 30.0))))
            val st0 = ChartSpec(ChartType.STACK, sd).also { it.legend = false }
            val S = ChartRender.layout(st0, RectF(0f, 0f, 400f, 300f))
            // In a stack, the second segment's bottom must touch the first segment's top, and its
            // height must be 30 / 10 = 3 times that of the first.
            check(S.bars.size == 2 && near(S.bars[1].rect.bottom, S.bars[0].rect.top, 0.01f) &&
                near(S.bars[1].rect.height() / S.bars[0].rect.height(), 3f, 0.001f)) { "yığın" }
            // Yatay çubuk: uzunluklar orantılı, değer 0'dan çizilir.
            val hb = ChartSpec(ChartType.HBAR, bar.data.copy()).also { it.legend = false }
            val H = ChartRender.layout(hb, RectF(0f, 0f, 400f, 300f))
            // Horizontal bars grow from the zero line to the right, and widths keep the 10:40
            // ratio of 4.
            check(near(H.bars[2].rect.width() / H.bars[0].rect.width(), 4f, 0.001f) &&
                near(H.bars[0].rect.left, H.zero, 0.01f)) { "yatay" }
            // Dağılım noktaları: (0,0) sol-alt, (10,10) sağ-üst köşe.
            val sd2 = ChartData(mutableListOf("x", "y"),
                mutableListOf(ChartRow("", mutableListOf(0.0, 0.0)), ChartRow("", mutableListOf(10.0, 10.0))))
            val sc = ChartSpec(ChartType.SCATTER, sd2).also { it.legend = false }
            val C = ChartRender.layout(sc, RectF(0f, 0f, 400f, 300f))
            // The scatter axes are expected to span the data exactly, so (0,0) lands on the
            // bottom-left corner of the plot and (10,10) on the top-right.
            check(C.points.size == 2 &&
                near(C.points[0].x, C.plot.left, 0.01f) && near(C.points[1].x, C.plot.right, 0.01f) &&
                near(C.points[0].y, C.plot.bottom, 0.01f) && near(C.points[1].y, C.plot.top, 0.01f)) { "dağılım" }
            // İlerleme göstergesi: 25 / hedef 50 → yarım.
            val pg = ChartSpec.create(ChartType.PROGRESS,
                ChartData(mutableListOf("v"), mutableListOf(ChartRow("a", mutableListOf(25.0)))))
            // Progress is value / target, here 25 / 50, so the first meter's fraction must be 0.5.
            pg.target = 50.0
            val Lp = ChartRender.layout(pg, RectF(0f, 0f, 400f, 200f))
            check(near(Lp.meters[0].frac, 0.5f)) { "ilerleme" }
            "ölçek, sütun 1:2:4, pasta 36/72/108/144°, halka 0,56 r, yığın, yatay, dağılım, ilerleme"
        }
        // Checks that the grow animation is a pure function of t, both for a direct chart render
        // and when the chart sits on a project canvas.
        check("çizelge: büyüyerek giriş belirlenimci (aynı t → aynı piksel; t=0 boş, t=0,5 yarım, t=1 tam)") {
            val spec = ChartSpec.create(ChartType.BAR).also {
                // A transparent background, no values and no grid leave only the bar fill to count
                // as ink.
                it.bg = 0; it.title = ""; it.values = false; it.grid = false; it.lang = "tr"
            }
            fun pixels(t: Float): IntArray {
                val b = ChartRender.bitmap(spec, 320, 240, t)
                // Every bitmap is recycled right after its pixels are copied out, because the
                // helper is called many times.
                val px = IntArray(320 * 240); b.getPixels(px, 0, 320, 0, 0, 320, 240); b.recycle(); return px
            }
            // A pixel counts as ink when its alpha (top byte) is above 40, so faint antialiasing
            // is ignored.
            fun opaqueCount(a: IntArray) = a.count { it ushr 24 > 40 }
            val a1 = pixels(0.5f)
            val a2 = pixels(0.5f)
            // Two renders at the same t must be bit-identical.
            check(a1.contentEquals(a2)) { "aynı t farklı piksel" }
            val L = ChartRender.layout(spec, RectF(0f, 0f, 320f, 240f))
            fun ink(t: Float): Int {
                val px = pixels(t); var n = 0
                // Only pixels inside each final bar rectangle, inset by 2 px, are sampled, so edge
                // antialiasing and the axis do not count. At t = 0 the count must be 0, and it
                // must then rise strictly up to t = 1.
                for (b in L.bars) for (y in (b.rect.top + 2).toInt() until (b.rect.bottom - 2).toInt())
                    for (x in (b.rect.left + 2).toInt() until (b.rect.right - 2).toInt())
                        if (px[y * 320 + x] ushr 24 > 40) n++
                return n
            }
            val i0 = ink(0f); val i5 = ink(0.5f); val i1 = ink(1f)
            check(i0 == 0 && 1 <= i5 && i5 < i1) { "ilerleme: $i0 / $i5 / $i1" }
            // Çubuk girişinde kademe: önceki çubuk önde, t=0 ve t=1'de uçlar sabit.
            val a = ChartRender.stagger(0.5f, 0, 5); val b2 = ChartRender.stagger(0.5f, 4, 5)
            // `stagger(t, index, count)` delays later bars: at t = 0.5, bar 0 must be further
            // along than bar 4 of 5. At t = 0 every bar is 0, and at t = 1 even the last bar is 1.
            check(a > b2 && near(ChartRender.stagger(1f, 4, 5), 1f) && near(ChartRender.stagger(0f, 0, 5), 0f)) {
                "kademe $a $b2"
            }
            // Tuvalde: kareler ilerledikçe çizelge büyür.
            val proj = blank()
            // Grows the blank project to 24 frames so that frames 0, 6 and 20 exist.
            while (proj.frames.size < 24) proj.frames.add(proj.newEmptyFrame())
            val el = makeChartElement(proj, spec, grow = 1f)
            // Every frame gets its own copy of the element rather than a shared instance.
            proj.frames.forEach { it.layers[0] += el.copyElement() }
            fun fr(f: Int) = Renderer.bitmap(proj, f, 320, 180).let { b ->
                val px = IntArray(320 * 180); b.getPixels(px, 0, 320, 0, 0, 320, 180); b.recycle()
                // The blank project's background is −1, that is, opaque white (0xFFFFFFFF), so
                // non-white pixels measure how much of the chart is drawn.
                px.count { it != 0xFFFFFFFF.toInt() }
            }
            val f0 = fr(0); val f6 = fr(6); val f20 = fr(20)
            // Ink must increase strictly from frame 0 to 6 to 20, and rendering frame 6 a second
            // time must give the same count.
            check(f0 < f6 && f6 < f20) { "tuvalde büyüme $f0 / $f6 / $f20" }
            check(fr(6) == f6) { "tuvalde belirlenimci değil" }
            save(Renderer.bitmap(proj, 6, 640, 360), File(dir, "chart-grow-half.png"))
            "t=0: $i0, t=0,5: $i5, t=1: $i1 mürekkep; tuvalde kare 0/6/20: $f0/$f6/$f20"
        }
        // Number parsing takes a flag that selects Turkish-style separators (true: comma for
        // decimals, dot for thousands) or English-style ones.
        check("çizelge: CSV / TSV / XLSX içe aktarma, Türkçe ondalık virgül") {
            // parseNumber: Türkçe 12,5 ve 1.234,56 — İngilizce 1,234.56 — para/işaretler.
            check(near(ChartImport.parseNumber("12,5", true), 12.5)) { "12,5" }
            check(near(ChartImport.parseNumber("1.234,56", true), 1234.56)) { "1.234,56" }
            check(near(ChartImport.parseNumber("1,234.56", false), 1234.56)) { "1,234.56" }
            // Currency symbols, percent signs and spaces are stripped. The Unicode minus and
            // parentheses both make a number negative: "(7)" gives −7.
            check(near(ChartImport.parseNumber("₺ 2.500", true), 2500.0)) { "₺ 2.500" }
            check(near(ChartImport.parseNumber("%45", true), 45.0) && near(ChartImport.parseNumber("−3,5", true), -3.5) &&
                near(ChartImport.parseNumber("(7)", true), -7.0)) { "işaretler" }
            // Text that cannot be parsed, including the empty string, must come back as NaN rather
            // than 0.
            check(ChartImport.parseNumber("abc", true).isNaN() && ChartImport.parseNumber("", true).isNaN()) { "sayı değil" }
            // CSV: Türkçe, tırnak, BOM, boş hücre.
            val csv = "\uFEFFAy;Satış;\"Gider; toplam\"\nOcak;12,5;3,25\nŞubat;1.250,75;4\n\"Mart \"\"bahar\"\"\";-7,5;\n"
            val d = ChartImport.fromText(csv) ?: error("CSV okunmadı")
            // The first column holds the row labels, so the series are the remaining headers, and
            // the quoted `Gider; toplam` must stay one field.
            check(d.series == listOf("Satış", "Gider; toplam")) { "seriler ${d.series}" }
            check(d.rows.map { it.label } == listOf("Ocak", "Şubat", "Mart \"bahar\"")) { "etiketler ${d.rows.map { it.label }}" }
            // `value(row, series)`: for example, row 1, series 0 is "1.250,75", which becomes
            // 1250.75. The empty trailing cell becomes NaN.
            check(near(d.value(0, 0), 12.5) && near(d.value(1, 0), 1250.75) && near(d.value(0, 1), 3.25) &&
                near(d.value(2, 0), -7.5) && d.value(2, 1).isNaN()) { "değerler" }
            // TSV otomatik ayraç.
            val tsv = "City\tQ1\tQ2\nIstanbul\t10.5\t12.25\nAnkara\t7.75\t9\n"
            // Tabs must be picked up as the separator without being named, and here the numbers
            // use dot decimals.
            val d2 = ChartImport.fromText(tsv) ?: error("TSV okunmadı")
            check(d2.series == listOf("Q1", "Q2") && near(d2.value(0, 0), 10.5) && near(d2.value(1, 1), 9.0)) { "TSV" }
            // Başlıksız veri.
            val d3 = ChartImport.fromText("3;4\n5;6\n") ?: error("düz")
            check(d3.rows.size == 2 && d3.series.size == 2 && near(d3.value(1, 1), 6.0)) { "başlıksız" }
            // XLSX gidiş-dönüş: Xlsx yaz → ChartImport.fromFile oku.
            val rows = listOf(
                listOf<Any?>("Ürün", "Adet", "Ciro"),
                listOf<Any?>("Keçe ğüşıöç", 12, 345.5),
                listOf<Any?>("Kâğıt", 7, 99.25))
            // Round trip: a workbook written by Xlsx is read back through the generic file
            // importer. Integer cells must come back as doubles, and non-ASCII labels must
            // survive.
            val xf = File(dir, "veri.xlsx").apply { writeBytes(Xlsx.write(rows)) }
            val x = ChartImport.fromFile(xf) ?: error("XLSX okunmadı")
            check(x.series == listOf("Adet", "Ciro") && x.rows.map { it.label } == listOf("Keçe ğüşıöç", "Kâğıt") &&
                near(x.value(0, 1), 345.5) && near(x.value(1, 0), 7.0)) { "XLSX ${x.series} ${x.rows.map { it.label }}" }
            // `ref` returns (row, column) zero-based: "BC" is 2×26+3 = 55, so column 54, and row
            // 12 becomes 11.
            check(Xlsx.ref("BC12") == (11 to 54) && Xlsx.ref("A1") == (0 to 0)) { "A1 başvurusu" }
            // Biçimler: para birimi, yüzde, eksi, binlik ayırıcılar.
            val f = NumFmt(1, "₺")
            // `NumFmt(1, "₺")` gives one decimal and a prefix. The thousands and decimal
            // separators follow the language, and the percent sign goes before the number in
            // Turkish but after it in English.
            check(f.format(12345.5, "tr") == "₺12.345,5" && f.format(1234.5, "en") == "₺1,234.5" &&
                f.format(1234.5, "de") == "₺1.234,5" &&
                NumFmt(percent = true).format(42.0, "tr") == "%42" && NumFmt(percent = true).format(42.0, "en") == "42%") {
                "biçim: ${f.format(12345.5, "tr")} ${f.format(1234.5, "en")}"
            }
            // The default format uses the Unicode minus. A four-digit value such as 1500 is
            // expected without a separator, while 12000 gets one.
            check(NumFmt().format(-3.5, "tr") == "−3,5" && NumFmt().format(12000.0, "tr") == "12.000" &&
                NumFmt().format(1500.0, "tr") == "1500") { "biçim 2: ${NumFmt().format(12000.0, "tr")}" }
            "CSV (; tırnak BOM), TSV, XLSX, ₺/%/−/parantez, tr/en ayırıcılar"
        }
        // The stored chart element must look like a plain image to a reader that ignores `chart`,
        // while keeping enough data to rebuild and re-bake the chart.
        check("çizelge: JSON gidiş-dönüş, eski okuyucu pişmiş görseli görür, bilinmeyen alanlar korunur") {
            val proj = blank()
            val spec = ChartSpec.create(ChartType.DONUT, title = "Pay ğüşıöç").also {
                it.fmt = NumFmt(1, "₺", " TL", false, true)
                it.colors = listOf(0xFF112233.toInt(), 0x80FF0000.toInt())
                it.lang = "de"
                // An unknown key in `extra` must survive serialisation unchanged.
                it.extra = JSONObject().put("future", 1)
            }
            val el = makeChartElement(proj, spec)
            proj.frames[0].layers[0] += el
            val j = Json.toJson(proj)
            // Yazılan JSON'a bak: eski okuyucu yalnız piksel bekler.
            val sj = j.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).getJSONObject(0)
            // The element is written with type "i", a `src` PNG that exists on disk, the chart
            // data, and non-blank alternative text.
            check(sj.getString("t") == "i" && File(sj.getString("src")).isFile && sj.has("chart") &&
                sj.optString("alt").isNotBlank()) { "eski görünüm" }
            val png = Bitmap.decode(File(sj.getString("src")).readBytes()) ?: error("PNG çözülemedi")
            // The baked PNG is expected to have its longer side at 720 px.
            check(maxOf(png.width, png.height) == 720) { "pişmiş boyut ${png.width}×${png.height}" }
            // Round trip tam: tarif ve bilinmeyen alan korunur.
            val back = Json.fromJson(JSONObject(j.toString()))
            val e2 = back.frames[0].layers[0][0] as ImageEl
            val s2 = e2.chart ?: error("tarif okunmadı")
            check(s2.toJson().toString() == spec.toJson().toString()) { "tarif farklı:\n${spec.toJson()}\n${s2.toJson()}" }
            // Writing the reloaded project again must give byte-identical JSON text.
            check(Json.toJson(back).toString() == j.toString()) { "gidiş-dönüş JSON'u farklı" }
            // Büyüme animasyonu yazıldı.
            check(e2.anim?.inA?.k == AnimPreset.STITCH) { "büyüme animasyonu" }
            // Bilinmeyen tür: aynı kayıt olduğu gibi korunur ve geri yazılır.
            val legacy = JSONObject(sj.toString())
            // `legacy` keeps an untouched copy, so its `src` can be compared after the edited
            // record has been read and rewritten.
            val unknown = JSONObject(sj.toString()).also { it.getJSONObject("chart").put("type", "sankey") }
            val pj = JSONObject(j.toString())
            pj.getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).put(0, unknown)
            val q = Json.fromJson(pj)
            val eq = q.frames[0].layers[0][0] as ImageEl
            // An unreadable chart type must leave `chart` null, keep the raw object under `extra`,
            // and write it back with the same image `src`.
            check(eq.chart == null && eq.extra?.optJSONObject("chart")?.optString("type") == "sankey") { "okunamayan tarif korunmadı" }
            val out = Json.toJson(q).getJSONArray("frames").getJSONObject(0).getJSONArray("layers").getJSONArray(0).getJSONObject(0)
            check(out.getJSONObject("chart").getString("type") == "sankey" && out.getString("src") == legacy.getString("src")) { "geri yazılmadı" }
            // Yeniden pişirme: tarif değişince yeni görsel yazılır.
            val oldSrc = e2.path
            e2.chart!!.title = "Yeni"
            // After the title changes, `ensure` must bake a new file at a different path, so the
            // old image is not overwritten.
            ChartBake.ensure(e2)
            check(e2.path != oldSrc && File(e2.path).isFile) { "yeniden pişirme" }
            "eski: ImageEl ${png.width}×${png.height} PNG; yeni tür ham korunur"
        }
    }

    // ── Erişilebilirlik ──

    private fun a11y(dir: File, check: (String, () -> String) -> Unit) {
        check("erişilebilirlik: WCAG kontrast örnek çiftleri ve düzeltme") {
            // Rounds the contrast ratio to two decimals, so the exact equality checks below
            // compare those rounded values.
            fun r(a: Long, b: Long) = Math.round(A11yColor.contrast(a.toInt(), b.toInt()) * 100) / 100.0
            // The contrast ratio is (L_light + 0.05) / (L_dark + 0.05): black on white is 1.05 /
            // 0.05 = 21, and any colour against itself is 1.
            check(r(0xFF000000L, 0xFFFFFFFFL) == 21.0 && r(0xFFFFFFFFL, 0xFFFFFFFFL) == 1.0) { "siyah/beyaz" }
            // İkinci ondalığa yuvarlanmış değerler: #777 ve #767676 beyaz üzerinde.
            check(r(0xFF777777L, 0xFFFFFFFFL) == 4.48) { "#777 ${r(0xFF777777L, 0xFFFFFFFFL)}" }
            check(r(0xFF767676L, 0xFFFFFFFFL) == 4.54) { "#767676 ${r(0xFF767676L, 0xFFFFFFFFL)}" }
            check(r(0xFF0000FFL, 0xFFFFFFFFL) == 8.59 && r(0xFFFF0000L, 0xFFFFFFFFL) == 4.0) { "mavi / kırmızı" }
            check(near(A11yColor.luminance(0xFFFFFFFF.toInt()), 1.0, 1e-9) &&
                near(A11yColor.luminance(0xFF000000.toInt()), 0.0, 1e-9)) { "parlaklık" }
            // Düzeltilen renk 4,5:1'e ulaşır.
            val fixed = A11yColor.fix(0xFFFFF3B0.toInt(), 0xFF9CCB6A.toInt(), 4.5)
            check(A11yColor.contrast(fixed, 0xFF9CCB6A.toInt()) >= 4.5) { "düzeltme yetmedi" }
            "21:1, 4,48 (#777), 4,54 (#767676), 8,59 (mavi), 4,0 (kırmızı); düzeltme ≥ 4,5"
        }
        check("erişilebilirlik: parlama sayacı (WCAG 2.3.1)") {
            // Siyah/beyaz her karede değişir: 12 fps'te 6 parlama/sn.
            val sig = DoubleArray(24) { if (it % 2 == 0) 0.0 else 1.0 }
            // `count` returns a pair: the flashes per second, and a position that must be
            // non-negative when a flash is found.
            val f = FlashCounter.count(sig, 12f); val n = f.first; val at = f.second
            check(n == 6f && at >= 0) { "siyah/beyaz 12 fps: $n" }
            // 3 parlama/sn sınırda kalır.
            val three = DoubleArray(24) { if (it / 2 % 2 == 0) 0.05 else 0.6 }
            check(FlashCounter.count(three, 12f).first <= 3f) { "3/sn: ${FlashCounter.count(three, 12f).first}" }
            // Küçük parlaklık değişimi sayılmaz.
            val fade = DoubleArray(24) { if (it % 2 == 0) 0.4 else 0.47 }
            check(FlashCounter.count(fade, 12f).first == 0f) { "küçük değişim" }
            // 0.85 ↔ 1.0 is a large enough swing but stays between two light tones, and is
            // expected to count as no flash.
            val step = DoubleArray(24) { if (it % 2 == 0) 0.85 else 1.0 }
            check(FlashCounter.count(step, 12f).first == 0f) { "parlak iki ton" }
            // A steady ramp from 0 to 1 over 24 frames must count as at most 0.5 flashes per
            // second.
            val slow = DoubleArray(24) { it / 23.0 }
            check(FlashCounter.count(slow, 12f).first <= 0.5f) { "solma" }
            // Çizimde: çift karelerdeki siyah dolgu parlama olarak bulunur.
            val proj = blank()
            while (proj.frames.size < 24) proj.frames.add(proj.newEmptyFrame())
            // Only even frames get a black fill over the white blank background, so the rendered
            // frames alternate at frame rate. The project check must report an ERROR-level FLASH
            // with a maximum of at least 5 per second.
            proj.frames.forEachIndexed { i, fr ->
                if (i % 2 == 0) fr.layers[0] +=
                    Fill(intArrayOf(0, 0, 999), 2000, 0xFF000000.toInt())
            }
            val rep = A11yCheck.run(proj)
            check(rep.findings.any { it.kind == A11yKind.FLASH && it.sev == A11ySev.ERROR } &&
                rep.maxFlashes >= 5f) { "çizimde parlama bulunmadı: ${rep.maxFlashes}" }
            "12 fps siyah/beyaz = 6 parlama/sn; 3/sn sınırda; küçük ve parlak değişimler sayılmaz; çizimde ${rep.maxFlashes}"
        }
        check("erişilebilirlik: renk körlüğü matrisleri (Machado 2009)") {
            for (cb in ColorBlind.entries) {
                // `m` is a row-major 3×3 matrix, so row i is m[3i..3i+2].
                val m = cb.m
                // Her satırın toplamı 1: beyaz beyaz kalır.
                for (i in 0..2) check(near(m[i * 3] + m[i * 3 + 1] + m[i * 3 + 2], 1.0, 0.002)) { "${cb.key} satır $i toplamı" }
                check(cb.apply(0xFFFFFFFF.toInt()) == 0xFFFFFFFF.toInt() &&
                    cb.apply(0xFF000000.toInt()) == 0xFF000000.toInt()) { "${cb.key} beyaz/siyah" }
                // Applied to a half-transparent red, the alpha byte must stay 0x80; only the
                // colour channels go through the matrix.
                val half = cb.apply(0x80FF0000.toInt())
                check(half ushr 24 == 0x80) { "alfa" }
            }
            // Döteranopide kırmızı-yeşil ayrımı küçülür.
            val red = 0xFFD62728.toInt(); val grn = 0xFF2CA02C.toInt()
            val full = A11yCheck.deltaE(red, grn)
            val deut = A11yCheck.deltaE(ColorBlind.DEUTAN.apply(red), ColorBlind.DEUTAN.apply(grn))
            // After the deuteranopia simulation, the colour distance between this red and this
            // green must fall below 60 % of the original distance.
            check(deut < full * 0.6) { "döteranopi kırmızı/yeşil $full → $deut" }
            // Bitmap süzgeci renk dönüşümüyle aynı sonucu verir.
            val b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            Canvas(b).drawColor(red)
            // The bitmap version of PROTAN must give each pixel the same result as the
            // single-colour version.
            val out = ColorBlind.PROTAN.apply(b)
            check(out.getPixel(1, 1) == ColorBlind.PROTAN.apply(red)) { "bitmap süzgeci" }
            "3 matris: satır toplamı 1, beyaz/siyah sabit; döteranopi kırmızı/yeşil ΔE ${fmt("%.0f", full)} → ${fmt("%.0f", deut)}"
        }
        check("erişilebilirlik: örnek projede bulgular ve düzeltmeler") {
            // `proj` becomes a project with image elements (no alternative text), an audio clip
            // and no text, for the caption and alt-text findings.
            val proj = CanvacDemo.create()
            // Her kareye küçük bir görsel konur.
            val img = File(dir, "a11y-photo.png").apply {
                val b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                Canvas(b).drawColor(0xFF4C8FE0.toInt()); save(b, this)
            }
            proj.frames.forEach { fr ->
                fr.layers[0] += ImageEl(img.absolutePath, 100f, 100f, 80f, 60f)
            }
            // The new image elements are given IDs here, so findings can refer to them by
            // `elementId`.
            Ids.ensure(proj)
            // 1 sn ses klibi: altyazı bulgusu için.
            val pcm = Audio.Pcm(ShortArray(44100) { (sin(it / 20.0) * 8000).toInt().toShort() }, 44100, 1)
            val wav = File(dir, "a11y-voice.wav").apply { Audio.writeWav(pcm, this) }
            proj.clips += AudioClip(wav.absolutePath, "Anlatım", 0.2f, 1f, -1, 1f, Audio.envelope(pcm))
            // Metin öğelerini kaldır: altyazı bulgusu doğmalı.
            proj.frames.forEach { fr -> fr.layers[0].removeAll { it is TextEl } }
            // A fresh demo keeps its text, and that copy is used for the contrast, small-text and
            // shake findings.
            val withText = CanvacDemo.create()
            val rep = A11yCheck.run(withText)
            val kinds = rep.findings.map { it.kind }.toSet()
            check(kinds.contains(A11yKind.CONTRAST) && kinds.contains(A11yKind.SMALL_TEXT) &&
                kinds.contains(A11yKind.SHAKE)) { "beklenen bulgular yok: $kinds" }
            val low = rep.findings.first { it.kind == A11yKind.CONTRAST }
            // The contrast finding must give a ratio below 3, a frame index and the ID of the
            // element it concerns.
            check(low.value < 3.0 && low.frame >= 0 && low.elementId != null) { "kontrast bulgusu ${low.value}" }
            // Altyazı ve alternatif metin bulguları.
            val rep2 = A11yCheck.run(proj)
            check(rep2.findings.any { it.kind == A11yKind.CAPTIONS } &&
                rep2.findings.any { it.kind == A11yKind.ALT_TEXT }) { "altyazı / alternatif metin: ${rep2.findings.map { it.kind }}" }
            // Düzeltme: uygulanmış düzeltmenin etkisi yeniden denetimde görünür.
            rep.findings.filter { it.fix != null }.forEach { A11yCheck.applyFix(withText, it) }
            rep2.findings.filter { it.fix == A11yFixKind.ALT || it.fix == A11yFixKind.CAPTION }
                .forEach { A11yCheck.applyFix(proj, it) }
            val after = A11yCheck.run(withText)
            // After the fixes, the demo must have no contrast or small-text findings and no
            // WARN-level shake. Shake findings at other severities are still allowed.
            check(after.findings.none {
                it.kind == A11yKind.CONTRAST || it.kind == A11yKind.SMALL_TEXT ||
                    (it.kind == A11yKind.SHAKE && it.sev == A11ySev.WARN)
            }) {
                "düzeltme sonrası: ${after.findings.map { "${it.kind.key}:${it.message}" }}"
            }
            val rep3 = A11yCheck.run(proj)
            check(rep3.findings.none { it.kind == A11yKind.CAPTIONS || it.kind == A11yKind.ALT_TEXT }) {
                "altyazı / alt metin düzelmedi"
            }
            // AAA sınırı en az AA kadar kontrast bulgusu verir.
            val aaa = A11yCheck.run(CanvacDemo.create(), true)
            val aa = rep.findings.count { it.kind == A11yKind.CONTRAST }
            check(aaa.findings.count { it.kind == A11yKind.CONTRAST } >= aa) { "AAA" }
            // Düzeltilmiş projenin görseli kaydedilir.
            save(Renderer.bitmap(withText, 0, 640, 360), File(dir, "a11y-fixed.png"))
            "${rep.findings.size} bulgu (${kinds.joinToString { it.key }}), düzeltmeden sonra ${after.findings.size}; kontrast ${fmt("%.2f", low.value)}:1"
        }
    }

    // ── Ekran kaydı ──

    private fun record(dir: File, check: (String, () -> String) -> Unit) {
        check("kayıt: kare kaynağı → MP4 (sabit kare hızı, duraklatma atlanır) + kamera sahnesi + film izleri") {
            // Writes 30 small JPEGs in two alternating colours to stand in for camera frames. They
            // are timed later at 15 fps.
            val frames = (0 until 30).map { i ->
                File(dir, "cam").apply { mkdirs() }.let { d ->
                    File(d, "c$i.jpg").also { f ->
                        val b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
                        Canvas(b).drawColor(if (i % 2 == 0) 0xFF6C4DF5.toInt() else 0xFF00C2A8.toInt())
                        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                    }
                }
            }
            // Gerçek ekran yerine hareketli bir kare çizen yapay yakalayıcı.
            var tick = 0
            // Replaces real screen capture: every grab fills the region with a flat colour and a
            // 40×40 square in rows 40–79. The square moves 7 px per grab and wraps at width − 40
            // (280), so it never passes the right edge.
            val fakeGrab = RobotGrab { r ->
                val px = IntArray(r.width * r.height) { 0xFF223344.toInt() }
                val x0 = tick++ * 7 % (r.width - 40)
                for (y in 40 until 80) for (x in x0 until x0 + 40) px[y * r.width + x] = 0xFFFF5CAA.toInt()
                px
            }
            // Records a 320×180 region at 15 fps without a microphone, using the fake grabber.
            val rec = RecordSession(RecOpts(RecTarget(RecMode.REGION, rect = Rectangle(0, 0, 320, 180)), fps = 15, mic = false), fakeGrab, null)
            rec.start()
            val t0 = System.currentTimeMillis()
            // Waits up to 3 s for the session to report that it has started, so the timed sleeps
            // below measure recording time.
            while (!rec.started && System.currentTimeMillis() - t0 < 3000) Thread.sleep(10)
            // Records 1 s, pauses for 0.5 s and records 1 s more. The paused half second must not
            // appear in the output.
            Thread.sleep(1000); rec.pause(); Thread.sleep(500); rec.resume(); Thread.sleep(1000)
            val r = rec.stop()
            // MP4 doğru uzunlukta (≈ 2 sn kayıt; 0,5 sn duraklatma sayılmaz) ve çözülür.
            val vid = r.screen ?: error("MP4 yok")
            val info = VideoFiles.probe(vid.absolutePath) ?: error("MP4 okunamadı")
            val st = r.screenStats!!
            // Expects a 320×176 file whose probed duration is within 0.25 s of the reported
            // seconds, and about 2 s (1.7–2.6) of recording without the pause.
            check(info.width == 320 && info.height == 176 && abs(info.duration - r.seconds) < 0.25 &&
                r.seconds in 1.7..2.6) {
                "MP4 ${info.width}×${info.height} ${info.duration} sn / kayıt ${r.seconds}"
            }
            // At least 20 newly grabbed frames out of the roughly 30 that 2 s at 15 fps would
            // give.
            check(st.fresh >= 20) { "yakalanan kare ${st.fresh}" }
            val rdr = VideoReader(vid.absolutePath)
            // A decode failure becomes null instead of throwing, so `close()` still runs.
            val any = runCatching { rdr.bitmapAt(0.5) }.getOrNull(); rdr.close()
            check(any != null) { "kare çözülemedi" }

            // Camera frame i is timestamped i / 15 s, so the 30 files cover about 2 s.
            val cams = frames.mapIndexed { i, f -> CamRec.Frame(i / 15.0, f) }
            // Builds a result by hand that reuses the screen file but asks for a quarter-size
            // camera bubble in the top-left corner.
            val res = RecordResult(vid, st, cams, emptyList(), null, null, r.seconds,
                RecOpts(target = null, cam = RecCam.BUBBLE, place = OverlayPlace.TOP_LEFT, scale = 0.25f),
                emptyList())
            // Sahneye dönüşüm + aynı filme ikinci kayıt.
            val store = ProjectStore(); val films = FilmStore()
            // Passing null creates a new film. It must hold one video shot and one overlay that
            // keeps the requested place and scale.
            val p1 = RecordFilm.addToFilm(res, null, films, store, "test")
            val film = films.load(p1.film.id) ?: error("film kaydedilmedi")
            check(film.shots.size == 1 && film.shots[0].isVideo && film.overlays.size == 1 &&
                film.overlays[0].place == OverlayPlace.TOP_LEFT && near(film.overlays[0].scale, 0.25f)) {
                "film izleri"
            }
            val camProj = store.load(film.overlays[0].projectId) ?: error("kamera sahnesi yok")
            // The camera overlay becomes its own project at 15 fps with at least 28 frames, each
            // showing a photo frame image first on layer 0.
            check(camProj.fps == 15 && camProj.frames.size >= 28 && camProj.frames.all { fr ->
                (fr.layers[0][0] as ImageEl).frame?.photos?.get(0) != null
            }) { "kamera sahnesi kareleri ${camProj.frames.size}" }
            // Adding a second recording to the same film must append a shot and an overlay that
            // starts no earlier than 0.3 s before the first overlay ends.
            val p2 = RecordFilm.addToFilm(res, film, films, store, "test2")
            val film2 = films.load(p2.film.id)!!
            check(film2.shots.size == 2 && film2.overlays.size == 2 &&
                film2.overlays[1].start >= film2.overlays[0].end - 0.3f) {
                "ikinci kayıt ${film2.overlays.map { it.start }}"
            }
            save(Renderer.bitmap(camProj, 3, 240, 240), File(dir, "record-camera-frame.png"))
            val canvas = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
            val gOf = mapOf(camProj.id to camProj)
            // Renders the film at 1 s. The frame callback opens a VideoReader for each call and
            // closes it with `use`.
            FilmPlayer.draw(Canvas(canvas), FilmPlayer.layout(film, gOf), 1f, 320, 180, film, gOf) { p, t, _ -> VideoReader(p).use { it.bitmapAt(t.toDouble()) } }
            save(canvas, File(dir, "record-film-frame.png"))
            "MP4 ${info.width}×${info.height}, ${fmt("%.2f", info.duration)} sn (duraklatma 0,5 sn atlandı), ${st.fresh} kare yakalandı (${fmt("%.1f", st.fps)} fps sentetik); kamera sahnesi ${camProj.frames.size} kare; film: 1 video + 1 üst iz"
        }
        check("kayıt: duraklatılan aralıklar sesten kesilir") {
            // 3 sn ses, 1,0–2,0 duraklatılmış → 2 sn kalır.
            val rate = 8000
            // At 8000 Hz, samples in the second second (i / rate == 1) are silent and the rest are
            // 9000.
            val samples = ShortArray(rate * 3) { i -> (if (i / rate == 1) 0 else 9000).toShort() }
            val wav = File(dir, "rec-voice.wav").apply { Audio.writeWav(Audio.Pcm(samples, rate, 1), this) }
            // Cutting the 1.0–2.0 s range must leave exactly 2 × 8000 samples, all from the loud
            // parts.
            val cut = RecordSession.cutPauses(wav, listOf(doubleArrayOf(1.0, 2.0)), 0.0) ?: error("kesilemedi")
            check(cut.data.size == rate * 2 && cut.data.all { it == 9000.toShort() }) {
                "kesim ${cut.data.size}"
            }
            "3 sn ses, 1 sn duraklama → 2 sn"
        }
        check("kayıt: gerçek ekran kaydı (2 sn bölge → MP4)") {
            // Both branches return a skip message, so this check never captures the real screen.
            if (GraphicsEnvironment.isHeadless()) {
                "ATLANDI: başsız ortam (ekran yok) — gerçek ekran kaydı GUI denetiminde yalnız Jointo penceresi kaydedilerek ölçülür (JOINTO_CANVAC=record)"
            } else "ATLANDI: selfTest gerçek ekranı kaydetmez (kullanıcının ekranı); GUI denetimine bakın"
        }
    }

    // ── YouTube ──

    private fun youtube(check: (String, () -> String) -> Unit) {
        check("YouTube: yapılandırma yoksa “Yakında”, kimlik yalnız yapılandırmadan; PKCE; sahte sunucuyla sürdürülebilir yükleme") {
            // 1) Yapılandırma yok → Yakında.
            val tmp = File(System.getProperty("java.io.tmpdir"), "jointo-yt-" + System.nanoTime()).apply { mkdirs() }
            // The lambda stands in for environment lookup; returning null means no variables are
            // set.
            check(YouTube.config(tmp) { null } == null) { "yapılandırma olmadan kimlik bulundu" }
            // 2) Dosya yapılandırmayı okur; ortam dosyaya üstündür.
            File(tmp, "youtube.json").writeText(JSONObject()
                .put("installed", JSONObject().put("client_id", "test.apps.googleusercontent.com").put("client_secret", "x"))
                .toString())
            val config = YouTube.config(tmp) { null } ?: error("youtube.json okunmadı")
            check(config.clientId == "test.apps.googleusercontent.com" && config.source == "file") { "dosya" }
            // An environment value for the client ID must take priority over the file.
            val over = YouTube.config(tmp) { if (it == "JOINTO_YT_CLIENT_ID") "env-id" else null }
            check(over?.clientId == "env-id") { "ortam önceliği" }
            // 3) PKCE — RFC 7636 örneği: S256(verifier) = beklenen challenge.
            check(YouTube.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk") ==
                "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM") { "PKCE S256" }
            val url = YouTube.authorizeUrl(config, "http://127.0.0.1:5000/cb", "v", "st")
            // The authorize URL must request S256 and the URL-encoded upload scope, and must never
            // carry the client secret.
            check(url.contains("code_challenge_method=S256") && url.contains("scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fyoutube.upload") &&
                !url.contains("client_secret")) { "adres" }
            // 4) Kaynak dizini varsa, içinde istemci kimliği / sır bulunmamalı.
            (File("src/main/kotlin").takeIf { it.isDirectory })?.let { dir ->
                val secretLike = Regex("GOCSPX-[A-Za-z0-9_-]{10,}|[0-9]{8,}-[a-z0-9]{20,}\\.apps\\.googleusercontent\\.com")
                val leaked = dir.walkTopDown().filter { it.isFile && it.extension == "kt" }
                    .filter { secretLike.containsMatchIn(it.readText()) }.toList()
                check(leaked.isEmpty()) { "kaynakta istemci kimliği / sır: ${leaked.map { it.name }}" }
            }
            // 5) Sürdürülebilir yükleme — sahte yerel uç nokta; eksik parça 308 ile sürer.
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val got = ByteArrayOutputStream(); var meta = ""
            // The POST to /upload stores the metadata body and answers with a Location header
            // pointing to the session URL.
            server.createContext("/upload") { ex ->
                if (ex.requestMethod == "POST") {
                    meta = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    ex.responseHeaders.add("Location", "http://127.0.0.1:${server.address.port}/session/1")
                    ex.sendResponseHeaders(200, -1); ex.close()
                }
            }
            server.createContext("/session/1") { ex ->
                got.write(ex.requestBody.readBytes())
                // The total size is the number after '/' in Content-Range. Until the bytes
                // received reach it, the server answers 308 with the range received so far.
                val total = ex.requestHeaders.getFirst("Content-Range").substringAfter('/').toLong()
                if (got.size() < total) {
                    ex.responseHeaders.add("Range", "bytes=0-${got.size() - 1}")
                    ex.sendResponseHeaders(308, -1); ex.close()
                } else {
                    val r = """{"id":"abc123"}""".toByteArray()
                    ex.sendResponseHeaders(200, r.size.toLong()); ex.responseBody.use { it.write(r) }
                }
            }
            server.start()
            // `uploadUrl` is shared mutable state, so the `finally` restores it even when the
            // upload fails.
            val old = YouTube.uploadUrl
            try {
                YouTube.uploadUrl = "http://127.0.0.1:${server.address.port}/upload"
                val video = File(tmp, "v.mp4").apply { writeBytes(ByteArray(700_000) { (it % 251).toByte() }) }
                var last = 0f
                // 700,000 bytes in chunks of 262,144 gives two full chunks and a third of 175,712
                // bytes. The progress callback must end at exactly 1.
                val id = YouTube.upload("tok", video,
                    YouTube.Meta("Başlık ğüşıöç", privacy = YouTube.Privacy.UNLISTED, forKids = true),
                    256 * 1024) { last = it }
                // The bytes the server received must equal the file exactly, in order.
                check(id == "abc123" && got.toByteArray().contentEquals(video.readBytes()) && last == 1f) { "yükleme" }
                val m = JSONObject(meta)
                // The metadata must keep the Unicode title, map UNLISTED to "unlisted" and carry
                // the made-for-kids flag.
                check(m.getJSONObject("snippet").getString("title") == "Başlık ğüşıöç" &&
                    m.getJSONObject("status").getString("privacyStatus") == "unlisted" &&
                    m.getJSONObject("status").getBoolean("selfDeclaredMadeForKids")) { "üstveri $meta" }
            } finally { YouTube.uploadUrl = old; server.stop(0); tmp.deleteRecursively() }
            "yapılandırmasız: Yakında; youtube.json / ortam; PKCE RFC 7636; 700 KB 3 parçada yüklendi; depoda kimlik yok"
        }
    }

    // ── MCP ──

    private fun mcp(check: (String, () -> String) -> Unit) {
        check("mcp: add_chart ve check_accessibility (studio profili)") {
            val tools = McpTools.all().associateBy { it.name }
            val add = tools["add_chart"] ?: error("add_chart yok")
            val chk = tools["check_accessibility"] ?: error("check_accessibility yok")
            // Both tools must belong to the "studio" profile, and the accessibility tool must be
            // marked read-only.
            check(McpProfiles.profileOf("add_chart") == "studio" &&
                McpProfiles.profileOf("check_accessibility") == "studio" && chk.readOnly) { "profil" }
            // Saving through `OpsHub.store` is what lets the session, bound by `projectId`, find
            // the project.
            val proj = blank(); OpsHub.store.save(proj)
            val s = McpSession("canvac-test").apply { projectId = proj.id }
            // Yapılandırılmış veri.
            val r = add.run.invoke(s, JSONObject().put("type", "pie").put("title", "Pay")
                .put("data", JSONObject().put("series", JSONArray().put("v"))
                    .put("rows", JSONArray().put(JSONArray().put("A").put(30)).put(JSONArray().put("B").put("12,5"))))
                .put("grow", 1.0))
            check(!r.isError) { "add_chart hata: ${r.content}" }
            val q = OpsHub.snapshot(proj.id)
            val el = q.frames[0].layers.flatten().firstOrNull { (it as? ImageEl)?.chart != null } as? ImageEl
                ?: error("çizelge eklenmedi")
            // The chart element must be added to every frame with the same ID, and B's value must
            // be read as 12.5.
            check(el.chart!!.type == ChartType.PIE && near(el.chart!!.data.value(1, 0), 12.5) &&
                q.frames.all { f -> f.layers.flatten().any { it.id == el.id } }) { "çizelge içeriği" }
            // CSV ile.
            val r2 = add.run.invoke(s, JSONObject().put("type", "bar").put("csv", "Gün;Satış\nPzt;12,5\nSal;19"))
            check(!r2.isError) { "csv: ${r2.content}" }
            // Denetim araç olarak da çalışır ve yapılandırılmış bulgu döner.
            val rep = chk.run.invoke(s, JSONObject())
            // Run with empty arguments, the check must return structured output with a findings
            // field.
            check(!rep.isError && rep.structured?.has("findings") == true) { "check_accessibility: ${rep.content}" }
            "add_chart (JSON ve CSV), check_accessibility: ${rep.structured?.optInt("errors")} hata / ${rep.structured?.optInt("warnings")} uyarı"
        }
    }

    // ── Metinler ──

    private fun strings(check: (String, () -> String) -> Unit) {
        check("metinler: yeni arayüz metinleri dört dilde çevrili") {
            val keys = CanvacStrings.KEYS
            val missing = ArrayList<String>()
            for ((lang, map) in listOf("en" to CanvacEn, "de" to CanvacDe, "fr" to CanvacFr, "es" to CanvacEs)) {
                // Every key in `KEYS` must have a non-blank entry in each of the four languages,
                // and missing pairs are listed as "lang: key".
                for (k in keys) if (map[k].isNullOrBlank()) missing.add("$lang: $k")
            }
            check(missing.isEmpty()) { "eksik: ${missing.take(12)} (${missing.size})" }
            // Biçim yer tutucuları korunur.
            val re = Regex("%[sd]|%\\.\\d+f")
            for ((lang, map) in listOf("en" to CanvacEn, "de" to CanvacDe, "fr" to CanvacFr, "es" to CanvacEs)) {
                // Map keys are the Turkish source strings. Each translation must contain the same
                // placeholders in the same order, because formatting fills them by position.
                for ((tr, tx) in map) {
                    val a = re.findAll(tr).map { it.value }.toList(); val b = re.findAll(tx).map { it.value }.toList()
                    check(a == b) { "$lang biçim: $tr → $tx" }
                }
            }
            "${keys.size} anahtar × 4 dil"
        }
    }

    // ── ortak yardımcılar ──

    private fun save(b: Bitmap, f: File) {
        // Creates missing parent folders so `save` works for any target path.
        f.parentFile.mkdirs()
        // PNG output at quality 100; the stream is closed by `use`.
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The default `bg` of −1 is opaque white as an ARGB int, which the pixel counts above rely on.
     */
    private fun blank(bg: Int = -1): Project =
        Templates.create(TemplateKind.BLANK, "Canva C ğüşıöç", Aspect.LANDSCAPE, 12, bg, null)

    /**
     * Float comparisons default to 0.01, which fits pixel geometry.
     */
    private fun near(a: Float, b: Float, eps: Float = 0.01f) = abs(a - b) <= eps
    /**
     * Double comparisons default to 1e-6, which fits parsed numbers and scale values.
     */
    private fun near(a: Double, b: Double, eps: Double = 1e-6) = abs(a - b) <= eps
}

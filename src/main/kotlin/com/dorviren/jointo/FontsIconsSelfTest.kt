/*
 * Runs the self-test for the font catalogue and the vector icon library. It drives each stage from
 * catalogue data through document keys, on-screen raster, PDF and PPTX export, MCP tools and
 * translated UI strings. Each step is a block passed to the caller's `check`; a block returns a
 * summary string or throws `IllegalStateException` to fail. `run` changes two pieces of global
 * state, the `FontCatalogNet.offline` flag and the `I18n` language, and restores both in
 * `finally`. Later blocks depend on earlier ones: the Lora cache seeded in the document check is
 * reused by the MCP favourites and `FilmTypo` checks.
 */
package com.dorviren.jointo

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Fonts kataloğu ve vektör simge kitaplığı için uçtan uca sınama. Ağ sınamaları
 * `JOINTO_NET_TESTS=1` ile açılır; varsayılanda paket içindeki verilerle yerelde çalışır.
 */
object FontsIconsSelfTest {

    /**
     * The seven Turkish-specific letters. They are used to check glyph support per character and
     * to confirm that PDF text extraction returns them as one contiguous run.
     */
    const val TR = "Şçğüöıİ"

    /**
     * Uses Kotlin `!=`, so two nulls count as equal. The argument order is actual first, expected
     * second, and the message shows them as «expected» then «got».
     */
    private fun eq(a: Any?, b: Any?, what: String) {
        if (a != b) throw IllegalStateException("$what: beklenen «$b», gelen «$a»")
    }

    /** Paketteki bir kaynaktan ailenin önbelleğine tek ağırlıklı dosya yerleştirir ve
     *  indeksi günceller. */
    private fun seedCache(name: String, res: String, w: Int = 400): GFamily {
        // Fails fast for a family not in the catalogue, before any directory is created or file
        // written.
        val f = FontCatalog.byName(name) ?: throw IllegalStateException("katalogda yok: $name")
        val bytes = Res.bytes(res) ?: throw IllegalStateException("kaynak yok: $res")
        // The directory must exist before `fileOf` is written into it, so `mkdirs` runs in `also`
        // ahead of the write.
        val dir = FontCatalogNet.famDir(f).also { it.mkdirs() }
        FontCatalogNet.fileOf(f, w).writeBytes(bytes)
        // Any read or parse failure, including a missing index on first seeding, starts from an
        // empty object instead of aborting.
        val idx = try { JSONObject(File(dir, "index.json").readText()) } catch (_: Throwable) { JSONObject() }
        // Reuses the existing `files` object, so entries for other weights already recorded stay
        // in place.
        val files = idx.optJSONObject("files") ?: JSONObject()
        // The entry is keyed by the weight as a string (e.g. "400") and records the byte count and
        // SHA-256 of exactly the bytes written above.
        files.put(w.toString(), JSONObject().put("size", bytes.size).put("sha256", FontCatalogNet.sha(bytes)))
        // Rewrites family and licence on every call, then stores the whole index back as text.
        File(dir, "index.json").writeText(
            idx.put("family", f.name).put("files", files).put("licence", "OFL-1.1").toString())
        // Called only after both the font file and its index entry exist on disk.
        FontCatalogNet.registerDoc(f)
        return f
    }

    /** PDF'teki yol işleçlerini, XObject sayısını ve gömülü yazı tipi adlarını toplar. */
    private fun pdfOps(f: File): Triple<Int, Int, List<String>> =
        Loader.loadPDF(f).use { pd ->
            var paths = 0; var xobj = 0; val fonts = mutableListOf<String>()
            // Only each page's own resource dictionary is read. Forms nested inside XObjects are
            // not descended into.
            for (p in pd.pages) {
                // Counts XObject names, whether images or forms, so any image-based icon rendering
                // shows up here.
                xobj += p.resources.xObjectNames.count()
                // A font whose name is null contributes an empty string, so the list length still
                // equals the number of font resources.
                for (fn in p.resources.fontNames) fonts += p.resources.getFont(fn).name ?: ""
                // Tokenises the page content stream into operands and operators.
                val toks = PDFStreamParser(p).parse()
                // m, l, c, v and y are the PDF path-construction operators: moveto, lineto and the
                // three cubic curve forms. Rectangles (re) and closepath (h) are not counted.
                paths += toks.count { it is Operator && it.name in
                    setOf("c", "l", "m", "v", "y") }
            }
            // Returns the order (path operators, XObjects, font names), which callers destructure
            // positionally.
            Triple(paths, xobj, fonts)
        }

    /**
     * `check` receives a label and a block. Every block signals failure by throwing and returns a
     * short summary on success.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        val dir = File(outDir, "fonticons").also { it.mkdirs() }
        // Network checks run only when the variable is exactly "1". Any other value, or none,
        // keeps the run offline.
        val net = System.getenv("JOINTO_NET_TESTS") == "1"
        // The original offline flag and language are captured so `finally` can restore them
        // whatever the checks do.
        val off0 = FontCatalogNet.offline
        FontCatalogNet.offline = !net              // ağ sınamaları yalnız bilinçli açılırken
        val lang0 = I18n.lang
        try {

            // ── Google Fonts kataloğu ───────────────────────────────────────────────────
            check("yazı tipleri: paketteki Google Fonts anlık görüntüsü (aile, kategori, ağırlık, alt küme)") {
                // The snapshot must list at least 1500 families.
                val l = FontCatalog.bundled()
                if (l.size < 1500) throw IllegalStateException("aile sayısı ${l.size}")
                // Her kategoride en az 10 aile bulunmalı
                for (c in GCat.entries) if (l.count { it.cat == c } < 10)
                    throw IllegalStateException("kategori ${c.key}")
                // Roboto Slab: kategori, ağırlıklar ve Türkçe desteği
                val roboto = l.first { it.name == "Roboto Slab" }
                // Roboto Slab must be SERIF, offer both 400 and 700, and carry the Turkish flag.
                // The message prints subsets to show why the flag is off.
                if (roboto.cat != GCat.SERIF || 400 !in roboto.weights ||
                    700 !in roboto.weights || !roboto.turkish)
                    throw IllegalStateException("Roboto Slab: ${roboto.cat} ${roboto.weights} ${roboto.subsets}")
                // The document family is "gf_" followed by the name with the space replaced,
                // giving "gf_Roboto_Slab".
                eq(roboto.docFamily, "gf_Roboto_Slab", "belge ailesi")
                // `resolve` accepts a document key with a weight suffix as well as the "gf:"
                // identity form below. Both must lead to the same family.
                eq(FontCatalog.resolve("gf_Roboto_Slab:700")?.name, "Roboto Slab", "anahtardan çözüm")
                eq(FontCatalog.resolve("gf:Roboto Slab")?.name, "Roboto Slab", "kimlikten çözüm")
                // nearest: ailenin sahip olduğu en yakın ağırlık
                eq(roboto.nearest(800), 800, "en yakın")
                val bebas = FontCatalog.byName("Bebas Neue")!!
                // Bebas Neue has only 400, so a request for 700 falls back to 400.
                eq(bebas.nearest(700), 400, "tek ağırlık")
                // Paketteki anlık görüntünün boyutu
                val idx = Res.bytes("/fonticons/gfonts.json.gz")!!
                // The compressed snapshot must stay under 120,000 bytes. The KB figures use
                // integer division, e.g. 100,000 / 1024 = 97.
                if (idx.size >= 120_000) throw IllegalStateException("anlık görüntü ${idx.size / 1024} KB")
                "${l.size} aile, ${idx.size / 1024} KB"
            }

            check("yazı tipleri: Türkçe duyarlı arama, süzgeçler, sıralama") {
                // A lowercase query must rank the exact family name first.
                eq(FontCatalog.search("roboto slab")
                    .firstOrNull()?.name, "Roboto Slab", "ad")
                // Büyük/küçük İ katlamaları: "İNTER" → Inter
                if (FontCatalog.search("İNTER").none { it.name == "Inter" })
                    // The query is uppercase with a dotted capital İ, so this passes only if
                    // search folds İ to i in a Turkish-aware way.
                    throw IllegalStateException("İ → i katlama")
                // An empty query with a category returns that whole category. Any family outside
                // MONO fails.
                if (FontCatalog.search("", GCat.MONO).any { it.cat != GCat.MONO })
                    throw IllegalStateException("kategori süzgeci")
                // The third argument restricts results to Turkish-capable families. The fourth
                // widens them to every script, so `all` must be strictly larger.
                val tr = FontCatalog.search("", null, true)
                val all = FontCatalog.search("", null, false, true)
                if (!(tr.all { it.turkish && it.latin } && all.size > tr.size))
                    throw IllegalStateException("Türkçe / alfabe süzgeci ${tr.size}/${all.size}")
                // Varsayılan: yalnız Latin alfabeli aileler
                if (FontCatalog.search("", null, false, false).any { !it.latin })
                    throw IllegalStateException("varsayılan yalnız Latin")
                // Sıralama: popülerlik sırası artan, A–Z alfabetik
                val pop = FontCatalog.search("", null, false, false, GSort.POPULAR).take(5).map { it.pop }
                if (pop != pop.sorted()) throw IllegalStateException("popüler sıra")
                // NAME ordering is checked case-insensitively by lowercasing the first 20 names
                // before comparing with their sorted copy.
                val az = FontCatalog.search("", null, false, false, GSort.NAME).take(20)
                    .map { it.name.lowercase() }
                if (az != az.sorted()) throw IllegalStateException("A–Z")
                // Favori ve son kullanılan
                FontCatalog.setFavourite("Lora", true)
                if (!FontCatalog.isFavourite("Lora")) throw IllegalStateException("favori")
                FontCatalog.noteUsed("Lora")
                // The family just passed to `noteUsed` must head the recent list.
                eq(FontCatalog.recent().first(), "Lora", "son kullanılan")
                "${tr.size} Türkçe destekli aile"
            }

            check("yazı tipleri: css2 ayrıştırma ve adres") {
                val css = """
                    @font-face {
                      font-family: 'Nunito';
                      font-style: italic;
                      font-weight: 700;
                      src: url(https://fonts.gstatic.com/s/nunito/v32/a.ttf) format('truetype');
                    }
                    @font-face {
                      font-family: 'Nunito';
                      font-style: normal;
                      font-weight: 400;
                      src: url(https://fonts.gstatic.com/s/nunito/v32/b.ttf) format('truetype');
                    }
                """.trimIndent()
                // From the assertions below, each parsed block is (weight, italic, url) in source
                // order: block 0 is the italic 700 and block 1 the normal 400.
                val parts = FontCatalogNet.parseCss(css)
                eq(parts.size, 2, "blok")
                eq(parts[1].first, 400, "ağırlık"); eq(parts[0].second, true, "italik")
                eq(parts[1].third, "https://fonts.gstatic.com/s/nunito/v32/b.ttf", "adres")
                val roboto = FontCatalog.byName("Roboto Slab")!!
                // The weights are passed as 700, 400, 1000 but the address lists 400;700. The
                // output is ascending and 1000 does not appear.
                eq(FontCatalogNet.cssUrl(roboto, listOf(700, 400, 1000)),
                    "https://fonts.googleapis.com/css2?family=Roboto+Slab:wght@400;700", "css2 adresi")
                val bebas = FontCatalog.byName("Bebas Neue")!!
                // A family with a single weight gets no `:wght@` axis in its address.
                eq(FontCatalogNet.cssUrl(bebas, listOf(400)),
                    "https://fonts.googleapis.com/css2?family=Bebas+Neue", "tek ağırlık adresi")
                "ok"
            }

            check("yazı tipleri: önbellekteki aile → belge düzeni, Türkçe glifler, PDF'e gömülü") {
                // Paketteki Lora dosyası önbelleğe yerleştirilir
                val f = seedCache("Lora", "/font/lib/lora_400.ttf")
                // `local` must accept the file whose size and hash `seedCache` just recorded.
                if (!FontCatalogNet.local(f, 400)) throw IllegalStateException("bütünlük")
                // Belge anahtarı: gf_<Aile>:<ağırlık>
                val key = DocFonts.key(f.docFamily, false)
                eq(key, "gf_Lora:400", "anahtar")
                // Every Turkish letter must be covered by the font behind this key, tested by code
                // point.
                if (!TR.all { DocFonts.supportsKey(key, it.code) }) throw IllegalStateException("Türkçe glif")
                // The seeded family must appear in the picker list with its plain display name as
                // label.
                if (f.docFamily !in DocFonts.families() || DocFonts.label(f.docFamily) != "Lora")
                    throw IllegalStateException("seçici listesi")
                // Offline only: after Pacifico is removed from the cache, its key must fall back
                // to a "jakarta:" key rather than point at a missing file.
                if (!net) {  // ağsız: önbellekte olmayan ailenin anahtarı yedeğe düşer
                    val other = FontCatalog.byName("Pacifico")!!
                    FontCatalogNet.remove(other)
                    if (!DocFonts.key("gf_Pacifico", false).startsWith("jakarta:"))
                        throw IllegalStateException("yedek")
                }
                // Animasyon yazısı ve marka kiti eşlemesi aynı aileyi çözer
                if (FontLib.face("gf:Lora", false) == null || FontLib.nameOf("gf:Lora") != "Lora")
                    throw IllegalStateException("animasyon yazısı")
                // The brand-kit mapping turns the "gf:" identity into the document family form.
                eq(DocFontsLib.familyOf("gf:Lora"), "gf_Lora", "marka kiti eşlemesi")
                // PDF: Türkçe metin çıkarılabilir ve yazı tipi gömülü
                val doc = DocProject.blank("Yazı tipi testi")
                // The text holds the full Turkish set plus "Ağaç", so both extraction and
                // embedding are exercised.
                val t = DocText(RichText.plain("Lora: $TR Ağaç")).apply {
                    font = f.docFamily; size = 20f; at(20f, 20f, 160f, 20f) }
                doc.pages[0].elements.add(t)
                val pdf = File(dir, "lora.pdf"); PdfExport.export(doc, pdf)
                val txt = PdfText.text(pdf)
                // Requires the seven letters in order in the extracted text, not merely each
                // letter somewhere.
                if (!txt.contains(TR)) throw IllegalStateException("PDF metni: $txt")
                val fonts = pdfOps(pdf).third
                // A substring match is used because embedded PDF font names can carry a subset tag
                // prefix.
                if (fonts.none { "Lora" in it })
                    throw IllegalStateException("gömülü yazı tipi: $fonts")
                "Lora ${FontCatalogNet.fileOf(f, 400).length() / 1024} KB, PDF ${pdf.length() / 1024} KB"
            }

            // ── Vektör simge kitaplığı ──────────────────────────────────────────────────
            check("simgeler: paket (~350 simge) ve SVG → vektör çözümleme") {
                // At least 300 icons must be bundled.
                val ik = IconLib.bundled
                if (ik.size < 300) throw IllegalStateException("simge sayısı ${ik.size}")
                // `isNullOrEmpty` treats a failed parse (null) and an empty part list the same, so
                // both count as bad.
                val bad = ik.filter { IconLib.vec(it.svg())?.parts.isNullOrEmpty() }
                if (bad.isNotEmpty()) throw IllegalStateException("çözülemeyen: ${bad.take(10).map { it.id }}")
                val blob = Res.bytes("/fonticons/icons.json.gz")!!
                // The compressed icon bundle must stay under 60,000 bytes.
                if (blob.size >= 60_000) throw IllegalStateException("paket ${blob.size / 1024} KB")
                // Çözümleyici kuralları: dönüşüm, grup mirası, yay→kübik, renk
                val v = SvgVec.parse("""<svg viewBox="0 0 10 10"><g transform="translate(1 1) scale(2)" stroke="currentColor" fill="none" stroke-width="1"><circle cx="2" cy="2" r="1"/><rect x="0" y="0" width="4" height="2" rx="0.5"/><polyline points="0 0 1 1 2 0"/></g><path fill-rule="evenodd" fill="#ff0000" d="M0 0h2v2H0zA1 1 0 0 1 3 3"/></svg>""")
                // The three group shapes plus the path give four parts.
                eq(v.parts.size, 4, "parça")
                // The group matrix is scale(2), determinant 4, so stroke width 1 scales by √4 to
                // 2.
                eq(v.parts[0].sw, 2f, "dönüşümlü çizgi kalınlığı")            // √det = 2
                // Under translate(1 1) scale(2), a source coordinate of 3 (cx + r or cy + r) maps
                // to 1 + 2×3 = 7.
                if (v.parts[0].d[1] != 7f) throw IllegalStateException("dönüşüm ${v.parts[0].d[1]}")
                val ev = v.parts[3]
                // "#ff0000" must become opaque ARGB 0xFFFF0000. The arc's endpoint (3,3) must
                // survive as a coordinate after conversion to cubics.
                if (!(ev.evenOdd && ev.fill == 0xFFFF0000.toInt() && ev.d.any { it == 3f }))
                    throw IllegalStateException("yay → kübik / renk")
                "${ik.size} simge, ${blob.size / 1024} KB"
            }

            check("simgeler: Türkçe arama, set / biçim süzgeci") {
                // Turkish queries must reach English icon names offline, e.g. "ev" finds
                // lucide:house.
                if (IconLib.searchOffline("ev").none { it.id == "lucide:house" }) throw IllegalStateException("ev → house")
                if (IconLib.searchOffline("yıldız").none { it.name == "star" }) throw IllegalStateException("yıldız → star")
                if (IconLib.searchOffline("instagram").none { it.id == "tabler:brand-instagram" })
                    throw IllegalStateException("marka")
                // Restricting to one set must exclude every other prefix.
                if (IconLib.searchOffline("", setOf("material-symbols")).any { it.prefix != "material-symbols" })
                    throw IllegalStateException("set süzgeci")
                // The FILLED style must exclude every lucide icon.
                if (IconLib.searchOffline("", null, IconStyle.FILLED).any { it.prefix == "lucide" })
                    throw IllegalStateException("dolu süzgeci")
                // Checks the Turkish-to-English query translation directly.
                eq(IconLib.englishQuery("kalp"), "heart", "çeviri")
                "ok"
            }

            check("simgeler: belge öğesi (JSON gidiş-dönüş), ekranda çizim, PDF'te vektör yol (görsel yok)") {
                // Both icons must be available from the bundle.
                val house = IconLib.get("lucide:house")!!
                val star = IconLib.get("material-symbols:star")!!
                val doc = DocProject.blank("Simge testi")
                // Colours are opaque ARGB. Red 0xD8 = 216 with green 0x34 = 52 for the house is
                // what the red-pixel count below detects.
                val dHouse = IconLib.element(house, 30f, 30f, 60f, 0xFFD8345F.toInt())
                val dStar = IconLib.element(star, 110f, 30f, 60f, 0xFF2E9E6A.toInt())
                doc.pages[0].elements.add(dHouse); doc.pages[0].elements.add(dStar)
                doc.pages[0].elements.add(DocText(RichText.plain("Simgeler Şçğüöıİ")).apply {
                    font = "montserrat"; size = 18f; at(30f, 110f, 150f, 14f) })
                // JSON gidiş-dönüşünde simge başvurusu, renk ve gövde korunur
                val back = DocProject.fromJson(JSONObject(doc.toJson().toString()))
                // Element order is kept, so the first `DocIcon` read back must be the house.
                val bi = back.pages[0].elements.filterIsInstance<DocIcon>()
                if (bi.size != 2 || bi[0].ref != "lucide:house" || bi[0].color != 0xFFD8345F.toInt()
                    || bi[0].svg != dHouse.svg) throw IllegalStateException("JSON")
                // Ekran: yıldızda yeşil piksel, sol yarıda (ev) kırmızı pikseller
                val lp = DocLayout.layout(back)[0]
                // Renders the first page at scale factor 2.
                val img = DocRaster.render(back, lp, 2f)
                val bmp = Bitmap.makeFromImage(img)
                val sx = 793
                val sy = 351
                val c = bmp.getColor(sx, sy)
                // Channels are read from ARGB: `shr 8` is green, `shr 16` is red. The star colour
                // 0xFF2E9E6A has green 158 > 120 and red 46 < 100, so it passes.
                if ((c shr 8 and 0xff) <= 120 || (c shr 16 and 0xff) >= 100)
                    throw IllegalStateException("yıldız rengi ${"%08X".format(c)}")
                var red = 0
                // Samples every second pixel in the left half of the image and counts strongly red
                // ones (red > 180, green < 100).
                for (yy in 0 until bmp.height step 2)
                    for (xx in 0 until bmp.width / 2 step 2) {
                        val p = bmp.getColor(xx, yy)
                        if ((p shr 16 and 0xff) > 180 && (p shr 8 and 0xff) < 100) red++
                    }
                // More than 50 red samples are needed before the house counts as drawn.
                if (red <= 50) throw IllegalStateException("ev çizilmedi ($red)")
                File(dir, "icons.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                // PDF: simgeler vektör yol olarak çizilir, gömülü görsel yok
                val pdf = File(dir, "icons.pdf"); PdfExport.export(back, pdf)
                // Only the path and XObject counts matter here, so the font list is discarded.
                val (paths, xobj, _) = pdfOps(pdf)
                // Any XObject means something was placed as an image or form rather than drawn as
                // paths, so the count must be exactly zero.
                if (xobj != 0) throw IllegalStateException("görsel XObject var: $xobj")
                if (paths <= 20) throw IllegalStateException("vektör yol yok: $paths")
                if (!PdfText.text(pdf).contains(TR)) throw IllegalStateException("Türkçe metin")
                // PPTX çıktısı boş olmamalı
                val ppt = File(dir, "icons.pptx"); PptxWriter.write(back, ppt)
                // Only requires a PPTX larger than 1000 bytes. Its content is not inspected.
                if (ppt.length() <= 1000) throw IllegalStateException("pptx")
                "PDF ${paths} yol komutu, XObject 0"
            }

            check("simgeler / yazı tipleri: MCP araçları (documents profili)") {
                // One session is shared by every tool call in this check.
                val s = McpSession("fonticons-test")
                // `first` throws if no tool has the name. The helper also fails on a profile other
                // than "documents" or on an error result, and returns an empty object when there
                // is no structured content.
                fun call(n: String, a: JSONObject): JSONObject {
                    val t = McpServer.tools.first { it.name == n }
                    if (t.profile != "documents") throw IllegalStateException("$n profili ${t.profile}")
                    val r = t.run(s, a)
                    if (r.isError) throw IllegalStateException("$n: ${r.content}")
                    return r.structured ?: JSONObject()
                }
                // search_fonts: ad araması, kategori süzgeci ve sıralama
                val sf = call("search_fonts", JSONObject().put("query", "roboto slab").put("limit", 3))
                eq(sf.getJSONArray("families").getJSONObject(0).getString("family"), "Roboto Slab", "search_fonts")
                // Every returned family, up to the limit of 50, must report category "mono".
                val mono = call("search_fonts", JSONObject().put("category", "mono").put("sort", "name").put("limit", 50))
                val fams = mono.getJSONArray("families")
                if (!(0 until fams.length()).all { fams.getJSONObject(it).getString("category") == "mono" })
                    throw IllegalStateException("kategori")
                // set_font_favorite + list_font_favorites
                call("set_font_favorite", JSONObject().put("family", "Lora").put("favourite", true))
                val fav = call("list_font_favorites", JSONObject())
                // The favourites must contain Lora and at least one downloaded family. Lora was
                // seeded into the cache by the document check earlier in this run.
                if (!fav.getJSONArray("favourites").toList().contains("Lora") ||
                    fav.getJSONArray("downloaded").length() < 1)
                    throw IllegalStateException("favoriler: $fav")
                // set_doc_font: metin öğesinin yazı tipi değişir ve kaydedilir
                val doc = DocProject.blank("MCP simge")
                // The document is saved both before and after the text element is added, and the
                // tool then works on the stored copy by id.
                DocStore.save(doc)
                val t = DocText(RichText.plain("Başlık Şçğüöıİ")).apply {
                    at(20f, 20f, 120f, 12f) }
                doc.pages[0].elements.add(t)
                DocStore.save(doc)
                val sd = call("set_doc_font", JSONObject().put("document", doc.id).put("family", "Lora")
                    .put("elements", JSONArray().put(t.id)))
                // The tool takes the display name and reports the document family form.
                eq(sd.getString("family"), "gf_Lora", "set_doc_font")
                // Reloading from the store confirms the font change was written back, not only
                // applied in memory.
                eq((DocStore.load(doc.id)!!.element(t.id)!!.second as DocText).font, "gf_Lora", "kayıtlı yazı tipi")
                // search_icons (çevrimdışı): ev → house; insert_icon → element; recolor_icon
                val si = call("search_icons", JSONObject().put("query", "ev").put("offline", true))
                // `toList` turns each JSON object into a map, hence the cast before reading
                // "icon".
                if (si.getJSONArray("icons").toList().none { (it as Map<*, *>)["icon"] == "lucide:house" })
                    throw IllegalStateException("search_icons: $si")
                val ins = call("insert_icon", JSONObject().put("document", doc.id).put("icon", "lucide:house")
                    .put("color", "#3366FF").put("size", 30).put("x", 10).put("y", 40))
                val eid = ins.getString("element")
                val loaded = DocStore.load(doc.id)!!.element(eid)!!.second as DocIcon
                // "#3366FF" must become opaque 0xFF3366FF, "size" 30 must become width 30, and "x"
                // must carry through.
                if (loaded.color != 0xFF3366FF.toInt() || loaded.w != 30f || loaded.x != 10f)
                    throw IllegalStateException("insert_icon")
                call("recolor_icon", JSONObject().put("document", doc.id).put("element", eid).put("color", "#00AA00"))
                eq((DocStore.load(doc.id)!!.element(eid)!!.second as DocIcon).color, 0xFF00AA00.toInt(), "recolor_icon")
                // `original` true clears the override, leaving the colour null.
                call("recolor_icon", JSONObject().put("document", doc.id).put("element", eid).put("original", true))
                eq((DocStore.load(doc.id)!!.element(eid)!!.second as DocIcon).color, null, "özgün renk")
                // FilmTypo: önce kütüphane ailesi, yoksa Google ailesi
                eq(FilmTypo.resolve("Lora"), "lib:lora", "kütüphane önce")
                eq(FilmTypo.resolve("Roboto Slab"), "gf:Roboto Slab", "Google ailesi")
                // Network only: downloads two Nunito weights, searches an online set and inserts
                // its first hit into the stored document.
                if (net) {
                    val en = call("ensure_font", JSONObject().put("family", "Nunito")
                        .put("weights", JSONArray().put(400).put(700)))
                    if (en.getJSONArray("downloaded_weights").length() < 2) throw IllegalStateException("ensure_font: $en")
                    val on = call("search_icons", JSONObject().put("query", "kalp")
                        .put("sets", JSONArray().put("fa7-solid")).put("limit", 5))
                    if (on.getJSONArray("icons").length() <= 0) throw IllegalStateException("çevrimiçi search_icons")
                    call("insert_icon", JSONObject().put("document", doc.id)
                        .put("icon", on.getJSONArray("icons").getJSONObject(0).getString("icon")))
                }
                // Deletes the test document once every step above has passed.
                DocStore.delete(doc.id)
                "${FontsIconsMcp.TOOLS.size} araç" + if (net) " (ağ dahil)" else ""
            }

            // Arayüz metinlerinin EN, DE, FR ve ES çevirileri denetlenir
            check("yazı tipleri / simgeler: arayüz metinleri beş dilde") {
                val missing = mutableListOf<String>()
                // The path is relative to the working directory. When it is not a directory, the
                // source scan is skipped and only the fixed labels are checked.
                val src = java.io.File("src/main/kotlin/com/dorviren/jointo")
                if (src.isDirectory) {
                    // td("…")/tdf("…") çağrılarındaki metinler; yalnız \" kaçışı çözülür
                    val rx = Regex("""\b(?:td|tdf)\s*\(\s*"((?:[^"\\]|\\.)+)"""")
                    // Scans only source files whose names start with FontCatalog, IconLib or
                    // FontsIcons, and excludes this file.
                    for (f in src.listFiles { file -> (file.name.startsWith("FontCatalog") ||
                        file.name.startsWith("IconLib") || file.name.startsWith("FontsIcons")) &&
                        file.extension == "kt" && file.name != "FontsIconsSelfTest.kt" }!!) {
                        for (m in rx.findAll(f.readText())) {
                            val key = m.groupValues[1].replace("\\\"", "\"")
                            // Turkish is the source language, so only the other four are checked.
                            for (lang in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES)) {
                                // Sözlükte yoksa o dildeki çeviri sonucuna bakılır
                                if (DocStrings.get(lang, key) != null) continue
                                // The language is switched just for one `tr` call and restored at
                                // once. A result identical to the key counts as untranslated.
                                I18n.set(lang); val got = tr(key); I18n.set(lang0)
                                if (got == key) missing += "${f.name}: $key (${lang.code})"
                            }
                        }
                    }
                }
                // Sabit etiketler: doğrudan sözlükte aranır
                for (key in arrayOf("Yalın", "Tırnaklı", "Gösterişli", "El yazısı", "Daktilo",
                    "Popüler", "Yükselen", "Yeni", "A–Z", "Tümü", "Çizgi", "Dolu",
                    "Simgeler (vektör ikon kütüphanesi)…", "Google Fonts…",
                    "Google Fonts (%d aile)…", "Seçili: %s")) {
                    // Each label is tested in all four languages, so one missing label can add up
                    // to four entries.
                    for (lang in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES))
                        if (DocStrings.get(lang, key) == null)
                            missing += "etiket: $key (${lang.code})"
                }
                // Restores the language again, since the scan may have been skipped.
                I18n.set(lang0)
                // The count uses the raw list while the message shows at most 40 distinct lines. A
                // key seen in two files can therefore count twice but print once.
                if (missing.isNotEmpty())
                    throw IllegalStateException("${missing.size} eksik çeviri:\n" +
                        missing.distinct().take(40).joinToString("\n"))
                "eksik yok"
            }

            if (net) {
                // ── Ağ sınamaları ──────────────────────────────────────────────────────
                check("ağ: Google Fonts kataloğu yenileme (fonts.google.com/metadata/fonts)") {
                    // A fresh catalogue fetched from the network must have at least 1500 families
                    // and include Roboto Slab.
                    val ns = FontCatalog.parseGoogle(
                        FontCatalogNet.getText("https://fonts.google.com/metadata/fonts", 60))
                    if (ns.size < 1500 || ns.none { it.name == "Roboto Slab" })
                        throw IllegalStateException("yanıt ${ns.size}")
                    "${ns.size} aile"
                }

                check("ağ: \"Roboto Slab\" ve \"Nunito\" indirme, Şçğüöıİ çizimi ve PDF") {
                    val note = StringBuilder()
                    val doc = DocProject.blank("Ağ yazı tipi")
                    var y = 20f
                    for (name in listOf("Roboto Slab", "Nunito")) {
                        val f = FontCatalog.byName(name)!!
                        // Downloads weights 400 and 700, then both must be local.
                        val got = FontCatalogNet.download(f, listOf(400, 700))
                        if (!FontCatalogNet.local(f, 400) || !FontCatalogNet.local(f, 700))
                            throw IllegalStateException("$name indirilmedi ($got)")
                        // True selects bold, so the key ends in ":700".
                        val key = DocFonts.key(f.docFamily, true)     // kalın
                        eq(key, "${f.docFamily}:700", "$name kalın anahtar")
                        if (!TR.all { DocFonts.supportsKey(key, it.code) })
                            throw IllegalStateException("$name Türkçe glif")
                        if (FontCatalogNet.textFace(f.textId, false) == null)
                            throw IllegalStateException("$name animasyon yazısı")
                        // The licence pair must carry non-blank text in its second part. The first
                        // part goes into the summary.
                        val lic = FontCatalogNet.licence(f)
                        if (lic.second.isNullOrBlank()) throw IllegalStateException("$name lisans metni")
                        // Each family gets its own line, 20 units below the previous.
                        doc.pages[0].elements.add(DocText(RichText.plain("$name: $TR")).apply {
                            font = f.docFamily; size = 22f; at(20f, y, 170f, 14f) })
                        y += 20f
                        note.append("$name ${FontCatalogNet.localWeights(f)} ${lic.first}; ")
                    }
                    val pdf = File(dir, "google-fonts.pdf"); PdfExport.export(doc, pdf)
                    val ops = pdfOps(pdf)
                    // The embedded name may drop the space ("RobotoSlab"), so either form is
                    // accepted.
                    if (ops.third.none { "RobotoSlab" in it || "Roboto" in it }
                        || ops.third.none { "Nunito" in it })
                        throw IllegalStateException("gömülü: ${ops.third}")
                    // Splitting on the Turkish run gives three pieces exactly when it occurs
                    // twice, once per family: "a TR b TR c" → 3.
                    if (PdfText.text(pdf).split(TR).size != 3) throw IllegalStateException("PDF Türkçe")
                    File(dir, "google-fonts.png").writeBytes(
                        DocRaster.render(doc, DocLayout.layout(doc)[0], 2f)
                            .encodeToData(EncodedImageFormat.PNG)!!.bytes)
                    // Önizleme dosyası arka planda üretilir; en çok 20 sn beklenir
                    val prevTest = FontCatalog.byName("Lobster")!!
                    // The old preview is deleted first, so the wait below only succeeds on a newly
                    // written file.
                    FontCatalogNet.previewFile(prevTest).delete()
                    FontCatalogNet.preview(prevTest)
                    val until = System.currentTimeMillis() + 20_000
                    // Polls every 200 ms for at most 20 s.
                    while (!FontCatalogNet.previewFile(prevTest).isFile && System.currentTimeMillis() < until) Thread.sleep(200)
                    val pl = FontCatalogNet.previewFile(prevTest).length()
                    // The preview must be 200–60,000 bytes. A file that never appeared has length
                    // 0 and fails here.
                    if (pl !in 200L..60_000L) throw IllegalStateException("önizleme ${FontCatalogNet.previewFile(prevTest).length()}")
                    note.append("önizleme ${FontCatalogNet.previewFile(prevTest).length()} B")
                    "$note"
                }

                check("ağ: Iconify araması ve gövde önbelleği (izinli setler)") {
                    // Searches five sets for "heart" with any style, up to 40 results. There must
                    // be at least 10, each from an allowed prefix.
                    val r = IconLib.search("heart", setOf("ph", "bi", "ri", "heroicons", "tabler"), IconStyle.ANY, 40)
                    if (r.size < 10 || r.any { it.prefix !in IconLib.PREFIXES })
                        throw IllegalStateException("sonuç ${r.size}")
                    val bad = r.filter { IconLib.vec(it.svg())?.parts.isNullOrEmpty() }
                    if (bad.isNotEmpty()) throw IllegalStateException("çözülemeyen: ${bad.map { it.id }}")
                    // Aranan simge önbellekten get ile de çözülür
                    val fa = IconLib.search("kalp", setOf("fa7-solid"), IconStyle.ANY, 5)
                    // A Turkish online query must return something, and its first result must then
                    // resolve through `get`.
                    if (fa.isEmpty() || IconLib.get(fa[0].id) == null) throw IllegalStateException("önbellek")
                    // Dolu süzgecinde outline simgeler olmamalı
                    val dolu = IconLib.search("star", setOf("material-symbols"), IconStyle.FILLED, 20)
                    if (dolu.any { it.name.contains("outline") }) throw IllegalStateException("dolu süzgeci")
                    // Setlerin görünüm kutusu genişliği: bi 16, ph 256, fa7-solid 640
                    val dims = IconLib.fetch(listOf("bi:heart", "ph:heart", "fa7-solid:heart"))
                        .associate { it.id to it.w }
                    // The view-box widths differ per set (16, 256, 640). Map equality also
                    // requires that exactly these three ids are returned.
                    if (dims != mapOf("bi:heart" to 16f, "ph:heart" to 256f, "fa7-solid:heart" to 640f))
                        throw IllegalStateException("görünüm kutusu: $dims")
                    "${r.size} simge, önbellekte ${IconLib.cachedCount()}"
                }
            }
        } finally {
            // Runs even when a check throws, restoring both the offline flag and the language
            // saved at the start.
            FontCatalogNet.offline = off0; I18n.set(lang0)
        }
    }
}

/*
 * Runs a sequence of named behaviour checks over the document and PDF editor, amount formatting,
 * storage, file drops, the MCP document tools and translations. Each check block is handed to the
 * caller's `check` callback and either returns a short summary string or throws on the first
 * failed assertion. Most blocks build a document in memory, export it with PdfExport, reopen the
 * file with PDFBox and assert on extracted text, page count or structure. Files go under
 * `outDir/doc`, and the helper methods at the bottom create the PDFs used as import, redaction and
 * form sources. The UI language is saved at the start and put back at the end, because the
 * translation check switches it.
 */
package com.dorviren.jointo

import androidx.compose.runtime.mutableStateOf
import org.apache.pdfbox.Loader
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigDecimal

/**
 * Belge & PDF editörü ve YZ otomasyonunun davranış testleri.
 * Çıktılar outDir/doc altına yazılır.
 */
object DocSelfTest {

    /**
     * Holds both cases of every Turkish-specific letter, including dotted and dotless i, so a
     * byte-exact match after PDF text extraction shows that font embedding and encoding kept each
     * glyph.
     */
    const val TR_SAMPLE = "Ağrı Dağı'nda ılık şüphe: ÇĞİÖŞÜ çğıöşü İstanbul"

    /**
     * `check` receives a label and a block; an exception thrown from `eq` or Kotlin's `check`
     * inside the block counts as that case failing. `lang0` records the current UI language so it
     * can be restored after the translation check.
     */
    fun run(outDir: File, check: (String, () -> String) -> Unit) {
        val dir = File(outDir, "doc").apply { mkdirs() }
        val lang0 = I18n.lang

        // AmountWords.say spells out an amount as words with a leading "only" word in the given
        // language. Cent or kuruş words appear only when the fraction is non-zero, as in the
        // "1271" and "100" cases.
        check("belge: yazıyla tutar (0, 1, 15, 100, 1.000, 1.234.567,89 TL)") {
            // Local helper that fixes the currency to TRY and the language to Turkish.
            fun sayTr(v: String) = AmountWords.say(BigDecimal(v), DocCurrency.TRY, "tr")
            eq(sayTr("0"), "Yalnız sıfır TL", "0")
            eq(sayTr("1"), "Yalnız bir TL", "1")
            eq(sayTr("15"), "Yalnız on beş TL", "15")
            eq(sayTr("100"), "Yalnız yüz TL", "100")
            eq(sayTr("1000"), "Yalnız bin TL", "1000")
            eq(sayTr("1234567.89"),
                "Yalnız bir milyon iki yüz otuz dört bin beş yüz altmış yedi TL seksen dokuz Kr",
                "1234567,89")
            // Zero thousands groups are skipped: 2,001,000.05 reads "two million thousand", and
            // the 05 fraction becomes a single kuruş word.
            eq(sayTr("2001000.05"), "Yalnız iki milyon bin TL be\u015f Kr", "2001000,05")
            eq(sayTr("111111"), "Yalnız yüz on bir bin yüz on bir TL", "111111")
            eq(AmountWords.say(BigDecimal("1234567.89"), DocCurrency.USD, "en"),
                "Only one million two hundred thirty-four thousand five hundred sixty-seven US dollars and eighty-nine cents", "en")
            eq(AmountWords.say(BigDecimal("1234567.89"), DocCurrency.EUR, "de"),
                "Nur eine Million zweihundertvierunddreißigtausendfünfhundertsiebenundsechzig Euro und neunundachtzig Cent", "de")
            // French pluralisation edge: 80 takes "quatre-vingts" with an s, and 71 takes
            // "soixante et onze", as checked on the next assertion.
            eq(AmountWords.say(BigDecimal("1280.80"), DocCurrency.EUR, "fr"),
                "Seulement mille deux cent quatre-vingts euros et quatre-vingts centimes", "fr")
            eq(AmountWords.say(BigDecimal("1271"), DocCurrency.EUR, "fr"),
                "Seulement mille deux cent soixante et onze euros", "fr 71")
            eq(AmountWords.say(BigDecimal("21001.01"), DocCurrency.EUR, "es"),
                "Son veintiún mil un euros con un céntimo", "es")
            eq(AmountWords.say(BigDecimal("100"), DocCurrency.EUR, "es"), "Son cien euros", "es 100")
            "tr/en/de/fr/es tamam"
        }

        // Formatting rounds to two decimals; parsing accepts several separator and symbol styles
        // and returns null when the input is not a number.
        check("belge: sayı / para biçimi ve esnek okuma (tr-TR)") {
            eq(DocNum.format(BigDecimal("1234567.891"), "tr"), "1.234.567,89", "tr")
            // -0.005 becomes "-0,01", so rounding moves halves away from zero and keeps the sign.
            eq(DocNum.format(BigDecimal("-0.005"), "tr"), "-0,01", "yuvarlama")
            eq(DocNum.format(BigDecimal("1234.5"), "en"), "1,234.50", "en")
            val tl = DocNum.money(BigDecimal("1234.5"), DocCurrency.TRY, "tr")
            // Either the lira sign or "TL" is accepted as the TRY suffix, so this case uses a
            // plain `check` and not `eq`.
            check(tl == "1.234,50 \u20ba" || tl == "1.234,50 TL") { "TRY: $tl" }
            eq(DocNum.money(BigDecimal("99.9"), DocCurrency.EUR, "tr"), "99,90 \u20ac", "EUR tr")
            eq(DocNum.money(BigDecimal("99.9"), DocCurrency.USD, "en"), "\$99.90", "USD en")
            eq(DocNum.money(BigDecimal("5"), DocCurrency.GBP, "de"), "5,00 \u00a3", "GBP de")
            eq(DocNum.percent(BigDecimal(20), "tr"), "%20", "yüzde")
            eq(DocNum.parse("1.234,56"), BigDecimal("1234.56"), "1.234,56")
            eq(DocNum.parse("1,234.56", "en"), BigDecimal("1234.56"), "1,234.56")
            // With the default Turkish reading, a dot is a thousands separator, so "1.000" is one
            // thousand and not one.
            eq(DocNum.parse("1.000"), BigDecimal("1000"), "1.000 (tr)")
            eq(DocNum.parse("12,5"), BigDecimal("12.5"), "12,5")
            eq(DocNum.parse("%20"), BigDecimal("20"), "%20")
            eq(DocNum.parse("\u20ba 99,90"), BigDecimal("99.90"), "\u20ba")
            eq(DocNum.parse("abc"), null, "geçersiz")
            // Each pair puts a value that must be accepted next to one that must be rejected. The
            // two IBANs differ only in the last digit, so the check-digit test has to catch a
            // single-digit change.
            check(BusinessProfile.taxIdOk("10000000146") &&
                    !BusinessProfile.taxIdOk("12345678901")) { "TCKN denetimi" }
            check(BusinessProfile.ibanOk("TR33 0006 1005 1978 6457 8413 26") &&
                    !BusinessProfile.ibanOk("TR33 0006 1005 1978 6457 8413 27")) { "IBAN denetimi" }
            "ok ($tl)"
        }

        // Line totals are rounded to kuruş before they are summed; VAT is grouped by rate and
        // computed on the discounted net.
        check("belge: tablo formülleri, satır / KDV yuvarlaması (kuruş), iskonto") {
            // Builds an empty Turkish items table; setItems then reads the quantities and prices
            // as text with a decimal comma.
            val t = BusinessTemplates.itemsTable("tr", -9679371)
            BusinessTemplates.setItems(t, JSONArray()
                .put(JSONObject().put("desc", "Kalem A").put("qty", "3").put("price", "33,333").put("vat", "20"))
                .put(JSONObject().put("desc", "Kalem B").put("qty", "1").put("price", "0,005").put("vat", "20"))
                .put(JSONObject().put("desc", "Kalem C").put("qty", "2").put("price", "10").put("disc", "15").put("vat", "10"))
                .put(JSONObject().put("desc", "Kalem D").put("qty", "1").put("price", "100").put("vat", "1")), "tr")
            val tc = t.col("total")
            // Row indices start at 1 because row 0 is the header. Row 1: 3 × 33.333 = 99.999,
            // which rounds to 100.00.
            eq(TableCalc.num(t, 1, tc, "tr"), BigDecimal("100.00"), "3 \u00d7 33,333")
            // 0.005 rounds half-up to 0.01, so even a sub-kuruş price yields a visible total.
            eq(TableCalc.num(t, 2, tc, "tr"), BigDecimal("0.01"), "0,005 \u2192 0,01 (yukarı)")
            // 2 × 10 = 20.00 with a 15% discount: 20 − 3 = 17.00.
            eq(TableCalc.num(t, 3, tc, "tr"), BigDecimal("17.00"), "2 \u00d7 10 \u2212 %15")
            eq(TableCalc.display(t, 1, t.col("no"), "tr", DocCurrency.TRY), "1", "sıra no")
            // Gross subtotal is 100.00 + 0.01 + 20.00 + 100 = 220.01. The only discount is 3.00,
            // from row C.
            val tt = BusinessCalc.totals(t, "tr", DocCurrency.TRY)
            eq(tt.subtotal, BigDecimal("220.01"), "ara toplam (brüt)")
            eq(tt.discount, BigDecimal("3.00"), "iskonto")
            // Each VAT entry is a triple of rate, base and amount, sorted by rate. 1% of 100 =
            // 1.00; 10% of 17 = 1.70; 20% of 100.01 = 20.002 → 20.00.
            eq(tt.vat.map { it.first.toPlainString() to it.third.toPlainString() },
                listOf("1" to "1.00", "10" to "1.70", "20" to "20.00"), "KDV oranları")
            // Net 217.01 plus VAT 22.70 gives 239.71.
            eq(tt.grand, BigDecimal("239.71"), "genel toplam")
            // The fourth argument is a document-level discount percentage applied after line
            // discounts: 217.01 × 0.90 = 195.309 → 195.31.
            val t2 = BusinessCalc.totals(t, "tr", DocCurrency.TRY, BigDecimal(10))
            eq(t2.net, BigDecimal("195.31"), "belge iskontosu sonrası matrah")
            // The per-rate bases after the document discount must add up exactly to the net, so
            // rounding remainders have to be absorbed by one of the rates.
            check(t2.vat.sumOf { it.second } == t2.net) { "dağıtılan matrah toplamı" }
            // Normal operator precedence: (2+3)*4 = 20, 10/4 = 2.5, 20 − 2.5 = 17.5. The lambda
            // resolves variable names, and null means no variables exist.
            eq(DocFormula.eval("=(2+3)*4-10/4") { null }.stripTrailingZeros().toPlainString(), "17.5", "formül")
            // A trailing % divides the preceding operand by 100: 200 × 18% = 36.
            eq(DocFormula.eval("=a*b%") { if (it == "a") BigDecimal(200) else BigDecimal(18) }
                .stripTrailingZeros().toPlainString(), "36", "yüzde formülü")
            "toplam ${tt.grand}, KDV ${tt.vatTotal}"
        }

        // RichText keeps paragraphs made of styled runs. `edit` takes a new plain string and maps
        // it back onto the existing runs, so formatting survives edits made as plain text.
        check("belge: zengin metin düzenleme (biçim korunur, paragraf stilleri)") {
            // Markdown-like input: ** gives bold, * gives italic and a leading "- " makes a bullet
            // paragraph. That yields three paragraphs here.
            var r = RichText.parse("**Kalın** ve *eğik*\n- madde bir\n- madde iki")
            eq(r.paras.size, 3, "paragraf")
            check(r.paras[0].runs[0].style.bold && r.paras[0].runs.any { it.style.italic }) { "satır içi biçim" }
            eq(r.paras[1].style.list, ParaList.BULLET, "madde")
            // düz metinden düzenle: "Kalın" "Kalınca" olur, bold korunmalı
            r = r.edit(r.plain.replace("Kalın", "Kalınca"))
            check(r.paras[0].runs[0].text == "Kalınca" && r.paras[0].runs[0].style.bold) { "ekleme biçimi: ${r.paras[0].runs.map { it.text }}" }
            // yeni paragraf eklendiğinde stil devralınmalı
            r = r.edit(r.plain + "\n- madde üç")
            eq(r.paras.size, 4, "yeni paragraf")
            eq(r.paras[3].style.list, ParaList.BULLET, "yeni paragraf liste stilini alır")
            // aralığa biçim ve paragraf hizası
            r = r.applyStyle(0, 3) { it.copy(underline = true, color = -65536) }
            check(r.paras[0].runs[0].text == "Kal" && r.paras[0].runs[0].style.underline) { "aralık biçimi" }
            // Start and end are the same offset, so only the paragraph that contains that offset
            // is restyled. Here it is the first bullet, which sits in paragraph index 1.
            r = r.applyPara(r.plain.indexOf("madde bir"), r.plain.indexOf("madde bir")) {
                it.copy(align = HAlign.CENTER, list = ParaList.NUMBER)
            }
            eq(r.paras[1].style.list, ParaList.NUMBER, "paragraf biçimi")
            // The JSON is turned into a string and parsed again, so the round trip really goes
            // through text and does not reuse the same object.
            val back = RichText.fromJson(JSONArray(r.toJson().toString()))
            eq(back.plain, r.plain, "json")
            "ok"
        }

        // --- belge için ortak firma / müşteri -----------------------------
        val company = Party(
            "Örnek Yazılım ve Danışmanlık A.Ş.", "Çankaya", "1234567890",
            "0123456789000015", "Kızılırmak Mah. Dumlupınar Blv. No: 9/İ, Çankaya / Ankara",
            "+90 312 000 00 00", "info@ornek.com.tr", "ornek.com.tr",
            "TR330006100519786457841326", "Ziraat Bankası Kızılay Şb.")
        val customer = Party(
            "Güneş Işık Ürünleri Ltd. Şti.", "Üsküdar", "9876543210", "",
            "Çiçek Sok. No: 4, Üsküdar / İstanbul", "+90 216 000 00 00", "satin@gunes.com.tr",
            contact = "Şule Öztürk")

        // Serialising, parsing and serialising again must give an identical string. This shows
        // that fromJson restores every field toJson writes.
        check("belge: proforma JSON gidiş-dönüş ve yer tutucular") {
            val d = proforma(company, customer)
            val j = d.toJson().toString()
            val back = DocProject.fromJson(JSONObject(j))
            eq(back.toJson().toString(), j, "json")
            val lps = DocLayout.layout(back)
            // Collects all text drawn by layout, so placeholder substitution can be checked
            // without writing a PDF.
            val txt = lps.flatMap { lp -> lp.ops.filterIsInstance<DOp.Text>().map { it.s } }.joinToString(" ")
            check(txt.contains("Güneş Işık Ürünleri") && !txt.contains("{{")) { "yer tutucu çözülmedi" }
            // Looks only at text after the customer's name, so a label printed earlier (in the
            // company block) does not count against the empty customer field.
            check(!(txt.substringAfter("Güneş").contains("MERSİS"))) { "boş müşteri MERSİS satırı atılmadı" }
            "${back.pages.size} sayfa, ${back.pages[0].elements.size} öğe, ${j.length} bayt"
        }

        check("belge: proforma → vektör PDF → PDFBox ile geri okuma (Türkçe metin birebir)") {
            val d = proforma(company, customer)
            // ek metin öğesi (kullanıcı yaptıgı düzenleme gibi)
            d.pages[0].elements.add(DocText(RichText.plain(TR_SAMPLE)).also { it.at(16f, 270f, 178f, 8f); it.pinned = true })
            val f = File(dir, "proforma.pdf")
            val r = PdfExport.export(d, f, PdfExport.Opts(
                title = "Proforma ğüşıöç", author = "Jointo Test"))
            // `use` closes the PDFBox document even when an assertion throws inside the block.
            Loader.loadPDF(f).use { pd ->
                eq(pd.numberOfPages, 1, "sayfa")
                val t = PdfText.text(pd)
                for (s in listOf(TR_SAMPLE, "PROFORMA FATURA", "Güneş Işık Ürünleri Ltd. Şti.",
                        "Kurumsal web sitesi tasarımı", "Yalnız ", "GENEL TOPLAM",
                        "Bu belge resmî e-Fatura yerine geçmez.", "Şule Öztürk")) {
                    check(t.contains(s)) { "PDF metninde yok: «$s»\n---\n$t" }
                }
                eq(pd.documentInformation.title, "Proforma ğüşıöç", "başlık")
                eq(pd.documentInformation.author, "Jointo Test", "yazar")
                val fonts = pd.getPage(0).resources.fontNames.map { pd.getPage(0).resources.getFont(it) }
                // Every font referenced on page 1 must be embedded. Otherwise viewers would
                // substitute fonts and Turkish glyphs could not be read back.
                check(fonts.isNotEmpty() && fonts.all { it.isEmbedded == true }) { "yazı tipi gömülü değil" }
                // tutarın yazıyla karşılığı PDF'te de olmalı
                val words = AmountWords.say(BusinessCalc.totals(d).grand, DocCurrency.TRY, "tr")
                // Extracted text may wrap the amount in words across lines, so newlines and double
                // spaces are collapsed first. Failing that, the first 25 characters are enough.
                check(t.replace("\n", " ")
                    .replace("  ", " ").contains(words) ||
                    t.contains(words.take(25))) { "yazıyla tutar PDF'te yok: $words" }
            }
            pdfToPng(f, File(dir, "proforma-p1.png"))
            "${r.bytes / 1024} KB, ${r.pages} sayfa"
        }

        // Adds a watermark and a second page, then checks PDF/A metadata, page-range export and
        // raster export from the same document.
        check("belge: PDF/A-1b seçeneği (XMP, sRGB çıktı amacı, sürüm 1.4), sayfa aralığı, PNG / JPG") {
            val d = proforma(company, customer)
            d.watermark = DocWatermark("TASLAK")
            d.pages.add(DocPage().apply {
                elements.add(DocText(RichText.parse("# İkinci sayfa\nÇok sayfalı belge: ğüşıöç İ"))
                    .at(20f, 20f, 170f, 40f))
            })
            // PDF/A-1b
            val f = File(dir, "proforma-pdfa.pdf")
            PdfExport.export(d, f, PdfExport.Opts(pdfA = true))
            Loader.loadPDF(f).use { pd ->
                check(pd.version <= 1.401f) { "sürüm ${pd.version}" }
                val md = pd.documentCatalog.metadata ?: error("XMP yok")
                val x = String(md.toByteArray(), Charsets.UTF_8)
                // The XMP packet must declare PDF/A part 1, conformance level B.
                check(x.contains("pdfaid:part>1<") && x.contains("pdfaid:conformance>B<")) { "pdfaid eksik" }
                check(pd.documentCatalog.outputIntents.isNotEmpty()) { "çıktı amacı yok" }
                eq(pd.numberOfPages, 2, "sayfa")
            }
            // sayfa aralığı
            val f2 = File(dir, "proforma-p2.pdf")
            // Page indices in `pages` start at zero, so listOf(1) exports only the second page,
            // the one added above.
            PdfExport.export(d, f2, PdfExport.Opts(pages = listOf(1)))
            Loader.loadPDF(f2).use { pd ->
                eq(pd.numberOfPages, 1, "aralık")
                check(PdfText.text(pd).contains("İkinci sayfa")) { "aralık metni" }
            }
            // PNG / JPG
            val pngs = DocRaster.export(d, File(dir, "proforma.png"), "png", 72)
            // The PNG export writes one file per page at 72 dpi. The JPG call is limited to page
            // index 0, so it returns exactly one file.
            val jpg = DocRaster.export(d, File(dir, "proforma.jpg"), "jpg", 72, listOf(0))
            // The 5,000-byte floor rejects blank or truncated images.
            check(pngs.size == 2 && pngs.all { it.length() > 5_000 } && jpg.single().length() > 5_000) { "görsel çıktı" }
            "PDF/A ${f.length() / 1024} KB, PNG ${pngs.size}, JPG ${jpg.single().length() / 1024} KB"
        }

        // Seventy items overflow one page; the layout must continue the table on new pages and
        // leave the totals for the last one.
        check("belge: uzun kalem tablosu otomatik yeni sayfaya akar, başlık satırı her sayfada tekrar") {
            val d = proforma(company, customer)
            val t = d.byRole("items") as DocTable
            val items = JSONArray()
            // Quantity cycles from 1 to 5 and price rises with the index. Every third item uses
            // 10% VAT, so the totals cover two rates.
            for (i in 1..70) items.put(JSONObject().put("desc", "Ürün $i — ışıklı gösterge")
                .put("qty", 1 + i % 5).put("unit", "adet").put("price", 10 + i).put("vat", if (i % 3 == 0) 10 else 20))
            BusinessTemplates.setItems(t, items, "tr")
            val f = File(dir, "proforma-long.pdf")
            PdfExport.export(d, f)
            Loader.loadPDF(f).use { pd ->
                check(pd.numberOfPages >= 3) { "sayfa sayısı ${pd.numberOfPages}" }
                // son sayfa hariç her sayfada tablo başlığı tekrar etmeli
                for (i in 0 until pd.numberOfPages - 1) {
                    check(PdfText.text(pd, i).contains("Birim fiyat")) { "sayfa ${i + 1}: başlık tekrarlanmadı" }
                }
                val last = PdfText.text(pd, pd.numberOfPages - 1)
                check(last.contains("GENEL TOPLAM") && PdfText.text(pd).contains("Ürün 70")) { "toplamlar son sayfada değil" }
                // The footer must read "N / N" on the last page, so the page count is known when
                // numbers are drawn.
                check(last.contains("${pd.numberOfPages} / ${pd.numberOfPages}")) { "sayfa numarası" }
                pdfToPng(f, File(dir, "proforma-long-p2.png"), 1)
                "${pd.numberOfPages} sayfa"
            }
        }

        // Imported pages keep their original content as a layer, and editor elements are drawn on
        // top of it. The page list is then edited like any mutable list.
        check("belge: PDF içe aktarma + ek katman (özgün metin seçilebilir kalır), sayfa döndür / sil / sırala") {
            val src = File(dir, "kaynak.pdf")
            makeSourcePdf(src, 3)
            val d = PdfImport.open(src, "Kaynak")
            eq(d.pages.size, 3, "içe aktarılan sayfa")
            // üzerine bir şey ekle + döndür + sayfa sil/sırala (el ile düzenleme gibi)
            d.pages[0].elements.add(DocText(RichText.plain("Ek katman: Onaylandı — Şükrü Çağlayan"))
                .at(20f, 120f, 150f, 10f))
            d.pages[0].elements.add(DocShape(DocShapeKind.HIGHLIGHT).at(18f, 18f, 100f, 9f))
            // Rotation goes in the output page's /Rotate entry; width and height are swapped
            // separately so the editor sees a landscape page.
            d.pages[1].rotation = 90
            // dikey → yatay
            val w = d.pages[1].wMm
            d.pages[1].wMm = d.pages[1].hMm
            d.pages[1].hMm = w
            // After removing the third page, the remaining second page is moved to the front. The
            // export therefore holds source page 2 (rotated) and then source page 1 with the
            // overlay.
            d.pages.removeAt(2)
            d.pages.add(0, d.pages.removeAt(1))     // 2. sayfa başa
            val f = File(dir, "duzenlenmis.pdf")
            PdfExport.export(d, f)
            Loader.loadPDF(f).use { pd ->
                eq(pd.numberOfPages, 2, "sayfa")
                // Output page 0 is the moved source page 2, so it carries the 90° rotation.
                eq(pd.getPage(0).rotation, 90, "döndürme")
                val t1 = PdfText.text(pd, 1)
                check(t1.contains("Kaynak sayfa 1: ğüşıöç İ") &&
                        t1.contains("Ek katman: Onaylandı — Şükrü Çağlayan")) { "özgün + ek metin: $t1" }
                check(PdfText.text(pd, 0).contains("Kaynak sayfa 2")) { "sıralama" }
            }
            pdfToPng(f, File(dir, "duzenlenmis-p2.png"), 1)
            // Renders the imported page's original content as a bitmap at scale 1; null means
            // rendering failed.
            val bg = PdfImport.background(d, d.pages[1], 1f) ?: error("arka plan işlenemedi")
            "arka plan ${bg.width}\u00d7${bg.height}"
        }

        // PdfOps works on files directly, with no DocProject model. Page numbers given as strings
        // start at 1, and index lists start at 0.
        check("belge: PDF birleştir / böl / döndür / sırala (dosya düzeyi)") {
            val a = File(dir, "a.pdf").also { makeSourcePdf(it, 2, "A") }
            val b = File(dir, "b.pdf").also { makeSourcePdf(it, 3, "B") }
            // A has 2 pages and B has 3, so the merge has 5 pages, and index 4 is B's third page.
            val m = PdfOps.merge(listOf(a, b), File(dir, "birlesik.pdf"))
            eq(PdfOps.pageCount(m), 5, "birleşik")
            check(PdfText.text(m, 4).contains("B sayfa 3")) { "birleşik son sayfa" }
            // "1-2, 3, 4-" on a 5-page file gives [1–2], [3] and [4–5]. An open-ended range runs
            // to the last page, hence sizes 2, 1 and 2.
            val parts = PdfOps.split(m, PdfOps.parseRanges("1-2, 3, 4-", 5), File(dir, "bol"))
            eq(parts.map { PdfOps.pageCount(it) }, listOf(2, 1, 2), "bölme")
            // Only page index 0 is rotated, to 270°, and the next assertion confirms page 1 stays
            // at 0.
            val r = PdfOps.rotate(m, setOf(0), 270, File(dir, "dondur.pdf"))
            Loader.loadPDF(r).use { eq(it.getPage(0).rotation, 270, "döndürme") ; eq(it.getPage(1).rotation, 0, "diğer sayfa") }
            // The index list picks pages and their order, so the result has two pages starting
            // with the merged file's last page.
            val reordered = PdfOps.reorder(m, listOf(4, 0), File(dir, "sirala.pdf"))
            check(PdfText.text(reordered, 0).contains("B sayfa 3") && PdfOps.pageCount(reordered) == 2) { "sıralama" }
            // belgeden çoklu PDF içe aktarma birleşime dönüşür
            val d = PdfImport.open(a)
            // Appending a second PDF to an opened document makes its export a merge of both
            // sources: 2 + 3 = 5 pages.
            PdfImport.add(d, b)
            val f = File(dir, "birlesik-belge.pdf")
            PdfExport.export(d, f)
            eq(PdfOps.pageCount(f), 5, "belgeden birleştirme")
            "5 sayfa → 2+1+2"
        }

        // Form values are kept on the document under each field's name and written into the
        // AcroForm on export. With flatten they are drawn into page content instead.
        check("belge: AcroForm doldurma (Türkçe değer), onay kutusu, düzleştirme") {
            val src = File(dir, "form.pdf")
            makeFormPdf(src)
            val d = PdfImport.open(src)
            val fields = PdfImport.fields(d)
            check(fields.map { it.name }.containsAll(listOf("ad", "onay"))) { "alanlar: ${fields.map { it.name }}" }
            // Import must place a DocFieldBox element so the editor can show where each field is.
            check(d.pages[0].elements.any { it is DocFieldBox }) { "alan işareti yok" }
            d.formValues["ad"] = "Çağrı Güneşoğlu İş Ortaklığı"
            // Checkbox state is passed as the string "true"; the export must map it to the box's
            // on state.
            d.formValues["onay"] = "true"
            val f = File(dir, "form-dolu.pdf")
            PdfExport.export(d, f)
            Loader.loadPDF(f).use { pd ->
                val form = pd.documentCatalog.acroForm ?: error("form yok")
                eq(form.getField("ad").valueAsString, "Çağrı Güneşoğlu İş Ortaklığı", "metin alanı")
                eq((form.getField("onay") as org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox).isChecked, true, "onay kutusu")
            }
            // düzleştir: alan kalmaz, değer içerikte kalır
            val f2 = File(dir, "form-duz.pdf")
            PdfExport.export(d, f2, PdfExport.Opts(flatten = true))
            Loader.loadPDF(f2).use { pd ->
                check(pd.documentCatalog.acroForm?.fields?.isNullOrEmpty() != false) { "düzleştirilmedi" }
                check(PdfText.text(pd).contains("Çağrı Güneşoğlu İş Ortaklığı")) { "düzleşmiş değer metinde yok: ${PdfText.text(pd)}" }
            }
            pdfToPng(f, File(dir, "form-dolu.png"))
            "${fields.size} alan"
        }

        // Redaction must drop the covered glyphs from the content stream, so text extraction can
        // no longer find them. Drawing a box over them is not enough.
        check("belge: redaksiyon metni içerik akışından gerçekten siler (çıkarımda yok)") {
            val src = File(dir, "gizli.pdf")
            makeSecretPdf(src)
            check(PdfText.text(src).contains("TCKN 12345678901")) { "kaynak metin" }
            val d = PdfImport.open(src)
            // Locates the secret line's bounding box in the source PDF. The box is then grown by 1
            // on every side so glyph edges are covered.
            val line = Loader.loadPDF(src).use {
                PdfText.lines(it, 0).first { l -> l.text.contains("12345678901") }
            }
            d.pages[0].elements.add(DocRedact().at(line.x - 1f, line.y - 1f, line.w + 2f, line.h + 2f))
            val f = File(dir, "gizli-redakte.pdf")
            val r = PdfExport.export(d, f)
            val t = PdfText.text(f)
            check(!t.contains("12345678901") && !t.contains("TCKN")) { "redaksiyon sonrası metin hâlâ var: $t" }
            check(t.contains("Açık satır: görünür kalmalı") && t.contains("Sonraki satır ğüşıöç")) {
                "redaksiyon başka metni sildi: $t"
            }
            // "TCKN 12345678901" has 4 + 1 + 11 = 16 characters, so at least 16 glyphs must be
            // counted as removed.
            check(r.redactedGlyphs >= 16) { "silinen glif ${r.redactedGlyphs}" }
            // kendi (içe aktarılmamış) belge: satır ortasındaki tek kelime redakte edilir
            val d2 = DocProject.blank("Gizli")
            d2.pages[0].elements.add(DocText(RichText.plain("Görünür GİZLİBİLGİ görünür")).at(20f, 20f, 120f, 10f))
            // For a document built in the editor, the redaction box is worked out from layout. It
            // starts after the width of "Görünür " and spans the width of the secret word.
            val lp = DocLayout.layout(d2)[0]
            val seg = lp.ops.filterIsInstance<DOp.Text>().first()
            val gx = seg.x + DocFonts.width(seg.font, seg.size, "Görünür ")
            // pt → mm
            d2.pages[0].elements.add(DocRedact().at(gx / MM_PT, 20f,
                DocFonts.width(seg.font, seg.size, "GİZLİBİLGİ") / MM_PT, 10f))
            val f2 = File(dir, "gizli-kendi.pdf")
            PdfExport.export(d2, f2)
            val t2 = PdfText.text(f2)
            // Only the middle word may disappear; the visible words on both sides of it must
            // survive.
            check(!t2.contains("GİZLİBİLGİ") && t2.contains("Görünür")) { "kendi metin: $t2" }
            pdfToPng(f, File(dir, "gizli-redakte.png"), 0)
            "${r.redactedGlyphs} glif silindi"
        }

        // Every template is built in every language with layout. Only Turkish and English are
        // exported to PDF, and only Turkish is also rendered to PNG, which keeps the run shorter.
        check("belge: tüm şablonlar beş dilde kurulur, düzenlenir ve PDF'e yazılır") {
            var n = 0
            for (t in BusinessTemplates.all) for (l in Lang.entries) {
                // takeNumber = false keeps document creation from using up numbers from the
                // persistent counter.
                val d = BusinessTemplates.create(t.id, l.code, takeNumber = false)
                val lps = DocLayout.layout(d)
                check(lps.isNotEmpty() && lps.all { it.ops.isNotEmpty() }) { "${t.id}/${l.code}: boş sayfa" }
                val txt = lps.flatMap { lp -> lp.ops.filterIsInstance<DOp.Text>().map { it.s } }.joinToString(" ")
                check(!txt.contains("{{")) { "${t.id}/${l.code}: çözülmemiş yer tutucu" }
                if (l == Lang.TR || l == Lang.EN) {
                    val f = File(dir, "tpl-${t.id}-${l.code}.pdf")
                    PdfExport.export(d, f)
                    check(PdfOps.pageCount(f) >= 1) { "${t.id}: PDF" }
                    if (l == Lang.TR) pdfToPng(f, File(dir, "tpl-${t.id}.png"))
                }
                n++
            }
            "${BusinessTemplates.all.size} şablon \u00d7 5 dil = $n"
        }

        // DocActions.dropFiles adds dropped images as elements on the page the editor state treats
        // as current. For other file types it sets `st.message` and adds nothing.
        check("belge ve sunum: Explorer'dan bırakılan görsel sayfaya eklenir; ses ve diğer türler ileti verir") {
            val d = proforma(company, customer)
            val st = DocEditorState(d)
            // bırakılacak test dosyaları: küçük bir PNG ve içeriksiz bir WAV
            val png = File(outDir, "drop-test.png").also { f ->
                val bi = java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                javax.imageio.ImageIO.write(bi, "png", f)
            }
            // Sixty-four zero bytes are enough for the extension check; the content is never meant
            // to be playable.
            val wav = File(outDir, "drop-test.wav").also { it.writeBytes(ByteArray(64)) }
            val before = d.pages[st.modelPage()].elements.size
            DocActions.dropFiles(st, listOf(png, png))
            val after = d.pages[st.modelPage()].elements
            check(after.size == before + 2 && after.takeLast(2).all { it is DocImage }) { "iki görsel eklenmeli (${after.size - before})" }
            // The same image dropped twice must not stack in one spot; each later image is placed
            // further right.
            check(after.last().x > after[after.size - 2].x) { "görseller basamaklı" }
            // ses ve bilinmeyen tür editörde eklenmez; kullanıcı açıklama ile bilgilendirilir
            st.message = null
            DocActions.dropFiles(st, listOf(wav))
            check(st.message?.contains("ses") == true && d.pages[st.modelPage()].elements.size == after.size) { "ses: ileti, öğe yok" }
            st.message = null
            DocActions.dropFiles(st, listOf(File(outDir, "x.exe")))
            check(st.message != null) { "bilinmeyen tür: ileti" }
            png.delete(); wav.delete()
            "2 görsel eklendi (basamaklı), ses/diğer türlerde ileti"
        }

        // ExternalDrop.deliver hands files to the top registered overlay handler when one exists,
        // and to the given fallback otherwise.
        check("dosya bırakma: hangi hedefe düşerse düşsün en üstteki tam ekran sahneye yönlendirilir") {
            // tüm dosya bırakmaları ExternalDrop üzerinden dağıtılır
            var home = 0; var top = 0
            val f = listOf(File("x.png"))
            // sahne yok → bırakma ana sayfa işleyicisine gider
            ExternalDrop.deliver(f) { home++ }
            check(home == 1 && top == 0) { "sahne yokken ana sayfa alır" }
            // bir tam ekran sahne açılınca bırakma onun ekleyicisine gider; alttaki hedef duymaz
            val tok = Any(); val s = mutableStateOf<(List<File>) -> Unit>({ top++ })
            ExternalDrop.overlays.add(tok to s)
            ExternalDrop.deliver(f) { home++ }
            // The overlay is removed before the assertion, so a failure does not leave it
            // registered and redirect later drops.
            ExternalDrop.overlays.removeAll { it.first === tok }
            check(home == 1 && top == 1) { "sahne açıkken alttaki hedefe düşen bırakma sahneye gider" }
            "bırakma en üstteki sahneye gider"
        }

        // Uses the real persistent stores. Documents made here are deleted, and the company
        // profile and customer list are put back in `finally` blocks.
        check("belge: depolama (kaydet / listele / kopyala / sil), firma bilgileri ve numara sayacı") {
            val d = proforma(company, customer)
            DocStore.save(d)
            check(DocStore.list().any { it.id == d.id }) { "liste" }
            val c = DocStore.duplicate(d)
            // A duplicate is stored under a new id, and its name ends with the translated "copy"
            // suffix.
            check(DocStore.load(c.id)?.name?.endsWith(td("kopya")) == true) { "kopya" }
            DocStore.delete(c.id); DocStore.delete(d.id)
            check(DocStore.load(d.id) == null) { "silme" }
            // numara sayacı ve elle girilen numara
            val y = java.time.Year.now().value
            // Numbers consist of prefix, current year and a counter in the last four digits. Two
            // calls in a row must differ by one.
            val a = DocNumbers.next("TST")
            val b = DocNumbers.next("TST")
            eq(b, DocNumbers.format("TST", y, a.takeLast(4).toInt() + 1), "sayaç")
            val hi = b.takeLast(4).toInt() + 50
            // noteUsed raises the counter to a manually entered number, so next continues from hi
            // + 1 and does not reuse it.
            DocNumbers.noteUsed(DocNumbers.format("TST", y, hi))
            eq(DocNumbers.next("TST"), DocNumbers.format("TST", y, hi + 1), "elle girilen numara")
            // firma bilgileri
            val company0 = BusinessProfile.company()
            BusinessProfile.saveCompany(company)
            try {
                eq(BusinessProfile.company().name, company.name, "firma")
            } finally {
                BusinessProfile.saveCompany(company0)
            }
            // müşteri rehberi
            val customers0 = BusinessCustomers.all()
            BusinessCustomers.upsert(customer)
            try {
                check(BusinessCustomers.all().any { it.name == customer.name }) { "müşteri" }
            } finally {
                BusinessCustomers.save(customers0)
            }
            "ok"
        }

        // Calls MCP tools in sequence on one session. Each call after create_document acts on the
        // document that call opened, so the order matters.
        check("belge: MCP documents profili (create_document, fill_template, doc_add_text, doc_add_table, doc_set_cells, export_pdf, open_pdf, merge_pdfs)") {
            val s = McpSession("doc-test")
            // Looks up a tool by name, requires the "documents" profile, fails on an error result,
            // and returns its structured output or an empty object.
            fun call(n: String, a: JSONObject) = McpServer.tools.first { it.name == n }.let {
                check(it.profile == "documents") { "$n profili ${it.profile}" }
                val r = it.run(s, a)
                check(!r.isError) { "$n: ${r.content}" }
                r.structured ?: JSONObject()
            }
            // şablondan başlat
            val id = call("create_document", JSONObject().put("template", "quote").put("lang", "tr")).getString("id")
            val f = call("fill_template", JSONObject()
                .put("data", JSONObject()
                    .put("customer", JSONObject().put("name", "Çınar Ağaç İşleri"))
                    .put("items", JSONArray().put(JSONObject().put("desc", "Masa")
                        .put("qty", 2).put("price", 1500).put("vat", 20)))))
            // 2 × 1500 = 3000 plus 20% VAT = 3600. The formatted total may use a non-breaking
            // space before the currency, so it is replaced before the prefix check.
            eq(f.getString("grand_total").replace('\u00A0', ' ').startsWith("3.600,00"), true, "genel toplam ${f.getString("grand_total")}")
            call("doc_add_text", JSONObject().put("text", "## Ek not\n- teslim **ücretsiz**"))
            call("doc_add_table", JSONObject().put("rows",
                JSONArray().put(JSONArray().put("A").put("B")).put(JSONArray().put("1").put("2"))))
            // Row 1 is the first data row under the header, and column 2 is set to "3".
            call("doc_set_cells", JSONObject().put("element", "items")
                .put("cells", JSONArray().put(JSONObject().put("row", 1).put("col", 2).put("text", "3"))))
            // PDF üret, metnin gerçekten yazılıp okunabildiğini doğrula; açma ve birleştirmeyi de dene
            val out = File(AppDirs.output, "mcp-doc-test.pdf")
            call("export_pdf", JSONObject().put("path", out.absolutePath))
            val t = PdfText.text(out)
            check(t.contains("Çınar Ağaç İşleri") && t.contains("Ek not") && t.contains("FİYAT TEKLİFİ")) { "MCP PDF metni: $t" }
            val src = File(dir, "mcp-src.pdf").also { makeSourcePdf(it, 1) }
            val opened = call("open_pdf", JSONObject().put("path", out.absolutePath))
            check(opened.getInt("pages") >= 1 && opened.getString("text").contains("Çınar")) { "open_pdf" }
            val m = call("merge_pdfs", JSONObject().put("paths", JSONArray().put(out.absolutePath).put(out.absolutePath))
                .put("out", File(AppDirs.output, "mcp-merged.pdf").absolutePath))
            // The same file is merged with itself, so the result must have twice its page count.
            check(m.getInt("pages") == 2 * PdfOps.pageCount(out)) { "merge" }
            // The document ids from create and open are deleted, and the output files removed, so
            // nothing stays in the store or output folder.
            DocStore.delete(id); DocStore.delete(opened.getString("id"))
            out.delete(); File(AppDirs.output, "mcp-merged.pdf").delete()
            "9 araç"
        }

        // dil cila denetimi: kaynakta geçen her çeviri anahtarının EN/DE/FR/ES karşılığı olmalı
        // (eksikse tr() anahtarı aynen döner)
        check("belge: arayüz ve şablon metinleri beş dilde") {
            // Reads translation keys from the source files and reports any key with no English,
            // German, French or Spanish text.
            val missing = ArrayList<String>()
            // Anahtarlar gerçek kaynak dosyalardan çıkarılır; yalnız düz (aralarda ${...} bulunmayan)
            // metinler denetlenir, biçimli anahtarlar atlanır.
            val src = File("src/main/kotlin/com/dorviren/jointo")
            // The source folder is looked up relative to the working directory. When it is absent,
            // no keys are checked and the case passes.
            if (src.isDirectory) {
                // Captures the first string literal passed to td( or tdf(, or as the second
                // argument of dl(…). Escaped quotes inside the literal are allowed.
                val re = Regex("""\b(?:td|tdf|dl\([a-zA-Z.]+,)\s*\(?\s*"((?:[^"\\]|\\.)+)"""")
                src.listFiles { f -> f.extension == "kt" && (f.name.startsWith("Doc") || f.name.startsWith("Pdf") || f.name.startsWith("Business")) }!!
                    .forEach { f ->
                        for (m in re.findAll(f.readText())) {
                            // Un-escapes \" so the key matches the runtime string.
                            val k = m.groupValues[1].replace("\\\"", "\"")
                            if ("\${" in k) continue // biçimli anahtar atlanır
                            for (l in listOf(Lang.EN, Lang.DE, Lang.FR, Lang.ES)) {
                                // When there is no direct DocStrings entry, tr() is tried in that
                                // language. Only when it returns the key unchanged is the key
                                // counted as missing. The language is restored right away.
                                if (DocStrings.get(l, k) == null) {
                                    // çeviri yoksa tr() anahtarın kendisini döndürür
                                    com.dorviren.jointo.I18n.set(l)
                                    val v = tr(k)
                                    com.dorviren.jointo.I18n.set(lang0)
                                    if (v == k) missing.add("${f.name}: $k (${l.code})")
                                }
                            }
                        }
                    }
                // şablon adlarının çevirileri
                for (t in BusinessTemplates.all)
                    for (l in listOf("en", "de", "fr", "es"))
                        // A template label is untranslated when dl returns the Turkish label
                        // unchanged.
                        if (dl(l, t.labelIn("tr")) == t.labelIn("tr")) missing.add("şablon ${t.id} ($l)")
            }
            com.dorviren.jointo.I18n.set(lang0)
            if (missing.isNotEmpty())
                // Duplicates are removed and the list is capped at 60 entries, so the failure
                // message stays readable.
                error("${missing.size} eksik çeviri:\n" + missing.distinct().take(60).joinToString("\n"))
            "eksik yok"
        }

        // Restores the language in case an earlier check left another one set after throwing.
        com.dorviren.jointo.I18n.set(lang0)
    }

    /**
     * Builds the Turkish proforma with the given parties, without taking a counter number. The
     * company entry holds the IBAN in display form, and the document number is fixed so output is
     * repeatable.
     */
    fun proforma(company: Party, customer: Party): DocProject {
        val d = BusinessTemplates.create("proforma", "tr",
            customer = customer, takeNumber = false)
        d.data.put("company", company.toJson().also { it.put("iban", BusinessProfile.ibanPretty(company.iban)) })
        d.data.put("number", "PRF-2026-0042")
        return d
    }

    /**
     * Renders one page (index starting at zero) with PDFBox at the given dpi and saves it as a
     * PNG.
     */
    fun pdfToPng(f: File, out: File, page: Int = 0, dpi: Float = 110f) {
        Loader.loadPDF(f).use { pd ->
            val bi = org.apache.pdfbox.rendering.PDFRenderer(pd).renderImageWithDPI(page, dpi)
            javax.imageio.ImageIO.write(bi, "png", out)
        }
    }

    /**
     * Loads the bundled font as a Type 0 font with subset embedding. Standard 14 fonts with
     * WinAnsi encoding cannot show the Turkish letters used in the helpers.
     */
    private fun font(pd: org.apache.pdfbox.pdmodel.PDDocument) =
        org.apache.pdfbox.pdmodel.font.PDType0Font.load(pd,
            java.io.ByteArrayInputStream(DocFonts.bytes("jakarta:400")!!), true)

    /** Test için düz PDF: her sayfada tanınabilir metin ve renk kutusu. */
    fun makeSourcePdf(f: File, pages: Int, tag: String = "Kaynak") {
        // Each page is A4 in PDF points with the origin at bottom left, so y = 780 sits near the
        // top. The tag and page number in the first line let tests identify pages after merge or
        // reorder.
        org.apache.pdfbox.pdmodel.PDDocument().use { pd ->
            val fn = font(pd)
            for (i in 1..pages) {
                val p = org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.A4)
                pd.addPage(p)
                org.apache.pdfbox.pdmodel.PDPageContentStream(pd, p).use { cs ->
                    cs.beginText(); cs.setFont(fn, 16f); cs.newLineAtOffset(60f, 780f)
                    cs.showText("$tag sayfa $i: ğüşıöç İ"); cs.endText()
                    cs.beginText(); cs.setFont(fn, 11f); cs.newLineAtOffset(60f, 740f)
                    cs.showText("Bu sayfa testte üretildi."); cs.endText()
                    cs.setNonStrokingColor(0.9f, 0.9f, 1f)
                    cs.addRect(60f, 600f, 300f, 100f); cs.fill()
                }
            }
            pd.save(f)
        }
    }

    /** Test için: redakte edilecek görünür TCKN satırı içeren PDF. */
    fun makeSecretPdf(f: File) {
        org.apache.pdfbox.pdmodel.PDDocument().use { pd ->
            val fn = font(pd)
            val p = org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.A4)
            pd.addPage(p)
            org.apache.pdfbox.pdmodel.PDPageContentStream(pd, p).use { cs ->
                cs.beginText(); cs.setFont(fn, 12f); cs.newLineAtOffset(60f, 760f)
                cs.showText("Açık satır: görünür kalmalı"); cs.endText()
                cs.beginText(); cs.setFont(fn, 12f); cs.newLineAtOffset(60f, 730f)
                cs.showText("TCKN 12345678901"); cs.endText()
                cs.beginText(); cs.setFont(fn, 12f); cs.newLineAtOffset(60f, 700f)
                cs.showText("Sonraki satır ğüşıöç"); cs.endText()
            }
            pd.save(f)
        }
    }

    /** Test için AcroForm: "ad" metin alanı ve "onay" onay kutusu. */
    fun makeFormPdf(f: File) {
        // Builds a form with a text field "ad" and a checkbox "onay". Each widget is added to the
        // page's annotations so it appears on the page.
        org.apache.pdfbox.pdmodel.PDDocument().use { pd ->
            val p = org.apache.pdfbox.pdmodel.PDPage(org.apache.pdfbox.pdmodel.common.PDRectangle.A4)
            pd.addPage(p)
            val form = org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm(pd)
            pd.documentCatalog.acroForm = form
            val res = org.apache.pdfbox.pdmodel.PDResources()
            res.put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"),
                org.apache.pdfbox.pdmodel.font.PDType1Font(org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA))
            form.defaultResources = res
            // A size of 0 in the default appearance means automatic text size. The field sets its
            // own 12 pt appearance.
            form.setDefaultAppearance("/Helv 0 Tf 0 g")
            val tf = org.apache.pdfbox.pdmodel.interactive.form.PDTextField(form)
            tf.partialName = "ad"
            tf.defaultAppearance = "/Helv 12 Tf 0 g"
            form.fields.add(tf)
            val w = tf.widgets[0]
            w.rectangle = org.apache.pdfbox.pdmodel.common.PDRectangle(60f, 700f, 300f, 24f)
            w.page = p; w.isPrinted = true
            p.annotations.add(w)
            val cb = org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox(form)
            cb.partialName = "onay"
            form.fields.add(cb)
            val w2 = cb.widgets[0]
            w2.rectangle = org.apache.pdfbox.pdmodel.common.PDRectangle(60f, 650f, 16f, 16f)
            w2.page = p; w2.isPrinted = true
            // onay kutusunun işaretli (/Yes) ve işaretsiz (/Off) görünümleri
            val ap = org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary()
            // The on appearance draws a filled square, while the off appearance is empty. Both go
            // under the normal (/N) key by state name, and the box starts in the Off state.
            val on = org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream(pd).apply {
                bBox = org.apache.pdfbox.pdmodel.common.PDRectangle(16f, 16f)
            }
            org.apache.pdfbox.pdmodel.PDPageContentStream(pd, on).use { cs ->
                cs.setNonStrokingColor(0f, 0f, 0f); cs.addRect(3f, 3f, 10f, 10f); cs.fill()
            }
            val off = org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream(pd).apply {
                bBox = org.apache.pdfbox.pdmodel.common.PDRectangle(16f, 16f)
            }
            val n = org.apache.pdfbox.cos.COSDictionary()
            n.setItem(org.apache.pdfbox.cos.COSName.getPDFName("Yes"), on)
            n.setItem(org.apache.pdfbox.cos.COSName.Off, off)
            ap.cosObject.setItem(org.apache.pdfbox.cos.COSName.N, n)
            w2.appearance = ap
            w2.setAppearanceState("Off")
            p.annotations.add(w2)
            org.apache.pdfbox.pdmodel.PDPageContentStream(pd, p).use { cs ->
                val fn = font(pd)
                cs.beginText(); cs.setFont(fn, 12f); cs.newLineAtOffset(60f, 740f)
                cs.showText("Başvuru formu — adınızı yazın"); cs.endText()
            }
            pd.save(f)
        }
    }

    /**
     * Compares with ==, so BigDecimal scale matters: 100.00 and 100 are not equal. This is why the
     * expected values above are written with their exact scale.
     */
    private fun eq(a: Any?, b: Any?, what: String) = check(a == b) {
        "$what: beklenen «$b», gelen «$a»"
    }
}

/*
 * Builds the catalogue of business document templates (proforma, quote, order, waybill, receipt)
 * as DocProject page layouts whose text holds {{field}} placeholders, and fills the data those
 * placeholders read. create looks a template up by id, runs its builder for a language, then may
 * stamp a customer and the next document number, merges caller data through fill, recomputes
 * receipt-derived fields and applies brand fonts. The four commercial kinds share one skeleton
 * driven by a Commercial entry from commercialByKind, while the receipt has its own A5 landscape
 * layout. setItems writes line items into the table with the "items" role, both for the builder's
 * sample rows and for caller data in fill.
 */
package com.dorviren.jointo

import java.io.File
import java.math.BigDecimal
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * İş şablonları kataloğu + veri bağlama akışı.
 *
 * Şablonlar sabit yerleşimdir; değişkenler {{alan}} olarak veriye
 * bağlıdır.
 */
object BusinessTemplates {

    // Tema renkleri
    const val INK = 0xFF1F1B2E.toInt()
    const val MUTED = 0xFF6E6B85.toInt()
    const val LINE = 0xFFE3E0EE.toInt()
    const val SOFT = 0xFFF6F4FC.toInt()

    /**
     * Uses the first colour of the brand kit and falls back to a fixed colour when the kit has
     * none.
     */
    internal fun brandAccent(): Int =
        BrandKit.kit.colors.firstOrNull() ?: 0xFF6C4DF5.toInt()

    /** Marka yazı tipi anahtarı (Jakarta). */
    internal fun brandFont(): String = "jakarta"

    // ---- ortak kurucular

    internal fun txt(
        md: String, x: Float, y: Float, w: Float, h: Float,
        size: Float = 9.5f, color: Int = INK, align: HAlign = HAlign.LEFT,
        bold: Boolean = false, font: String = "jakarta", lh: Float = 1.3f,
    ): DocText {
        // The markdown-like source is parsed with the given alignment and a base run style that
        // only sets bold.
        val rich = RichText.parse(md, align, RunStyle(bold = bold))
        // Paragraphs are rebuilt only when lh differs from the default 1.3. Each paragraph keeps
        // its runs and gets a copied style with the new lineHeight.
        val r = if (lh == 1.3f) rich
        else RichText(rich.paras.map { DocPara(it.runs, it.style.copy(lineHeight = lh)) })
        // Size, colour and font are set on the element after construction, and at places its box.
        return DocText(r).also { it.size = size; it.color = color; it.font = font; it.at(x, y, w, h) }
    }

    /**
     * A null fill draws no fill. Stroke width defaults to 0.8 and corner radius to 3 unless the
     * caller overrides them.
     */
    internal fun shape(
        kind: DocShapeKind, x: Float, y: Float, w: Float, h: Float,
        fill: Int?, stroke: Int? = null, sw: Float = 0.8f, r: Float = 3f,
    ): DocShape =
        DocShape(kind).also {
            it.fill = fill; it.stroke = stroke; it.strokeW = sw; it.radius = r
            it.at(x, y, w, h)
        }

    /**
     * Returns null when the kit has no logo path or the path is not an existing file, so callers
     * fall back to the company name as text. The image points at "brand:logo" rather than at the
     * file path.
     */
    internal fun logo(x: Float, y: Float, w: Float, h: Float): DocElement? {
        BrandKit.kit.logo?.takeIf { File(it).isFile } ?: return null
        return DocImage().also { it.src = "brand:logo"; it.fit = "contain"; it.at(x, y, w, h) }
    }

    /**
     * Creates a single-page project, with page size taken from DocPageSize and the author from the
     * company profile.
     */
    internal fun base(
        name: String, lang: String, kind: String,
        size: DocPageSize = DocPageSize.A4, landscape: Boolean = false,
    ): DocProject {
        val d = DocProject(name = name)
        d.lang = lang; d.kind = kind
        d.accent = brandAccent()
        // Landscape swaps the dimensions, so an A5 landscape page is hMm wide and wMm tall.
        val w = if (landscape) size.hMm else size.wMm
        val h = if (landscape) size.wMm else size.hMm
        d.pages.add(DocPage(w, h))
        d.author = BusinessProfile.company().name
        return d
    }

    /** Şirket ve müşteri blokları. */
    internal fun partyData(d: DocProject, customer: Party? = null) {
        // The company block is stored with its IBAN replaced by BusinessProfile.ibanPretty's form
        // of the same value.
        d.data.put("company", BusinessProfile.company().toJson().also {
            it.put("iban", BusinessProfile.ibanPretty(it.optString("iban")))
        })
        // With no customer, an empty Party's JSON is stored, so customer placeholders still have
        // an object to resolve against.
        d.data.put("customer", (customer ?: Party()).toJson())
    }

    /** Standart kalem tablosu ("items" rolü).
     *  prices=false (irsaliye) → fiyat/KDV yok, stok kodlu. */
    fun itemsTable(lang: String, accent: Int, prices: Boolean = true): DocTable =
        DocTable().apply {
            // fill finds this table through d.byRole("items"), so the role string must stay
            // "items".
            role = "items"
            // Widths are relative weights. The priced layout has eight columns and the waybill
            // layout five. "=ROW" numbers the rows, and total is qty*price*(1-disc/100): qty 12,
            // price 1250, disc 10 gives 13500, with VAT left out of the line total.
            cols = if (prices) mutableListOf(
                DocColumn("no", 0.62f, ColType.NUMBER, HAlign.CENTER, "=ROW"),
                DocColumn("desc", 4f, ColType.TEXT),
                DocColumn("qty", 0.9f, ColType.NUMBER, HAlign.RIGHT),
                DocColumn("unit", 0.9f, ColType.TEXT),
                DocColumn("price", 1.5f, ColType.MONEY),
                DocColumn("disc", 0.8f, ColType.PERCENT),
                DocColumn("vat", 0.8f, ColType.PERCENT),
                DocColumn("total", 1.7f, ColType.MONEY, null, "=qty*price*(1-disc/100)"),
            ) else mutableListOf(
                DocColumn("no", 0.62f, ColType.NUMBER, HAlign.CENTER, "=ROW"),
                DocColumn("code", 1.4f, ColType.TEXT),
                DocColumn("desc", 5f, ColType.TEXT),
                DocColumn("qty", 1.1f, ColType.NUMBER, HAlign.RIGHT),
                DocColumn("unit", 1.1f, ColType.TEXT),
            )
            // Header labels are localised through dl, one cell per column in the same order as
            // cols.
            rows.add(DocRow(mutableListOf<DocCell>().also {
                val h = if (prices)
                    listOf("#", "Açıklama", "Miktar", "Birim", "Birim fiyat", "İsk.", "KDV", "Tutar")
                else listOf("#", "Stok kodu", "Açıklama", "Miktar", "Birim")
                h.forEachIndexed { i, s -> it.add(DocCell(
                    dl(lang, s),
                    align = when { i == 0 -> HAlign.CENTER
                        // Header index 0 is centred. In the priced table indices 2 and 4–7 are
                        // right-aligned and index 3 (unit) keeps the default. In the waybill table
                        // every header except "#" keeps the default.
                        prices && i >= 2 && i != 3 -> HAlign.RIGHT else -> null },
                ))
                }
            }, true))
            headerFill = accent; headerColor = 0xFFFFFFFF.toInt()
            border = LINE; borderW = 0.5f; zebra = SOFT
            fontSize = 8.6f; pad = 1.8f
            normalize()
        }

    /** Tabloya kalem verisini yazar; önceki kalem satırları silinir. */
    fun setItems(t: DocTable, items: org.json.JSONArray, lang: String) {
        // Every row after the header rows is removed from the end, so old items never mix with new
        // ones.
        val hc = t.headerCount
        while (t.rows.size > hc) t.rows.removeAt(t.rows.size - 1)
        for (i in 0 until items.length()) {
            // Entries that are not JSON objects are skipped and produce no row.
            val o = items.optJSONObject(i) ?: continue
            t.addRow()
            val r = t.rows.last()
            // Formula columns such as no and total are never written, so the table computes them.
            // Code, desc and unit are copied as plain strings, and every other key goes through
            // formatItemCell.
            t.cols.forEachIndexed { ci, c ->
                if (c.formula != null) return@forEachIndexed
                r.cells[ci].text = when (c.key) {
                    "code", "desc", "unit" -> o.optString(c.key)
                    else -> formatItemCell(lang, o, c.key)
                }
            }
        }
        // When nothing was added (an empty array or only non-object entries), one blank row is
        // appended so the table never shows only its header.
        if (t.rows.size == hc) t.addRow()   // boşsa örnek satır
    }

    /**
     * Three sample lines carry price, discount and VAT. A fourth line is added only for the
     * unpriced waybill. setItems writes only keys that match the table's columns, so price fields
     * are ignored there.
     */
    private fun sampleItems(lang: String, prices: Boolean): org.json.JSONArray =
        org.json.JSONArray().apply {
            put(JSONObject().put("code", "WEB-01")
                .put("desc", dl(lang, "Kurumsal web sitesi tasarımı"))
                .put("qty", 1).put("unit", dl(lang, "adet"))
                .put("price", 45000).put("disc", 0).put("vat", 20))
            put(JSONObject().put("code", "HST-12")
                .put("desc", dl(lang, "Barındırma ve bakım (12 ay)"))
                .put("qty", 12).put("unit", dl(lang, "ay"))
                .put("price", 1250).put("disc", 10).put("vat", 20))
            put(JSONObject().put("code", "EGT-02")
                .put("desc", dl(lang, "Kullanıcı eğitimi"))
                .put("qty", 6).put("unit", dl(lang, "saat"))
                .put("price", 1800).put("disc", 0).put("vat", 10))
            if (!prices) put(JSONObject().put("code", "KTL-05")
                .put("desc", dl(lang, "Basılı katalog"))
                .put("qty", 250).put("unit", dl(lang, "adet")))
        }

    /**
     * days sets how far the second date lies after today, dateLabel2 labels that date in the meta
     * block, and prefix is the numbering series.
     */
    private class Commercial(
        val kind: String, val title: String, val prefix: String,
        val dateLabel2: String?, val days: Long,
        val prices: Boolean = true, val partyLabel: String = "SAYIN",
    )

    /**
     * Waybill has days 0, so its "valid" date equals today.
     */
    private val commercialByKind = mapOf(
        "proforma" to Commercial("proforma", "PROFORMA FATURA", "PRF", "Geçerlilik", 30),
        "quote" to Commercial("quote", "FİYAT TEKLİFİ", "TKL", "Geçerlilik", 15),
        "order" to Commercial("order", "SİPARİŞ FORMU", "SIP", "Teslim tarihi", 7,
            partyLabel = "TEDARİKÇİ"),
        "waybill" to Commercial("waybill", "SEVK İRSALİYESİ", "IRS", "Sevk tarihi", 0,
            prices = false, partyLabel = "ALICI"),
    )

    /** Fatura/irsaliye/sipariş/teklif ortak iskeleti (farklar: başlık,
     *  taraf etiketi, alt bilgi alanları, fiyat kolonları). */
    private fun commercial(
        c: Commercial, lang: String, customer: Party? = null,
        number: String? = null,
    ): DocProject {
        /**
         * The project name is the localised title lowercased, then first-letter titlecased with
         * the language's locale. Under tr, "SEVK İRSALİYESİ" becomes "Sevk irsaliyesi" when dl
         * returns it unchanged.
         */
        val d = base(dl(lang, c.title)
            .lowercase(Locale.forLanguageTag(lang))
            .replaceFirstChar { it.titlecase(Locale.forLanguageTag(lang)) }, lang, c.kind)
        val acc = d.accent
        d.notice = true
        d.margins = DocMargins(16f, 16f, 18f, 16f)
        partyData(d, customer)

        /**
         * number here comes from DocNumbers.peek unless the caller gave one. create later
         * overwrites it with DocNumbers.next when takeNumber is set.
         */
        val today = DocDates.today()
        d.data.put("type", c.kind)
            .put("number", number ?: DocNumbers.peek(c.prefix))
            .put("date", today).put("currency", "TRY").put("discount", "0")
        /**
         * Kinds with days > 0 get today plus days, for example quote gets today + 15. Otherwise
         * the date is today.
         */
        if (c.days > 0) d.data.put("valid", DocDates.plusDays(today, c.days))
        else d.data.put("valid", today)
        d.data.put("notes", dl(lang, if (c.prices)
            "Fiyatlarımıza KDV dahil değildir; KDV ayrıca gösterilmiştir."
        else "Malzemeler eksiksiz ve hasarsız teslim edilmiştir."))
        d.data.put("terms", dl(lang, when (c.kind) {
            "quote" -> "Teklif, geçerlilik tarihine kadar geçerlidir. Teslim süresi sipariş onayından itibaren 15 iş günüdür."
            "order" -> "Lütfen sipariş onayını ve teslim tarihini e-posta ile bildiriniz."
            "waybill" -> "Teslim alan, malzemeyi kontrol ederek teslim aldığını kabul eder."
            else -> "Ödeme: sipariş onayında %50, teslimde %50. Banka havalesi ile ödenir."
        }))

        /**
         * base creates exactly one page, so every element goes onto page 0.
         */
        val p = d.pages[0]
        // üst marka bandı (sabit)
        p.elements.add(shape(DocShapeKind.RECT, 0f, 0f, 210f, 5f, acc)
            .also { it.pinned = true })
        // logo / firma adı
        val lg = logo(16f, 12f, 46f, 20f)
        /**
         * With a logo, the company name moves into the company box below, which then starts at y
         * 36 instead of 26.
         */
        if (lg != null) p.elements.add(lg)
        else p.elements.add(txt("**{{company.name}}**", 16f, 13f, 100f, 10f,
            size = 15f, color = acc))
        // sağ başlık + meta
        p.elements.add(txt("# " + dl(lang, c.title), 104f, 11f, 90f, 12f,
            size = 10f, color = acc, align = HAlign.RIGHT).also {
            // After parsing, every run is recoloured so the heading text itself carries the
            // accent, not only the element colour.
            it.rich = it.rich.applyAll { r -> r.copy(color = acc) } })
        /**
         * The third meta line appears only when dateLabel2 is non-null. Every entry in
         * commercialByKind sets it.
         */
        p.elements.add(txt(
            "**${dl(lang, "Belge no")}:** {{number}}\n" +
                "**${dl(lang, "Tarih")}:** {{date}}" +
                (c.dateLabel2?.let { "\n**${dl(lang, it)}:** {{valid}}" } ?: ""),
            120f, 25f, 74f, 16f, size = 9f, color = INK, align = HAlign.RIGHT))
        // firma kutusu (sol)
        p.elements.add(txt(listOf(
            if (lg != null) "**{{company.name}}**" else "",
            "{{company.address}}",
            dl(lang, "Vergi dairesi") + ": {{company.taxOffice}} · " +
                dl(lang, "VKN/TCKN") + ": {{company.taxId}}",
            dl(lang, "MERSİS") + ": {{company.mersis}}",
            "{{company.phone}} · {{company.email}} · {{company.web}}",
        ).filter { it.isNotEmpty() }.joinToString("\n"),
            16f, if (lg != null) 36f else 26f, 92f, 22f,
            size = 8.4f, color = MUTED))
        // alıcı kutusu (sağ)
        p.elements.add(shape(DocShapeKind.ROUND, 112f, 44f, 82f, 34f, SOFT,
            null, 0f, 3f))
        /**
         * Recipient box text: the label line, then the name in bold, address, tax data, contact
         * channels and the contact person.
         */
        p.elements.add(txt(
            "**${dl(lang, c.partyLabel)}**\n" +
                "**{{customer.name}}**\n{{customer.address}}\n" +
                dl(lang, "Vergi dairesi") + ": {{customer.taxOffice}} · " +
                dl(lang, "VKN/TCKN") + ": {{customer.taxId}}\n" +
                "{{customer.phone}} · {{customer.email}}\n" +
                dl(lang, "Yetkili") + ": {{customer.contact}}",
            116f, 47f, 74f, 25f, size = 8.4f, color = INK).also {
            // Paragraph 0 gets space after it. The styled range runs from 0 to the localised
            // label's length, computed from the same dl call, so exactly the label becomes small
            // and accent-coloured.
            it.rich = it.rich.applyPara(0, 0) { ps -> ps.copy(spaceAfter = 2f) }
                .applyStyle(0, dl(lang, c.partyLabel).length) { rs ->
                    rs.copy(size = 7.5f, color = acc) }
        })

        // kalemler
        val t = itemsTable(lang, acc, c.prices).also { it.at(16f, 84f, 178f, 14f) }
        /**
         * Sample rows are written at build time. fill later replaces them when the caller supplies
         * "items".
         */
        setItems(t, sampleItems(lang, c.prices), lang)
        p.elements.add(t)
        /**
         * y is a running vertical cursor: the items table sits at 84 with height 14, so the next
         * block starts at 104.
         */
        var y = 104f

        if (c.prices) {
            // toplamlar tablosu
            p.elements.add(DocTable().apply {
                // The totals table has auto "totals" and source "items", which ties it to the
                // items table by role instead of holding rows of its own.
                auto = "totals"; source = "items"; role = "totals"
                accent = acc; border = LINE; zebra = null
                fontSize = 9f; gridV = false; pad = 1.8f
                at(122f, y, 72f, 30f)
            })
            p.elements.add(txt("**${dl(lang, "Yazıyla")}:** {{totals.words}}",
                16f, y + 1f, 100f, 10f, size = 8.6f, color = INK))
            p.elements.add(txt(
                "**" + dl(lang, "Banka bilgileri") + "**\n" +
                    "{{company.bank}}\nIBAN: {{company.iban}}\n" +
                    dl(lang, "Hesap sahibi") + ": {{company.name}}",
                16f, y + 13f, 100f, 18f, size = 8.4f, color = INK))
            // The priced branch advances the cursor by 36 and the waybill branch by 18, so notes
            // start at 140 or 122.
            y += 36f
        } else {
            // irsaliye: sevk bilgileri
            p.elements.add(txt(
                "**" + dl(lang, "Sevk bilgileri") + "**\n" +
                    dl(lang, "Sevk adresi") + ": {{customer.address}}\n" +
                    dl(lang, "Taşıyıcı / plaka") + ": {{carrier}}",
                16f, y, 178f, 14f, size = 8.6f, color = INK))
            // carrier starts empty so its placeholder resolves to an empty string until data
            // supplies one.
            d.data.put("carrier", "")
            y += 18f
        }

        // notlar / şartlar (değişken bağlı)
        p.elements.add(shape(DocShapeKind.LINE, 16f, y, 178f, 0f, null,
            stroke = LINE, sw = 0.6f))
        p.elements.add(txt("**" + dl(lang, "Notlar") + "**\n{{notes}}",
            16f, y + 3f, 86f, 14f, size = 8.4f, color = INK))
        p.elements.add(txt("**" + dl(lang, "Şartlar") + "**\n{{terms}}",
            108f, y + 3f, 86f, 14f, size = 8.4f, color = INK))
        /**
         * Leaves room for the notes and terms blocks before the signature boxes.
         */
        y += 22f

        // imza kutuları
        val sigL = if (c.kind == "waybill")
            /**
             * The waybill gets handover and receipt signature labels. The other kinds get preparer
             * and stamp/signature labels.
             */
            listOf("Teslim eden", "Teslim alan") else listOf("Hazırlayan", "Kaşe / İmza")
        p.elements.add(shape(DocShapeKind.ROUND, 16f, y, 84f, 28f, null,
            stroke = LINE, sw = 0.7f, r = 2f).also { it.dash = true })
        p.elements.add(txt(dl(lang, sigL[0]), 19f, y + 2f, 78f, 6f,
            size = 7.5f, color = MUTED))
        p.elements.add(shape(DocShapeKind.ROUND, 110f, y, 84f, 28f, null,
            stroke = LINE, sw = 0.7f, r = 2f).also { it.dash = true })
        p.elements.add(txt(dl(lang, sigL[1]), 113f, y + 2f, 78f, 6f,
            size = 7.5f, color = MUTED))

        // altbilgi
        d.footer = DocBand("{{company.name}}", "",
            "{{number}} · {{page}} / {{pages}}", 7.5f, MUTED, true)
        return d
    }

    /** Tahsilat makbuzu — A5 yatay. */
    private fun receipt(lang: String): DocProject {
        // Receipt layout on an A5 page in landscape, reusing base's dimension swap.
        val d = base(dl(lang, "Tahsilat makbuzu"), lang, "receipt",
            DocPageSize.A5, landscape = true)
        val acc = d.accent
        d.notice = true
        d.margins = DocMargins(12f, 12f, 14f, 12f)
        partyData(d)
        // amount is stored as the string "2500". refreshDerived parses it into amount_fmt and
        // amount_words, which the table shows.
        d.data.put("type", "receipt").put("number", DocNumbers.peek("MKB"))
            .put("date", DocDates.today()).put("currency", "TRY")
            .put("amount", "2500").put("payer", "")
            .put("purpose", dl(lang, "Hizmet bedeli"))
            .put("method", dl(lang, "Nakit"))

        val p = d.pages[0]
        // A pinned rounded frame in the accent colour surrounds the receipt body.
        p.elements.add(shape(DocShapeKind.ROUND, 8f, 8f, 194f, 132f, null,
            stroke = acc, sw = 1.2f, r = 4f).also { it.pinned = true })
        // Logo if available, otherwise the company name as accent-coloured text.
        logo(14f, 13f, 36f, 14f)?.let { p.elements.add(it) } ?: p.elements.add(
            txt("**{{company.name}}**", 14f, 14f, 90f, 10f, size = 12f, color = acc))
        p.elements.add(txt("# " + dl(lang, "TAHSİLAT MAKBUZU"),
            100f, 13f, 96f, 12f, size = 9f, color = acc, align = HAlign.RIGHT)
            .also { it.rich = it.rich.applyAll { r -> r.copy(color = acc) } })
        p.elements.add(txt("**${dl(lang, "Makbuz no")}:** {{number}}   " +
            "**${dl(lang, "Tarih")}:** {{date}}",
            100f, 25f, 96f, 6f, size = 8.6f, color = INK, align = HAlign.RIGHT))

        // gövde: anahtar-değer tablosu
        val form = DocTable().apply {
            // Key/value table with no header fill. The key column has weight 1 against 2.6 for
            // values.
            cols = mutableListOf(DocColumn("k", 1f), DocColumn("v", 2.6f))
            rows = mutableListOf(
                receiptRow(lang, "Ödeyen", "{{payer}}"),
                receiptRow(lang, "Tutar", "{{amount_fmt}}"),
                receiptRow(lang, "Yazıyla", "{{amount_words}}"),
                receiptRow(lang, "Açıklama", "{{purpose}}"),
                receiptRow(lang, "Ödeme şekli", "{{method}}"),
            )
            headerFill = null; zebra = SOFT; border = LINE
            fontSize = 9.5f; pad = 2.4f; gridV = false
            normalize()
            at(14f, 36f, 182f, 50f)
        }
        p.elements.add(form)

        p.elements.add(txt(dl(lang,
            "Yukarıda yazılı tutar tarafımızca tahsil edilmiştir."),
            14f, 98f, 182f, 6f, size = 8.4f, color = MUTED))
        p.elements.add(txt("**{{company.name}}**\n{{company.address}}\n{{company.phone}}",
            14f, 108f, 100f, 18f, size = 7.8f, color = MUTED))
        // imza/kaşe
        p.elements.add(shape(DocShapeKind.ROUND, 128f, 106f, 68f, 26f, null,
            stroke = LINE, sw = 0.7f, r = 2f).also { it.dash = true })
        p.elements.add(txt(dl(lang, "Teslim alan (kaşe / imza)"),
            131f, 108f, 62f, 5f, size = 7.2f, color = MUTED))
        return d
    }

    /**
     * The key cell is localised and bold. The value is a raw placeholder resolved from d.data.
     */
    private fun receiptRow(lang: String, k: String, v: String) =
        DocRow(mutableListOf(
            DocCell(dl(lang, k), bold = true),
            DocCell(v),
        ))

    // ---- sabit iş şablonları + ofis şablonları
    val all: List<DocTemplate> by lazy {
        // Built lazily on first access. Each builder lambda receives the language, and office
        // templates are appended after the business ones.
        listOf(
            DocTemplate("proforma", "Proforma fatura",
                "Formüllü kalemler, KDV ayrıntısı, yazıyla tutar",
                "business", DocPageSize.A4, prefix = "PRF") { commercial(commercialByKind["proforma"]!!, it) },
            DocTemplate("quote", "Fiyat teklifi",
                "Geçerlilik tarihli teklif, iskonto ve şartlar",
                "business", DocPageSize.A4, prefix = "TKL") { commercial(commercialByKind["quote"]!!, it) },
            DocTemplate("order", "Sipariş formu",
                "Tedarikçiye sipariş, teslim tarihi",
                "business", DocPageSize.A4, prefix = "SIP") { commercial(commercialByKind["order"]!!, it) },
            DocTemplate("waybill", "İrsaliye",
                "Sevk edilen malzemeler, teslim imzaları",
                "business", DocPageSize.A4, prefix = "IRS") { commercial(commercialByKind["waybill"]!!, it) },
            DocTemplate("receipt", "Tahsilat makbuzu",
                "Ödeyen, tutar, yazıyla tutar",
                "business", DocPageSize.A5, true, "MKB") { receipt(it) },
        ) + OfficeTemplates.all
    }

    /**
     * Linear search where the first match wins, so a business id shadows an office template with
     * the same id.
     */
    fun byId(id: String): DocTemplate? = all.firstOrNull { it.id == id }

    /** Şablonu dizgiye hazır dokümana dönüştürür; numara alınır,
     *  hesaplar yapılır. */
    fun create(
        id: String, lang: String = I18n.lang.code,
        data: JSONObject? = null, customer: Party? = null,
        takeNumber: Boolean = true,
    ): DocProject {
        // An unknown id throws IllegalStateException through error.
        val t = byId(id) ?: error("bilinmeyen şablon: $id")
        val d = t.build(lang)
        // Overrides the name set by the builder with the template's label in lang.
        d.name = t.labelIn(lang)
        // A given customer replaces the whole customer block, unlike fill, which merges keys.
        customer?.let { d.data.put("customer", it.toJson()) }
        // A number is taken only for templates with a prefix and only when takeNumber is true.
        // Otherwise the builder's value stays, unless data overrides it.
        t.prefix?.let { if (takeNumber) d.data.put("number", DocNumbers.next(it)) }
        // Caller data is applied after numbering, so a "number" in data wins over the freshly
        // taken one.
        data?.let { fill(d, it) }
        refreshDerived(d)
        // Brand fonts are applied last, after all content is in place.
        DocFontsLib.applyBrand(d)        // yazı tipleri markaya göre
        return d
    }

    /** Dışarıdan gelen veriyi belgeye işler: kalemler tabloya yazılır,
     *  şirket/müşteri blokları birleştirilir, kalan alanlar veriye konur. */
    fun fill(d: DocProject, data: JSONObject) {
        val it = data.keys()
        while (it.hasNext()) {
            val k = it.next(); val v = data.get(k)
            when {
                // "items" goes to the items table only when it is an array and such a table
                // exists. Otherwise a non-array "items" falls through to the plain data branch.
                k == "items" && v is org.json.JSONArray ->
                    (d.byRole("items") as? DocTable)?.let { t ->
                        setItems(t, v, d.lang) }
                (k == "company" || k == "customer") && v is JSONObject -> {
                    // Shallow merge: incoming keys overwrite and existing keys survive, so partial
                    // company or customer objects are allowed.
                    val cur = d.data.optJSONObject(k) ?: JSONObject()
                    val kit = v.keys()
                    while (kit.hasNext()) { val kk = kit.next(); cur.put(kk, v.get(kk)) }
                    // The IBAN is reformatted after the merge, whether it came from the profile or
                    // from the incoming data.
                    if (k == "company" && cur.has("iban")) cur.put("iban",
                        BusinessProfile.ibanPretty(cur.optString("iban")))
                    d.data.put(k, cur)
                }
                // title and lang change project properties and are not copied into d.data.
                k == "title" -> d.name = v.toString()
                k == "lang" -> d.lang = v.toString()
                else -> d.data.put(k, v)
            }
        }
        // A non-blank number from data is passed to DocNumbers.noteUsed after all keys are
        // applied.
        data.optString("number").takeIf { it.isNotBlank() }?.let { DocNumbers.noteUsed(it) }
        refreshDerived(d)
    }

    /** Türetilen alanlar (makbuz tutarının biçimli ve yazıyla hali). */
    fun refreshDerived(d: DocProject) {
        // Only receipts have derived fields. Other kinds are left unchanged.
        if (d.kind == "receipt") {
            val cur = DocCurrency.of(d.data.optString("currency", "TRY"))
            // A missing or unparsable amount counts as zero, so amount_fmt and amount_words are
            // always set for receipts.
            val a = DocNum.parse(d.data.optString("amount"), d.lang) ?: BigDecimal.ZERO
            d.data.put("amount_fmt", DocNum.money(a, cur, d.lang))
                .put("amount_words", AmountWords.say(a, cur, d.lang))
        }
    }

    private fun formatItemCell(lang: String, o: JSONObject, k: String): String {
        // A missing key or JSON null gives an empty cell.
        if (!o.has(k) || o.isNull(k)) return ""
        val v = o.get(k)
        // Number cells show as many decimals as the stripped value needs, clamped to 0–4: 1250
        // strips to 1.25E+3 with scale −1 and shows 0 decimals, 12.5 shows 1, and 0.123456 shows
        // 4. Non-numbers, including numeric strings, pass through via toString.
        return if (v is Number)
            DocNum.format(BigDecimal(v.toString()), lang,
                BigDecimal(v.toString()).stripTrailingZeros().scale().coerceIn(0, 4))
        else v.toString()
    }
}

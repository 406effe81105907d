/*
 * Builds ready-made office and marketing documents as DocProject values, one private builder for
 * each entry of the lazily created all list, each called through the entry's build lambda with the
 * language code. Every builder works in the same order: BusinessTemplates.base creates the project
 * and its first page, partyData is applied, margins are set, and then elements are appended to
 * page element lists at millimetre coordinates. Many elements are wrapped in fixed, which turns
 * off text growth, and pin, which sets the pinned flag. Placeholders such as {{company.name}} or
 * {{today}} are written into the text as they stand. The card, report and brochure builders add a
 * second page, and report and minutes also set a footer band.
 */
package com.dorviren.jointo

import java.math.BigDecimal

/**
 * Ofis ve pazarlama şablonları.
 *
 * Geometri yardımcıları:
 *  - [fixed]: metin kutusu içeriğe göre büyümez.
 *  - [pin]: öğe sabitlenir.
 */
object OfficeTemplates {

    /**
     * In Kotlin 0xFFFFFFFF is a Long literal because it exceeds Int.MAX_VALUE, so toInt() is
     * needed to store it in an Int. The same applies to every colour literal here whose top byte
     * is 0x80 or above, while values such as 0x1EFFFFFF fit in Int as they are.
     */
    private const val WHITE: Int = 0xFFFFFFFF.toInt()

    /**
     * The list is created once, on first access, and keeps the order written here. Each
     * DocTemplate gets an id, a title, a description, a category ("office" or "marketing"), a page
     * size and, for two entries, landscape = true. Its build lambda passes its argument on to the
     * matching builder as lang. The card, certificate and brochure builders pass their size and
     * orientation to base again, so a page-size change has to be made in both places.
     */
    val all: List<DocTemplate> by lazy { listOf(
        DocTemplate("letterhead", "Antetli kâğıt", "Logolu kurumsal yazışma sayfası", "office", DocPageSize.A4,
            build = { letterhead(it) }),
        DocTemplate("petition", "Resmî yazı / dilekçe", "Sayı, konu, makam, imza ve ekler", "office", DocPageSize.A4,
            build = { petition(it) }),
        DocTemplate("card", "Kartvizit", "Ön ve arka yüz, QR kodlu", "office", DocPageSize.CARD,
            build = { card(it) }),
        DocTemplate("certificate", "Sertifika / katılım belgesi", "Yatay, çerçeveli, imzalı", "office", DocPageSize.A4, landscape = true,
            build = { certificate(it) }),
        DocTemplate("report", "Sunum kapağı / rapor", "Kapak sayfası ve içerik sayfası", "office", DocPageSize.A4,
            build = { report(it) }),
        DocTemplate("minutes", "Toplantı tutanağı", "Katılımcılar, gündem, kararlar", "office", DocPageSize.A4,
            build = { minutes(it) }),
        DocTemplate("job", "İş ilanı", "Görev tanımı, nitelikler, başvuru", "marketing", DocPageSize.A4,
            build = { job(it) }),
        DocTemplate("menu", "Menü", "Bölümler ve fiyatlar", "marketing", DocPageSize.A4,
            build = { menu(it) }),
        DocTemplate("poster", "Etkinlik afişi", "Tarih, yer ve QR kodlu afiş", "marketing", DocPageSize.A4,
            build = { poster(it) }),
        DocTemplate("brochure", "Broşür (üç kırımlı)", "Yatay A4, iki yüz, üç panel", "marketing", DocPageSize.A4, landscape = true,
            build = { brochure(it) }),
        DocTemplate("badges", "Etiket / yaka kartı", "A4 sayfada 8 yaka kartı", "marketing", DocPageSize.A4,
            build = { badges(it) }),
    ) }

    // ── Yardımcılar: geometri sabitleme + marka ─────────
    /** Büyümeyi kapatır. */
    private fun fixed(t: DocText): DocText { t.grow = false; return t }

    /** Öğeyi sabitler. */
    private fun <T : DocElement> pin(e: T): T { e.pinned = true; return e }

    /** Logo varsa logoyu, yoksa kalın firma adını ekler. */
    private fun brand(p: DocPage, x: Float, y: Float, w: Float, h: Float,
                      size: Float, color: Int, align: HAlign = HAlign.LEFT) {
        // The logo is requested with the same box as the fallback text, so either way the brand
        // fills x, y, w and h. The size and color arguments only affect the fallback text, while
        // align is also used to choose the contain fit for a centred image.
        val l = BusinessTemplates.logo(x, y, w, h)
        if (l != null) {
            // Ortalanmış logo oranı korunarak kutuya sığdırılır.
            if (l is DocImage && align == HAlign.CENTER) l.fit = "contain"
            // Whatever logo returns is added as it is; only a DocImage result gets the fit change
            // above.
            p.elements += l
        } else p.elements += BusinessTemplates.txt("**{{company.name}}**", x, y, w, h, size, color, align)
    }

    // ━━ 1. Antetli kâğıt — 210×297, sol vurgu şeridi + logo + alt bilgi ━━━━
    private fun letterhead(lang: String): DocProject {
        // Each builder starts the same way. base receives the dl result for the title, the lang
        // value and the template id. The accent is read once into acc, so every accent-coloured
        // element in the builder shares the same value.
        val d = BusinessTemplates.base(dl(lang, "Antetli kâğıt"), lang, "letterhead")
        val acc = d.accent
        // partyData is applied right after base, before the margins and before any element is
        // added.
        BusinessTemplates.partyData(d)
        // All coordinates below are absolute page positions. The 6 mm strip at x = 0 therefore
        // lies inside the 18 mm margin.
        d.margins = DocMargins(18f, 18f, 22f, 22f)
        val p = d.pages[0]

        // A full-height strip, 6 mm wide, from x = 0 down the whole 297 mm page height, with the
        // pinned flag set.
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, 0f, 0f, 6f, 297f, acc))
        brand(p, 22f, 14f, 70f, 20f, 15f, acc)
        p.elements += BusinessTemplates.txt(
            "{{company.address}}\n{{company.phone}}\n{{company.email}} · {{company.web}}",
            110f, 14f, 82f, 20f, 8f, 0xFF6E6B85.toInt(), HAlign.RIGHT)
        // The divider runs from x = 22 to 192 (22 + 170), the same span as the body text below. A
        // zero height makes it horizontal.
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.LINE, 22f, 38f, 170f, 0f, null, acc, 1f))

        p.elements += BusinessTemplates.txt("{{today}}", 132f, 44f, 60f, 6f, 9.5f, 0xFF1F1B2E.toInt(), HAlign.RIGHT)
        p.elements += BusinessTemplates.txt(
            dl(lang, "Sayın Yetkili,") + "\n\n" +
            dl(lang, "Bu antetli kâğıt kurumsal yazışmalarınız için hazırlanmıştır. Metni değiştirmek için bu kutuya tıklayın; logo, renkler ve firma bilgileri marka kitinizden ve firma bilgilerinizden gelir.") +
            "\n\n" + dl(lang, "Uzun metinler otomatik olarak yeni sayfaya akar.") +
            "\n\n" + dl(lang, "Saygılarımızla,") + "\n\n**{{company.name}}**",
            22f, 58f, 170f, 120f, 10.5f, 0xFF1F1B2E.toInt(), lh = 1.45f)

        p.elements += pin(BusinessTemplates.shape(DocShapeKind.LINE, 22f, 280f, 170f, 0f, null, 0xFFE3E0EE.toInt(), 0.6f))
        // The footer text is both fixed and pinned. Its 6 mm box runs from y = 283 to 289, just
        // under the grey line at y = 280.
        p.elements += pin(fixed(BusinessTemplates.txt(
            "{{company.name}} · " + dl(lang, "Vergi dairesi") + ": {{company.taxOffice}} · " +
                dl(lang, "MERSİS") + ": {{company.mersis}}",
            22f, 283f, 170f, 6f, 7f, 0xFF6E6B85.toInt(), HAlign.CENTER)))
        return d
    }

    // ━━ 2. Resmî yazı / dilekçe — eklerle, sayı/konu üstte ━━━━━━━━━━━━━━━━━━━
    private fun petition(lang: String): DocProject {
        // This builder sets no acc value, because every element here is drawn in the dark text
        // colour.
        val d = BusinessTemplates.base(dl(lang, "Resmî yazı / dilekçe"), lang, "petition")
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(20f, 20f, 20f, 25f)
        val p = d.pages[0]

        p.elements += BusinessTemplates.txt("{{today}}", 140f, 20f, 50f, 6f, 10.5f, 0xFF1F1B2E.toInt(), HAlign.RIGHT)
        // The U+2026 ellipsis runs are blank fill-in spaces after the number label; the bold
        // markers wrap only the labels.
        p.elements += BusinessTemplates.txt(
            "**" + dl(lang, "Sayı") + ":** \u2026\u2026\u2026\u2026\u2026\n**" +
                dl(lang, "Konu") + ":** " + dl(lang, "Bilgi talebi"),
            25f, 30f, 110f, 12f, 10.5f, 0xFF1F1B2E.toInt())
        // The addressee line is centred across x = 25 to 190, the same span as the body text
        // below.
        p.elements += BusinessTemplates.txt(
            "**" + dl(lang, "\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026 MÜDÜRLÜĞÜNE") + "**\n" + dl(lang, "ANKARA"),
            25f, 52f, 165f, 14f, 11.5f, 0xFF1F1B2E.toInt(), HAlign.CENTER)
        // Paragraf girintileri sıfırlanır.
        p.elements += BusinessTemplates.txt(
            dl(lang, "Kurumumuzun yürüttüğü çalışmalar kapsamında aşağıda belirtilen konuda bilgi ve belgelerin tarafımıza iletilmesini arz ederim.") +
                "\n\n" + dl(lang, "Gereğinin yapılmasını saygılarımla arz ederim."),
            25f, 76f, 165f, 40f, 11f, 0xFF1F1B2E.toInt(), HAlign.JUSTIFY, lh = 1.6f).let { t ->
                t.rich = RichText(t.rich.paras.map { DocPara(it.runs, it.style.copy(indent = 0)) }); t }

        // The signature block spans x = 135 to 190, so its right edge lines up with the body text
        // (25 + 165 = 190).
        p.elements += BusinessTemplates.txt(
            dl(lang, "Ad Soyad") + "\n" + dl(lang, "İmza"),
            135f, 130f, 55f, 16f, 10.5f, 0xFF1F1B2E.toInt(), HAlign.CENTER)
        p.elements += BusinessTemplates.txt(
            "**" + dl(lang, "Adres") + ":** \u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\n**" +
                dl(lang, "Telefon") + ":** \u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\n**" +
                dl(lang, "E-posta") + ":** \u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026",
            25f, 160f, 110f, 18f, 9.5f, 0xFF1F1B2E.toInt())
        // The attachments list starts at y = 186, after the contact block ends at 178 (160 + 18).
        p.elements += BusinessTemplates.txt(
            "**" + dl(lang, "Ekler") + ":**\n1. " + dl(lang, "Kimlik fotokopisi") +
                "\n2. " + dl(lang, "İlgili belge örneği"),
            25f, 186f, 110f, 18f, 9.5f, 0xFF1F1B2E.toInt())
        return d
    }

    // ━━ 3. Kartvizit — 85×55 ön/arka (QR) ━━
    private fun card(lang: String): DocProject {
        // CARD size and portrait orientation go to base. The first page still gets 85 × 55 set
        // explicitly below, matching the back page built with DocPage(85f, 55f).
        val d = BusinessTemplates.base(dl(lang, "Kartvizit"), lang, "card", DocPageSize.CARD, landscape = false)
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(4f, 4f, 4f, 4f)
        // Sayfa 1 — ön yüz (marka).
        d.pages[0].apply {
            // wMm and hMm are assigned directly, so the front page and the back page have equal
            // sizes regardless of what base produced.
            wMm = 85f; hMm = 55f
            bg = acc
            val front = this
            // Logo varsa beyaz, yuvarlak köşeli bir zeminin üstüne konur.
            val lg = BusinessTemplates.logo(17f, 14f, 51f, 18f)
            if (lg != null) {
                // The white rounded box is 5 mm wider than the logo on each side and 3 mm taller
                // at top and bottom (12..73 by 11..35 around 17..68 by 14..32). It is added to the
                // element list before the logo.
                front.elements += BusinessTemplates.shape(DocShapeKind.ROUND, 12f, 11f, 61f, 24f, WHITE, null, 0f, 3f)
                front.elements += lg
            } else front.elements += fixed(BusinessTemplates.txt("**{{company.name}}**", 6f, 18f, 73f, 12f, 13f, WHITE, HAlign.CENTER))
            // The web line sits near the bottom edge, at y = 42 to 48 on the 55 mm card.
            front.elements += fixed(BusinessTemplates.txt("{{company.web}}", 6f, 42f, 73f, 6f, 7.5f, WHITE, HAlign.CENTER))
        }
        // Sayfa 2 — arka yüz (kişi + QR).
        val back = DocPage(85f, 55f)
        // An accent strip runs down the left edge, 3 mm wide and full card height; the text starts
        // 5 mm to its right at x = 8.
        back.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, 0f, 0f, 3f, 55f, acc))
        back.elements += fixed(BusinessTemplates.txt("**" + dl(lang, "Ad Soyad") + "**", 8f, 7f, 50f, 7f, 11.5f, 0xFF1F1B2E.toInt()))
        back.elements += fixed(BusinessTemplates.txt(dl(lang, "Unvan / Görev"), 8f, 14f, 50f, 5f, 7.5f, acc))
        back.elements += BusinessTemplates.shape(DocShapeKind.LINE, 8f, 21f, 22f, 0f, null, acc, 1f)
        back.elements += fixed(BusinessTemplates.txt(
            "{{company.phone}}\n{{company.email}}\n{{company.web}}\n{{company.address}}",
            8f, 24f, 50f, 26f, 6.6f, 0xFF6E6B85.toInt(), lh = 1.35f))
        // The QR box (60..80 by 26..46) sits right of the contact text (8..58). Its text is the
        // web placeholder with a scheme prefix.
        back.elements += DocQr().apply {
            text = "https://{{company.web}}"; fg = 0xFF1F1B2E.toInt()
            at(60f, 26f, 20f, 20f)
        }
        // The back page is appended after the front, so the page list is front, then back.
        d.pages += back
        return d
    }

    // ━━ 4. Sertifika — 297×210 yatay, çift çerçeve, yıldız, imza çizgileri ━━━
    private fun certificate(lang: String): DocProject {
        // Landscape A4 is passed to base, which gives the 297 × 210 layout that all the x
        // positions below are measured against.
        val d = BusinessTemplates.base(dl(lang, "Sertifika"), lang, "certificate", DocPageSize.A4, landscape = true)
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(14f, 14f, 14f, 14f)
        val p = d.pages[0]

        // Double frame. The outer frame is inset 8 mm from every edge (8 + 281 + 8 = 297, 8 + 194
        // + 8 = 210), and the inner one is another 4 mm inside it. The two differ only in position
        // and line width (2.4 vs 0.6).
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, 8f, 8f, 281f, 194f, null, acc, 2.4f))
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, 12f, 12f, 273f, 186f, null, acc, 0.6f))
        // The brand box is centred on the page: 113 + 71 / 2 = 148.5 = 297 / 2. The title, the
        // name and the rule below share this centre (30 + 237 / 2 and 88 + 121 / 2).
        brand(p, 113f, 22f, 71f, 16f, 13f, acc, HAlign.CENTER)

        // The title box is fixed at 18 mm high for 34-point text, so a longer dl result does not
        // push the lines below.
        p.elements += fixed(BusinessTemplates.txt("**" + dl(lang, "SERTİFİKA") + "**", 30f, 44f, 237f, 18f, 34f, acc, HAlign.CENTER))
        p.elements += fixed(BusinessTemplates.txt(dl(lang, "KATILIM BELGESİ"), 30f, 64f, 237f, 8f, 12f, 0xFF6E6B85.toInt(), HAlign.CENTER))
        p.elements += fixed(BusinessTemplates.txt(dl(lang, "Bu belge,"), 30f, 80f, 237f, 7f, 11f, 0xFF1F1B2E.toInt(), HAlign.CENTER))
        p.elements += fixed(BusinessTemplates.txt("**" + dl(lang, "Ad Soyad") + "**", 30f, 89f, 237f, 16f, 28f, 0xFF1F1B2E.toInt(), HAlign.CENTER, font = "caveat"))
        p.elements += BusinessTemplates.shape(DocShapeKind.LINE, 88f, 107f, 121f, 0f, null, 0xFFE3E0EE.toInt(), 0.8f)
        p.elements += fixed(BusinessTemplates.txt(
            dl(lang, "adlı katılımcının \"Kurumsal İletişim ve Sunum Teknikleri\" eğitimini başarıyla tamamladığını belgeler."),
            50f, 112f, 197f, 14f, 11.5f, 0xFF1F1B2E.toInt(), HAlign.CENTER))

        // The star's centre is 136 + 12.5 = 148.5, on the same vertical axis. It is built directly
        // with DocShape and at rather than through BusinessTemplates.shape.
        p.elements += pin(DocShape(DocShapeKind.STAR).apply { fill = acc; at(136f, 132f, 25f, 25f) })

        // There are two signature columns. The left line (45..105) and its texts (40..110) share a
        // centre of 75. The right line (192..252) and its texts (177..267) share a centre of 222.
        // The two centres are symmetric about 148.5.
        p.elements += fixed(BusinessTemplates.txt("{{today}}", 40f, 160f, 70f, 6f, 10f, 0xFF1F1B2E.toInt(), HAlign.CENTER))
        p.elements += BusinessTemplates.shape(DocShapeKind.LINE, 45f, 167f, 60f, 0f, null, 0xFF1F1B2E.toInt(), 0.6f)
        p.elements += fixed(BusinessTemplates.txt(dl(lang, "Tarih"), 40f, 169f, 70f, 6f, 8.5f, 0xFF6E6B85.toInt(), HAlign.CENTER))
        p.elements += BusinessTemplates.shape(DocShapeKind.LINE, 192f, 167f, 60f, 0f, null, 0xFF1F1B2E.toInt(), 0.6f)
        p.elements += fixed(BusinessTemplates.txt(dl(lang, "Eğitmen"), 177f, 169f, 90f, 6f, 8.5f, 0xFF6E6B85.toInt(), HAlign.CENTER))
        p.elements += fixed(BusinessTemplates.txt("{{company.name}}", 177f, 175f, 90f, 6f, 8.5f, 0xFF6E6B85.toInt(), HAlign.CENTER))
        return d
    }

    // ━━ 5. Sunum kapağı / rapor — renkli dolgu kapak + tablolu sayfa ━━━━━━━
    private fun report(lang: String): DocProject {
        val d = BusinessTemplates.base(dl(lang, "Sunum kapağı / rapor"), lang, "report")
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(20f, 20f, 22f, 20f)
        val cover = d.pages[0]

        // An accent block covers the top 170 mm of the 210 mm wide cover; the white texts below
        // all sit inside it.
        cover.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, 0f, 0f, 210f, 170f, acc))
        // The ellipse spans x = 120..250 and y = 90..220, so it extends past the right edge of the
        // page.
        cover.elements += pin(BusinessTemplates.shape(DocShapeKind.ELLIPSE, 120f, 90f, 130f, 130f, 0x1EFFFFFF))
        cover.elements += fixed(BusinessTemplates.txt(dl(lang, "RAPOR"), 22f, 60f, 140f, 7f, 10f, WHITE))
        cover.elements += fixed(BusinessTemplates.txt("**" + dl(lang, "Yıllık Faaliyet Raporu") + "**", 22f, 70f, 160f, 40f, 34f, WHITE, lh = 1.1f))
        cover.elements += fixed(BusinessTemplates.txt(dl(lang, "Hedefler, sonuçlar ve 2027 planı"), 22f, 118f, 160f, 8f, 13f, WHITE))
        // The year sits at y = 182, below the block's bottom at 170, so it is drawn in the accent
        // colour instead of white.
        cover.elements += fixed(BusinessTemplates.txt("**2026**", 22f, 182f, 80f, 14f, 26f, acc))
        // The brand is given a dark colour, because the fallback text lands on the unfilled lower
        // part of the cover.
        brand(cover, 22f, 250f, 70f, 18f, 13f, 0xFF1F1B2E.toInt())
        cover.elements += fixed(BusinessTemplates.txt("{{company.web}}", 120f, 256f, 70f, 6f, 9f, 0xFF6E6B85.toInt(), HAlign.RIGHT))

        // DocPage() is called without a size, so this content page takes its dimensions from that
        // constructor's defaults.
        val pg = DocPage()
        // The text mixes "# " and "## " headings with list items. The let block rebuilds each
        // paragraph whose heading is not BODY, giving every run a style copy in the accent colour.
        // Body paragraphs are kept as the same objects. jobSection and brochureColored repeat this
        // mapping.
        pg.elements += BusinessTemplates.txt(
            "# " + dl(lang, "Yönetici özeti") + "\n" +
            dl(lang, "Bu yıl müşteri sayımız arttı, yeni ürünlerimizi zamanında yayımladık ve operasyon maliyetlerini düşürdük.") +
            "\n## " + dl(lang, "Öne çıkanlar") + "\n- " + dl(lang, "Gelir bir önceki yıla göre %32 arttı") +
            "\n- " + dl(lang, "Üç yeni pazara açıldık") +
            "\n- " + dl(lang, "Müşteri memnuniyeti 4,7 / 5") +
            "\n## " + dl(lang, "Temel göstergeler"),
            20f, 20f, 170f, 80f, 10.5f, 0xFF1F1B2E.toInt(), lh = 1.45f).let { t ->
                t.rich = RichText(t.rich.paras.map { p ->
                    if (p.style.heading != ParaHeading.BODY)
                        // Only the run colour changes; the text, the other run style fields and
                        // the paragraph style are carried over unchanged.
                        DocPara(p.runs.map { DocRun(it.text, it.style.copy(color = acc)) }, p.style) else p
                }); t }
        // Column weights of 2.4, 1 and 1 share the table width. The two year columns are TEXT
        // columns aligned right, and reportRow aligns their cells right as well.
        val t1 = DocTable()
        t1.cols = mutableListOf(DocColumn("k", 2.4f), DocColumn("a", 1f, ColType.TEXT, HAlign.RIGHT), DocColumn("b", 1f, ColType.TEXT, HAlign.RIGHT))
        t1.rows = mutableListOf(
            reportRow(dl(lang, "Gösterge"), "2025", "2026", header = true),
            reportRow(dl(lang, "Müşteri sayısı"), "1.240", "1.865"),
            reportRow(dl(lang, "Çalışan sayısı"), "48", "61"),
            reportRow(dl(lang, "Proje sayısı"), "36", "52"),
        )
        t1.headerFill = acc; t1.zebra = 0xFFF6F4FC.toInt(); t1.border = 0xFFE3E0EE.toInt()
        t1.fontSize = 9.5f; t1.pad = 2.2f
        // normalize is called after the columns, rows and styles are set and before at places the
        // table; every table in this file follows this order.
        t1.normalize()
        t1.at(20f, 104f, 170f, 30f)
        pg.elements += t1
        pg.elements += BusinessTemplates.txt(
            "## " + dl(lang, "Sonraki adımlar") + "\n1. " + dl(lang, "Dijital satış kanallarını büyütmek") +
            "\n2. " + dl(lang, "Yeni bölge ofisi açmak") +
            "\n3. " + dl(lang, "Eğitim programını genişletmek"),
            20f, 142f, 170f, 40f, 10.5f, 0xFF1F1B2E.toInt(), lh = 1.45f).let { t ->
                t.rich = RichText(t.rich.paras.map { p ->
                    if (p.style.heading != ParaHeading.BODY)
                        DocPara(p.runs.map { DocRun(it.text, it.style.copy(color = acc)) }, p.style) else p
                }); t }
        d.pages += pg
        // The footer band is set on the project, not on a page. It takes the company name, an
        // empty middle part and the page counter placeholders, with a line.
        d.footer = DocBand("{{company.name}}", "", "{{page}} / {{pages}}", 7.5f, 0xFF6E6B85.toInt(), line = true)
        return d
    }

    // ━━ 6. Toplantı tutanağı — katılımcı ve karar tabloları ━━
    private fun minutes(lang: String): DocProject {
        // The same base, partyData and margins sequence is used; every table and text below uses x
        // = 16 and width 178, i.e. 16 mm from each side of 210.
        val d = BusinessTemplates.base(dl(lang, "Toplantı tutanağı"), lang, "minutes")
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(16f, 16f, 18f, 16f)
        val p = d.pages[0]

        // An accent bar across the full 210 mm width, 5 mm tall, at the top edge.
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, 0f, 0f, 210f, 5f, acc))
        brand(p, 16f, 12f, 60f, 14f, 12f, acc)
        p.elements += BusinessTemplates.txt("# " + dl(lang, "TOPLANTI TUTANAĞI"), 90f, 12f, 104f, 12f, 9f, acc, HAlign.RIGHT)

        // minutesKv returns a table that is already normalized and placed at y = 32..62, above the
        // participants label at y = 68.
        p.elements += minutesKv(lang)

        p.elements += BusinessTemplates.txt(
            "**" + dl(lang, "Katılımcılar") + "**", 16f, 68f, 178f, 6f, 10.5f, acc)
        val t = DocTable()
        t.cols = mutableListOf(
            DocColumn("no", 0.5f, ColType.NUMBER, HAlign.CENTER, "=ROW"),
            DocColumn("name", 2.4f), DocColumn("role", 2f), DocColumn("sign", 1.6f),
        )
        // The first row is flagged as the header. Its number cell is centred to match the centred
        // number column.
        t.rows = mutableListOf(DocRow(mutableListOf(
            DocCell("#", align = HAlign.CENTER), DocCell(dl(lang, "Ad Soyad")),
            DocCell(dl(lang, "Görev")), DocCell(dl(lang, "İmza"))), header = true))
        // Each pair is a name and a role; only the role goes through dl. The number and signature
        // cells are created empty, and the number column carries the "=ROW" formula.
        for ((n, r) in listOf("Ayşe Yılmaz" to "Genel Müdür", "Mehmet Öztürk" to "Satış Müdürü", "Zeynep Çelik" to "Proje Yöneticisi"))
            t.rows.add(DocRow(mutableListOf(DocCell(), DocCell(n), DocCell(dl(lang, r)), DocCell())))
        t.headerFill = acc; t.zebra = null; t.border = 0xFFE3E0EE.toInt()
        t.fontSize = 9f; t.pad = 2.2f
        t.normalize()
        t.at(16f, 76f, 178f, 24f)
        p.elements += t

        // applyStyle covers a range starting at 0 whose length is that of the dl result for the
        // heading word, which comes first in this text. That range gets size 10.5 and the accent
        // colour.
        p.elements += BusinessTemplates.txt(
            "**" + dl(lang, "Gündem") + "**\n1. " + dl(lang, "Bir önceki toplantı kararlarının değerlendirilmesi") +
            "\n2. " + dl(lang, "Üçüncü çeyrek bütçesi") +
            "\n3. " + dl(lang, "Yeni ürün lansman takvimi") +
            "\n4. " + dl(lang, "Dilek ve öneriler"),
            16f, 106f, 178f, 30f, 9.5f, 0xFF1F1B2E.toInt(), lh = 1.4f).let { tx ->
                tx.rich = tx.rich.applyStyle(0, dl(lang, "Gündem").length) { st ->
                    st.copy(size = 10.5f, color = acc)
                }; tx }

        p.elements += BusinessTemplates.txt(
            "**" + dl(lang, "Kararlar") + "**", 16f, 142f, 178f, 6f, 10.5f, acc)
        val t2 = DocTable()
        t2.cols = mutableListOf(
            DocColumn("no", 0.5f, ColType.NUMBER, HAlign.CENTER, "=ROW"),
            DocColumn("dec", 4f), DocColumn("owner", 1.6f), DocColumn("due", 1.2f, ColType.DATE),
        )
        t2.rows = mutableListOf(DocRow(mutableListOf(
            DocCell("#", align = HAlign.CENTER), DocCell(dl(lang, "Karar")),
            DocCell(dl(lang, "Sorumlu")), DocCell(dl(lang, "Termin"))), header = true))
        // Due dates are computed at build time as today plus 7 and 14 days, so every build gives
        // new dates. The decision text goes through dl, the person name does not.
        for ((what, who, due) in listOf(
            Triple("Üçüncü çeyrek bütçesi onaylandı.", "Ayşe Yılmaz", DocDates.plusDays(DocDates.today(), 7L)),
            Triple("Lansman tarihi kesinleşecek ve duyurulacak.", "Mehmet Öztürk", DocDates.plusDays(DocDates.today(), 14L))))
            t2.rows.add(DocRow(mutableListOf(DocCell(), DocCell(dl(lang, what)),
                DocCell(who), DocCell(due))))
        t2.headerFill = acc; t2.zebra = 0xFFF6F4FC.toInt(); t2.border = 0xFFE3E0EE.toInt()
        t2.fontSize = 9f; t2.pad = 2.2f
        t2.normalize()
        t2.at(16f, 150f, 178f, 20f)
        p.elements += t2

        // Dashed signature boxes at 16..100 and 110..194, each 84 × 26 from y = 184. Their labels
        // are inset 3 mm (x = 19 and 113).
        p.elements += BusinessTemplates.shape(DocShapeKind.ROUND, 16f, 184f, 84f, 26f, null, 0xFFE3E0EE.toInt(), 0.7f, 2f).apply { dash = true }
        p.elements += BusinessTemplates.txt(dl(lang, "Toplantıyı yöneten (imza)"), 19f, 186f, 78f, 6f, 7.5f, 0xFF6E6B85.toInt())
        p.elements += BusinessTemplates.shape(DocShapeKind.ROUND, 110f, 184f, 84f, 26f, null, 0xFFE3E0EE.toInt(), 0.7f, 2f).apply { dash = true }
        p.elements += BusinessTemplates.txt(dl(lang, "Tutanağı tutan (imza)"), 113f, 186f, 78f, 6f, 7.5f, 0xFF6E6B85.toInt())
        // This is the same footer band as in report.
        d.footer = DocBand("{{company.name}}", "", "{{page}} / {{pages}}", 7.5f, 0xFF6E6B85.toInt(), line = true)
        return d
    }

    // ━━ 7. İş ilanı ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    private fun job(lang: String): DocProject {
        // Uniform 18 mm margins; the header texts and sections below all start at x = 18.
        val d = BusinessTemplates.base(dl(lang, "İş ilanı"), lang, "job")
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(18f, 18f, 18f, 18f)
        val p = d.pages[0]

        // The accent header is 78 mm tall across the full width. The white texts at y = 18..67 all
        // fall inside it.
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, 0f, 0f, 210f, 78f, acc))
        // The ellipse spans x = 150..240 and y = -30..60, so part of it lies above and to the
        // right of the page.
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.ELLIPSE, 150f, -30f, 90f, 90f, 0x1EFFFFFF))
        p.elements += fixed(BusinessTemplates.txt(dl(lang, "KARİYER FIRSATI"), 18f, 18f, 150f, 6f, 9.5f, WHITE))
        p.elements += fixed(BusinessTemplates.txt("**" + dl(lang, "Kıdemli Yazılım Geliştirici") + "**", 18f, 26f, 175f, 26f, 28f, WHITE, lh = 1.1f))
        p.elements += fixed(BusinessTemplates.txt("{{company.name}} · " + dl(lang, "Ankara · Tam zamanlı · Hibrit"), 18f, 60f, 175f, 7f, 11f, WHITE))

        // Sections start at y = 88, 112, 146 and 180, each with a 20 mm box that is not fixed. The
        // steps between starts (24, 34, 34) leave room for a heading plus the body lines.
        p.elements += jobSection(acc, dl(lang, "Hakkımızda"),
            dl(lang, "Müşterilerimize sade ve güvenilir yazılımlar geliştiren, büyüyen bir ekibiz."), 88f)
        p.elements += jobSection(acc, dl(lang, "Görev tanımı"),
            "- " + dl(lang, "Web ve masaüstü uygulamaları geliştirmek") +
            "\n- " + dl(lang, "Kod incelemelerine katılmak ve ekibe rehberlik etmek") +
            "\n- " + dl(lang, "Ürün ekibiyle birlikte yeni özellikler tasarlamak"), 112f)
        p.elements += jobSection(acc, dl(lang, "Aradığımız nitelikler"),
            "- " + dl(lang, "En az 5 yıl yazılım geliştirme deneyimi") +
            "\n- " + dl(lang, "Kotlin, Java ya da TypeScript bilgisi") +
            "\n- " + dl(lang, "Takım çalışmasına yatkınlık"), 146f)
        p.elements += jobSection(acc, dl(lang, "Sunduklarımız"),
            "- " + dl(lang, "Esnek çalışma saatleri") +
            "\n- " + dl(lang, "Özel sağlık sigortası") +
            "\n- " + dl(lang, "Eğitim ve konferans bütçesi"), 180f)

        // A light rounded panel spans 18..192 by 222..256. The application text (24..154) and the
        // QR code (162..188 by 226..252) both sit inside it.
        p.elements += BusinessTemplates.shape(DocShapeKind.ROUND, 18f, 222f, 174f, 34f, 0xFFF6F4FC.toInt(), null, 0f, 4f)
        p.elements += BusinessTemplates.txt(
            "**" + dl(lang, "Başvuru") + "**\n" + dl(lang, "Özgeçmişinizi e-posta ile gönderin") +
            ":\n**{{company.email}}**\n{{company.web}}",
            24f, 228f, 130f, 22f, 10.5f, 0xFF1F1B2E.toInt(), lh = 1.45f)
        p.elements += DocQr().apply { text = "https://{{company.web}}"; fg = 0xFF1F1B2E.toInt(); at(162f, 226f, 26f, 26f) }
        return d
    }

    // ━━ 8. Menü — logo, başlık, çizgi, iki sütunlu bölümler ━━━━━━
    private fun menu(lang: String): DocProject {
        // The menu follows the same start sequence, then picks a currency before any price is
        // formatted.
        val d = BusinessTemplates.base(dl(lang, "Menü"), lang, "menu")
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(16f, 16f, 16f, 16f)
        // The currency comes from lang: "tr" gives TRY, "en" gives GBP, and any other value gives
        // EUR. Its code is stored in the project data under "currency".
        val cur = when (lang) { "tr" -> DocCurrency.TRY; "en" -> DocCurrency.GBP; else -> DocCurrency.EUR }
        d.data.put("currency", cur.code)
        // Demo fiyatlar TL cinsindendir; diğer para birimlerinde 20'ye bölünür.
        val k = if (cur == DocCurrency.TRY) 1 else 20
        val p = d.pages[0]

        // An accent frame inset 8 mm on every side: 8 + 194 + 8 = 210 and 8 + 281 + 8 = 297.
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, 8f, 8f, 194f, 281f, null, acc, 1f))
        brand(p, 70f, 16f, 70f, 14f, 13f, acc, HAlign.CENTER)
        p.elements += fixed(BusinessTemplates.txt("**" + dl(lang, "MENÜ") + "**", 20f, 32f, 170f, 16f, 30f, 0xFF1F1B2E.toInt(), HAlign.CENTER, font = "caveat"))
        p.elements += BusinessTemplates.shape(DocShapeKind.LINE, 85f, 50f, 40f, 0f, null, acc, 1.2f)

        // Four sections in a 2 × 2 grid, with columns at x = 18 and 108 and rows at y = 58 and
        // 128, each 84 mm wide. Titles, names and descriptions are passed as plain literals and go
        // through dl inside menuSection.
        p.elements += menuSection(lang, acc, k, cur, "Başlangıçlar", listOf(
            Triple("Mercimek çorbası", "Kıtır ekmek ile", 120),
            Triple("Humus", "Közlenmiş biber, zeytinyağı", 160),
            Triple("Sigara böreği", "Beyaz peynir, maydanoz", 150)), 18f, 58f)
        p.elements += menuSection(lang, acc, k, cur, "Ana yemekler", listOf(
            Triple("Izgara köfte", "Piyaz ve közlenmiş domates", 380),
            Triple("Fırında levrek", "Mevsim salatası ile", 520),
            Triple("Sebzeli güveç", "Tereyağlı pilav ile", 340)), 108f, 58f)
        p.elements += menuSection(lang, acc, k, cur, "Tatlılar", listOf(
            Triple("Fırın sütlaç", "Fındık ile", 140),
            Triple("Künefe", "Antep fıstığı ile", 210),
            Triple("Mevsim meyveleri", "Taze ve dilimlenmiş", 130)), 18f, 128f)
        p.elements += menuSection(lang, acc, k, cur, "İçecekler", listOf(
            Triple("Türk kahvesi", "Lokum ile", 90),
            Triple("Taze sıkma portakal suyu", "Mevsiminde", 110),
            Triple("Ayran", "Ev yapımı", 60)), 108f, 128f)

        // The contact line is pinned and fixed at y = 274..280, inside the frame, which ends at y
        // = 289.
        p.elements += pin(fixed(BusinessTemplates.txt(
            "{{company.address}} · {{company.phone}}", 20f, 274f, 170f, 6f, 8f, 0xFF6E6B85.toInt(), HAlign.CENTER)))
        return d
    }

    // ━━ 9. Etkinlik afişi — marka renginde zemin, beyaz öğeler ━━━
    private fun poster(lang: String): DocProject {
        // The whole page background is set to the accent, so the texts below are white, except
        // inside the white card.
        val d = BusinessTemplates.base(dl(lang, "Etkinlik afişi"), lang, "poster")
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(16f, 16f, 16f, 16f)
        val p = d.pages[0]
        p.bg = acc

        // Two translucent circles run off the page: the first spans -40..110 on both axes, the
        // second 120..260 by 150..290. Both are pinned and added before the texts.
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.ELLIPSE, -40f, -40f, 150f, 150f, 0x18FFFFFF))
        p.elements += pin(BusinessTemplates.shape(DocShapeKind.ELLIPSE, 120f, 150f, 140f, 140f, 0x14FFFFFF))
        p.elements += pin(DocShape(DocShapeKind.STAR).apply { fill = 0xFFFFC93C.toInt(); at(160f, 30f, 26f, 26f) })
        // The small white star at 30..42 by 120..132 sits beside the subtitle; the larger star
        // uses a fixed colour instead of the accent.
        p.elements += pin(DocShape(DocShapeKind.STAR).apply { fill = WHITE; at(30f, 120f, 12f, 12f) })

        p.elements += fixed(BusinessTemplates.txt(dl(lang, "{{company.name}} SUNAR"), 20f, 40f, 170f, 7f, 11f, WHITE, HAlign.CENTER))
        p.elements += fixed(BusinessTemplates.txt("**" + dl(lang, "YAZ KONSERİ") + "**", 15f, 60f, 180f, 50f, 52f, WHITE, HAlign.CENTER, lh = 1.0f))
        p.elements += fixed(BusinessTemplates.txt(dl(lang, "Açık havada müzik dolu bir akşam"), 20f, 118f, 170f, 10f, 15f, WHITE, HAlign.CENTER))

        // A white rounded card spans 30..180 by 150..192. The dark detail text on it is inset 6 mm
        // (36..174).
        p.elements += BusinessTemplates.shape(DocShapeKind.ROUND, 30f, 150f, 150f, 42f, WHITE, null, 0f, 6f)
        p.elements += fixed(BusinessTemplates.txt(
            "**" + dl(lang, "12 Temmuz 2026 · 20:00") + "**\n" +
            dl(lang, "Kültür Parkı Açıkhava Sahnesi") + "\n" + dl(lang, "Giriş ücretsizdir"),
            36f, 158f, 138f, 36f, 14f, 0xFF1F1B2E.toInt(), HAlign.CENTER, lh = 1.5f))
        // The QR code is centred, since 87 + 36 / 2 = 105 = 210 / 2. It gets a white background
        // because the page background is the accent.
        p.elements += DocQr().apply { text = "https://{{company.web}}"; fg = 0xFF1F1B2E.toInt(); bg = WHITE; at(87f, 216f, 36f, 36f) }
        p.elements += fixed(BusinessTemplates.txt(dl(lang, "Ayrıntılar için okutun"), 40f, 255f, 130f, 6f, 9f, WHITE, HAlign.CENTER))
        p.elements += pin(fixed(BusinessTemplates.txt("{{company.web}}", 40f, 272f, 130f, 6f, 9f, WHITE, HAlign.CENTER)))
        return d
    }

    // ━━ 10. Broşür (üç kırımlı) — 297×210 yatay, kesikli kat çizgileri ━━━━━━━
    private fun brochure(lang: String): DocProject {
        // Landscape A4 is passed to base, giving the 297 mm width that col splits into panels.
        val d = BusinessTemplates.base(dl(lang, "Broşür (üç kırımlı)"), lang, "brochure", DocPageSize.A4, landscape = true)
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(8f, 8f, 8f, 8f)
        // Panel width: 99 × 3 = 297, so the panels start at x = 0, 99 and 198. Each text box is
        // inset 10 mm inside its panel (x = col · n + 10, width col − 20).
        val col = 99f

        // Sayfa 1 — dış yüz; sağ panel renkli kapak.
        val out = d.pages[0]
        // brochureColored recolours the "## " line produced by brochureHeading in the accent; the
        // bullet lines keep the dark text colour.
        out.elements += brochureColored(acc, BusinessTemplates.txt(
            brochureHeading(dl(lang, "Neden biz?")) + "\n- " +
            dl(lang, "15 yıllık deneyim") + "\n- " +
            dl(lang, "Uzman ve güler yüzlü ekip") + "\n- " +
            dl(lang, "Zamanında teslim garantisi") + "\n- " +
            dl(lang, "Şeffaf fiyatlandırma"),
            10f, 16f, col - 20f, 70f, 10.5f, 0xFF1F1B2E.toInt(), lh = 1.5f))
        out.elements += brochureColored(acc, BusinessTemplates.txt(
            brochureHeading(dl(lang, "İletişim")) +
            "\n{{company.address}}\n{{company.phone}}\n{{company.email}}\n{{company.web}}",
            col + 10f, 16f, col - 20f, 50f, 10f, 0xFF1F1B2E.toInt(), lh = 1.5f))
        // A 36 mm QR code starting at col + 31 = 130, so its centre is at 148, under the contact
        // text in the middle panel.
        out.elements += DocQr().apply { text = "https://{{company.web}}"; fg = 0xFF1F1B2E.toInt(); at(col + 31f, 110f, 36f, 36f) }
        // The right panel is filled with the accent and pinned. The brand and the cover texts on
        // it are white and sit 12 to 14 mm inside its edges.
        out.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, col * 2, 0f, col, 210f, acc))
        brand(out, col * 2 + 14f, 20f, col - 28f, 18f, 13f, WHITE)
        out.elements += fixed(BusinessTemplates.txt("**" + dl(lang, "Hizmet rehberi") + "**", col * 2 + 12f, 100f, col - 24f, 30f, 26f, WHITE, lh = 1.1f))
        out.elements += fixed(BusinessTemplates.txt(dl(lang, "Kurumsal çözümler, tek adresten"), col * 2 + 12f, 134f, col - 24f, 12f, 11.5f, WHITE))
        // The fold lines are added last, after the panel contents of this page.
        brochureFold(col, out)

        // Sayfa 2 — iç yüz: hizmetler, süreç, referans ve çağrı bandı.
        val inn = DocPage(297f, 210f)
        // The inner page is given 297 × 210 explicitly, so its panels match the landscape outer
        // page.
        inn.elements += brochureColored(acc, BusinessTemplates.txt(
            brochureHeading(dl(lang, "Hizmetlerimiz")) + "\n- " +
            dl(lang, "Danışmanlık") + "\n- " +
            dl(lang, "Yazılım geliştirme") + "\n- " +
            dl(lang, "Eğitim ve destek") + "\n- " +
            dl(lang, "Bakım ve barındırma"),
            10f, 16f, col - 20f, 80f, 10.5f, 0xFF1F1B2E.toInt(), lh = 1.5f))
        inn.elements += brochureColored(acc, BusinessTemplates.txt(
            brochureHeading(dl(lang, "Çalışma sürecimiz")) + "\n1. " +
            dl(lang, "İhtiyaç analizi") + "\n2. " +
            dl(lang, "Teklif ve planlama") + "\n3. " +
            dl(lang, "Uygulama") + "\n4. " +
            dl(lang, "Teslim ve destek"),
            col + 10f, 16f, col - 20f, 80f, 10.5f, 0xFF1F1B2E.toInt(), lh = 1.5f))
        // The quote panel fills the third column at 208..287 by 16..96. Its text is inset a
        // further 6 mm (col · 2 + 16, width col − 32).
        inn.elements += BusinessTemplates.shape(DocShapeKind.ROUND, col * 2 + 10f, 16f, col - 20f, 80f, 0xFFF6F4FC.toInt(), null, 0f, 4f)
        inn.elements += fixed(BusinessTemplates.txt(
            "*\"" + dl(lang, "Projemiz zamanında ve beklentimizin üzerinde teslim edildi.") + "\"*\n\n**Elif Kaya**\n" +
            dl(lang, "Pazarlama Müdürü"),
            col * 2 + 16f, 24f, col - 32f, 64f, 11f, 0xFF1F1B2E.toInt(), lh = 1.45f))
        // The call-to-action box spans all three panels (10..287) at y = 120..190, so the fold
        // lines added next run through it.
        inn.elements += BusinessTemplates.shape(DocShapeKind.ROUND, 10f, 120f, 277f, 70f, null, acc, 1f, 4f)
        inn.elements += fixed(BusinessTemplates.txt(
            "**" + dl(lang, "Size özel teklif için bize ulaşın") + "**\n" +
            "{{company.phone}} · {{company.email}}",
            20f, 145f, 257f, 20f, 13f, acc, HAlign.CENTER))
        // The fold lines are added before the inner page is appended as the second page.
        brochureFold(col, inn)
        d.pages += inn
        return d
    }

    // ━━ 11. Etiket / yaka kartı — A4'te 8 yaka kartı (90×60 mm) ━━━━
    private fun badges(lang: String): DocProject {
        // Each badge repeats the same six elements, so this page holds 48 elements in total.
        val d = BusinessTemplates.base(dl(lang, "Etiket / yaka kartı"), lang, "badges")
        val acc = d.accent
        BusinessTemplates.partyData(d)
        d.margins = DocMargins(10f, 10f, 10f, 10f)
        val p = d.pages[0]

        val names = listOf("Ayşe Yılmaz", "Mehmet Öztürk", "Zeynep Çelik", "Can Aydın",
                           "Elif Kaya", "Burak Şahin", "Selin Doğan", "Emre Güneş")
        // Eight 90 × 60 badges in two columns and four rows: column i % 2 and row i / 2. The pitch
        // is 96 mm across and 66 mm down, which leaves 6 mm gaps. For i = 5 the badge is in column
        // 1, row 2, so x = 108 and y = 148. The last badge (i = 7) ends at x = 198 and y = 274.
        // names[i] needs at least eight entries.
        for (i in 0 until 8) {
            val x = 12f + (i % 2) * 96f
            val y = 16f + (i / 2) * 66f
            // Every element of every badge is pinned, and the texts are also fixed. The accent
            // band starts 4 mm below the badge's top edge.
            p.elements += pin(BusinessTemplates.shape(DocShapeKind.ROUND, x, y, 90f, 60f, WHITE, 0xFFE3E0EE.toInt(), 0.6f, 4f))
            p.elements += pin(BusinessTemplates.shape(DocShapeKind.RECT, x, y + 4f, 90f, 12f, acc))
            // The event title goes through dl, but the names from the list do not.
            p.elements += pin(fixed(BusinessTemplates.txt("**" + dl(lang, "Jointo Zirvesi 2026") + "**", x + 4f, y + 6.5f, 82f, 7f, 9.5f, WHITE, HAlign.CENTER)))
            p.elements += pin(fixed(BusinessTemplates.txt("**" + names[i] + "**", x + 4f, y + 24f, 82f, 10f, 16f, 0xFF1F1B2E.toInt(), HAlign.CENTER)))
            p.elements += pin(fixed(BusinessTemplates.txt(dl(lang, "Katılımcı"), x + 4f, y + 36f, 82f, 6f, 9f, acc, HAlign.CENTER)))
            p.elements += pin(fixed(BusinessTemplates.txt("{{company.name}}", x + 4f, y + 46f, 82f, 6f, 8f, 0xFF6E6B85.toInt(), HAlign.CENTER)))
        }
        return d
    }

    // ── Küçük kurucular ───────────────────────────────────────────────────
    private fun reportRow(label: String, before: String, after: String, header: Boolean = false) =
        DocRow(mutableListOf(DocCell(label), DocCell(before, align = HAlign.RIGHT), DocCell(after, align = HAlign.RIGHT)), header = header)

    /**
     * A two-column key/value table with width weights 1 and 2.6. Keys go through dl and are bold;
     * values are used as given. The last two values are empty strings.
     */
    private fun minutesKv(lang: String): DocTable {
        val t = DocTable()
        t.cols = mutableListOf(DocColumn("k", 1f), DocColumn("v", 2.6f))
        fun r(k: String, v: String) = DocRow(mutableListOf(DocCell(dl(lang, k), bold = true), DocCell(v)))
        t.rows = mutableListOf(
            r("Tarih", "{{today}}"), r("Saat", "10:00 – 11:30"),
            r("Yer", dl(lang, "Toplantı salonu")),
            r("Toplantıyı yöneten", ""), r("Tutanağı tutan", ""))
        // No row is flagged as a header, so no header fill is set. Vertical grid lines are off and
        // zebra shading is on.
        t.headerFill = null; t.zebra = 0xFFF6F4FC.toInt(); t.border = 0xFFE3E0EE.toInt()
        t.gridV = false; t.fontSize = 9f; t.pad = 1.8f
        t.normalize()
        t.at(16f, 32f, 178f, 30f)
        return t
    }

    /**
     * Builds one section text: a "## " heading line plus the body, always 20 mm tall at size 10.5
     * and not fixed. x and the width default to 18 and 174. The let block applies the same heading
     * recolouring as report and brochureColored.
     */
    private fun jobSection(acc: Int, title: String, body: String, y: Float, x: Float = 18f, w: Float = 174f) =
        BusinessTemplates.txt("## " + title + "\n" + body, x, y, w, 20f, 10.5f, 0xFF1F1B2E.toInt(), lh = 1.45f).let { t ->
            t.rich = RichText(t.rich.paras.map { p ->
                if (p.style.heading != ParaHeading.BODY)
                    DocPara(p.runs.map { DocRun(it.text, it.style.copy(color = acc)) }, p.style) else p
            }); t
        }

    /** Menü bölümü: başlık + ad/açıklama ve tutar satırlarından oluşan tablo. */
    private fun menuSection(lang: String, acc: Int, k: Int, cur: DocCurrency,
                            title: String, items: List<Triple<String, String, Int>>,
                            x: Float, y: Float): List<DocElement> {
        // The title and the table share the same x and the 84 mm width. The table starts 9 mm
        // below the title's y, which is 2 mm below the 7 mm title box.
        val head = BusinessTemplates.txt("**" + dl(lang, title) + "**", x, y, 84f, 7f, 13f, acc)
        val t = DocTable()
        t.cols = mutableListOf(DocColumn("n", 3.4f), DocColumn("p", 1.3f, ColType.TEXT, HAlign.RIGHT))
        // Each integer price becomes a BigDecimal with two decimal places: krs · 100 / k, then
        // movePointLeft(2). With k = 1, 380 gives 38000 and then 380.00. With k = 20 it gives 1900
        // and 19.00, and 150 gives 750 and 7.50. Since 100 / 20 = 5, krs · 100 is always a
        // multiple of 20, so the integer division drops no remainder for either k.
        t.rows = items.map { (name, desc, krs) ->
            val d = BigDecimal(krs * 100 / k).movePointLeft(2)
            // The name and description share one cell, joined by a newline. The price cell is
            // bold, right aligned, and formatted by DocNum.money with the currency and the
            // language.
            DocRow(mutableListOf(
                DocCell(dl(lang, name) + "\n" + dl(lang, desc)),
                DocCell(DocNum.money(d, cur, lang), align = HAlign.RIGHT, bold = true)))
        }.toMutableList()
        t.headerFill = null; t.zebra = null; t.border = 0xFFE3E0EE.toInt()
        t.gridV = false; t.fontSize = 9f; t.pad = 2f
        t.normalize()
        t.at(x, y + 9f, 84f, 20f)
        return listOf(head, t)
    }

    /** Broşür kat çizgileri: panel sınırlarında iki kesikli çizgi. */
    private fun brochureFold(col: Float, p: DocPage) {
        // i = 1 and 2 give lines at x = 99 and 198, the two panel borders. Each runs from y = 4 to
        // 206 (4 + 202), leaving 4 mm at the top and bottom of the 210 mm page; each is dashed and
        // pinned.
        for (i in 1..2) p.elements += pin(BusinessTemplates.shape(DocShapeKind.LINE,
            col * i, 4f, 0f, 202f, null, 0xFFE3E0EE.toInt(), 0.4f).apply { dash = true })
    }

    /**
     * Prepends "## " so the text opens with a heading line, the kind of paragraph brochureColored
     * recolours.
     */
    private fun brochureHeading(s: String) = "## " + s

    /** Başlık paragraflarını marka rengine boyar. */
    private fun brochureColored(acc: Int, t: DocText): DocText {
        // Only paragraphs whose heading is not BODY are rebuilt, with every run keeping its text
        // and getting a style copy in the accent. Paragraph styles stay unchanged, and the same
        // DocText is returned after its rich text is replaced.
        t.rich = RichText(t.rich.paras.map { p ->
            if (p.style.heading != ParaHeading.BODY)
                DocPara(p.runs.map { DocRun(it.text, it.style.copy(color = acc)) }, p.style) else p
        }); return t
    }
}

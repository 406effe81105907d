/*
 * Builds a slide page's elements from a chosen layout and its content. build derives a scale from
 * the page's short edge and a side margin, picks the branch for the layout, and appends shapes,
 * images and text boxes to the page's element list through the private helpers. Positions are
 * fractions of the page width and height in mm, so one layout fits any page size, while font
 * sizes, radii and bar sizes are multiplied by the scale. Theme flags decide whether felt blobs
 * and the brand logo are added.
 */
package com.dorviren.jointo

import java.io.File

object SlideLayouts {

    /**
     * Appends to p.elements without clearing it, so calling it on a page that already has elements
     * adds to them. Blank content fields are replaced with default strings, except sub on TITLE
     * and SECTION, which is used as given.
     */
    fun build(d: DocProject, p: DocPage, l: SlideLayout, c: SlideContent) {
        val wmm = p.wMm; val hmm = p.hMm
        // Example: a 338.7 × 190.5 mm page gives k = 1, while a 210 × 297 mm portrait page gives k
        // = 210 / 190.5 ≈ 1.10, so a 30 pt title becomes about 33 pt.
        val k = minOf(wmm, hmm) / 190.5f          // kısa kenar 190.5 mm'ye göre ölçek
        val port = hmm > wmm
        // The same margin is used on both sides, so text boxes span wmm − 2·ml; a 338.7 mm wide
        // page gives ml ≈ 23.7 mm.
        val ml = wmm * 0.07f                      // sol/sağ kenar boşluğu
        val theme = SlideTheme.of(d)
        when (l) {
            SlideLayout.TITLE -> {
                // tema keçe süsü istiyorsa yumuşak bloblar, değilse düz vurgu şeridi
                if (theme.deco == "felt") {
                    // keçe: yuvarlak yumuşak bloblar
                    buildFelt(p, theme, wmm * 0.86f, hmm * 0.18f, 18f * k, "deco:accent")
                    buildFelt(p, theme, wmm * 0.93f, hmm * 0.42f, 9f * k, "deco:accent2")
                    buildFelt(p, theme, wmm * 0.08f, hmm * 0.90f, 12f * k, "deco:accent2")
                } else {
                    // alt vurgu şeridi
                    p.elements.add(buildShape(theme, DocShapeKind.RECT, 0f, hmm - 6f * k, wmm, 6f * k, "deco:accent", 0f))
                }
                // kısa vurgu çizgisi
                p.elements.add(buildShape(theme, DocShapeKind.ROUND, ml, hmm * (if (port) 0.36f else 0.30f), 22f * k, 2.2f * k, "deco:accent2", 1f * k))
                // The leading "# " makes the title a heading for RichText.parse. The accent line
                // above it sits at 36% or 30% of the height, and the title starts just below at
                // 38% or 33%, depending on orientation.
                p.elements.add(buildText(k, "# " + c.title.ifBlank { dl(d.lang, "Sunum başlığı") }, ml, hmm * (if (port) 0.38f else 0.33f), wmm - 2 * ml, hmm * 0.28f, 30f, "ph:title", valign = VAlign.TOP, lh = 1.05f))
                p.elements.add(buildText(k, c.sub, ml, hmm * (if (port) 0.66f else 0.64f), wmm - 2 * ml, hmm * 0.16f, 22f, "ph:sub"))
                // Logo goes at the left margin, 8% down. buildLogo adds nothing unless the theme
                // enables logos and the brand logo file exists.
                buildLogo(theme, d, p, wmm, ml, hmm * 0.08f, 12f * k)
            }
            SlideLayout.CONTENT -> {
                p.elements.add(buildText(k, "# " + c.title.ifBlank { dl(d.lang, "Slayt başlığı") }, ml, hmm * 0.07f, wmm - 2 * ml, hmm * 0.16f, 20f, "ph:title", valign = VAlign.BOTTOM, lh = 1.05f))
                p.elements.add(buildShape(theme, DocShapeKind.ROUND, ml, hmm * 0.245f, 16f * k, 1.6f * k, "deco:accent", 0.8f * k))
                buildBody(c, k, theme, p, d, ml, hmm * 0.29f, wmm - 2 * ml, hmm * 0.62f)
                // x leaves 30·k mm before the right margin for the logo, which sits in the bottom
                // 7% band.
                buildLogo(theme, d, p, wmm, wmm - ml - 30f * k, hmm * 0.93f, 6f * k)
            }
            SlideLayout.TWO -> {
                p.elements.add(buildText(k, "# " + c.title.ifBlank { dl(d.lang, "Slayt başlığı") }, ml, hmm * 0.07f, wmm - 2 * ml, hmm * 0.16f, 20f, "ph:title", valign = VAlign.BOTTOM, lh = 1.05f))
                p.elements.add(buildShape(theme, DocShapeKind.ROUND, ml, hmm * 0.245f, 16f * k, 1.6f * k, "deco:accent", 0.8f * k))
                // Blank columns fall back to a level-2 heading followed by two bullet lines.
                val left = c.left.ifBlank { "## ${dl(d.lang, "Birinci başlık")}\n- ${dl(d.lang, "Birinci madde")}\n- ${dl(d.lang, "İkinci madde")}" }
                val right = c.right.ifBlank { "## ${dl(d.lang, "İkinci başlık")}\n- ${dl(d.lang, "Birinci madde")}\n- ${dl(d.lang, "İkinci madde")}" }
                // Portrait stacks the two columns vertically at full text width, while landscape
                // places them side by side over soft blocks.
                if (port) {
                    p.elements.add(buildText(k, left, ml, hmm * 0.29f, wmm - 2 * ml, hmm * 0.30f, 19f, "ph:left", lh = 1.3f))
                    p.elements.add(buildText(k, right, ml, hmm * 0.62f, wmm - 2 * ml, hmm * 0.30f, 19f, "ph:right", lh = 1.3f))
                } else {
                    // Two columns plus a 5% gap fill the text width, so colW = wmm·0.405; for
                    // example, 137.2 mm on a 338.7 mm page.
                    val colW = (wmm - 2 * ml - wmm * 0.05f) / 2
                    // sütunları yumuşak tonlu yuvarlatılmış bloklarla ayır
                    p.elements += DocShape(DocShapeKind.ROUND).apply {
                        role = "deco:soft"; pinned = true; radius = 4f * k
                        at(ml - 3f * k, hmm * 0.28f, colW + 6f * k, hmm * 0.64f)
                    }
                    p.elements += DocShape(DocShapeKind.ROUND).apply {
                        role = "deco:soft"; pinned = true; radius = 4f * k
                        at(ml + colW + wmm * 0.05f - 3f * k, hmm * 0.28f, colW + 6f * k, hmm * 0.64f)
                    }
                    p.elements.add(buildText(k, left, ml + 3f * k, hmm * 0.31f, colW - 6f * k, hmm * 0.58f, 19f, "ph:left", lh = 1.3f))
                    p.elements.add(buildText(k, right, ml + colW + wmm * 0.05f + 3f * k, hmm * 0.31f, colW - 6f * k, hmm * 0.58f, 19f, "ph:right", lh = 1.3f))
                }
            }
            SlideLayout.IMAGE -> {
                // A missing image falls back to an element: source. Sources with that prefix get
                // fit "contain"; any other source gets "cover".
                val isr = c.image ?: "element:rocket"
                val isElem = isr.startsWith("element:")
                if (port) {
                    p.elements.add(DocImage().apply { src = isr; fit = if (isElem) "contain" else "cover"; radius = 4f * k; role = "ph:image"; at(ml, hmm * 0.06f, wmm - 2 * ml, hmm * 0.36f) })
                    p.elements.add(buildText(k, "# " + c.title.ifBlank { dl(d.lang, "Slayt başlığı") }, ml, hmm * 0.46f, wmm - 2 * ml, hmm * 0.12f, 20f, "ph:title", lh = 1.05f))
                    p.elements.add(buildText(k, c.body.ifBlank { dl(d.lang, "Görselle ilgili kısa bir açıklama yazın.") }, ml, hmm * 0.60f, wmm - 2 * ml, hmm * 0.32f, 19f, "ph:body", lh = 1.35f))
                } else {
                    // açık bant üzerinde resim sağda
                    p.elements.add(DocShape(DocShapeKind.RECT).apply { role = "deco:soft"; pinned = true; at(wmm * 0.52f, 0f, wmm * 0.48f, hmm) })
                    // The image is inset 4% of the width inside the soft band that starts at 52%,
                    // so the text on the left is limited to 42% of the width.
                    p.elements.add(DocImage().apply { src = isr; fit = if (isElem) "contain" else "cover"; radius = 4f * k; role = "ph:image"; at(wmm * 0.56f, hmm * 0.12f, wmm * 0.40f, hmm * 0.76f) })
                    p.elements.add(buildText(k, "# " + c.title.ifBlank { dl(d.lang, "Slayt başlığı") }, ml, hmm * 0.12f, wmm * 0.42f, hmm * 0.22f, 20f, "ph:title", valign = VAlign.BOTTOM, lh = 1.05f))
                    p.elements.add(buildShape(theme, DocShapeKind.ROUND, ml, hmm * 0.37f, 16f * k, 1.6f * k, "deco:accent", 0.8f * k))
                    p.elements.add(buildText(k, c.body.ifBlank { dl(d.lang, "Görselle ilgili kısa bir açıklama yazın.") }, ml, hmm * 0.42f, wmm * 0.42f, hmm * 0.48f, 19f, "ph:body", lh = 1.35f))
                }
            }
            SlideLayout.SECTION -> {
                // sol kenarda dikey vurgu çubuğu
                p.elements.add(buildShape(theme, DocShapeKind.RECT, 0f, 0f, 8f * k, hmm, "deco:accent", 0f))
                p.elements.add(buildText(k, "# " + c.title.ifBlank { dl(d.lang, "Bölüm başlığı") }, ml, hmm * 0.34f, wmm - 2 * ml, hmm * 0.22f, 26f, "ph:title", valign = VAlign.BOTTOM, lh = 1.05f))
                p.elements.add(buildText(k, c.sub, ml, hmm * 0.58f, wmm - 2 * ml, hmm * 0.14f, 20f, "ph:sub"))
                // temada dekor varsa (keçe) bölüm ayracına küçük bir yuvarlak vurgu
                if (theme.deco == "felt") {
                    buildFelt(p, theme, wmm * 0.88f, hmm * 0.78f, 14f * k, "deco:accent2")
                }
            }
            SlideLayout.QUOTE -> {
                // The opening quote mark is drawn as text in a fixed 40·k mm square box at 80 pt,
                // scaled by k.
                p.elements.add(buildText(k, "“", ml, hmm * 0.06f, 40f * k, 40f * k, 80f, "ph:mark", lh = 1.0f))
                // The quote is wrapped in single asterisks, which markdown reads as emphasis.
                p.elements.add(buildText(k, "*" + c.quote.ifBlank { dl(d.lang, "İlham veren bir alıntıyı buraya yazın.") } + "*", ml + 6f * k, hmm * 0.28f, wmm - 2 * ml - 12f * k, hmm * 0.42f, 24f, "ph:quote", valign = VAlign.MIDDLE, lh = 1.3f))
                p.elements.add(buildText(k, "— " + c.author.ifBlank { dl(d.lang, "Ad Soyad") }, ml + 6f * k, hmm * 0.74f, wmm - 2 * ml - 12f * k, hmm * 0.10f, 16f, "ph:author"))
            }
            SlideLayout.CLOSING -> {
                // keçe temada yumuşak blob süsü
                if (theme.deco == "felt") {
                    buildFelt(p, theme, wmm * 0.12f, hmm * 0.20f, 14f * k, "deco:accent")
                    buildFelt(p, theme, wmm * 0.90f, hmm * 0.82f, 20f * k, "deco:accent2")
                }
                // Title and subtitle are centred horizontally here, which no other layout does.
                p.elements.add(buildText(k, "# " + c.title.ifBlank { dl(d.lang, "Teşekkürler") }, ml, hmm * 0.30f, wmm - 2 * ml, hmm * 0.22f, 30f, "ph:title", align = HAlign.CENTER, valign = VAlign.MIDDLE, lh = 1.05f))
                p.elements.add(buildText(k, c.sub.ifBlank { dl(d.lang, "Sorularınız için: ad@sirket.com") }, ml, hmm * 0.55f, wmm - 2 * ml, hmm * 0.12f, 20f, "ph:sub", align = HAlign.CENTER))
                // Unlike buildLogo, this centres the logo in a fixed 3:1 box of 3·lh by lh rather
                // than using the image's aspect ratio. runCatching turns any exception from
                // reading the logo path into no logo.
                if (theme.logo) {
                    val logo = runCatching { BrandKit.kit.logo }.getOrNull()
                    if (logo != null && File(logo).isFile) {
                        val lh = 14f * k
                        p.elements += DocImage().apply {
                            src = "brand:logo"
                            role = "ph:logo"; pinned = true
                            at(wmm / 2 - lh * 1.5f, hmm * 0.74f, lh * 3f, lh)
                        }
                    }
                }
            }
            // Adds no elements, but the speaker notes below are still copied.
            SlideLayout.BLANK -> { /* boş */ }
        }
        // konuşmacı notları
        if (c.notes.isNotBlank()) p.meta.notes = c.notes
    }

    /** Markdown metin → sabit kutu (mm). Font (pt×k), stil + hizalama ile. */
    private fun buildText(k: Float, md: String, x: Float, y: Float, w: Float, h: Float,
                          sizePt: Float, role: String, align: HAlign = HAlign.LEFT,
                          valign: VAlign = VAlign.TOP, bold: Boolean = false, lh: Float = 1.25f): DocText {
        // Each parsed paragraph keeps its runs and style, except that spaceAfter is set to 6·k and
        // lineHeight to lh, overriding what the parser produced.
        val rich = RichText.parse(md, align, RunStyle(bold = bold)).let { r ->
            RichText(r.paras.map { DocPara(it.runs, it.style.copy(spaceAfter = 6f * k, lineHeight = lh)) })
        }
        // The font size is scaled like the geometry: 22 pt with k = 1.1 gives 24.2.
        return DocText(rich).apply {
            // sabit kutu: metin sığmazsa kutu büyümez
            size = sizePt * k; grow = false; this.valign = valign; this.role = role; at(x, y, w, h)
        }
    }

    /**
     * Accent-filled, without stroke and pinned. r is the corner radius, defaulting to 3, and
     * callers pass 0 for square bands.
     */
    private fun buildShape(theme: SlideTheme, kind: DocShapeKind, x: Float, y: Float, w: Float, h: Float, role: String, r: Float = 3f): DocShape =
        DocShape(kind).apply { fill = theme.accent; stroke = null; radius = r; this.role = role; pinned = true; at(x, y, w, h) }

    private fun buildLogo(theme: SlideTheme, d: DocProject, page: DocPage, wmm: Float, x: Float, y: Float, h: Float) {
        if (!theme.logo) return   // tema logoyu istemiyorsa kurumsal logo eklenmez
        val logo = runCatching { BrandKit.kit.logo }.getOrNull() ?: return
        if (!File(logo).isFile) return
        // logonun en-boy oranını koru
        val img = DocImages.resolve("brand:logo", d)
        // Width follows the image's aspect ratio; for example, h = 12 and a 400 × 100 image give
        // 48 mm. When the image can't be resolved or has zero height, a 2.5:1 ratio is assumed.
        // The result is capped at 30% of the page width.
        val w = if (img != null && img.h > 0) h * img.w / img.h else h * 2.5f
        page.elements.add(DocImage().apply { src = "brand:logo"; role = "ph:logo"; pinned = true; at(x, y, minOf(w, wmm * 0.30f), h) })
    }

    /** Yumuşak dekor blob'u: keçe süslemesi için yuvarlak hafif şekil. */
    private fun buildFelt(page: DocPage, theme: SlideTheme, cx: Float, cy: Float, rPx: Float, role: String): Boolean =
        page.elements.add(DocShape(DocShapeKind.ELLIPSE).apply {
            // The box is shifted by the radius so (cx, cy) is its centre and its sides are 2·rPx.
            // The Boolean result is the list add result, and the callers here ignore it.
            fill = theme.accent; this.role = role; pinned = true; opacity = 0.9f
            at(cx - rPx, cy - rPx, 2 * rPx, 2 * rPx)
        })

    /** İçerik bloğu: tablo > grafik > madde listesi (markdown). */
    private fun buildBody(c: SlideContent, k: Float, theme: SlideTheme, page: DocPage, d: DocProject,
                          x: Float, y: Float, w: Float, h: Float) {
        val tbl = c.table
        if (!tbl.isNullOrEmpty()) {
            // The column count is the longest row, at least 1. Ragged rows such as [[a,b,c],[d]]
            // give a 2 × 3 grid, with short rows padded by empty strings.
            val cols = tbl.maxOf { it.size }.coerceAtLeast(1)
            val t = DocTable.grid(tbl.size, cols)
            tbl.forEachIndexed { ri, rowVals ->
                for (ci in 0 until cols) t.rows[ri].cells[ci].text = rowVals.getOrElse(ci) { "" }
            }
            t.fontSize = 13f * k; t.pad = 2.4f * k
            t.headerFill = theme.accent
            t.role = "ph:table"
            // Keeps the accent's low 24 colour bits and replaces its top byte with 0x14 for a
            // faint stripe tint.
            t.zebra = (theme.accent and 0x00FFFFFF) or 0x14000000   // %8 vurgu rengi ile şerit
            // The table box takes only the top 60% of the body area's height.
            t.at(x, y, w, h * 0.60f)
            page.elements.add(t.normalize())
        } else if (c.chart != null) {
            // A chart is used only when there is no non-empty table, and it gets the full body
            // area.
            page.elements.add(DocChart().apply { spec = c.chart; role = "ph:chart"; at(x, y, w, h) })
        } else {
            // With no table, chart or body text, three bullet placeholders are shown.
            val body = c.body.ifBlank {
                "- ${dl(d.lang, "Birinci madde")}\n- ${dl(d.lang, "İkinci madde")}\n- ${dl(d.lang, "Üçüncü madde")}"
            }
            page.elements.add(buildText(k, body, x, y, w, h, 22f, "ph:body", lh = 1.35f))
        }
    }
}

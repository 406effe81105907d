package com.dorviren.jointo

import org.json.JSONObject

object McpDocMore {

    // Returned by colorOrNone when the key is absent: the property is left unchanged
    private val NONE = Any()

    /**
     * Table editing.
     * Style (fill / line / band / options), optional currency, general font style
     * (size / cell padding / text color / accent). For totals tables, only accent and currency.
     */
    private fun tableEdit(a: JSONObject, d: DocProject): JSONObject? {
        val t = elem(d, A.str(a, "element")!!).second as? DocTable ?: throw OpsError("element is not a table")
        // A non-null auto marks a totals table. Any key outside the allowed set is rejected before
        // anything is written.
        if (t.auto != null) {
            // totals: only "accent" and "currency" are allowed
            val allowed = setOf("element", "accent", "currency", "document")
            if (a.keySet().any { it !in allowed }) throw OpsError("totals table: only accent and currency")
        }
        // The NONE sentinel separates an absent key, which leaves the fill alone, from an explicit
        // null, which clears it. The identity check works because NONE is a unique object.
        colorOrNone(a, "header_fill").let { if (it !== NONE) t.headerFill = it as Int? }
        A.color(a, "header_color")?.let { t.headerColor = it }
        colorOrNone(a, "border").let { if (it !== NONE) t.border = it as Int? }
        A.num(a, "border_width")?.let { t.borderW = it.coerceIn(0f, 5f) }
        if (a.has("zebra")) {
            // true gives a fixed light tint, while false or "none" turns banding off. Any other
            // value is read as a color.
            t.zebra = when (val v = a.get("zebra")) {
                true -> 0xFFF6F4FC.toInt()
                false -> null
                else -> if (v.toString().equals("none", true)) null else A.color(a, "zebra")
            }
        }
        A.bool(a, "vertical_lines")?.let { t.gridV = it }
        A.bool(a, "repeat_header")?.let { t.repeatHeader = it }
        A.num(a, "font_size")?.let { t.fontSize = it.coerceIn(5f, 40f) }
        A.num(a, "padding")?.let { t.pad = it.coerceIn(0f, 10f) }
        A.color(a, "text_color")?.let { t.color = it }
        colorOrNone(a, "accent").let { if (it !== NONE) t.accent = it as Int? }
        // Currency is checked against DocCurrency codes and stored document-wide in d.data, not on
        // the table. The result is null when no currency is given.
        return A.str(a, "currency")?.let { cur ->
            if (DocCurrency.entries.none { it.code == cur }) throw OpsError("unknown currency '$cur'")
            d.data.put("currency", cur)
        }
    }

    /** Page size / margins / header-footer / page numbers / watermark. */
    private fun pageHandler(s: McpSession, a: JSONObject): McpResult {
        val id = McpDoc.docOf(s, a)
        // Pages are 1-based and clamped, so page 0 picks the first page and 99 picks the last.
        return McpDoc.edit(id) { d ->
            val p = d.pages[((A.int_(a, "page") ?: 1) - 1).coerceIn(0, d.pages.size - 1)]
            // Imported-PDF pages take size and background changes only through the pdf_* tools
            val touchesPage = a.has("size") || a.has("width_mm") || a.has("height_mm") ||
                    a.has("landscape") || a.has("all_pages") || a.has("background")
            // This check runs before any change, so an imported PDF page is never left
            // half-edited.
            if (touchesPage && p.isPdf) throw OpsError("this page is an imported PDF page: use pdf_page_size / pdf_background")
            A.str(a, "size")?.let { k ->
                val size = DocPageSize.byKey(k)?.takeIf { it != DocPageSize.CUSTOM }
                    ?: throw OpsError("unknown size '$k'")
                DocOps.pageSize(p, size)
            }
            A.num(a, "width_mm")?.let { p.wMm = it.coerceIn(20f, 2000f) }
            A.num(a, "height_mm")?.let { p.hMm = it.coerceIn(20f, 2000f) }
            A.bool(a, "landscape")?.let { DocOps.orientation(p, it) }
            A.color(a, "background")?.let { bg ->
                if (d.kind == "slides") SlideModelOps.background(d, p, bg) else p.bg = bg
            }
            // This runs after the size, width, height and orientation steps, so the final size is
            // the one copied to every page.
            if (A.bool(a, "all_pages") == true) DocOps.sizeToAll(d, p)
            a.optJSONObject("margins")?.let { m ->
                fun v(k: String, cur: Float) = if (m.has(k)) m.getDouble(k).toFloat().coerceIn(0f, 100f) else cur
                d.margins = DocMargins(
                    v("top", d.margins.top), v("right", d.margins.right),
                    v("bottom", d.margins.bottom), v("left", d.margins.left)
                )
            }
            a.optJSONObject("header")?.let { d.header = bandOf(it, d.header) }
            a.optJSONObject("footer")?.let { d.footer = bandOf(it, d.footer) }
            A.str(a, "page_numbers")?.let { pn ->
                d.pageNumbers = PageNumPos.entries.firstOrNull { it.key == pn }
                    ?: throw OpsError("unknown page_numbers '$pn'")
            }
            a.optJSONObject("watermark")?.let { w ->
                val text = w.optString("text", d.watermark?.text ?: "")
                // Blank text removes the watermark and ignores opacity and color. A new watermark
                // starts in the document accent.
                d.watermark = if (text.isBlank()) null else
                    (d.watermark ?: DocWatermark(color = d.accent)).also { wm ->
                        wm.text = text
                        if (w.has("opacity")) wm.opacity = w.getDouble("opacity").toFloat().coerceIn(0.04f, 0.5f)
                        w.optString("color").takeIf { it.isNotEmpty() }?.let {
                            wm.color = parseColor(it) ?: throw OpsError("watermark color must be #RRGGBB")
                        }
                    }
            }
            docJson(d, d.pages.indexOf(p)).apply { remove("data") }
        }.put("ok", true).let { McpResult.json(it) }
    }

    /** Document metadata. */
    private fun metaHandler(s: McpSession, a: JSONObject): McpResult {
        val id = McpDoc.docOf(s, a)
        McpDoc.edit(id) { d ->
            A.str(a, "name")?.let { d.name = it }
            if (a.has("author")) d.author = a.optString("author")
            if (a.has("subject")) d.subject = a.optString("subject")
            if (a.has("keywords")) d.keywords = a.optString("keywords")
            A.str(a, "lang")?.let { d.lang = Lang.entries.firstOrNull { l -> l.code == it }?.code
                ?: throw OpsError("unknown lang '$it'") }
            A.color(a, "accent")?.let { d.accent = it }
            A.bool(a, "notice")?.let { d.notice = it }
        }
        // The document is re-read after the edit so the reply shows the stored values.
        val d = McpDoc.read(id)
        return JSONObject().put("ok", true).put("name", d.name).put("author", d.author)
            .put("subject", d.subject).put("keywords", d.keywords).put("lang", d.lang)
            .put("accent", hexColor(d.accent)).put("notice", d.notice).let { McpResult.json(it) }
    }

}

/*
 * DocProject holds a whole document, made of pages of elements plus settings that apply to the
 * whole project, and converts it to and from one JSON object. toJson writes a format tag and
 * version, then nests margins, pages, bands and watermark through their own toJson methods.
 * fromJson reads the same keys and falls back to defaults for any that are missing, so copy is a
 * full round trip through both. element and byRole search the pages in list order, and blank
 * builds a new project with one page sized from a preset.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * A Docs document — the whole project, saved as a self-describing JSON object.
 * Pages hold the elements on every [DocPage]; the project itself carries
 * the margins, header/footer and document metadata.
 */
class DocProject(
    var id: String = docId("doc"),
    var name: String = ""
) {
    var createdAt: Long = System.currentTimeMillis()
    /**
     * Starts equal to createdAt, so a new project reads as never edited until touch runs.
     */
    var updatedAt: Long = createdAt
    val pages: MutableList<DocPage> = mutableListOf()
    var margins: DocMargins = DocMargins()
    var lang: String = "tr"
    /** What the document *is*, e.g. `"blank"`. */
    var kind: String = "blank"
    var header: DocBand? = null
    var footer: DocBand? = null
    var pageNumbers: PageNumPos = PageNumPos.NONE
    var watermark: DocWatermark? = null
    var author: String = ""
    var subject: String = ""
    var keywords: String = ""
    var data: JSONObject = JSONObject()
    val sources: MutableList<String> = mutableListOf()
    val formValues: MutableMap<String, String> = mutableMapOf()
    var notice: Boolean = false
    /** The project's accent colour. */
    var accent: Int = 0xFF6C4DF5.toInt()
    /** The issuing company's name; null when blank. */
    var company: String? = null

    fun touch() { updatedAt = System.currentTimeMillis() }

    /**
     * Nullable members are written only when set, and fromJson reads an absent key back as no
     * value.
     */
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("format", "jointo-doc").put("v", 1)
            .put("id", id).put("name", name)
            .put("createdAt", createdAt).put("updatedAt", updatedAt)
            .put("margins", margins.toJson())
            .put("lang", lang)
            .put("kind", kind)
        val ps = JSONArray()
        for (p in pages) ps.put(p.toJson())
        o.put("pages", ps)
        o.put("pageNumbers", pageNumbers.key)
        o.put("author", author).put("subject", subject).put("keywords", keywords)
        o.put("data", data)
        // The casts pick the JSONArray(Collection) and JSONObject(Map) constructors, which hold
        // the current entries.
        o.put("sources", JSONArray(sources as Collection<*>))
        o.put("formValues", JSONObject(formValues as Map<*, *>))
        o.put("notice", notice)
        // The remaining puts go onto the object returned by putColor.
        val out = o.putColor("accent", accent)
        header?.let { out.put("header", it.toJson()) }
        footer?.let { out.put("footer", it.toJson()) }
        watermark?.let { out.put("watermark", it.toJson()) }
        company?.let { out.put("company", it) }
        return out
    }

    /** Deep copy via the JSON face. */
    fun copy(): DocProject = fromJson(toJson())

    /** The element with [id] anywhere in the document, plus its page. */
    fun element(id: String): Pair<DocPage, DocElement>? {
        // If two pages share an element id, the earlier page wins.
        for (p in pages) p.elements.find { it.id == id }?.let { return p to it }
        return null
    }

    /** First element with `role` in reading order. */
    fun byRole(role: String): DocElement? =
        pages.asSequence().flatMap { it.elements.asSequence() }.firstOrNull { it.role == role }

    companion object {
        fun fromJson(o: JSONObject): DocProject {
            val p = DocProject(id = o.optString("id", docId("doc")), name = o.optString("name"))
            p.createdAt = o.optLong("createdAt", p.createdAt)
            // Falls back to the createdAt just read, so a file without updatedAt loads with both
            // times equal.
            p.updatedAt = o.optLong("updatedAt", p.createdAt)
            p.margins = DocMargins.fromJson(o.optJSONObject("margins"))
            p.lang = o.optString("lang", "tr")
            p.kind = o.optString("kind", "blank")
            val ps = o.optJSONArray("pages")
            if (ps != null) for (i in 0 until ps.length()) p.pages.add(DocPage.fromJson(ps.getJSONObject(i)))
            p.header = DocBand.fromJson(o.optJSONObject("header"))
            p.footer = DocBand.fromJson(o.optJSONObject("footer"))
            // A missing or unknown key reads as "" here, matches no entry and ends as NONE.
            p.pageNumbers = PageNumPos.entries.find { it.key == o.optString("pageNumbers") } ?: PageNumPos.NONE
            p.watermark = DocWatermark.fromJson(o.optJSONObject("watermark"))
            p.author = o.optString("author"); p.subject = o.optString("subject"); p.keywords = o.optString("keywords")
            p.data = o.optJSONObject("data") ?: JSONObject()
            o.optJSONArray("sources")?.let { a -> for (i in 0 until a.length()) p.sources.add(a.optString(i)) }
            o.optJSONObject("formValues")?.let { fv -> fv.keys().forEach { k -> p.formValues[k] = fv.optString(k) } }
            p.notice = o.optBoolean("notice")
            // color gives null when the key is absent, which keeps the constructor's default
            // accent.
            p.accent = o.color("accent") ?: p.accent
            // A missing key reads as "", so an absent or blank company both load as null.
            p.company = o.optString("company").ifBlank { null }
            return p
        }

        /** A blank document: [size] page presets (custom values at least 20 mm; card = 4 mm
         *  margins), portrait unless [landscape]. */
        fun blank(
            name: String,
            size: DocPageSize = DocPageSize.A4,
            landscape: Boolean = false,
            wMm: Float = 0f,
            hMm: Float = 0f
        ): DocProject {
            // CUSTOM sizes are clamped to at least 20 mm per side. For example, 15 by 300 becomes
            // 20 by 300.
            val (w, h) = if (size == DocPageSize.CUSTOM)
                wMm.coerceAtLeast(20f) to hMm.coerceAtLeast(20f)
            else size.wMm to size.hMm
            val p = DocProject(name = name)
            p.lang = I18n.lang.code
            // Landscape puts the longer side across. Portrait puts it down for presets, but CUSTOM
            // keeps the given order, so 300 by 200 stays 300 wide.
            p.pages.add(
                if (landscape) DocPage(maxOf(w, h), minOf(w, h))
                else {
                    val pg = DocPage(minOf(w, h), maxOf(w, h))
                    if (size == DocPageSize.CUSTOM) DocPage(w, h) else pg
                })
            // Only CARD gets 4 mm margins. Other sizes keep the DocMargins defaults.
            if (size == DocPageSize.CARD) p.margins = DocMargins(4f, 4f, 4f, 4f)
            return p
        }
    }
}

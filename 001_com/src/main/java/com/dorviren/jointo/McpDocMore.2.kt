package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONArray
import org.json.JSONObject

/**
 * Additional MCP document tools and JSON views of documents, pages and elements.
 */
@StabilityInferred(parameters = 0)
object McpDocMore {

    /** Marks an absent color field, as opposed to an explicit "none"/null. */
    private val NONE = Any()

    /** Lookup by element.id or by role tag. */
    internal fun elem(d: DocProject, ref: String): Pair<DocPage, DocElement> =
        d.element(ref)
            ?: d.byRole(ref)?.let { d.element(it.id) }
            ?: throw OpsError("element '$ref' not found (doc_get lists element ids)")

    /** One or more element ids under [k], resolved and de-duplicated. */
    private fun elems(
        d: DocProject, a: JSONObject, k: String = "elements",
    ): List<Pair<DocPage, DocElement>> {
        val ids = A.ids(a, k)
        if (ids.isEmpty()) {
            throw OpsError("'$k' is required (element id or list of ids)")
        }
        // The same element named twice, for example once by id and once by role, is kept once, at
        // its first position.
        return ids.map { elem(d, it) }.distinctBy { it.second.id }
    }

    /** Color field: absent = NONE, "none"/null = null, otherwise the color. */
    private fun colorOrNone(a: JSONObject, k: String): Any? {
        if (!a.has(k)) return NONE
        // JSON null and "none" in any letter case both clear the color; anything else must parse
        // as a color.
        if (!a.isNull(k) && !a.optString(k).equals("none", true)) {
            return A.color(a, k)
        }
        return null
    }

    /** withColor that can also take "none": null -> set(null); absent -> no call. */
    private inline fun withColor(a: JSONObject, k: String, set: (Int?) -> Unit) {
        val v = colorOrNone(a, k)
        // Identity check against the sentinel: an absent key leaves the color untouched, while
        // null clears it.
        if (v !== NONE) set(v as Int?)
    }

    private fun box(e: DocElement) = JSONArray(
        listOf(r1(e.xMm), r1(e.yMm), r1(e.wMm), r1(e.hMm)),
    )

    private fun elJson(d: DocProject, p: DocPage, e: DocElement, full: Boolean): JSONObject {
        val o = e.toJson()
        // Page numbers are one-based, so the second page is reported as 2.
        o.put("page", d.pages.indexOf(p) + 1).put("box_mm", box(e))
        if (e is DocText) {
            o.put("text", e.rich.plain)
            // The compact view keeps the plain text and drops the rich runs.
            if (!full) o.remove("rich")
        }
        if (e is DocTable) {
            o.put("rows_count", e.rows.size).put("cols_count", e.ncols)
            if (!full) {
                o.remove("rows")
                // The compact view lists only the first row's cell texts, or an empty array when
                // the table has no rows.
                o.put("header", JSONArray(e.rows.firstOrNull()?.cells?.map { it.text } ?: emptyList<String>()))
            }
        }
        if (e is DocIcon && !full) o.remove("svg")
        // The compact view reports only the number of strokes.
        if (e is DocInk && !full) o.put("strokes", e.strokes.size)
        if (e is DocAnnot && !full) {
            o.remove("quads")
            o.remove("strokes")
            o.remove("pts")
        }
        // slide build order — entrance per element id (slides only, otherwise absent)
        p.slide?.anims?.firstOrNull { it.id == e.id }?.let { o.put("entrance", it.toJson()) }
        return o
    }

    private fun bandJson(b: DocBand?): Any =
        if (b == null) JSONObject.NULL
        else JSONObject()
            .put("left", b.left).put("center", b.center).put("right", b.right)
            .put("size", b.size).put("color", hexColor(b.color))
            .put("line", b.line)

    private fun docJson(d: DocProject, page: Int? = null): JSONObject {
        val o = JSONObject()
            .put("id", d.id).put("name", d.name).put("kind", d.kind)
            .put("lang", d.lang).put("accent", hexColor(d.accent))
            .put("margins_mm", JSONObject()
                .put("top", d.margins.top).put("right", d.margins.right)
                .put("bottom", d.margins.bottom).put("left", d.margins.left))
            .put("header", bandJson(d.header)).put("footer", bandJson(d.footer))
            .put("page_numbers", d.pageNumbers.key)
            .put("watermark", d.watermark?.let {
                JSONObject().put("text", it.text).put("opacity", it.opacity)
                    .put("color", hexColor(it.color))
            } ?: JSONObject.NULL)
            .put("author", d.author).put("subject", d.subject)
            .put("keywords", d.keywords).put("notice", d.notice)
            .put("data", d.data)
            .put("form_fields", JSONObject(d.formValues))
        if (d.kind == "slides") {
            // slides: theme and aspect ratio of the deck.
            o.put("theme", SlideTheme.of(d).toJson())
                .put("aspect", SlideDoc.aspect(d).key)
        }
        val pages = ArrayList<JSONObject>()
        for ((i, p) in d.pages.withIndex()) {
            // [page] is a zero-based index while "n" is one-based, so page = 0 returns only the
            // page with n = 1.
            if (page != null && page != i) continue
            val po = JSONObject()
                .put("n", i + 1).put("size_mm", JSONArray(listOf(r1(p.wMm), r1(p.hMm))))
                .put("background", hexColor(p.bg)).put("rotation", p.rotation)
                .put("pdf", p.isPdf)
            // A slide with nothing set is left out rather than written as an empty object.
            p.slide?.let { s -> if (!s.isEmpty()) po.put("slide", s.toJson()) }
            // form field boxes are left out of the element list
            po.put("elements", JSONArray(
                p.elements.filter { it !is DocFieldBox }.map { elJson(d, p, it, false) },
            ))
            pages.add(po)
        }
        o.put("pages", JSONArray(pages))
        return o
    }

    /** Best-effort opening of the editor on this doc; false on failure. */
    internal fun openInEditor(d: DocProject): Boolean = runCatching {
        // Any exception while opening the editor yields false instead of propagating.
        OpsHub.onUi { OpsHub.openDoc?.invoke(d.id); true }
    }.getOrDefault(false)

    internal fun select(s: McpSession, d: DocProject) {
        McpDoc.current[s.id] = d.id
        // Slide decks also become the session's current deck for SlideMcp.
        if (d.kind == "slides") SlideMcp.current[s.id] = d.id
    }

}

/*
 * Exposes document and slide-deck editing as MCP tools: each tool pairs a JSON input schema with a
 * handler. Most handlers resolve the target through McpDoc.docOf, which uses the "document"
 * argument or the session's selection. They make their changes inside McpDoc.edit and reply with a
 * JSON summary. Element property patches all pass through applyProps, which checks every known
 * property key against the element's type before writing anything. Reads are rendered by elJson
 * and docJson. The per-session selection lives in McpDoc.current and SlideMcp.current;
 * open_document and doc_duplicate set it, and doc_delete clears it. Work that touches the editor
 * or the store (loading, opening, deleting, undo) runs through OpsHub.onUi.
 */
package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Document tool names and the element property schema.
 *
 * Additional MCP document tools and JSON views of documents, pages and elements.
 *
 * Defines the MCP tools for documents and presentations: selecting, reading, adding and editing
 * elements, tables, page settings, PDF forms and annotations, undo and redo, and duplicating or
 * deleting a document. Handlers take the selected document unless "document" is given.
 *
 * Element tool handlers: apply properties, arrange (align, distribute, group, lock, order),
 * delete, duplicate and paste style. Each reports the affected elements.
 *
 * MCP agent tools for editing documents.
 *
 * @see DocOps
 */
@Suppress("LargeClass")
object McpDocMore {

    /**
     * Every name here has a matching McpTool built in tools(), 18 in all, so a new tool has to be
     * added to both.
     */
    val TOOLS = setOf(
        "open_document", "doc_get",
        "doc_add_element", "doc_update_element", "doc_arrange",
        "doc_delete_elements", "doc_duplicate_elements", "doc_copy_style",
        "doc_table_edit", "doc_table_style",
        "doc_page_setup", "doc_set_info",
        "pdf_fill_form", "pdf_update_annotation",
        "doc_undo", "doc_redo", "doc_duplicate", "doc_delete",
    )

    /**
     * Tools whose calls overwrite or remove existing content or history. Every entry also appears
     * in TOOLS; pdf_fill_form is listed both here and in IDEMPOTENT.
     */
    val DESTRUCTIVE = setOf(
        "doc_update_element", "doc_delete_elements", "doc_table_edit",
        "pdf_fill_form", "doc_undo", "doc_redo", "doc_delete",
    )

    /**
     * Tools where repeating a call with the same arguments leaves the same state, because they
     * only select a document or set fields to the given values.
     */
    val IDEMPOTENT = setOf(
        "open_document", "doc_set_info", "doc_page_setup", "doc_table_style", "pdf_fill_form",
    )

    @Volatile
    internal var openHeadless = false

    /**
     * Maps the "shape" argument of doc_add_element (kind "shape") to a drawing tool.
     * createElementResult defaults a missing value to "rect" and rejects unknown keys, listing
     * these keys in the error.
     */
    private val SHAPES: Map<String, DocTool> = mapOf(
        "rect" to DocTool.RECT,
        "round" to DocTool.ROUND,
        "ellipse" to DocTool.ELLIPSE,
        "triangle" to DocTool.TRIANGLE,
        "line" to DocTool.LINE,
        "arrow" to DocTool.ARROW,
        "star" to DocTool.STAR,
    )

    /**
     * Kinds that createElementResult builds through DocActions.make in its fallback branch with
     * getValue. Any kind added to KINDS without its own branch there must also be added here, or
     * getValue throws.
     */
    private val TOOLKINDS: Map<String, DocTool> = mapOf(
        "qr" to DocTool.QR,
        "date" to DocTool.DATE,
        "chart" to DocTool.CHART,
        "heading" to DocTool.HEADING,
        "highlight" to DocTool.HIGHLIGHT,
        "cover" to DocTool.COVER,
        "redact" to DocTool.REDACT,
    )

    /**
     * Valid values for doc_add_element's "kind", used both as the schema enum and for validation.
     * The order is image, logo, library, shape, then the TOOLKINDS keys in insertion order, then
     * bullets, video, animation.
     */
    private val KINDS: List<String> =
        listOf("image", "logo", "library", "shape") + TOOLKINDS.keys +
            listOf("bullets", "video", "animation")

    /** Properties applicable to every element kind. */
    private val COMMON = setOf("opacity", "locked", "pinned")

    /** Properties applicable per element kind. */
    private val PROPS: Map<String, Set<String>> = mapOf(
        "shape" to setOf("shape", "fill", "stroke", "stroke_width", "dashed", "corner", "add_text"),
        "text" to setOf(
            "color", "size", "fill", "border", "border_width", "padding", "corner",
            "valign", "auto_height", "case", "paragraph", "clear_format",
        ),
        "image" to setOf("fit", "crop", "corner", "border", "flip", "filter", "replace"),
        "qr" to setOf("content", "color", "background"),
        "ink" to setOf("color", "width"),
        "redact" to setOf("color"),
        "chart" to setOf("chart"),
        "media" to setOf("loop", "autoplay"),
        "icon" to setOf("color", "icon"),
    )

    /**
     * Union of the common and per-type property names. A request key counts as a property only if
     * it is in this set, so keys such as "elements", "document", "kind" or "x" are passed through
     * applyProps without being checked or applied. "color" belongs to several types (text, qr,
     * ink, redact, icon) and appears here once.
     */
    private val ALLPROPS: Set<String> = COMMON + PROPS.values.flatten()

    /** JSON schema of each element property. */
    private val propSchema: Array<Pair<String, JSONObject>> = arrayOf(
        "opacity" to S.num("0.05–1"),
        "locked" to S.bool(""),
        "pinned" to S.bool("fixed: growing content does not push it"),
        "fill" to S.str("#RRGGBB or \"none\" (shape, text box)"),
        "stroke" to S.str("shape line #RRGGBB or \"none\""),
        "stroke_width" to S.num("pt"),
        "dashed" to S.bool(""),
        "corner" to S.num("corner radius mm"),
        "shape" to S.str("change shape kind", DocShapeKind.entries.map { it.name.lowercase() }),
        "add_text" to S.str("shape: grouped centred text"),
        "color" to S.str("text / QR / ink / icon colour; redact black|white"),
        "size" to S.num("text pt"),
        "border" to S.str("text box / image #RRGGBB or \"none\""),
        "border_width" to S.num("pt"),
        "padding" to S.num("mm"),
        "valign" to S.str("", VAlign.entries.map { it.key }),
        "auto_height" to S.bool("text grows and flows to next page"),
        "case" to S.str("", listOf("upper", "lower")),
        "paragraph" to S.anyObj("{align, list none|bullet|number, heading body|title|h1|h2|h3|small, line_height, indent 0-6, space_after pt, start, end}"),
        "fit" to S.str("image", listOf("contain", "cover", "stretch")),
        "crop" to S.arr(S.num(""), "image [left, top, right, bottom] fractions"),
        "flip" to S.str("", listOf("horizontal", "vertical")),
        "filter" to S.str("", DocImageFilter.entries.map { it.name.lowercase() }),
        "replace" to S.str("image: new absolute path"),
        "content" to S.str("QR content (link, text, {{number}})"),
        "background" to S.str("QR background #RRGGBB or \"none\""),
        "width" to S.num("signature ink pt"),
        "chart" to S.anyObj("chart: {type, data {series, rows}, csv, title, x_title, y_title, style, palette, number, target, card, legend, labels, lang}"),
        "loop" to S.bool("video/animation"),
        "autoplay" to S.bool("video/animation"),
        "icon" to S.str("icon: replace with set:name (search_icons)"),
        "clear_format" to S.bool("text: remove character formatting"),
    )

    /** Rounds to one decimal place. */
    private fun r1(v: Float): Double = Math.round(v * 10) / 10.0

    /** Element bounds as [x, y, w, h], each rounded to one decimal. */
    private fun box(e: DocElement): JSONArray =
        JSONArray(listOf(e.x, e.y, e.w, e.h).map { r1(it) })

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
        // A.ids reads the ids given under k. An empty result is rejected before any lookup, so no
        // edit ever runs on an empty selection.
        val ids = A.ids(a, k)
        if (ids.isEmpty()) {
            throw OpsError("'$k' is required (element id or list of ids)")
        }
        // Each reference goes through elem, which falls back to role tags. distinctBy on the
        // element id drops repeats, so an element named twice (for example once by id and once by
        // its role) is patched or moved only once.
        return ids.map { elem(d, it) }.distinctBy { it.second.id }
    }

    /** Color field: absent = NONE, "none"/null = null, otherwise the color. */
    private fun colorOrNone(a: JSONObject, k: String): Any? {
        // A missing key yields the NONE sentinel, which callers read as "leave this field as it
        // is", as distinct from clearing it.
        if (!a.has(k)) return NONE
        // An explicit JSON null, or the text "none" in any case, skips parsing and falls through
        // to the null return. Any other value is parsed by A.color and returned as the colour.
        if (!a.isNull(k) && !a.optString(k).equals("none", true)) {
            return A.color(a, k)
        }
        // Null means "clear the colour". Callers test for NONE by identity (!==) before casting
        // the result to Int?.
        return null
    }

    /** withColor that can also take "none": null -> set(null); absent -> no call. */
    private inline fun withColor(a: JSONObject, k: String, set: (Int?) -> Unit) {
        // The inline helper calls set only when the key is present, passing null for "none" or
        // JSON null. A throw inside the lambda, as in applyTableSimple's required colours,
        // propagates straight to the handler.
        val v = colorOrNone(a, k)
        if (v !== NONE) set(v as Int?)
    }

    /**
     * Builds one element's JSON view. In full mode (doc_get with "element") bulky payloads are
     * kept. Otherwise rich runs, table rows, icon SVG, ink strokes and annotation geometry are
     * dropped or summarised, so the page listing in docJson stays compact.
     */
    private fun elJson(d: DocProject, p: DocPage, e: DocElement, full: Boolean): JSONObject {
        val o = e.toJson()
        // The page number is 1-based, matching the "page" arguments the tools accept. box_mm
        // rounds each bound to one decimal through r1, so 12.345 mm is reported as 12.3.
        o.put("page", d.pages.indexOf(p) + 1).put("box_mm", box(e))
        if (e is DocText) {
            // Plain text is added for text elements in both modes, so a caller can read the
            // wording without walking the rich runs.
            o.put("text", e.rich.plain)
            if (!full) o.remove("rich")
        }
        if (e is DocTable) {
            // Row and column counts are always present, so the compact view still tells how large
            // a table is after its rows are removed.
            o.put("rows_count", e.rows.size).put("cols_count", e.ncols)
            if (!full) {
                o.remove("rows")
                // In compact mode only the first row's cell texts remain, as "header". A table
                // with no rows gives an empty array.
                o.put("header", JSONArray(e.rows.firstOrNull()?.cells?.map { it.text } ?: emptyList<String>()))
            }
        }
        // Icon SVG markup is dropped in compact mode; it stays in full mode so a single-element
        // read returns the icon itself.
        if (e is DocIcon && !full) o.remove("svg")
        // Ink strokes are replaced by their count, so the compact view reports how many strokes
        // there are without their data.
        if (e is DocInk && !full) o.put("strokes", e.strokes.size)
        // Annotation geometry (quads, strokes, pts) is omitted in compact mode; a full read of the
        // annotation returns it.
        if (e is DocAnnot && !full) {
            o.remove("quads")
            o.remove("strokes")
            o.remove("pts")
        }
        // slide build order — entrance per element id (slides only, otherwise absent)
        p.slide?.anims?.firstOrNull { it.id == e.id }?.let { o.put("entrance", it.toJson()) }
        // The returned object is the element's own toJson with these keys added, replaced or
        // removed.
        return o
    }

    /**
     * A missing band is written as JSON null, so "header" and "footer" keys are always present. A
     * band's colour is emitted as a hex string through hexColor.
     */
    private fun bandJson(b: DocBand?): Any =
        if (b == null) JSONObject.NULL
        else JSONObject()
            .put("left", b.left).put("center", b.center).put("right", b.right)
            .put("size", b.size).put("color", hexColor(b.color))
            .put("line", b.line)

    /**
     * page is a 0-based index, or null for all pages. Document-wide settings are always included,
     * and only the page list is filtered.
     */
    private fun docJson(d: DocProject, page: Int? = null): JSONObject {
        // Colours (accent, band and watermark colours, page backgrounds) are emitted as hex
        // strings through hexColor, the same form the tools accept as input.
        val o = JSONObject()
            .put("id", d.id).put("name", d.name).put("kind", d.kind)
            .put("lang", d.lang).put("accent", hexColor(d.accent))
            .put("margins_mm", JSONObject()
                .put("top", d.margins.top).put("right", d.margins.right)
                .put("bottom", d.margins.bottom).put("left", d.margins.left))
            .put("header", bandJson(d.header)).put("footer", bandJson(d.footer))
            .put("page_numbers", d.pageNumbers.key)
            .put("watermark", d.watermark?.let {
                // A watermark is reported only as text, opacity and colour; with no watermark the
                // key holds JSON null.
                JSONObject().put("text", it.text).put("opacity", it.opacity)
                    .put("color", hexColor(it.color))
            } ?: JSONObject.NULL)
            .put("author", d.author).put("subject", d.subject)
            .put("keywords", d.keywords).put("notice", d.notice)
            .put("data", d.data)
            .put("form_fields", JSONObject(d.formValues))
        // Only slide decks carry a theme and aspect key. Other kinds leave them out entirely
        // rather than setting them to null.
        if (d.kind == "slides") {
            // slides: theme and aspect ratio of the deck.
            o.put("theme", SlideTheme.of(d).toJson())
                .put("aspect", SlideDoc.aspect(d).key)
        }
        val pages = ArrayList<JSONObject>()
        for ((i, p) in d.pages.withIndex()) {
            // The page index is compared 0-based. readDocumentResult converts and clamps the
            // caller's 1-based number before passing it here.
            if (page != null && page != i) continue
            // n is 1-based, and the size is rounded to one decimal like element boxes.
            val po = JSONObject()
                .put("n", i + 1).put("size_mm", JSONArray(listOf(r1(p.wMm), r1(p.hMm))))
                .put("background", hexColor(p.bg)).put("rotation", p.rotation)
                .put("pdf", p.isPdf)
            // Slide settings are added only for pages with a non-empty slide, so plain document
            // pages carry no "slide" key.
            p.slide?.let { s -> if (!s.isEmpty) po.put("slide", s.toJson()) }
            // form field boxes are left out of the element list
            po.put("elements", JSONArray(
                p.elements.filter { it !is DocFieldBox }.map { elJson(d, p, it, false) },
            ))
            // Pages are collected in document order, so the array position matches n-1 only when
            // no page filter is given.
            pages.add(po)
        }
        o.put("pages", JSONArray(pages))
        // The same builder backs doc_get and doc_page_setup's reply; pageHandler removes "data"
        // from it.
        return o
    }

    /** Best-effort opening of the editor on this doc; false on failure. */
    internal fun openInEditor(d: DocProject): Boolean = runCatching {
        // runCatching turns any exception from the UI hop or the editor itself into false. The
        // Boolean returned by openInEditorIfPossible is passed through unchanged.
        OpsHub.onUi { openInEditorIfPossible(d) }
    }.getOrDefault(false)

    /**
     * Records the document as the session's selection, which McpDoc.docOf falls back to when a
     * call gives no "document".
     */
    internal fun select(s: McpSession, d: DocProject) {
        // The map is keyed by session id, so each MCP session keeps its own selection.
        McpDoc.current[s.id] = d.id
        // Slide decks also become the session's current deck for SlideMcp.
        if (d.kind == "slides") SlideMcp.current[s.id] = d.id
    }

    /** Apply the common + type-specific property patch; known properties that the
     *  element's type does not accept throw an OpsError listing the valid ones. */
    private fun applyProps(project: DocProject, page: DocPage, el: DocElement,
                           patch: JSONObject, icon: IconDef? = null) {
        // Only common properties and those of this element's type are accepted. A type with no
        // PROPS entry (a table, for example) gets the common set only.
        val allowed = COMMON + (PROPS[el.type] ?: emptySet())
        // Example: "stroke" on a text element is a known property but not one of text's, so it is
        // rejected with the text list. An unknown key such as "x" is not in ALLPROPS and is
        // ignored. The check runs before any field is written.
        val bad = patch.keySet().filter { it in ALLPROPS && it !in allowed }
        if (bad.isNotEmpty()) throw OpsError(
            "${bad.joinToString()} not valid for a ${el.type} element (valid: ${allowed.sorted().joinToString()})")
        // Opacity is clamped, so 0 becomes 0.05 and 1.5 becomes 1.
        A.num(patch, "opacity")?.let { el.opacity = it.coerceIn(0.05f, 1f) }
        A.bool(patch, "locked")?.let { el.locked = it }
        A.bool(patch, "pinned")?.let { el.pinned = it }
        // Type-specific keys are applied by the element's runtime class. An element of none of
        // these classes gets only the common properties above.
        when (el) {
            is DocShape -> {
                // Matches the DocShapeKind name case-insensitively, so "ELLIPSE" and "ellipse"
                // both work; the error lists the enum names.
                A.str(patch, "shape")?.let { kw ->
                    el.kind = DocShapeKind.entries.find { it.name.equals(kw, true) }
                        ?: throw OpsError("unknown shape '$kw' (valid: ${DocShapeKind.entries.joinToString { it.name }})")
                }
                // Fill and stroke are three-state: absent keeps the colour, "none" or null clears
                // it, and a colour sets it.
                val f = colorOrNone(patch, "fill"); if (f !== NONE) el.fill = f as Int?
                val s = colorOrNone(patch, "stroke"); if (s !== NONE) el.stroke = s as Int?
                A.num(patch, "stroke_width")?.let { el.strokeW = it.coerceIn(0f, 30f) }
                // "dashed" is stored as the shape's dash flag.
                A.bool(patch, "dashed")?.let { el.dash = it }
                // The shape corner radius allows up to 100 mm, while text boxes below stop at 30.
                A.num(patch, "corner")?.let { el.radius = it.coerceIn(0f, 100f) }
                // The page is passed along because the added text is inserted as its own element
                // grouped with the shape.
                A.str(patch, "add_text")?.let { DocShapeText.insert(page, el, it) }
            }
            is DocText -> {
                // Colour and size are applied through DocOps helpers, which are given the whole
                // element rather than a single field.
                A.color(patch, "color")?.let { DocOps.textColor(el, it) }
                A.num(patch, "size")?.let { DocOps.textSize(el, it) }
                // Fill and border follow the same three-state rule as shape fill.
                val f = colorOrNone(patch, "fill"); if (f !== NONE) el.fill = f as Int?
                val b = colorOrNone(patch, "border"); if (b !== NONE) el.border = b as Int?
                A.num(patch, "border_width")?.let { el.borderW = it.coerceIn(0f, 10f) }
                // Padding and corner are clamped to 0..30 mm, so 45 becomes 30.
                A.num(patch, "padding")?.let { el.pad = it.coerceIn(0f, 30f) }
                // The text box corner radius is capped at 30 mm.
                A.num(patch, "corner")?.let { el.radius = it.coerceIn(0f, 30f) }
                // VAlign is matched by its key, not its enum name; an unknown value throws with
                // the three valid keys.
                A.str(patch, "valign")?.let { v -> el.valign = VAlign.entries.find { it.key == v }
                    ?: throw OpsError("valign: top|middle|bottom") }
                // "auto_height" is stored as the element's grow flag.
                A.bool(patch, "auto_height")?.let { el.grow = it }
                // Only an explicit true clears formatting: every run is given a fresh RunStyle.
                // This happens before case and paragraph changes in the same patch.
                if (A.bool(patch, "clear_format") == true)
                    // applyAll maps each run's style through the lambda, which here ignores the
                    // old style and returns the default.
                    el.rich = el.rich.applyAll { RunStyle() }
                // Only "upper" and "lower" are accepted; any other value throws before the text is
                // touched.
                A.str(patch, "case")?.let { c ->
                    if (c != "upper" && c != "lower") throw OpsError("case: upper|lower")
                    // The document language is passed so case mapping follows it rather than the
                    // system default.
                    DocOps.textCase(el, c == "upper", project.lang)
                }
                // paraPatch validates the whole paragraph object before anything is applied, so a
                // bad value leaves the text unchanged.
                patch.optJSONObject("paragraph")?.let { po ->
                    val fn = paraPatch(po)
                    // Without start or end the paragraph style goes to the whole text through
                    // DocOps.textPara.
                    if (!po.has("start") && !po.has("end")) DocOps.textPara(el, fn)
                    else { val n = el.rich.plain.length
                        // start is clamped to 0..n, where n is the plain-text length.
                        val a = po.optInt("start", 0).coerceIn(0, n)
                        // end defaults to n and is clamped to start..n. Example, with a text of 20
                        // characters: start 15 and end 5 gives the empty range 15..15; start -3
                        // and end 50 gives 0..20.
                        el.rich = el.rich.applyPara(a, po.optInt("end", n).coerceIn(a, n), fn) }
                }
            }
            is DocImage -> {
                // Any fit value other than contain, cover or stretch is rejected before the field
                // is written.
                A.str(patch, "fit")?.let { f ->
                    if (f !in setOf("contain", "cover", "stretch")) throw OpsError("fit: contain|cover|stretch")
                    el.fit = f
                }
                // crop: [left, top, right, bottom] source fractions.
                patch.optJSONArray("crop")?.let { a: JSONArray ->
                    if (a.length() != 4) throw OpsError("crop: [left, top, right, bottom] fractions 0..1")
                    // Each fraction is clamped to 0..1, so a crop like [-0.2, 0, 1.4, 1] becomes
                    // [0, 0, 1, 1].
                    val c = FloatArray(4) { a.getDouble(it).toFloat().coerceIn(0f, 1f) }
                    // The kept width and height must each be at least 0.03 of the source. Example:
                    // [0.5, 0, 0.52, 1] keeps 0.02 of the width and is rejected.
                    if (c[2] - c[0] < 0.03f || c[3] - c[1] < 0.03f)
                        throw OpsError("crop: right must exceed left and bottom exceed top")
                    // The new crop replaces the old one rather than combining with it.
                    el.crop = c
                }
                // The image corner radius uses the same 0..100 mm range as shapes.
                A.num(patch, "corner")?.let { el.radius = it.coerceIn(0f, 100f) }
                // The image border uses the same three-state colour rule as fill.
                val bd = colorOrNone(patch, "border"); if (bd !== NONE) el.border = bd as Int?
                // replace: re-import an image into the same element; the crop resets.
                A.str(patch, "replace")?.let { p ->
                    val id = DocStore.importImage(project, McpPaths.check(p, false))
                        ?: throw OpsError("image could not be read")
                    // Replace keeps the element and its box but points it at the newly imported
                    // source. McpPaths.check is called with write=false, so the path is checked
                    // for reading.
                    el.src = id; el.crop = floatArrayOf(0f, 0f, 1f, 1f)
                }
                // flip horizontal|vertical — yields a new source and crop.
                A.str(patch, "flip")?.let { d ->
                    if (d != "horizontal" && d != "vertical") throw OpsError("flip: horizontal|vertical")
                    // flipped returns the new source id and matching crop, or null when the image
                    // cannot be read.
                    val res = DocImageOps.flipped(project, el, d == "horizontal")
                        ?: throw OpsError("image could not be read")
                    // Both source and crop come from the flip result, so a flipped crop still
                    // covers the same region.
                    el.src = res.first; el.crop = res.second
                }
                // filter <name> — renders the filtered image as a new source.
                A.str(patch, "filter")?.let { fid ->
                    val f = DocImageFilter.entries.find { it.name.equals(fid, true) }
                        ?: throw OpsError("unknown filter '$fid' (valid: ${DocImageFilter.entries.joinToString { it.name }})")
                    // The filtered render becomes the element's new source; the crop is left as it
                    // was.
                    val id = DocImageFilter.render(project, el, f)
                        ?: throw OpsError("image could not be read")
                    // Because the filter is rendered into a new source, a later filter call works
                    // on the already-filtered image.
                    el.src = id
                }
            }
            is DocQr -> {
                // The QR content is stored in the element's text field.
                A.str(patch, "content")?.let { el.text = it }
                // The QR foreground must be a colour; only the background accepts "none".
                A.color(patch, "color")?.let { el.fg = it }
                // The background follows the three-state rule, so "none" clears it.
                val bg = colorOrNone(patch, "background"); if (bg !== NONE) el.bg = bg as Int?
            }
            is DocInk -> {
                // Ink colour must be a real colour; "none" is not handled here.
                A.color(patch, "color")?.let { el.color = it }
                // Ink width is clamped to 0.3..8 pt.
                A.num(patch, "width")?.let { el.width = it.coerceIn(0.3f, 8f) }
            }
            is DocRedact -> {
                // A redact colour is given as a word, not a hex value: only "black" or "white" map
                // to a fill, and anything else throws.
                A.str(patch, "color")?.let { c -> el.fill = when (c) {
                    "black" -> 0xFF000000.toInt(); "white" -> 0xFFFFFFFF.toInt()
                    else -> throw OpsError("redact color: black|white") } }
            }
            is DocChart -> {
                // The existing chart spec is parsed, or a new bar chart spec is created when it
                // cannot be. ChartMcp.patch applies the given fields, and the spec is serialised
                // back.
                patch.optJSONObject("chart")?.let { cp ->
                    val spec = DocChartLink.specOf(el.spec) ?: ChartSpec.create(ChartType.BAR)
                    // The element only sees the change once toJson's output is stored back into
                    // el.spec.
                    ChartMcp.patch(spec, cp); el.spec = spec.toJson() }
            }
            is DocMedia -> {
                // "loop" and "autoplay" are plain flags with no range.
                A.bool(patch, "loop")?.let { el.loop = it }
                // The "autoplay" flag, like "loop", is written only when given.
                A.bool(patch, "autoplay")?.let { el.autoplay = it }
            }
            is DocIcon -> {
                // The icon colour accepts "none". A replacement icon comes from
                // t_apply_properties, already resolved, and sets both the reference and the SVG.
                val ic = colorOrNone(patch, "color"); if (ic !== NONE) el.color = ic as Int?
                icon?.let { el.ref = it.id; el.svg = it.svg() }
            }
            else -> {}
        }
    }

    // paragraph / style patch — null → non touchée.
    private fun paraPatch(o: JSONObject): (ParaStyle) -> ParaStyle {
        // Each field is resolved before the function is built, so an invalid value throws before
        // any text changes. An empty or missing string means "keep".
        val al = o.optString("align").takeIf { it.isNotEmpty() }
            ?.let { k -> HAlign.entries.firstOrNull { it.key == k } ?: throw OpsError("paragraph.align: left|center|right|justify") }
        // List kinds are matched by enum name, case-insensitively.
        val li = o.optString("list").takeIf { it.isNotEmpty() }
            ?.let { k -> ParaList.entries.firstOrNull { it.name.equals(k, true) } ?: throw OpsError("paragraph.list: none|bullet|number") }
        // Heading kinds are matched by name, and the error lists the valid names in lower case.
        val he = o.optString("heading").takeIf { it.isNotEmpty() }
            ?.let { k -> ParaHeading.entries.firstOrNull { it.name.equals(k, true) }
                ?: throw OpsError("paragraph.heading: ${ParaHeading.entries.joinToString("|") { it.name.lowercase() }}") }
        // line_height is clamped to 0.8..3.0, so 5 becomes 3.0.
        val lh = if (o.has("line_height")) o.getDouble("line_height").toFloat().coerceIn(0.8f, 3.0f) else null
        // indent is clamped to 0..6, so 9 becomes 6.
        val ind = if (o.has("indent")) o.getInt("indent").coerceIn(0, 6) else null
        // space_after is clamped to 0..72 pt.
        val sa = if (o.has("space_after")) o.getDouble("space_after").toFloat().coerceIn(0f, 72f) else null
        // The returned function copies a paragraph style and replaces only the fields that were
        // given; unset fields keep each paragraph's own value.
        return { s -> s.copy(
            align = al ?: s.align, list = li ?: s.list, heading = he ?: s.heading,
            lineHeight = lh ?: s.lineHeight, indent = ind ?: s.indent, spaceAfter = sa ?: s.spaceAfter) }
    }

    // --- band ------------------------------------------------------------------------------------
    // entête/pied. { left, center, right, size?, color?, line? }
    // On fusionne champ par champ avec la bande existante (patch partiel = ne touche que ce qui
    // est fourni) ; si le résultat est vide → null.
    private fun bandOf(o: JSONObject, cur: DocBand?): DocBand? {
        // With no current band the defaults of DocBand() are the starting point.
        val b = cur ?: DocBand()
        // optString with the current value as its fallback keeps a slot when its key is absent,
        // while an explicit "" clears it.
        val left = o.optString("left", b.left); val center = o.optString("center", b.center)
        val right = o.optString("right", b.right)
        // Size is clamped to 5..30, so 40 becomes 30.
        val size = if (o.has("size")) o.getDouble("size").toFloat().coerceIn(5f, 30f) else b.size
        // A missing or empty colour keeps the current one; a string that parseColor rejects
        // throws.
        val color = o.optString("color").takeIf { it.isNotEmpty() }?.let { parseColor(it) ?: throw OpsError("band color must be #RRGGBB") } ?: b.color
        // getBoolean throws when "line" is present but not a boolean.
        val line = if (o.has("line")) o.getBoolean("line") else b.line
        val nb = DocBand(left, center, right, size, color, line)
        return if (nb.isEmpty) null else nb
    }

    /**
     * Builds a fresh list of tool definitions on each call. Required keys are the last argument of
     * S.obj. propSchema is spread into both doc_add_element and doc_update_element, so they accept
     * the same style properties. Each handler lambda receives the session and the raw argument
     * object.
     */
    fun tools(): List<McpTool> = listOf(
        // ── Selection ───────────────────────────────────────────────────
        McpTool("open_document", "Open document",
            "Select a document or presentation (list_documents / list_presentations) " +
                "for the following doc_* / slide tools and open it in the Jointo editor when the window is open.",
            S.obj(
                arrayOf("document" to S.str("document or presentation id")),
                listOf("document")
            )) { s, a -> openDocumentResult(s, a) },

        // ── Reading ─────────────────────────────────────────────────────
        McpTool("doc_get", "Read document",
            "Full state of the selected document / presentation: settings (margins, header/footer, " +
                "page numbers, watermark, info, business data, form values, slide theme) and every " +
                "page with its elements and their properties. element = one element in full (rich " +
                "text runs, table cells).",
            S.obj(arrayOf(
                "page" to S.int("only this 1-based page", 1),
                "element" to S.str("one element id or role"),
                "document" to S.str("id (default selected)")
            )), true) { s, a -> readDocumentResult(s, a) },

        // ── Elements: add / update ──────────────────────────────────────
        McpTool("doc_add_element", "Add element",
            "Add a toolbar element to a page / slide (mm, top-left origin; default centred): " +
                "image (path), logo (brand kit), library (felt sticker id, list_library_elements), " +
                "shape (rect|round|ellipse|triangle|line|arrow|star), qr (content), date (approval " +
                "stamp with today's date), chart (chart {type, data, csv, title…}), heading (text), " +
                "highlight, cover (white-out, visual only), redact (text under it is truly removed " +
                "on PDF export), bullets (text markup, slides), video (MP4/MOV path, slides), " +
                "animation (Jointo project id, slides). Style props as in doc_update_element.",
            S.obj(arrayOf(
                "kind" to S.str("", KINDS),
                "page" to S.int("1-based page / slide (default last)", 1),
                "x" to S.num("mm"),
                "y" to S.num("mm"),
                "w" to S.num("mm"),
                "h" to S.num("mm"),
                "path" to S.str("image / video absolute path or asset:<id>"),
                "library" to S.str("library element id"),
                "project" to S.str("animation: Jointo project id"),
                "text" to S.str("heading text / bullets markup"),
                *propSchema,
                "document" to S.str("id")
            ), listOf("kind"))) { s, a -> createElementResult(s, a) },

        McpTool("doc_update_element", "Update element properties",
            "Change properties of elements (as the properties panel / floating toolbar): common " +
                "opacity, locked, pinned; shape fill/stroke/stroke_width/dashed/corner/shape/add_text; " +
                "text box color, size, fill, border, border_width, padding, corner, valign, " +
                "auto_height, case, paragraph{…}; image fit, crop, corner, border, flip, filter, replace; " +
                "QR content/color/background; signature ink color/width; redact color; chart {…}; " +
                "video loop/autoplay; icon color / icon (replace); text clear_format. " +
                "Move / resize / rotate: doc_transform; text and character styles: doc_set_text.",
            S.obj(arrayOf(
                "elements" to S.ids("element id(s) or role"),
                *propSchema,
                "document" to S.str("id")
            ), listOf("elements"))) { s, a -> t_apply_properties(s, a) },

        McpTool("doc_arrange", "Arrange elements",
            "Arrange like the toolbar: align left|hcenter|right|top|vcenter|bottom (several: to " +
                "their bounds; one: to the margins; to=page: page edges), distribute_h|distribute_v " +
                "(3+), group (2+), ungroup, lock, unlock, front, back, forward, backward (layer " +
                "order). Locked elements are not moved.",
            S.obj(arrayOf(
                "elements" to S.ids("ids"),
                "op" to S.str("", listOf("left", "hcenter", "right", "top", "vcenter",
                    "bottom", "distribute_h", "distribute_v", "group", "ungroup", "lock", "unlock",
                    "front", "back", "forward", "backward")),
                "to" to S.str("align reference", listOf("auto", "page")),
                "document" to S.str("id")
            ), listOf("elements", "op"))) { s, a -> t_arrange(s, a) },

        McpTool("doc_delete_elements", "Delete elements",
            "Delete elements (also from a slide's entrance animations). PDF form-field markers " +
                "cannot be deleted.",
            S.obj(arrayOf(
                "elements" to S.ids("ids"),
                "document" to S.str("id")
            ), listOf("elements"))) { s, a -> t_delete(s, a) },

        McpTool("doc_duplicate_elements", "Duplicate elements",
            "Duplicate (or copy + paste onto another page with 'page') elements: copies are " +
                "offset by dx, dy mm (default 5), unlocked, groups kept together. Returns new ids.",
            S.obj(arrayOf(
                "elements" to S.ids("ids"),
                "dx" to S.num("mm"),
                "dy" to S.num("mm"),
                "page" to S.int("target 1-based page", 1),
                "document" to S.str("id")
            ), listOf("elements"))) { s, a -> t_duplicate(s, a) },

        McpTool("doc_copy_style", "Copy style",
            "Copy / paste style: the source's colours, font, fill, line, corner and opacity onto " +
                "target elements of the same type.",
            S.obj(arrayOf(
                "from" to S.str("source element id"),
                "to" to S.ids("target ids"),
                "document" to S.str("id")
            ), listOf("from", "to"))) { s, a -> t_paste_style(s, a) },

        McpTool("doc_table_edit", "Edit table structure",
            "Table structure and cells (0-based row/col; row 0 = header): insert_row (at row, below=true " +
                "after), delete_row, insert_col (at col, right=true after), delete_col, merge " +
                "(row,col → to_row,to_col), unmerge, cell (text, bold, align, fill, color), header_row " +
                "(row, header true/false), column (col: type text|number|money|percent|date, formula " +
                "\"=qty*price\", key, weight, decimals, align).",
            S.obj(arrayOf(
                "element" to S.str("table id or role (items)"),
                "op" to S.str("", listOf("insert_row", "delete_row", "insert_col", "delete_col",
                    "merge", "unmerge", "cell", "header_row", "column")),
                "row" to S.int("", 0),
                "col" to S.int("", 0),
                "to_row" to S.int("", 0),
                "to_col" to S.int("", 0),
                "below" to S.bool(""),
                "right" to S.bool(""),
                "text" to S.str(""),
                "bold" to S.bool(""),
                "align" to S.str("", listOf("left", "center", "right")),
                "fill" to S.str("#RRGGBB or none"),
                "color" to S.str("#RRGGBB or none"),
                "header" to S.bool(""),
                "type" to S.str("", ColType.entries.map { it.name.lowercase() }),
                "formula" to S.str("\"=qty*price\" or \"\" to remove"),
                "key" to S.str(""),
                "weight" to S.num("relative width 0.2–12"),
                "decimals" to S.int("", 0),
                "document" to S.str("id")
            ), listOf("element", "op"))) { s, a -> tableOpTool(s, a) },

        McpTool("doc_table_style", "Table appearance",
            "Table look (Appearance panel): header_fill, header_color, border (#RRGGBB or none), " +
                "border_width, zebra (#RRGGBB, true or none), vertical_lines, repeat_header, " +
                "font_size pt, padding mm, text_color; accent (totals table highlight); " +
                "currency TRY|USD|EUR|GBP for the document.",
            S.obj(arrayOf(
                "element" to S.str("table id or role"),
                "header_fill" to S.str(""),
                "header_color" to S.str(""),
                "border" to S.str(""),
                "border_width" to S.num("pt"),
                "zebra" to S.str("#RRGGBB, true or none"),
                "vertical_lines" to S.bool(""),
                "repeat_header" to S.bool(""),
                "font_size" to S.num("pt"),
                "padding" to S.num("mm"),
                "text_color" to S.str(""),
                "accent" to S.str("#RRGGBB or none"),
                "currency" to S.str("", DocCurrency.entries.map { it.code }),
                "document" to S.str("id")
            ), listOf("element"))) { s, a -> tableSimpleTool(s, a) },

        // ── Page / document settings ────────────────────────────────────
        McpTool("doc_page_setup", "Page setup",
            "Page and document layout (Document panel): size a4|a5|a3|letter|legal|card|slide or " +
                "width_mm/height_mm, landscape, all_pages (apply size to every non-PDF page), " +
                "background colour; margins {top,right,bottom,left} mm; header / footer " +
                "{left, center, right, size, color, line} with {{page}} {{pages}} {{title}} " +
                "{{today}} (empty texts remove); page_numbers none|bottom-center|bottom-right|top-right; " +
                "watermark {text, opacity, color} (text \"\" removes).",
            S.obj(arrayOf(
                "page" to S.int("1-based (default 1)", 1),
                "size" to S.str("", DocPageSize.entries.filter { it != DocPageSize.CUSTOM }.map { it.key }),
                "width_mm" to S.num(""),
                "height_mm" to S.num(""),
                "landscape" to S.bool(""),
                "all_pages" to S.bool("apply this page's size to all"),
                "background" to S.color("page colour"),
                "margins" to S.anyObj("{top, right, bottom, left} mm"),
                "header" to S.anyObj("{left, center, right, size, color, line}"),
                "footer" to S.anyObj("{left, center, right, size, color, line}"),
                "page_numbers" to S.str("", PageNumPos.entries.map { it.key }),
                "watermark" to S.anyObj("{text, opacity 0.04–0.5, color}"),
                "document" to S.str("id")
            ))) { s, a -> pageHandler(s, a) },

        McpTool("doc_set_info", "Document info",
            "Rename and set document info: name, author, subject, keywords (PDF metadata), " +
                "lang (dates, money, template texts), accent colour, notice (\"not an official " +
                "e-invoice\" line).",
            S.obj(arrayOf(
                "name" to S.str(""),
                "author" to S.str(""),
                "subject" to S.str(""),
                "keywords" to S.str(""),
                "lang" to S.str("", Lang.entries.map { it.code }),
                "accent" to S.color(""),
                "notice" to S.bool(""),
                "document" to S.str("id")
            ))) { s, a -> metaHandler(s, a) },

        // ── PDF work ────────────────────────────────────────────────────
        McpTool("pdf_fill_form", "Fill PDF form",
            "Fill form fields of an imported PDF (names from open_pdf / doc_get form_fields): " +
                "text fields take strings, checkboxes true/false. Values are written into the PDF's own " +
                "fields on export (flatten with export_pdf flatten).",
            S.obj(arrayOf(
                "fields" to S.anyObj("{field name: value}"),
                "document" to S.str("id")
            ), listOf("fields"))) { s, a -> formFieldsTool(s, a) },

        McpTool("pdf_update_annotation", "Edit annotation",
            "Edit a Jointo PDF annotation (pdf_list_annotations id) like its panel: color, fill " +
                "(#RRGGBB or none), width, opacity, contents (popup comment), text (text box / " +
                "callout / stamp text), author, font_size, kind (switch between highlight / " +
                "underline / strike), stamp_date.",
            S.obj(arrayOf(
                "id" to S.str("annotation element id"),
                "color" to S.color(""),
                "fill" to S.str(""),
                "width" to S.num("0–8"),
                "opacity" to S.num("0.1–1"),
                "contents" to S.str(""),
                "text" to S.str(""),
                "author" to S.str(""),
                "font_size" to S.num("6–48"),
                "kind" to S.str("", listOf("highlight", "underline", "strike")),
                "stamp_date" to S.bool(""),
                "document" to S.str("id")
            ), listOf("id"))) { s, a -> annotationEditTool(s, a) },

        // ── Undo / redo ─────────────────────────────────────────────────
        undoTool("doc_undo", redo = false),
        undoTool("doc_redo", redo = true),

        // ── Files ───────────────────────────────────────────────────────
        McpTool("doc_duplicate", "Duplicate document",
            "Copy a document or presentation (with its images and PDF sources) under a new id; " +
                "the copy is selected.",
            S.obj(arrayOf(
                "name" to S.str("copy name"),
                "document" to S.str("id")
            ))) { s, a -> duplicateDocTool(s, a) },
        McpTool("doc_delete", "Delete document",
            "Delete a document or presentation (moved to the documents trash folder). A document " +
                "open in the editor is not deleted.",
            S.obj(arrayOf(
                "document" to S.str("id")
            ), listOf("document"))) { s, a -> deleteDocTool(s, a) }
    )

    // ── Undo / Redo of the whole document / presentation open in the editor
    // (like Ctrl/Cmd+Z / Ctrl/Cmd+Shift+Z). Needs the doc open in the editor.
    private fun undoTool(name: String, redo: Boolean) = McpTool(
        name = name,
        title = if (redo) "Document redo" else "Document undo",
        description = if (redo)
            "Redo the last undone change of the document / presentation open in the " +
                "Jointo editor (like Ctrl/Cmd+Shift+Z)."
        else
            "Undo the last change of the document / presentation open in the Jointo " +
                "editor (any change, also the user's; every doc_* call is one step), like " +
                "Ctrl/Cmd+Z. Needs the document open (open_document with the window open).",
        schema = S.obj("document" to S.str("id (default selected)"))
    ) { s, a -> undoOrRedoTool(redo, s, a) }

    // Opens the document in the editor unless there is no window; false when it can't be shown.
    private fun openInEditorIfPossible(d: DocProject): Boolean {
        // Reached through OpsHub.onUi. Without a display or an app window it returns false, unless
        // openHeadless forces the open.
        if (!openHeadless && (GraphicsEnvironment.isHeadless() || AppWindow.window == null)) return false
        // The document is opened only when the editor is not already on it, so repeated
        // open_document calls do not reopen it.
        if (DocNav.editor?.doc?.id != d.id) DocNav.open(d)
        // True means the editor is on the document now, whether it was just opened or already
        // shown.
        return true
    }

    /**
     * Selects and opens a document by id.
     */
    private fun openDocumentResult(s: McpSession, a: JSONObject): McpResult {
        // The load runs on the UI thread; a null result becomes a not-found error that names the
        // id.
        val d = OpsHub.onUi { DocStore.load(A.str(a, "document")!!) } ?: throw OpsError("document '${A.str(a, "document")}' not found (list_documents)")
        // Selection happens before the editor is tried, so the document stays selected even when
        // no window can show it.
        select(s, d)
        // opened_in_editor reports openInEditor's result, so false covers both "no window" and a
        // failed open.
        return McpResult.json(
            JSONObject().put("id", d.id).put("name", d.name).put("kind", d.kind)
                .put("pages", d.pages.size).put("opened_in_editor", openInEditor(d))
        )
    }

    // ── Read ─────────────────────────────────────────────────────────────────
    private fun readDocumentResult(s: McpSession, a: JSONObject): McpResult {
        // The id comes from "document" or the session selection; McpDoc.read loads the document
        // for reading.
        val d = McpDoc.read(McpDoc.docOf(s, a))
        // "element" takes precedence over "page".
        val el = A.str(a, "element")
        if (el != null) {
            // elem throws when the reference matches neither an element id nor a role.
            val (p, e) = elem(d, el)
            // Returns that single element in full form.
            return McpResult.json(elJson(d, p, e, true))
        }
        // The 1-based page is clamped into range: 0 gives index 0, and 99 in a 5-page document
        // gives index 4. Without "page" every page is listed.
        val pg = A.int(a, "page")?.let { (it - 1).coerceIn(0, d.pages.size - 1) }
        // pg is null when no page was given, so docJson lists every page.
        return McpResult.json(docJson(d, pg))
    }

    // ── Insert ready-made elements by kind ──────────────────────────────────
    private fun createElementResult(s: McpSession, a: JSONObject): McpResult {
        // All checks that need no document (kind, file path, brand logo, library item, project)
        // run before McpDoc.edit, so a bad request fails without an edit.
        val kind = A.str(a, "kind")!!
        // Unknown kinds are rejected with the full KINDS list.
        if (kind !in KINDS) throw OpsError("unknown kind '$kind' (valid: ${KINDS.joinToString()})")
        // The target document id comes from "document" or the session selection.
        val id = McpDoc.docOf(s, a)
        // Image and video need a path, checked for reading through McpPaths.check.
        val file = if (kind == "image" || kind == "video")
            McpPaths.check(A.str(a, "path") ?: throw OpsError("'path' is required for $kind"), write = false)
        else null
        // Logo needs a brand-kit logo that is an existing file; runCatching turns a failing
        // brand-kit lookup into the same error.
        if (kind == "logo")
            if (runCatching { BrandKit.kit.logo }.getOrNull()?.let { File(it).isFile } != true)
                throw OpsError("no brand logo set (set_brand_kit logo first)")
        // A library item is looked up by id first, then by label ignoring case.
        val lib = if (kind == "library") {
            val tag = A.str(a, "library") ?: throw OpsError("'library' is required")
            ElementCatalog.byId(tag) ?: ElementCatalog.items.firstOrNull { it.label.equals(tag, true) }
                ?: throw OpsError("library element '$tag' not found (list_library_elements)")
        } else null
        // The animation project must exist; its id is kept as the element's reference.
        val proj = if (kind == "animation") {
            val tag = A.str(a, "project") ?: throw OpsError("'project' is required")
            if (SlideMedia.project(tag) == null) throw OpsError("project '$tag' not found (list_projects)")
            // The validated project id is kept for the "animation" branch below.
            tag
        } else null
        // The element is built and added inside the edit, and the block's result is the new
        // element.
        val made = McpDoc.edit(id) { d ->
            val pg = McpDoc.pageIndex(d, a)
            // page is the target page, used for centring and for the media and bullets builders.
            val page = d.pages[pg]
            // Either dimension may be null; they are used for the tool size and for resizing after
            // creation.
            val (w, h) = A.num(a, "w") to A.num(a, "h")
            // Only w given gives a square: w=40 yields a 40×40 size for shapes and tool kinds.
            // Without w, size stays null and the tool default applies.
            val size = if (w != null) floatArrayOf(w, (h ?: w)) else null
            // Set only for tool-made kinds (shapes and the TOOLKINDS fallback), which are centred
            // after sizing.
            var center = false
            // Each branch returns the new element; it is not on the page until page.elements.add
            // below.
            val el = when (kind) {
                "logo" -> DocActions.logoElement(d)
                "image" -> DocActions.imageElement(d, DocStore.importImage(d, file!!) ?: throw OpsError("image could not be read"), w ?: 70f)
                "shape" -> {
                    // Shapes are made at 0,0 and moved to the centre of the page below.
                    center = true
                    // A missing "shape" defaults to "rect".
                    val sh = A.str(a, "shape") ?: "rect"
                    // SHAPES resolves the name; an unknown name throws with the valid keys.
                    DocActions.make(d, SHAPES[sh] ?: throw OpsError("unknown shape '$sh' (valid: ${SHAPES.keys.joinToString()})"), pg, 0f, 0f, size)!!
                }
                "video" -> SlideInsert.videoElement(d, page, file!!) ?: throw OpsError("video could not be read (H.264 MP4 / MOV)")
                "library" -> DocActions.libraryElement(d, lib!!.id)
                "bullets" -> SlideInsert.bulletsElement(d, page, A.str(a, "text"))
                "animation" -> SlideInsert.projectElement(page, proj!!)
                else -> {
                    // The fallback kinds are centred the same way as shapes.
                    center = true
                    // Every kind reaching this branch is a TOOLKINDS key, because KINDS was
                    // checked and the other kinds have their own branches.
                    DocActions.make(d, TOOLKINDS.getValue(kind), pg, 0f, 0f, size)!!
                }
            }
            // An explicit 'w' resizes media, library and bullets elements, the
            // height in proportion unless 'h' is given.
            if (w != null && kind in setOf("image", "logo", "library", "bullets", "video", "animation")) {
                // f keeps the aspect ratio. Example: a 70×50 element with w=35 gives f=0.5 and
                // h=25; with h=30 as well it becomes 35×30. A zero width keeps the height.
                val f = if (el.w > 0f) w / el.w else 1f
                // Width is set first, then height from 'h' or the scaled value.
                el.w = w; el.h = h ?: (el.h * f)
            } else if (h != null) el.h = h
            // Tool-made elements are centred on the page; explicit x/y win.
            if (center) { el.x = (page.wMm - el.w) / 2; el.y = (page.hMm - el.h) / 2 }
            // Explicit x and y are applied after centring, so they replace the centred position.
            A.num(a, "x")?.let { el.x = it }
            // A missing y leaves the centred or builder-chosen vertical position.
            A.num(a, "y")?.let { el.y = it }
            // The cast relies on the heading tool producing a text element.
            if (kind == "heading") {
                // The text is parsed as a "# " heading, then every run gets the document accent
                // colour.
                A.str(a, "text")?.let { t -> (el as DocText).rich = RichText.parse("# " + t).applyAll { it.copy(color = d.accent) } }
            }
            // The element is added to the page before the style patch runs.
            page.elements.add(el)
            // The patch is a copy of the arguments, so removing "shape" does not change the
            // caller's object. For kind "shape" that key holds a SHAPES name such as "star", not a
            // DocShapeKind name, and left in it would be matched against DocShapeKind.
            // Non-property keys (kind, x, path) are ignored because they are not in ALLPROPS.
            applyProps(d, page, el, JSONObject(a.toString()).also { if (kind == "shape") it.remove("shape") })
            // The element is the edit's result, so its id and box are read after props and
            // position are final.
            el
        }
        // The reply reports the new element's id, type and final box.
        return McpResult.json(
            JSONObject().put("ok", true).put("element", made.id).put("type", made.type)
                .put("box_mm", box(made))
        )
    }

    /** Gives a run the document's accent colour. */
    private fun accentRun(d: DocProject, st: RunStyle): RunStyle = st.copy(color = d.accent)

    /**
     * Applies the given properties (and optional icon) to the selected elements.
     */
    private fun t_apply_properties(s: McpSession, a: JSONObject): McpResult {
        // The target document id comes from "document" or the session selection.
        val d = McpDoc.docOf(s, a)
        // All argument keys are checked, so at least one must be a known property.
        val p = a.keySet()
        // A request with ids but no property is rejected, and the error lists every property.
        if (p.none { it in ALLPROPS }) throw OpsError("no property given (valid: ${ALLPROPS.sorted().joinToString()})")
        // The icon is resolved before the edit, first from IconLib.get and then by fetching it;
        // failing both throws.
        val icon = A.str(a, "icon")?.let { IconLib.get(it) ?: IconLib.fetch(listOf(it)).firstOrNull() ?: throw OpsError("icon '$it' not found (search_icons)") }
        // Every element gets the same patch and icon. A property that is wrong for any one
        // element's type throws inside the edit.
        val r = McpDoc.edit(d) { dd -> elems(dd, a).map { (pg, e) -> applyProps(dd, pg, e, a, icon)
            // Each element is reported with its type and its box after the patch.
            JSONObject().put("id", e.id).put("type", e.type).put("box_mm", box(e)) } }
        // The result lists one entry for each distinct element patched.
        return McpResult.json(JSONObject().put("ok", true).put("elements", JSONArray(r)))
    }

    /**
     * Arranges elements in one edit.
     */
    private fun t_arrange(s: McpSession, a: JSONObject): McpResult {
        // The target document id comes from "document" or the session selection.
        val d0 = McpDoc.docOf(s, a)
        // "op" is required by the schema; unknown values reach the else branch below.
        val op = A.str(a, "op")!!
        val r = McpDoc.edit(d0) { d ->
            val items = elems(d, a)
            // Op-specific results (moved count, group id) are added to this object before the
            // element list.
            val res = JSONObject()
            // Each op delegates to one DocOps call and turns a failure result into an OpsError.
            when (op) {
                "left", "hcenter", "right", "top", "vcenter", "bottom" -> {
                    // Maps the op name to an AlignOp; getValue is safe because the branch only
                    // matches these six names.
                    val ao = mapOf(
                        "left" to AlignOp.LEFT,
                        "hcenter" to AlignOp.HCENTER,
                        "right" to AlignOp.RIGHT,
                        "top" to AlignOp.TOP,
                        "vcenter" to AlignOp.VCENTER,
                        "bottom" to AlignOp.BOTTOM,
                    ).getValue(op)
                    // Alignment needs a shared page.
                    val pages = items.map { it.first }
                    // Elements on more than one page are refused; duplicates were already removed
                    // by elems.
                    if (pages.distinct().size > 1) throw OpsError("elements must be on the same page")
                    // "to": "page" aligns to page edges; any other value uses DocOps.align's other
                    // mode. n, the number moved, is reported as "moved".
                    val n = DocOps.align(d, items, ao, A.str(a, "to") == "page"); res.put("moved", n)
                }
                "distribute_h", "distribute_v" -> if (!DocOps.distribute(items, op == "distribute_h"))
                    throw OpsError("distribute needs at least 3 unlocked elements")
                "group" -> res.put("group", DocOps.group(items) ?: throw OpsError("group needs at least 2 elements"))
                "ungroup" -> if (!DocOps.ungroup(items)) throw OpsError("elements are not grouped")
                "lock", "unlock" -> DocOps.lock(items, op == "lock")
                "forward", "backward" -> DocOps.step(items, op == "forward")
                "back", "front" -> DocOps.order(items, op == "front")
                else -> throw OpsError("unknown op '$op'")
            }
            // After the op each element is reported with its box, z (its index in the page's
            // element list), group id or null, and lock state.
            res.put("elements", JSONArray(items.map { (pg, e) -> JSONObject().put("id", e.id).put("box_mm", box(e)).put("z", pg.elements.indexOf(e)).put("group", e.group ?: JSONObject.NULL).put("locked", e.locked) }))
        }
        // The JSON built inside the edit is completed with ok and op.
        return McpResult.json(r.put("ok", true).put("op", op))
    }

    /**
     * Deletes the given elements.
     */
    private fun t_delete(s: McpSession, a: JSONObject): McpResult {
        // The target document id comes from "document" or the session selection.
        val d0 = McpDoc.docOf(s, a)
        // Ids are resolved and de-duplicated inside the edit, so an unknown reference throws
        // before anything is deleted.
        val n = McpDoc.edit(d0) {
            // DocOps.delete receives the ids only and returns the count it removed.
            DocOps.delete(it, elems(it, a).map { (_, e) -> e.id })
        }
        // "deleted" is DocOps.delete's count, not the number of ids sent.
        return McpResult.json(JSONObject().put("ok", true).put("deleted", n))
    }

    /** Copies the style of the `from` element onto the `to` elements of the same type. */
    private fun t_paste_style(s: McpSession, a: JSONObject): McpResult {
        // Copies style from one element to others.
        val d0 = McpDoc.docOf(s, a)
        // The source and targets are resolved inside the same edit.
        val n = McpDoc.edit(d0) { d ->
            val src = elem(d, A.str(a, "from")!!).second
            // Targets come from the "to" key.
            val targets = elems(d, a, "to").map { it.second }
            // pasteStyle receives src.copy() and returns how many targets it styled.
            val done = DocOps.pasteStyle(src.copy(), targets)
            // When none are styled the call fails, naming the source type.
            if (done == 0) throw OpsError("no target of the same type (${src.type})")
            // The styled count becomes the result of the edit.
            done
        }
        return McpResult.json(JSONObject().put("ok", true).put("styled", n))
    }

    /**
     * Duplicates elements, optionally onto another page.
     */
    private fun t_duplicate(s: McpSession, a: JSONObject): McpResult {
        // The target document id comes from "document" or the session selection.
        val d0 = McpDoc.docOf(s, a)
        // Duplication runs inside one edit and returns the new ids.
        val r = McpDoc.edit(d0) { d ->
            val pageTo = A.int(a, "page")?.let { d.pages[(it - 1).coerceIn(0, d.pages.size - 1)] }
            val clones = DocOps.duplicate(
                elems(d, a),
                A.num(a, "dx") ?: if (pageTo != null) 0f else 5f,
                A.num(a, "dy") ?: if (pageTo != null) 0f else 5f,
                pageTo,
            )
            // The reply lists only the new ids; their boxes are not included.
            clones.map { it.id }
        }
        // The ids are returned in the order DocOps.duplicate produced the clones.
        return McpResult.json(JSONObject().put("ok", true).put("elements", JSONArray(r)))
    }

    /**
     * Runs a table structure edit.
     */
    private fun tableOpTool(s: McpSession, a: JSONObject): McpResult {
        // The target document id comes from "document" or the session selection.
        val id = McpDoc.docOf(s, a)
        // "op" is required by the schema and dispatched inside applyTableOp.
        val op = A.str(a, "op")!!
        // The table op runs in one edit, and its result is the table's size and cell texts.
        val r = McpDoc.edit(id) { d -> applyTableOp(a, op, d) }
        // table ops may change the document totals — include the fresh grand total
        val cur = McpDoc.read(id)
        // A grand total is added only when the document has an element with the "items" role.
        if (cur.byRole("items") != null) {
            // BusinessCalc.totals yields the grand total and its currency.
            val t = BusinessCalc.totals(cur)
            // The total is formatted with the document's currency and language.
            r.put("grand_total", DocNum.money(t.grand, t.currency, cur.lang))
        }
        // ok is added last, to the JSON returned by the edit.
        return McpResult.json(r.put("ok", true))
    }
    /** Table structure/cell ops on the table named by `element`; returns the table's size and
     *  cell texts (null for covered cells). Throws [OpsError] on bad input. */
    private fun applyTableOp(a: JSONObject, op: String, d: DocProject): JSONObject {
        // The element is found by id or role and must be a table.
        val el = elem(d, A.str(a, "element")!!).second as? DocTable
            ?: throw OpsError("element is not a table")
        // Tables with an auto setting are refused for every op.
        if (el.auto != null) throw OpsError("this totals table is computed automatically (doc_table_style accent only)")
        // Every row index is validated before use.
        fun rowArg(k: String = "row"): Int {
            // A missing row argument is an error.
            val i = A.int(a, k) ?: throw OpsError("'$k' is required")
            // Example: with 3 rows, row 3 throws "row 3 out of range 0..2".
            if (i !in el.rows.indices) throw OpsError("$k $i out of range 0..${el.rows.size - 1}")
            return i
        }
        // Column indexes are checked against ncols the same way.
        fun colArg(k: String = "col"): Int {
            // A missing column argument is an error.
            val i = A.int(a, k) ?: throw OpsError("'$k' is required")
            // Valid columns run from 0 to ncols-1.
            if (i !in 0 until el.ncols) throw OpsError("$k $i out of range 0..${el.ncols - 1}")
            return i
        }
        // Unknown ops throw before normalize runs.
        when (op) {
            "cell" -> {
                // The row is resolved before the column.
                val cell = el.rows[rowArg()].cells[colArg()]
                // A string sets the text. When A.str yields nothing but the key is present (for
                // example JSON null), the text is cleared.
                A.str(a, "text")?.let { cell.text = it } ?: run { if (a.has("text")) cell.text = "" }
                // Bold is set only when given.
                A.bool(a, "bold")?.let { cell.bold = it }
                // Cell alignment is matched by HAlign key; an unknown key throws.
                A.str(a, "align")?.let { cell.align = HAlign.entries.firstOrNull { h -> h.key == it } ?: throw OpsError("align: left|center|right") }
                // Fill and text colour are three-state, like element colours.
                colorOrNone(a, "fill").let { if (it !== NONE) cell.fill = it as Int? }
                // Text colour uses the same rule, so "none" clears it.
                colorOrNone(a, "color").let { if (it !== NONE) cell.color = it as Int? }
            }
            "column" -> {
                // The column is resolved by index first.
                val col = el.cols[colArg()]
                // Column types are matched by enum name ignoring case.
                A.str(a, "type")?.let { t ->
                    col.type = ColType.entries.firstOrNull { ct -> ct.name.equals(t, true) } ?: throw OpsError("unknown column type '$t'")
                }
                // A blank formula removes it. A missing "=" is added: "qty*price" becomes
                // "=qty*price".
                if (a.has("formula")) col.formula = a.optString("formula").trim().ifBlank { null }?.let { if (it.startsWith("=")) it else "=$it" }
                // Keys keep only letters, digits and underscore: "unit price!" becomes
                // "unitprice". Input with none of these, such as "!!", throws.
                A.str(a, "key")?.let { k -> (k.filter { it.isLetterOrDigit() || it == '_' }).ifBlank { throw OpsError("key: letters, digits, _") }.also { col.key = it } }
                // weight is clamped to 0.2..12.
                A.num(a, "weight")?.let { col.weight = it.coerceIn(0.2f, 12f) }
                // decimals is clamped to 0..6.
                A.int(a, "decimals")?.let { col.decimals = it.coerceIn(0, 6) }
                // Column alignment uses the same HAlign lookup as cells.
                A.str(a, "align")?.let { col.align = HAlign.entries.firstOrNull { h -> h.key == it } ?: throw OpsError("align: left|center|right") }
            }
            "header_row" -> el.rows[rowArg()].header = A.bool(a, "header") ?: true
            "insert_row" -> { val r = rowArg(); el.addRow(if (A.bool(a, "below") == true) r + 1 else r) }
            "delete_row" -> { if (el.rows.size <= 1) throw OpsError("a table keeps at least one row"); el.removeRow(rowArg()) }
            "insert_col" -> { val c = colArg(); el.addCol(if (A.bool(a, "right") == true) c + 1 else c) }
            "delete_col" -> { if (el.ncols <= 1) throw OpsError("a table keeps at least one column"); el.removeCol(colArg()) }
            "merge" -> el.merge(rowArg(), colArg(), rowArg("to_row"), colArg("to_col"))
            "unmerge" -> el.unmerge(rowArg(), colArg())
            else -> throw OpsError("unknown op '$op'")
        }
        // normalize runs after every op, before the cells are read back.
        el.normalize()
        // Covered cells of a merge are reported as null; other cells give their text.
        return JSONObject().put("rows", el.rows.size).put("cols", el.ncols)
            .put("cells", JSONArray(el.rows.map { row -> JSONArray(row.cells.map { if (it.covered) JSONObject.NULL else it.text }) }))
    }

    /**
     * Sets a table's appearance in one edit.
     */
    private fun tableSimpleTool(s: McpSession, a: JSONObject): McpResult {
        // The target document id comes from "document" or the session selection.
        val id = McpDoc.docOf(s, a)
        // The reply carries only ok; the new look is not echoed.
        McpDoc.edit(id) { d -> applyTableSimple(a, d) }
        return McpResult.json(JSONObject().put("ok", true))
    }

    /** Table look (doc_table_style) on the table named by `element`; absent keys are left as
     *  they are. Throws [OpsError] on bad input. */
    private fun applyTableSimple(a: JSONObject, d: DocProject) {
        // The element must be a table; auto tables are not refused here.
        val el = elem(d, A.str(a, "element")!!).second as? DocTable
            ?: throw OpsError("element is not a table")
        // "none" clears the header fill.
        withColor(a, "header_fill") { el.headerFill = it }
        // The header text colour cannot be cleared: "none" or null throws, and an absent key
        // leaves it as it is.
        withColor(a, "header_color") { el.headerColor = it ?: throw OpsError("header_color: #RRGGBB") }
        // "none" clears the border.
        withColor(a, "border") { el.border = it }
        // Border width is clamped to 0..10 pt.
        A.num(a, "border_width")?.let { el.borderW = it.coerceIn(0f, 10f) }
        // "true" turns the stripes on in the default light tint.
        if (a.has("zebra") && a.optString("zebra").equals("true", true)) el.zebra = 0xFFF7F6FB.toInt()
        else withColor(a, "zebra") { el.zebra = it }
        // "vertical_lines" is stored as the grid flag.
        A.bool(a, "vertical_lines")?.let { el.gridV = it }
        // repeat_header is set only when given.
        A.bool(a, "repeat_header")?.let { el.repeatHeader = it }
        // Font size is clamped to 4..72 pt.
        A.num(a, "font_size")?.let { el.fontSize = it.coerceIn(4f, 72f) }
        // Padding is clamped to 0..10 mm.
        A.num(a, "padding")?.let { el.pad = it.coerceIn(0f, 10f) }
        // The text colour, like the header colour, must be a real colour.
        withColor(a, "text_color") { el.color = it ?: throw OpsError("text_color: #RRGGBB") }
        // The accent accepts "none".
        withColor(a, "accent") { el.accent = it }
        // The currency code is matched ignoring case, and the canonical code is stored in the
        // document's data.
        A.str(a, "currency")?.let { c ->
            val cur = DocCurrency.entries.firstOrNull { it.code.equals(c, true) }
                ?: throw OpsError("currency: " + DocCurrency.entries.joinToString("|") { it.code })
            // The currency is stored on the document, not the table, so it affects the whole
            // document.
            d.data.put("currency", cur.code)
        }
    }

    /**
     * Table editing.
     * Style (fill / line / band / options), optional currency, general font style
     * (size / cell padding / text color / accent). For totals tables, only accent and currency.
     */
    private fun tableEdit(a: JSONObject, d: DocProject): JSONObject? {
        val t = elem(d, A.str(a, "element")!!).second as? DocTable ?: throw OpsError("element is not a table")
        if (t.auto != null) {
            // totals: only "accent" and "currency" are allowed
            val allowed = setOf("element", "accent", "currency", "document")
            if (a.keySet().any { it !in allowed }) throw OpsError("totals table: only accent and currency")
        }
        colorOrNone(a, "header_fill").let { if (it !== NONE) t.headerFill = it as Int? }
        A.color(a, "header_color")?.let { t.headerColor = it }
        colorOrNone(a, "border").let { if (it !== NONE) t.border = it as Int? }
        A.num(a, "border_width")?.let { t.borderW = it.coerceIn(0f, 5f) }
        if (a.has("zebra")) {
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
        return A.str(a, "currency")?.let { cur ->
            if (DocCurrency.entries.none { it.code == cur }) throw OpsError("unknown currency '$cur'")
            d.data.put("currency", cur)
        }
    }

    /** Page size / margins / header-footer / page numbers / watermark. */
    private fun pageHandler(s: McpSession, a: JSONObject): McpResult {
        // Changes page layout and document-wide settings in one edit.
        val id = McpDoc.docOf(s, a)
        return McpDoc.edit(id) { d ->
            val p = d.pages[((A.int(a, "page") ?: 1) - 1).coerceIn(0, d.pages.size - 1)]
            // Imported-PDF pages take size and background changes only through the pdf_* tools
            val touchesPage = a.has("size") || a.has("width_mm") || a.has("height_mm") ||
                    a.has("landscape") || a.has("all_pages") || a.has("background")
            // Checked before any change, so a request with a size and margins on a PDF page
            // changes nothing.
            if (touchesPage && p.isPdf) throw OpsError("this page is an imported PDF page: use pdf_page_size / pdf_background")
            // CUSTOM is not a valid size key.
            A.str(a, "size")?.let { k ->
                val size = DocPageSize.byKey(k)?.takeIf { it != DocPageSize.CUSTOM }
                    ?: throw OpsError("unknown size '$k'")
                // The preset is applied through DocOps.pageSize.
                DocOps.pageSize(p, size)
            }
            // Explicit dimensions are applied after a preset, so they replace it; each is clamped
            // to 20..2000 mm.
            A.num(a, "width_mm")?.let { p.wMm = it.coerceIn(20f, 2000f) }
            // Height is clamped the same way.
            A.num(a, "height_mm")?.let { p.hMm = it.coerceIn(20f, 2000f) }
            // Orientation is applied after size and dimensions.
            A.bool(a, "landscape")?.let { DocOps.orientation(p, it) }
            // For slide decks the background goes through SlideModelOps; other documents set the
            // page colour directly.
            A.color(a, "background")?.let { bg ->
                if (d.kind == "slides") SlideModelOps.background(d, p, bg) else p.bg = bg
            }
            // Runs after this page is sized, so every other page gets the final size.
            if (A.bool(a, "all_pages") == true) DocOps.sizeToAll(d, p)
            // Margins may be partly given: {"top": 150} sets top to 100 and keeps the other three.
            a.optJSONObject("margins")?.let { m ->
                fun v(k: String, cur: Float) = if (m.has(k)) m.getDouble(k).toFloat().coerceIn(0f, 100f) else cur
                d.margins = DocMargins(
                    v("top", d.margins.top), v("right", d.margins.right),
                    v("bottom", d.margins.bottom), v("left", d.margins.left)
                )
            }
            // The current band is merged field by field.
            a.optJSONObject("header")?.let { d.header = bandOf(it, d.header) }
            // The footer is merged the same way.
            a.optJSONObject("footer")?.let { d.footer = bandOf(it, d.footer) }
            // The key must match a PageNumPos key.
            A.str(a, "page_numbers")?.let { pn ->
                d.pageNumbers = PageNumPos.entries.firstOrNull { it.key == pn }
                    ?: throw OpsError("unknown page_numbers '$pn'")
            }
            // The text defaults to the current one, so a colour-only change keeps it. Blank text
            // removes the watermark.
            a.optJSONObject("watermark")?.let { w ->
                val text = w.optString("text", d.watermark?.text ?: "")
                d.watermark = if (text.isBlank()) null else
                    (d.watermark ?: DocWatermark(color = d.accent)).also { wm ->
                        wm.text = text
                        // Opacity is clamped to 0.04..0.5.
                        if (w.has("opacity")) wm.opacity = w.getDouble("opacity").toFloat().coerceIn(0.04f, 0.5f)
                        // An empty colour is skipped. A new watermark starts with the document
                        // accent colour.
                        w.optString("color").takeIf { it.isNotEmpty() }?.let {
                            // Only a colour string that parseColor rejects throws.
                            wm.color = parseColor(it) ?: throw OpsError("watermark color must be #RRGGBB")
                        }
                    }
            }
            // Returns that page and the settings, without "data".
            docJson(d, d.pages.indexOf(p)).apply { remove("data") }
        }.put("ok", true).let { McpResult.json(it) }
    }

    /** Document metadata. */
    private fun metaHandler(s: McpSession, a: JSONObject): McpResult {
        // Sets document name and info in one edit.
        val id = McpDoc.docOf(s, a)
        // Only the fields present are changed.
        McpDoc.edit(id) { d ->
            A.str(a, "name")?.let { d.name = it }
            // Author, subject and keywords are set whenever the key is present, so "" clears them.
            if (a.has("author")) d.author = a.optString("author")
            // Subject follows the same rule as author.
            if (a.has("subject")) d.subject = a.optString("subject")
            // Keywords follow the same rule as author.
            if (a.has("keywords")) d.keywords = a.optString("keywords")
            // The language must be a listed code.
            A.str(a, "lang")?.let { d.lang = Lang.entries.firstOrNull { l -> l.code == it }?.code
                ?: throw OpsError("unknown lang '$it'") }
            // The accent colour is set only when given.
            A.color(a, "accent")?.let { d.accent = it }
            // The notice flag is set only when given.
            A.bool(a, "notice")?.let { d.notice = it }
        }
        // The document is re-read to report what was stored.
        val d = McpDoc.read(id)
        // The reply echoes the stored fields, with the accent as hex.
        return JSONObject().put("ok", true).put("name", d.name).put("author", d.author)
            .put("subject", d.subject).put("keywords", d.keywords).put("lang", d.lang)
            .put("accent", hexColor(d.accent)).put("notice", d.notice).let { McpResult.json(it) }
    }

    /** Sets form field values from "fields"; an unknown field name is rejected. */
    private fun formFieldsTool(s: McpSession, a: JSONObject): McpResult {
        // Fills PDF form values.
        val id = McpDoc.docOf(s, a)
        // getJSONObject throws when "fields" is missing or not an object.
        val f = a.getJSONObject("fields")
        val out = McpDoc.edit(id) { d ->
            val names = d.formValues.keys +
                    d.pages.flatMap { it.elements }.filterIsInstance<DocFieldBox>().map { it.name }
            // Keys are checked one by one while writing, so an unknown key stops the loop.
            for (k in f.keySet()) {
                if (k !in names) throw OpsError("unknown field '$k' (valid: ${names.distinct().joinToString()})")
                // f.get returns the raw JSON value.
                val v = f.get(k)
                // true becomes "true", JSON null becomes "", and numbers become their text.
                d.formValues[k] = when (v) {
                    is Boolean -> v.toString()
                    JSONObject.NULL -> ""
                    else -> v.toString()
                }
            }
            // Returns all form values, not just those sent.
            JSONObject(d.formValues)
        }
        // form_fields holds every value after the change.
        return McpResult.json(JSONObject().put("ok", true).put("form_fields", out))
    }

    /** Edits an annotation's style, text and metadata; switching between markup kinds
     *  resets the color to the new kind's default. */
    private fun annotationEditTool(s: McpSession, a: JSONObject): McpResult {
        // Edits one annotation.
        val id = McpDoc.docOf(s, a)
        // The annotation is returned from the edit to build the reply.
        val e = McpDoc.edit(id) { d ->
            val e = elem(d, A.str(a, "id")!!).second as? DocAnnot
                ?: throw OpsError("element is not an annotation (pdf_list_annotations)")
            // Only markup kinds can switch, and only to another markup kind.
            A.str(a, "kind")?.let { key ->
                if (!e.kind.markup) throw OpsError("only highlight / underline / strike can switch kind")
                // The key must match both the entry's key and its markup flag.
                val k = AnnotKind.entries.firstOrNull { it.key == key && it.markup }
                    ?: throw OpsError("kind: highlight|underline|strike")
                // The new kind is stored before the colour reset.
                e.kind = k
                e.color = DocAnnot.defaultColor(k)  // the default color belongs to the kind
            }
            // Runs after a kind switch, so an explicit colour replaces that kind's default.
            A.color(a, "color")?.let { e.color = it }
            // The fill follows the three-state colour rule.
            val fill = colorOrNone(a, "fill")
            // "none" clears the fill.
            if (fill !== NONE) {
                // Text boxes and call-outs keep the fill as given; other kinds get a translucent
                // fill with the alpha fixed at 0x44.
                e.fill = (fill as Int?)?.let {
                    // Other kinds get alpha 0x44: 0xFF3366CC becomes 0x443366CC.
                    if (e.kind == AnnotKind.TEXTBOX || e.kind == AnnotKind.CALLOUT) it
                    else (it and 0x00FFFFFF) or (0x44 shl 24)
                }
            }
            // Width is clamped to 0..8.
            A.num(a, "width")?.let { e.width = it.coerceIn(0f, 8f) }
            // Opacity is clamped to 0.1..1.
            A.num(a, "opacity")?.let { e.opacity = it.coerceIn(0.1f, 1f) }
            // An empty string clears the popup comment.
            if (a.has("contents")) e.contents = a.optString("contents")
            if (a.has("text")) {
                // The text is read as a string.
                val t = a.optString("text")
                // Uses the document language: under "tr", "i" becomes "İ".
                e.text = if (e.kind == AnnotKind.STAMP) t.uppercase(Locale.forLanguageTag(d.lang))
                    else t                                          // stamp text is upper case
            }
            // An empty author clears it.
            if (a.has("author")) e.author = a.optString("author")
            // Font size is clamped to 6..48.
            A.num(a, "font_size")?.let { e.fontSize = it.coerceIn(6f, 48f) }
            // The stamp-date flag is set only when given.
            A.bool(a, "stamp_date")?.let { e.stampDate = it }
            // Every edit updates the timestamp, even when nothing changed.
            e.modified = System.currentTimeMillis()
            // The annotation is the result of the edit.
            e
        }
        // The reply echoes kind, colour (hex), contents, text and author.
        return McpResult.json(JSONObject()
            .put("ok", true).put("id", e.id).put("kind", e.kind.key)
            .put("color", hexColor(e.color)).put("contents", e.contents)
            .put("text", e.text).put("author", e.author))
    }

    /**
     * Copies a document and selects the copy.
     */
    private fun duplicateDocTool(s: McpSession, a: JSONObject): McpResult {
        // The source is read first.
        val d = McpDoc.read(McpDoc.docOf(s, a))
        // Runs on the UI thread, with a name only when given.
        val c = OpsHub.onUi { A.str(a, "name")?.let { n -> DocStore.duplicate(d, n) } ?: DocStore.duplicate(d) }
        select(s, c)                                    // the copy becomes the session's document
        // The reply gives the copy's id, name and page count.
        return McpResult.json(JSONObject().put("ok", true).put("id", c.id).put("name", c.name).put("pages", c.pages.size))
    }

    /**
     * Moves a document to the trash.
     */
    private fun deleteDocTool(s: McpSession, a: JSONObject): McpResult {
        // "document" is required and does not fall back to the selection.
        val id = A.str(a, "document")!!
        // Runs on the UI thread.
        OpsHub.onUi {
            // An unknown id throws before any check on the editor.
            if (DocStore.load(id) == null) throw OpsError("document '$id' not found")
            // Refuse to delete a document that is open in the editor.
            if (DocNav.editor?.doc?.id == id)
                // An open document is not deleted.
                throw OpsError("document is open in the editor; close it first")
            // The store moves the document to the trash.
            DocStore.delete(id)
        }
        // remove(key, value) clears the selection only if it names this document.
        McpDoc.current.remove(s.id, id)                 // don't leave a dead id in the session
        // The same applies to the deck selection.
        SlideMcp.current.remove(s.id, id)
        // The reply echoes the deleted id.
        return McpResult.json(JSONObject().put("ok", true).put("deleted", id))
    }

    /** Undoes or redoes the last edit of a document that is open in the editor. */
    private fun undoOrRedoTool(redo: Boolean, s: McpSession, a: JSONObject): McpResult {
        // Undoes or redoes one step in the editor.
        val id = McpDoc.docOf(s, a)
        // The whole step runs on the UI thread.
        val r = OpsHub.onUi {
            // Only the editor's current document can be stepped.
            val ed = DocNav.editor
            // A missing editor and an editor on a different document both fail.
            if (ed == null || ed.doc.id != id)
                // The error names the id that was asked for.
                throw OpsError("document '$id' is not open in the editor (open_document with the Jointo window open)")
            // Stops before stepping when there is nothing to do.
            if (if (redo) !ed.canRedo else !ed.canUndo)
                // The error says which direction had nothing to step.
                throw OpsError(if (redo) "nothing to redo" else "nothing to undo")
            // One step per call.
            if (redo) ed.redo() else ed.undo()
            // Save right away so the result is not left only in memory.
            DocStore.save(ed.doc)
            // Marked saved after DocStore.save returns.
            ed.saved = true
            // The reply gives the new undo and redo state and the page count.
            JSONObject().put("ok", true).put("document", id)
                .put("can_undo", ed.canUndo).put("can_redo", ed.canRedo)
                .put("pages", ed.doc.pages.size)
        }
        // The reply is built on the UI thread and returned as is.
        return McpResult.json(r)
    }
}

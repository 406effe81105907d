/*
 * Exposes the document-studio operations as named tools, each taking a session and JSON arguments
 * and returning a JSON result. A per-session map holds the selected document id, and docOf picks
 * the target from an explicit argument, that map or the editor. Tools that change a document go
 * through edit, so the change lands on the visible editor or in the store. Read-only reporting
 * goes through read, which prefers the editor's in-memory state over the stored copy. The PDF
 * tools check every path with McpPaths before reading or writing it.
 */
package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Document-studio tools. The "selected document" is per-session
 * (create_document / open_pdf set it; tools accept an explicit "document" id to
 * override; without either, the document shown in the editor is used). When the editor
 * happens to show that document, edits route through the editor (visible on screen);
 * otherwise the project is loaded from disk, edited headless and saved back.
 */
internal object McpDoc {

    /**
     * Holds the same nine names that tools() builds, so a tool added or renamed there needs the
     * matching change here.
     */
    val TOOLS = setOf(
        "list_documents", "create_document", "doc_add_text", "doc_add_table",
        "doc_set_cells", "fill_template", "export_pdf", "open_pdf", "merge_pdfs",
    )

    /**
     * Maps a session id to its selected document id. Only create_document and open_pdf write to
     * it, and nothing here ever removes an entry.
     */
    internal val current = ConcurrentHashMap<String, String>()

    /**
     * Resolves the target in a fixed order: an explicit "document" argument, then the session's
     * selection, then the editor's document, otherwise an error. For example, a session that
     * selected "d2" while the editor shows "d5" resolves to "d2" unless the call names another id.
     */
    internal fun docOf(s: McpSession, a: JSONObject): String =
        A.str(a, "document") ?: current[s.id] ?: DocNav.editor?.doc?.id
        ?: throw OpsError(
            "no document selected: call create_document or open_pdf first (list_documents shows existing ones)")

    /** Run [block] against document [id]: through the open editor if it shows it (on screen),
     *  else load → edit → save headless. */
    internal fun <T> edit(id: String, block: (DocProject) -> T): T = OpsHub.onUi {
        // Uses the editor only when it shows this exact id; an editor open on a different document
        // falls through to the disk path.
        val ed = DocNav.editor?.takeIf { it.doc.id == id }
        if (ed != null) {
            // The block runs inside ed.change, so its result is captured in this variable and cast
            // back to T afterwards.
            var r: T? = null
            ed.change { r = block(ed.doc) }
            @Suppress("UNCHECKED_CAST") (r as T)
        } else {
            // An id the store cannot load becomes an OpsError instead of a null.
            val d = DocStore.load(id) ?: throw OpsError("document '$id' not found")
            // The document is saved only after the block returns, so a block that throws leaves
            // the stored copy untouched.
            block(d).also { DocStore.save(d) }
        }
    }

    /**
     * Returns a copy when the editor shows the document, or else loads it from the store; a miss
     * on both becomes an OpsError.
     */
    internal fun read(id: String): DocProject =
        OpsHub.onUi { DocNav.editor?.takeIf { it.doc.id == id }?.doc?.copy() ?: DocStore.load(id) }
            ?: throw OpsError("document '$id' not found")

    /**
     * Sizes are cut to whole mm and de-duplicated, so three A4 pages give ["210x297"]. Field boxes
     * are left out, pages are 1-based, and boxes are rounded to 0.1 mm, so 12.34 becomes 123.4,
     * then 123, then 12.3.
     */
    private fun summary(d: DocProject): JSONObject = JSONObject()
        .put("id", d.id).put("name", d.name).put("kind", d.kind).put("lang", d.lang)
        .put("pages", d.pages.size)
        .put("page_size_mm", JSONArray(d.pages.map { "${it.wMm.toInt()}x${it.hMm.toInt()}" }.distinct()))
        .put("elements", JSONArray(d.pages.flatMapIndexed { i, p ->
            p.elements.filter { it !is DocFieldBox }.map { e ->
                JSONObject().put("id", e.id).put("type", e.type).put("page", i + 1).put("role", e.role ?: JSONObject.NULL)
                    .put("box_mm", JSONArray(listOf(e.x, e.y, e.w, e.h).map { (it * 10).roundToInt() / 10.0 }))
            }
        }))

    // ---- the tools -----------------------------------------------------------------

    fun tools() = listOf(

        McpTool("list_documents", "List documents",
            "Documents (newest first) and business templates.",
            S.obj(), readOnly = true) { s, _ ->
            val docs = DocStore.list().take(40).map { JSONObject().put("id", it.id).put("name", it.name)
                .put("kind", it.kind).put("pages", it.pages.size) }
            // A session with no selection reports JSON null here, and at most 40 stored documents
            // are listed.
            McpResult.json(JSONObject()
                .put("selected", current[s.id] ?: JSONObject.NULL)
                .put("documents", JSONArray(docs))
                .put("templates", JSONArray(BusinessTemplates.all.map { JSONObject().put("id", it.id).put("name", it.labelIn("en")) })))
        },

        McpTool("create_document", "Create document",
            "New document from a template (proforma, quote, order, waybill, receipt, letterhead…) or blank page size; selected and opened.",
            S.obj("template" to S.str("template id (list_documents)"),
                "size" to S.str("blank page size", DocPageSize.entries.map { it.key }),
                "landscape" to S.bool("blank: landscape"),
                "width_mm" to S.num("custom width"), "height_mm" to S.num("custom height"),
                "name" to S.str("document name"), "lang" to S.str("content language", Lang.entries.map { it.code }),
                "data" to S.anyObj("template data (see fill_template)")),
        ) { s, a ->
            val lang = A.str(a, "lang") ?: I18n.lang.code
            // A template id is checked before creation, and an unknown one fails with the list of
            // valid ids. Without a template, a blank page is built, defaulting to A4 portrait with
            // a 210×297 mm custom size.
            val doc = A.str(a, "template")?.let { t ->
                if (BusinessTemplates.byId(t) == null) throw OpsError(
                    "unknown template '$t' (valid: ${BusinessTemplates.all.joinToString { it.id }})")
                BusinessTemplates.create(t, lang, a.optJSONObject("data"))
            } ?: DocProject.blank(
                A.str(a, "name") ?: td("Yeni belge"),
                DocPageSize.byKey(A.str(a, "size")) ?: DocPageSize.A4,
                A.bool(a, "landscape") == true, A.num(a, "width_mm") ?: 210f, A.num(a, "height_mm") ?: 297f,
            ).also { it.lang = lang }
            // This runs after either branch, so an explicit name also replaces a template's own
            // name.
            A.str(a, "name")?.let { doc.name = it }
            // The document is saved and selected before any attempt to open it, so a failed open
            // still leaves it usable by id.
            DocStore.save(doc)
            current[s.id] = doc.id
            // The editor is opened only with a display and an existing app window. Any exception
            // is swallowed and reported as opened_in_editor false.
            val opened = runCatching {
                OpsHub.onUi {
                    if (!GraphicsEnvironment.isHeadless() && AppWindow.window != null) { DocNav.open(doc); true } else false
                }
            }.getOrDefault(false)
            McpResult.json(summary(doc).put("opened_in_editor", opened))
        },

        McpTool("doc_add_text", "Add text",
            "Text box (mm). Markup: '# ' '## ' headings, '- ' bullets, '1. ' numbers, **bold**, *italic*, __underline__; {{placeholders}}. Grows and flows to new pages.",
            S.obj("text" to S.str("content"), "page" to S.int("1-based (default last)", 1),
                "x" to S.num("mm"), "y" to S.num("mm"), "w" to S.num("mm"), "h" to S.num("mm"),
                "size" to S.num("pt (default 11)"), "color" to S.color("#RRGGBB"),
                "align" to S.str("", HAlign.entries.map { it.key }), "document" to S.str("id (default selected)"),
                required = listOf("text"))) { s, a ->
            val id = docOf(s, a)
            val e = edit(id) { d ->
                val p = d.pages[pageIndex(d, a)]
                // An align key that matches no HAlign entry falls back to LEFT.
                val t = DocText(RichText.parse(A.str(a, "text")!!,
                    HAlign.entries.firstOrNull { it.key == A.str(a, "align") } ?: HAlign.LEFT))
                t.size = A.num(a, "size") ?: 11f
                A.color(a, "color")?.let { t.color = it }
                // Default: just below the lowest non-form element on the page
                val defY = (p.elements.filter { it !is DocFieldBox }.maxOfOrNull { it.y + it.h } ?: d.margins.top) + 4f
                // With the defaults on a 210 mm page with 20 mm side margins, the box sits at x 20
                // and spans 170 mm with a 10 mm height. If the lowest element ends at y 60, defY
                // is 64.
                t.at(A.num(a, "x") ?: d.margins.left, A.num(a, "y") ?: defY,
                    A.num(a, "w") ?: (p.wMm - d.margins.left - d.margins.right), A.num(a, "h") ?: 10f)
                // The new text is appended last on the chosen page, and the element itself is
                // returned to report its id.
                p.elements += t
                t
            }
            McpResult.json(JSONObject().put("ok", true).put("element", e.id))
        },

        McpTool("doc_add_table", "Add table",
            "Table: rows (first = header) of cell strings; column types text|number|money|percent|date; formulas like \"=qty*price\" (column keys).",
            S.obj("rows" to S.arr(JSONObject().put("type", "array"), "rows of cells"),
                "columns" to S.arr(JSONObject().put("type", "object"), "[{key, type, formula, weight}] optional"),
                "page" to S.int("1-based", 1), "x" to S.num("mm"), "y" to S.num("mm"), "w" to S.num("mm"),
                "document" to S.str("id"),
                required = listOf("rows"))) { s, a ->
            val id = docOf(s, a)
            val rows = a.getJSONArray("rows")
            // The column count is the widest row, with a minimum of 1. Rows [["a","b","c"],["d"]]
            // give n = 3, and an empty "rows" array gives a 1×1 table.
            val n = ((0 until rows.length()).maxOfOrNull { rows.optJSONArray(it)?.length() ?: 0 } ?: 0).coerceAtLeast(1)
            val e = edit(id) { d ->
                val p = d.pages[pageIndex(d, a)]
                val t = DocTable.grid(rows.length().coerceAtLeast(1), n)
                for (r in 0 until rows.length()) {
                    // An entry that is not an array leaves its grid row blank. Short rows and JSON
                    // nulls are filled with "".
                    val ra = rows.optJSONArray(r) ?: continue
                    for (c in 0 until n) t.rows[r].cells[c].text = ra.opt(c)?.takeIf { it != JSONObject.NULL }?.toString() ?: ""
                }
                // Column specs past n are ignored. A missing key becomes "c1", "c2", … by
                // position, and "weight" is copied into "w" with a default of 1.0. Both puts write
                // into the caller's JSON object.
                a.optJSONArray("columns")?.let { cs ->
                    for (c in 0 until minOf(n, cs.length())) cs.optJSONObject(c)?.let { o ->
                        t.cols[c] = DocColumn.fromJson(o.put("key", o.optString("key", "c${c + 1}"))
                            .put("w", o.optDouble("weight", 1.0)))
                    }
                }
                // The header fill takes the document's accent colour.
                t.headerFill = d.accent
                val defY = (p.elements.filter { it !is DocFieldBox }.maxOfOrNull { it.y + it.h } ?: d.margins.top) + 4f
                // The position defaults match doc_add_text, but the height is always 10 mm before
                // normalize runs.
                t.at(A.num(a, "x") ?: d.margins.left, A.num(a, "y") ?: defY,
                    A.num(a, "w") ?: (p.wMm - d.margins.left - d.margins.right), 10f)
                p.elements += t.normalize()
                t
            }
            McpResult.json(JSONObject().put("ok", true).put("element", e.id))
        },

        McpTool("doc_set_cells", "Set table cells",
            "Write cells: [{row, col, text}] (0-based; row 0 = header). element = table id or role ('items').",
            S.obj("element" to S.str("table id or role"),
                "cells" to S.arr(JSONObject().put("type", "object"), "[{row, col, text}]"), "document" to S.str("id"),
                required = listOf("element", "cells"))) { s, a ->
            val id = docOf(s, a)
            // The reference is tried first as an element id, then as a role such as "items".
            val ref = A.str(a, "element")!!
            val n = edit(id) { d ->
                val t = (d.element(ref)?.second ?: d.byRole(ref)) as? DocTable
                    ?: throw OpsError("table '$ref' not found")
                val cs = a.getJSONArray("cells"); var k = 0
                // Rows may grow only up to the current row count plus the number of cell entries.
                // With 5 rows and 3 entries, rows 0–7 are accepted and any other row is skipped.
                val rowLimit = t.rows.size + cs.length()
                for (i in 0 until cs.length()) {
                    val o = cs.getJSONObject(i)
                    val r = o.getInt("row"); val c = o.getInt("col")
                    if (r !in 0 until rowLimit) continue
                    // Missing rows are added even when the entry's column turns out to be out of
                    // range.
                    while (r >= t.rows.size) t.addRow()
                    if (c in 0 until t.ncols) { t.rows[r].cells[c].text = o.optString("text"); k++ }
                }
                // Only cells actually written are counted, so skipped entries do not show in the
                // returned "cells".
                k
            }
            // The document is read again after the edit, so totals reflect the new cells.
            val doc = read(id); val tt = BusinessCalc.totals(doc)
            McpResult.json(JSONObject().put("ok", true).put("cells", n)
                .put("totals", JSONObject().put("subtotal", tt.subtotal).put("vat", tt.vatTotal).put("grand", tt.grand)))
        },

        McpTool("fill_template", "Fill template data",
            "Business data: number, date, valid (YYYY-MM-DD), currency TRY|USD|EUR|GBP, discount %, notes, terms, company{…}, customer{name, address, taxOffice, taxId, phone, email, contact}, items[{desc, qty, unit, price, disc, vat}], receipt: payer, amount, purpose, method.",
            S.obj("data" to S.anyObj("fields to set"), "document" to S.str("id"),
                required = listOf("data"))) { s, a ->
            val id = docOf(s, a)
            edit(id) { d -> BusinessTemplates.fill(d, a.getJSONObject("data")) }
            // The totals come from the re-read document, and grand is given both as formatted
            // money and in words in the document's language.
            val doc = read(id); val tt = BusinessCalc.totals(doc)
            McpResult.json(JSONObject().put("ok", true).put("number", doc.data.optString("number"))
                .put("grand_total", DocNum.money(tt.grand, tt.currency, doc.lang))
                .put("in_words", AmountWords.say(tt.grand, tt.currency, doc.lang)))
        },

        McpTool("export_pdf", "Export PDF",
            "Vector PDF (embedded fonts, selectable text). pages \"1-3,5\"; pdf_a archive; flatten forms. format png|jpg writes page images.",
            S.obj("path" to S.str("absolute output path"), "pages" to S.str("range"),
                "pdf_a" to S.bool(""), "flatten" to S.bool(""), "compress" to S.bool("default true"),
                "format" to S.str("", listOf("pdf", "png", "jpg")), "dpi" to S.int("image dpi", 36),
                "document" to S.str("id"),
                required = listOf("path"))) { s, a ->
            val doc = read(docOf(s, a))
            val out = McpPaths.check(A.str(a, "path")!!, write = true)
            // The layout's page count bounds the range parser. On 6 pages, "1-3,5,3" yields pages
            // 1, 2, 3, 5.
            val nPg = DocLayout.layout(doc).size
            val sel = A.str(a, "pages")?.let { PdfOps.parseRanges(it, nPg).flatten().distinct() }
            val ext = out.extension.lowercase()
            // An explicit format wins, then a png/jpg/jpeg extension, then pdf.
            val fmt = A.str(a, "format") ?: ext.takeIf { it == "png" || it == "jpg" || it == "jpeg" } ?: "pdf"
            if (fmt == "jpg" || fmt == "png" || fmt == "jpeg") {
                // A path ending in .jp* forces jpg even when format says png. Otherwise the format
                // argument is used, defaulting to png.
                val f = if (ext.startsWith("jp")) "jpg" else (A.str(a, "format") ?: "png")
                // DPI defaults to 150, and null pages means all pages.
                val files = DocRaster.export(doc, out, f, A.int(a, "dpi") ?: 150, sel)
                return@McpTool McpResult.json(JSONObject().put("files", JSONArray(files.map { it.absolutePath })))
            }
            // Compression is on unless passed as false, while pdf_a and flatten are on only when
            // passed as true.
            val r = PdfExport.export(doc, out, PdfExport.Opts(sel, A.bool(a, "pdf_a") == true,
                A.bool(a, "compress") != false, A.bool(a, "flatten") == true))
            McpResult.json(JSONObject().put("path", r.file.absolutePath).put("pages", r.pages).put("bytes", r.bytes)
                .put("redacted_glyphs", r.redactedGlyphs))
        },

        McpTool("open_pdf", "Open PDF",
            "Import a PDF for editing (pages become backgrounds; form fields listed; text extracted). Then add_text/fill etc., export_pdf keeps original text selectable.",
            S.obj("path" to S.str("absolute path"), required = listOf("path"))) { s, a ->
            val f = McpPaths.check(A.str(a, "path")!!, write = false)
            // The imported document is saved and selected but not opened in the editor, unlike in
            // create_document.
            val doc = PdfImport.open(f)
            DocStore.save(doc)
            current[s.id] = doc.id
            // Extracted text is capped at 4000 characters, and an extraction failure yields ""
            // rather than failing the call.
            val text = runCatching { PdfText.text(f).take(4000) }.getOrDefault("")
            McpResult.json(summary(doc).put("form_fields", JSONObject(doc.formValues)).put("text", text))
        },

        McpTool("merge_pdfs", "Merge PDFs", "Merge PDF files into one (form fields kept).",
            S.obj("paths" to S.arr(S.str(""), "absolute paths in order"), "out" to S.str("absolute output path"),
                required = listOf("paths", "out"))) { _, a ->
            val ps = a.getJSONArray("paths").let { r -> (0 until r.length()).map { McpPaths.check(r.getString(it), false) } }
            // The output path is checked for writing, and all inputs are checked for reading,
            // before the merge starts.
            val out = McpPaths.check(A.str(a, "out")!!, write = true)
            PdfOps.merge(ps, out)
            // The page count is read back from the merged file.
            McpResult.json(JSONObject().put("path", out.absolutePath).put("pages", PdfOps.pageCount(out)))
        },
    )

    /**
     * The page number is 1-based, defaults to the last page and is clamped to the document. On 3
     * pages, page 0 maps to index 0 and page 99 to index 2.
     */
    internal fun pageIndex(d: DocProject, a: JSONObject): Int = ((A.int(a, "page") ?: d.pages.size) - 1).coerceIn(0, d.pages.size - 1)

    /** Selected document of a session. */
    internal fun selected(s: McpSession): String? = current[s.id]
}

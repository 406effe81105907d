/*
 * Exposes PDF editing, conversion, security and signing as MCP tools, each built in tools() as a
 * handler that reads its JSON arguments and returns a JSON result. A handler works in one of two
 * modes. In file mode a "path" argument names an input PDF, and the result is written to "out". In
 * document mode the target id comes from docOf: read takes a snapshot of the document and edit
 * changes it on the UI thread, inside the open editor or through DocStore. docTool joins both
 * modes for operations on a PDDocument. Conversions that need a file export the document to a
 * cache file first and delete that file in a finally block.
 */
package com.dorviren.jointo

import java.io.File
import java.io.IOException
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.json.JSONArray
import org.json.JSONObject

/**
 * PDF tools for MCP: pages (organize/delete/extract/split), annotations,
 * find/replace, watermark/header-footer/Bates/background/crop, page size,
 * compression, passwords, permissions, info/properties, flatten,
 * image/text/DOCX conversion, compare and digital signing. Each works on the
 * selected document or on a PDF file given by path.
 */
object McpPdf {

    /**
     * Thirty tool names; each matches one McpTool name registered in tools(), so adding a tool
     * means updating this set and possibly DESTRUCTIVE.
     */
    val TOOLS = setOf(
        "pdf_organize_pages", "pdf_delete_pages", "pdf_extract_pages", "pdf_split", "pdf_annotate", "pdf_list_annotations", "pdf_delete_annotation", "pdf_find", "pdf_replace_text", "pdf_watermark", "pdf_header_footer", "pdf_bates", "pdf_background", "pdf_crop", "pdf_page_size", "pdf_compress",
        "pdf_encrypt", "pdf_decrypt", "pdf_security_info", "pdf_get_properties", "pdf_set_properties", "pdf_flatten", "pdf_to_images", "pdf_images_to_pdf", "pdf_to_text", "pdf_to_docx", "pdf_compare", "pdf_create_digital_id", "pdf_sign", "pdf_verify_signatures",
    )
    /** Tools that change a document or write files. */
    val DESTRUCTIVE = TOOLS - setOf("pdf_organize_pages", "pdf_annotate", "pdf_list_annotations", "pdf_find", "pdf_security_info", "pdf_get_properties", "pdf_compare", "pdf_verify_signatures")

    // --- shared target/argument helpers --------------------------------------

    private val pathArgs = arrayOf(
        "path" to S.str("file mode: absolute input PDF (omit to edit the selected document)"),
        "out" to S.str("file mode: absolute output path"),
        "password" to S.str("file mode: open password if encrypted"),
        "document" to S.str("document id (default selected)"),
    )

    /**
     * Resolution order: an explicit "document" argument, then the session's selection, then the id
     * of whatever the editor has open, read on the UI thread; if all three are null the call fails
     * with a hint.
     */
    private fun docOf(s: McpSession, a: JSONObject): String =
        A.str(a, "document") ?: McpDoc.selected(s)
            ?: OpsHub.onUi { DocNav.editor?.doc?.id }
            ?: throw OpsError("no document selected: call create_document or open_pdf first (or pass path for file mode)")

    /** Apply [block] to a document and keep the edit: the open editor (as one
     *  change) or the saved project store. */
    private fun <T> edit(id: String, block: (DocProject) -> T): T =
        OpsHub.onUi {
            // An editor is only used when it shows this exact id; any other document goes through
            // the store even while some editor is open.
            val ed = DocNav.editor?.takeIf { it.doc.id == id }
            if (ed != null) {
                // The block's result is captured in a var because it runs inside ed.change; this
                // relies on change invoking the block before returning, otherwise r would still be
                // null here.
                var r: T? = null
                ed.change {
                    r = block(ed.doc)
                }
                // The unchecked cast lets T be nullable, so a block that returns null passes
                // through unchanged.
                @Suppress("UNCHECKED_CAST") r as T
            } else {
                // Store path: if block throws, save is skipped and the stored project stays as it
                // was.
                val d = DocStore.load(id) ?: throw OpsError("document '$id' not found")
                // Saving happens after the block so the mutation made by block is what gets
                // persisted.
                block(d).also { DocStore.save(d) }
            }
        }

    /**
     * Readers get a copy() of the editor's document, not the live object, so it isn't changed
     * outside ed.change; when no matching editor exists the store copy is loaded, and a null from
     * both ends in an error.
     */
    private fun read(id: String): DocProject =
        OpsHub.onUi {
            DocNav.editor?.takeIf { it.doc.id == id }?.doc?.copy()
                ?: DocStore.load(id)
        } ?: throw OpsError("document '$id' not found")

    /**
     * Returns null when the argument is absent, which is how every tool decides between file mode
     * and document mode; the false flag marks an input path for McpPaths.check.
     */
    private fun inFile(a: JSONObject, k: String = "path"): File? =
        A.str(a, k)?.let { McpPaths.check(it, false) }
    /**
     * Output paths are checked with true and are mandatory here; a missing key fails with the key
     * name in the message.
     */
    private fun outFile(a: JSONObject, k: String = "out"): File =
        McpPaths.check(A.str(a, k) ?: throw OpsError("'$k' (absolute output path) is required"), true)

    /**
     * A missing "pages" argument is passed on as null to PdfTools.pageSet together with the page
     * count used as the upper bound.
     */
    private fun pagesOf(a: JSONObject, count: Int) = PdfTools.pageSet(A.str(a, "pages"), count)
    /**
     * Yields 0-based page indices with duplicates removed; for example "1-3,2" on a 5-page
     * document parses to ranges covering 0..2 and 1, which flatten and distinct turn into [0, 1,
     * 2].
     */
    private fun docPages(a: JSONObject, d: DocProject, key: String = "pages") =
        (A.str(a, key) ?: throw OpsError("'$key' is required, e.g. \"2\" or \"1-3,5\""))
            .let { PdfOps.parseRanges(it, d.pages.size) }.flatten().distinct()

    /** Run [op] on the PDF file given by path (written to out) or on the selected
     *  document's prepared PDF, which is then attached back to the document. */
    private fun docTool(
        s: McpSession, a: JSONObject, shift: ((DocProject) -> Map<Int, FloatArray>)? = null,
        op: (PDDocument) -> Any?,
    ): JSONObject {
        // File mode returns early: op runs on the file loaded with the optional password, and the
        // reported page count is read back from the written output.
        inFile(a)?.let { src ->
            val out = outFile(a); val r = PdfTools.onFile(src, out, A.str(a, "password")) { op(it) }
            return JSONObject().put("path", out.absolutePath).put("pages", PdfOps.pageCount(out))
                .put("result", r?.toString() ?: JSONObject.NULL)
        }
        // Document mode: the PDF is prepared from a snapshot, op runs on it, and the outcome is
        // attached back to the live document in one edit.
        val id = docOf(s, a)
        val base = read(id)
        var result: Any? = null
        // result is captured from inside the prepare callback, so it holds whatever op returned
        // for the prepared PDF.
        val f = PdfTools.prepare(base) { result = op(it) }
        // The shift map is computed from the same snapshot as the PDF, before attach; only
        // pdf_crop supplies one, other tools attach with an empty map.
        val sh = shift?.invoke(base) ?: emptyMap()
        edit(id) { PdfTools.attach(it, f, sh) }
        // Page count is read after the edit so it reflects the attached PDF, not the snapshot.
        return JSONObject().put("document", id).put("pages", read(id).pages.size)
            .put("result", result?.toString() ?: JSONObject.NULL).put("undoable", true)
    }

    /**
     * Tool-specific properties come first and the shared path/out/password/document arguments are
     * appended, so every docTool-based tool accepts file mode.
     */
    private fun schema(vararg p: Pair<String, JSONObject>, req: List<String> = emptyList()) =
        S.obj(*(p.toList() + pathArgs.toList()).toTypedArray(), required = req)

    /**
     * Reports two lists: annotations held as DocAnnot elements of the project (with ids, so they
     * can be deleted) and annotations already present in the source PDF.
     */
    private fun annJson(d: DocProject): JSONObject {
        val mine = JSONArray().apply {
            d.pages.forEachIndexed { i, p -> p.elements.filterIsInstance<DocAnnot>().forEach {
                // Pages are reported 1-based and boxes rounded to 0.1 mm, for example 12.345
                // becomes Math.round(123.45) / 10.0 = 12.3.
                put(JSONObject().put("id", it.id).put("page", i + 1).put("kind", it.kind.key).put("color", hexColor(it.color))
                    .put("contents", it.contents).put("text", it.text).put("author", it.author).put("box_mm", JSONArray(listOf(it.x, it.y, it.w, it.h).map { v -> Math.round(v * 10) / 10.0 })))
            } }
        }
        // Annotations already inside the PDF carry no id, so pdf_delete_annotation cannot target
        // them.
        val existing = JSONArray(PdfAnnots.existing(d).map { JSONObject().put("page", it.page + 1).put("subtype", it.subtype).put("contents", it.contents).put("author", it.author).put("date", it.date).put("box_mm", JSONArray(it.rect.map { v -> Math.round(v * 10) / 10.0 })) })
        return JSONObject().put("jointo", mine).put("existing_in_pdf", existing)
    }

    /**
     * Builds the tool list on each call; every handler receives the session and the argument
     * object.
     */
    fun tools(): List<McpTool> = buildList {
        // ---- pages ----
        add(McpTool("pdf_organize_pages", "Organize pages", "Selected document's pages (1-based ranges): action rotate (deg 90/180/270 clockwise), duplicate, move (to = 1-based insert position), reorder (order = full new order), insert_blank (at, count, width_mm/height_mm), insert_file (PDF pages or an image as a page; path, at). One undo step.", S.obj(
            "action" to S.str("", listOf("rotate", "duplicate", "move", "reorder", "insert_blank", "insert_file")), "pages" to S.str("e.g. \"1-3,5\""),
            "deg" to S.int("rotate: 90, 180, 270"), "to" to S.int("move: insert before this 1-based page (pages+1 = end)", 1),
            "order" to S.arr(S.int(""), "reorder: 1-based page numbers in new order"),
            "at" to S.int("insert: 1-based position (default end)", 1), "count" to S.int("insert_blank: pages", 1),
            "width_mm" to S.num(""), "height_mm" to S.num(""), "file" to S.str("insert_file: absolute PDF or image path"),
            "document" to S.str("id"),
            required = listOf("action"),
        )) { s, a ->
            val id = docOf(s, a)
            // Insert position is computed once for both insert actions: omitted on a 5-page
            // document gives 6 - 1 = 5 (append), and at = 0 or less clamps to 0, the front.
            val r = edit(id) { d ->
                val at = (A.int(a, "at") ?: (d.pages.size + 1)).minus(1).coerceIn(0, d.pages.size)
                // Each branch yields 0-based page indices, which the reply turns into 1-based
                // "affected" pages.
                when (A.str(a, "action")) {
                    "rotate" -> docPages(a, d).also { PdfPages.rotate(d, it, A.int(a, "deg") ?: 90) }
                    "duplicate" -> PdfPages.duplicate(d, docPages(a, d))
                    "move" -> { val p = docPages(a, d); val to = (A.int(a, "to") ?: 1).minus(1).coerceIn(0, d.pages.size); PdfPages.move(d, p, to) }
                    "reorder" -> { val o = a.optJSONArray("order") ?: throw OpsError("order required"); PdfPages.reorder(d, (0 until o.length()).map { o.getInt(it) - 1 }); d.pages.indices.toList() }
                    "insert_blank" -> PdfPages.insertBlank(d, at, A.num(a, "width_mm") ?: 0f, A.num(a, "height_mm") ?: 0f, A.int(a, "count") ?: 1)
                    "insert_file" -> PdfPages.insertFile(d, McpPaths.check(A.str(a, "file") ?: throw OpsError("file required"), false), at)
                    else -> throw OpsError("unknown action")
                }
            }
            // The page count is re-read after the edit so it includes inserted or duplicated
            // pages.
            McpResult.json(JSONObject().put("ok", true).put("pages", read(id).pages.size).put("affected", JSONArray(r.map { it + 1 })))
        })

        add(McpTool("pdf_delete_pages", "Delete pages", "Delete pages (1-based ranges) of the selected document; at least one page stays. Undoable in the editor.", S.obj("pages" to S.str("e.g. \"2,4-5\""), "document" to S.str("id"), required = listOf("pages"))) { s, a ->
            val id = docOf(s, a)
            // PdfPages.delete reports false when the deletion would leave no page, and that is
            // turned into an error.
            if (!edit(id) { PdfPages.delete(it, docPages(a, it)) }) throw OpsError("cannot delete every page")
            McpResult.json(JSONObject().put("ok", true).put("pages", read(id).pages.size))
        })

        // Works on a read snapshot, so the document itself is not changed; only the new file is
        // written.
        add(McpTool("pdf_extract_pages", "Extract pages", "Write selected pages of the selected document (with edits and annotations) to a new PDF.", S.obj("pages" to S.str("1-based ranges"), "out" to S.str("absolute output path"), "document" to S.str("id"), required = listOf("pages", "out"))) { s, a ->
            val d = read(docOf(s, a))
            // Page indices are resolved against the snapshot before extraction.
            val f = PdfPages.extract(d, docPages(a, d), outFile(a))
            McpResult.json(JSONObject().put("path", f.absolutePath).put("pages", PdfOps.pageCount(f)))
        })

        // out_dir is required and checked as an output path; "ranges" takes precedence over
        // "every" in file mode.
        add(McpTool("pdf_split", "Split document", "Split the selected document (or a PDF file via path) into files: every N pages or ranges \"1-3,4-6\".", S.obj(
            "every" to S.int("pages per file (default 1)", 1), "ranges" to S.str("alternative to every"),
            "out_dir" to S.str("absolute folder"), "path" to S.str("file mode: input PDF"), "document" to S.str("id"),
            required = listOf("out_dir"),
        )) { s, a ->
            val dir = McpPaths.check(A.str(a, "out_dir")!!, true)
            // File mode splits the input file directly: with 7 pages and every = 3, chunking gives
            // 0..2, 3..5 and 6..6; every below 1 is raised to 1.
            val files = inFile(a)?.let { src ->
                val n = PdfOps.pageCount(src)
                val ranges = A.str(a, "ranges")?.let { PdfOps.parseRanges(it, n) }
                    ?: (0 until n).chunked((A.int(a, "every") ?: 1).coerceAtLeast(1)).map { it.first()..it.last() }
                PdfOps.split(src, ranges, dir)
            } ?: run {
                // Document mode passes "every" and the raw "ranges" string on to PdfPages.split
                // instead of parsing them here.
                val d = read(docOf(s, a))
                // The base file name is the document name with the characters \ / : * ? " < > |
                // replaced by underscores, or "belge" when the name is blank.
                PdfPages.split(d, dir, (d.name.ifBlank { "belge" }).replace(Regex("[\\\\/:*?\"<>|]"), "_"),
                    A.int(a, "every") ?: 1, A.str(a, "ranges"))
            }
            // Each written file's page count is read back for the reply.
            McpResult.json(JSONObject().put("files", JSONArray(files.map { JSONObject().put("path", it.absolutePath).put("pages", PdfOps.pageCount(it)) })))
        })

        // ---- annotations ----

        add(McpTool("pdf_annotate", "Add annotation", "Real PDF annotation on a page of the selected document (mm, top-left origin). " +
            "kind highlight|underline|strike: give match (text to mark, Turkish-aware case-insensitive; occurrence n, default all on the page) or rects [[x,y,w,h]]. " +
            "note (x,y + contents), rect/ellipse (x,y,w,h, fill), line/arrow (x1,y1,x2,y2), ink (strokes [[x,y,x,y…]]), " +
            "textbox/callout (x,y,w,h,text; callout anchor [x,y]), stamp (stamp approved|rejected|draft|confidential|paid|custom, text, date). " +
            "contents = popup comment; author optional.",
            S.obj(
                "kind" to S.str("", AnnotKind.entries.map { it.key }),
                "page" to S.int("1-based", 1),
                "match" to S.str("text to mark"), "occurrence" to S.int("1-based; omit for all", 1),
                "rects" to S.arr(JSONObject().put("type", "array"), "[[x,y,w,h]] mm"),
                "x" to S.num("mm"), "y" to S.num("mm"), "w" to S.num("mm"), "h" to S.num("mm"),
                "x1" to S.num(""), "y1" to S.num(""), "x2" to S.num(""), "y2" to S.num(""),
                "strokes" to S.arr(JSONObject().put("type", "array"), "ink strokes in mm"),
                "anchor" to S.arr(S.num(""), "callout tip [x,y] mm"),
                "text" to S.str("textbox / custom stamp text"), "contents" to S.str("comment"),
                "author" to S.str(""), "color" to S.color("#RRGGBB"),
                "fill" to S.color("#RRGGBB"), "width" to S.num("line width pt"),
                "font_size" to S.num("pt"), "stamp" to S.str("", StampKind.entries.map { it.key }),
                "date" to S.bool("stamp date line (default true)"), "document" to S.str("id"),
                required = listOf("kind"),
            ),
        ) { s, a ->
            // Array of number arrays (rects / ink strokes) → float arrays
            fun nums(arr: JSONArray?): List<FloatArray> =
                arr?.let { x -> (0 until x.length()).map { i -> val r = x.getJSONArray(i); FloatArray(r.length()) { r.getDouble(it).toFloat() } } } ?: emptyList()
            // Fails with the kind's key in the message when a coordinate that this kind needs is
            // missing.
            fun need(kind: AnnotKind, k: String): Float = A.num(a, k) ?: throw OpsError("'$k' required for ${kind.key}")

            val id = docOf(s, a)
            // An unknown or missing kind fails and lists every valid key.
            val kind = AnnotKind.byKey(A.str(a, "kind")) ?: throw OpsError("unknown kind (valid: " + AnnotKind.entries.joinToString(", ") { it.key } + ")")
            val col = A.color(a, "color")
            // Annotations are built against this snapshot, while the actual insertion happens
            // later in a separate edit.
            val d0 = read(id)
            // The page is clamped instead of rejected: page 0 gives index 0, and page 99 on a
            // 3-page document gives index 2.
            val pi = ((A.int(a, "page") ?: 1) - 1).coerceIn(0, d0.pages.size - 1)
            val made = when {
                kind.markup -> {
                    // Explicit rects win over "match"; when rects are given no text search is
                    // done.
                    val rects = nums(a.optJSONArray("rects"))
                    if (rects.isNotEmpty()) listOf(PdfAnnotMake.markup(kind, rects, col, A.str(a, "contents") ?: ""))
                    else {
                        // Only hits on the chosen page with no element attached are kept, so
                        // matches inside the project's own text elements are not marked.
                        val hits = PdfFind.search(d0, A.str(a, "match") ?: throw OpsError("give match (text) or rects"))
                            .filter { it.page == pi && it.element == null }
                        // occurrence counts within the hits of that page only: 2 picks the second
                        // hit, and a number past the end yields an empty list and the error below;
                        // omitted, every hit on the page is marked.
                        val pick = A.int(a, "occurrence")?.let { listOfNotNull(hits.getOrNull(it - 1)) } ?: hits
                        if (pick.isEmpty()) throw OpsError("'${A.str(a, "match")}' not found on page ${pi + 1} (pdf_find lists matches)")
                        // One markup annotation per hit, each covering that hit's rectangles.
                        pick.map { PdfAnnotMake.markup(kind, it.rects, col, A.str(a, "contents") ?: "") }
                    }
                }
                // Note contents are given to the factory here, which is why the later loop doesn't
                // set contents for notes.
                kind == AnnotKind.NOTE -> listOf(PdfAnnotMake.note(need(kind, "x"), need(kind, "y"), A.str(a, "contents") ?: "", col))
                // Shapes need all of x, y, w, h; the border width defaults to 1.5 and fill stays
                // null when not given.
                kind == AnnotKind.RECT || kind == AnnotKind.ELLIPSE ->
                    listOf(PdfAnnotMake.shape(kind, need(kind, "x"), need(kind, "y"), need(kind, "w"), need(kind, "h"), col,
                        A.color(a, "fill"), A.num(a, "width") ?: 1.5f))
                // Lines and arrows use the two end points x1,y1 and x2,y2.
                kind == AnnotKind.LINE || kind == AnnotKind.ARROW ->
                    listOf(PdfAnnotMake.line(kind, need(kind, "x1"), need(kind, "y1"), need(kind, "x2"), need(kind, "y2"), col, A.num(a, "width") ?: 1.5f))
                // Missing strokes give an empty list here rather than an error.
                kind == AnnotKind.INK ->
                    listOf(PdfAnnotMake.ink(nums(a.optJSONArray("strokes")), col, A.num(a, "width") ?: 1.6f))
                kind == AnnotKind.TEXTBOX || kind == AnnotKind.CALLOUT -> {
                    // Only the first two numbers of anchor are read; a textbox may omit it, a
                    // callout may not.
                    val anc = a.optJSONArray("anchor")?.let { floatArrayOf(it.getDouble(0).toFloat(), it.getDouble(1).toFloat()) }
                    if (kind == AnnotKind.CALLOUT && anc == null) throw OpsError("callout needs anchor [x,y]")
                    // Textboxes default to 60 x 14 mm with 12 pt text.
                    listOf(PdfAnnotMake.textbox(need(kind, "x"), need(kind, "y"), A.num(a, "w") ?: 60f, A.num(a, "h") ?: 14f,
                        A.str(a, "text") ?: "", anc, col, A.num(a, "font_size") ?: 12f))
                }
                else -> { // stamp
                    // Any other kind is handled as a stamp; the stamp key may be absent and is
                    // passed to StampKind.byKey as is.
                    val st = StampKind.byKey(A.str(a, "stamp"))
                    listOf(DocAnnot.stamp(st, d0.lang, A.str(a, "text") ?: "", A.bool(a, "date") ?: true).apply {
                        // Default stamp position is 15 mm in from the right edge and 15 mm from
                        // the top: on a 210 mm wide page a 50 mm wide stamp lands at x = 145.
                        x = A.num(a, "x") ?: (d0.pages[pi].wMm - w - 15f); y = A.num(a, "y") ?: 15f
                        if (col != null) color = col
                    })
                }
            }
            // author is applied to every annotation created; contents only to kinds whose factory
            // didn't already receive it.
            for (ann in made) {
                A.str(a, "author")?.let { ann.author = it }
                if (!kind.markup && kind != AnnotKind.NOTE) A.str(a, "contents")?.let { ann.contents = it }
            }
            // The page index was chosen from the snapshot, so it assumes the page count hasn't
            // changed between read and edit.
            edit(id) { d -> d.pages[pi].elements.addAll(made) }
            McpResult.json(JSONObject().put("ok", true).put("ids", JSONArray(made.map { it.id })).put("page", pi + 1))
        })

        add(McpTool("pdf_list_annotations", "List annotations", "Annotations of the selected document: Jointo ones (editable, ids) and those already inside the imported PDF (kept on export).", S.obj("document" to S.str("id")), true) { s, a ->
            McpResult.json(annJson(read(docOf(s, a))))
        })

        add(McpTool("pdf_delete_annotation", "Delete annotation", "Remove a Jointo annotation by id (pdf_list_annotations).", S.obj("id" to S.str("annotation id"), "document" to S.str("id"), required = listOf("id"))) { s, a ->
            val ref = A.str(a, "id")!!
            // any stops at the first page whose removeIf removed something; only DocAnnot elements
            // with that id are removed, so elements of other types sharing the id stay.
            val ok = edit(docOf(s, a)) { d -> d.pages.any { it.elements.removeIf { e -> e.id == ref && e is DocAnnot } } }
            // False from the edit means no page held the id.
            if (!ok) throw OpsError("annotation '$ref' not found"); McpResult.json(JSONObject().put("ok", true))
        })

        // ---- text ----
        add(McpTool("pdf_find", "Find text", "Search the selected document (PDF text layer + Jointo text boxes); Turkish-aware case-insensitive (I/ı, İ/i). Returns pages and boxes in mm.", S.obj("query" to S.str(""), "limit" to S.int("max hits (default 200)", 1), "document" to S.str("id"), required = listOf("query")), true) { s, a ->
            val hits = PdfFind.search(read(docOf(s, a)), A.str(a, "query")!!)
            // count is the total number of hits, while the hits array is cut to limit (200 by
            // default).
            McpResult.json(JSONObject().put("count", hits.size).put("hits", JSONArray(hits.take(A.int(a, "limit") ?: 200).map { it.toJson() })))
        })

        add(McpTool("pdf_replace_text", "Replace text", "Replace matches in the selected document: original PDF glyphs are truly removed (white redaction) and new text placed at the same spot; Jointo text boxes are edited in place. all=false replaces only occurrence n.", S.obj("query" to S.str(""), "with" to S.str("replacement"), "all" to S.bool("default true"), "occurrence" to S.int("1-based (when all=false)", 1), "document" to S.str("id"), required = listOf("query", "with"))) { s, a ->
            val id = docOf(s, a); val q = A.str(a, "query")!!; val w = a.optString("with")
            // Searching and replacing run inside one edit, so the hits are located on the live
            // document that gets changed.
            val n = edit(id) { d ->
                if (A.bool(a, "all") == false) {
                    // occurrence is 1-based over the whole document's hit list; a number past the
                    // end is an error, and exactly 1 is reported.
                    val h = PdfFind.search(d, q).let { it.getOrNull((A.int(a, "occurrence") ?: 1) - 1) } ?: throw OpsError("occurrence not found")
                    PdfFind.replace(d, h, w); 1
                } else PdfFind.replaceAll(d, q, w)
            }
            McpResult.json(JSONObject().put("replaced", n))
        })

        // ---- decoration ----
        add(McpTool("pdf_watermark", "Watermark", "Text or image watermark on pages (selected document's PDF background, or a file via path/out). Turkish text OK.", schema(
            "text" to S.str("watermark text (\\n for lines)"), "image" to S.str("absolute image path instead of text"),
            "opacity" to S.num("0..1 (default 0.25)"), "rotation" to S.num("degrees CCW (default 45)"),
            "size" to S.num("font pt (default 64)"), "color" to S.color("#RRGGBB"),
            "pages" to S.str("1-based ranges (default all)"), "behind" to S.bool("behind page content"),
            "scale" to S.num("image width / page width (default 0.5)"),
        )) { s, a ->
            val img = A.str(a, "image")?.let { McpPaths.check(it, false) }
            // Requires at least one of text or image; when both are given the image is passed
            // along with the text.
            if (img == null && A.str(a, "text") == null) throw OpsError("text or image required")
            // A literal backslash-n in the text becomes a real line break; opacity 0.25, rotation
            // 45, 64 pt and a fixed ARGB colour are the defaults, and pages are resolved against
            // the PDDocument's own page count.
            McpResult.json(docTool(s, a) { d -> PdfTools.watermark(d, PdfTools.Watermark(
                (A.str(a, "text") ?: "").replace("\\n", "\n"), img,
                A.num(a, "opacity") ?: 0.25f, A.num(a, "rotation") ?: 45f,
                A.num(a, "size") ?: 64f, A.color(a, "color") ?: 0xFFD32F2F.toInt(),
                pagesOf(a, d.numberOfPages), A.bool(a, "behind") == true,
                A.num(a, "scale") ?: 0.5f)) })
        })

        // Placeholders such as {page} are passed through unexpanded to PdfTools.HeaderFooter;
        // absent slots become empty strings via optString.
        add(McpTool("pdf_header_footer", "Header / footer", "Header and footer texts (left/center/right) with {page} {pages} {date} {title}; e.g. footer_center \"Sayfa {page} / {pages}\".", schema(
            "header_left" to S.str(""), "header_center" to S.str(""), "header_right" to S.str(""),
            "footer_left" to S.str(""), "footer_center" to S.str(""), "footer_right" to S.str(""),
            "size" to S.num("pt (default 9)"), "color" to S.color(""),
            "margin_mm" to S.num("default 10"), "start" to S.int("first page number (default 1)"),
            "pages" to S.str("ranges"),
        )) { s, a ->
            McpResult.json(docTool(s, a) { d -> PdfTools.headerFooter(d, PdfTools.HeaderFooter(
                a.optString("header_left"), a.optString("header_center"), a.optString("header_right"),
                a.optString("footer_left"), a.optString("footer_center"), a.optString("footer_right"),
                A.num(a, "size") ?: 9f, A.color(a, "color") ?: 0xFF333333.toInt(),
                A.num(a, "margin_mm") ?: 10f, A.int(a, "start") ?: 1,
                pagesOf(a, d.numberOfPages), A.str(a, "title") ?: "")) })
        })

        // The op returns a "first..last" string built from the pair PdfTools.bates returns, which
        // docTool puts into "result".
        add(McpTool("pdf_bates", "Bates numbering", "Bates numbers (prefix + zero-padded number + suffix) on every page; returns first..last.", schema(
            "prefix" to S.str(""), "start" to S.int("default 1"), "digits" to S.int("default 6"),
            "suffix" to S.str(""), "position" to S.str("", listOf("bottom-right", "bottom-center", "bottom-left", "top-right", "top-center", "top-left")),
            "size" to S.num("pt"), "pages" to S.str("ranges"),
        )) { s, a ->
            McpResult.json(docTool(s, a) { d -> val r = PdfTools.bates(d, PdfTools.Bates(a.optString("prefix"), A.int(a, "start") ?: 1,
                A.int(a, "digits") ?: 6, a.optString("suffix"), A.str(a, "position") ?: "bottom-right",
                A.num(a, "size") ?: 9f, pages = pagesOf(a, d.numberOfPages)))
                "${r.first}..${r.second}" })
        })

        // color is required by the schema, so the non-null assertion relies on that check having
        // passed.
        add(McpTool("pdf_background", "Page background", "Fill the page background with a colour (behind content).", schema(
            "color" to S.color("#RRGGBB"), "pages" to S.str("ranges"),
            req = listOf("color"),
        )) { s, a ->
            McpResult.json(docTool(s, a) { d -> PdfTools.background(d, A.color(a, "color")!!, pagesOf(a, d.numberOfPages)) })
        })

        // Only left and top are needed to shift the project's elements; right and bottom affect
        // the PDF alone.
        add(McpTool("pdf_crop", "Crop pages", "Crop margins (mm) from the visible page edges; Jointo elements are shifted to stay in place.", schema(
            "left" to S.num("mm"), "top" to S.num("mm"), "right" to S.num("mm"), "bottom" to S.num("mm"),
            "pages" to S.str("ranges"),
        )) { s, a ->
            val l = A.num(a, "left") ?: 0f; val top = A.num(a, "top") ?: 0f
            // The shift uses the project's page count while the crop uses the PDDocument's, so
            // both resolve the same "pages" string separately.
            McpResult.json(docTool(s, a, shift = { d -> PdfTools.cropShift(d, l, top, pagesOf(a, d.pages.size)) }) { d ->
                PdfTools.crop(d, l, top, A.num(a, "right") ?: 0f, A.num(a, "bottom") ?: 0f, pagesOf(a, d.numberOfPages)) })
        })

        // CUSTOM, SLIDE and CARD are left out of the selectable sizes; explicit dimensions
        // override the named size.
        add(McpTool("pdf_page_size", "Change page size", "Scale pages to a new size (a4, a5, a3, letter, legal or width_mm/height_mm); content fitted and centred, orientation kept.", schema(
            "size" to S.str("", DocPageSize.entries.filter { it != DocPageSize.CUSTOM && it != DocPageSize.SLIDE && it != DocPageSize.CARD }.map { it.key }),
            "width_mm" to S.num(""), "height_mm" to S.num(""), "pages" to S.str("ranges"),
        )) { s, a ->
            val ps = DocPageSize.byKey(A.str(a, "size"))
            // width_mm wins over the named size; with neither, the call fails here.
            val w = A.num(a, "width_mm") ?: ps?.wMm ?: throw OpsError("size or width_mm/height_mm required")
            // Giving width_mm without a size and without height_mm fails here, since there is no
            // height to fall back on.
            val h = A.num(a, "height_mm") ?: ps?.hMm ?: throw OpsError("height_mm required")
            McpResult.json(docTool(s, a) { d -> PdfTools.pageSize(d, w, h, pagesOf(a, d.numberOfPages)) })
        })

        // Both input modes write to "out"; document mode first exports the document to a temporary
        // PDF.
        add(McpTool("pdf_compress", "Compress PDF", "Downsample images to dpi (JPEG quality), drop unused objects; reports bytes before/after. path = input file, or the selected document is exported first.", S.obj(
            "dpi" to S.int("target image DPI (default 150)", 36), "quality" to S.num("JPEG 0.3..0.95 (default 0.72)"),
            "out" to S.str("absolute output path"), "path" to S.str("input PDF"),
            "password" to S.str(""), "document" to S.str("id"),
            required = listOf("out"),
        )) { s, a ->
            val out = outFile(a)
            // The temporary export name includes System.nanoTime() so concurrent calls don't share
            // a file.
            val src = inFile(a) ?: PdfTools.export(read(docOf(s, a)), File(AppDirs.cache, "mcp-compress-${System.nanoTime()}.pdf"))
            // The finally block removes the temporary export even when compression throws; a
            // user-supplied input file is never deleted.
            val r = try {
                PdfTools.compressFile(src, out, A.int(a, "dpi") ?: 150, A.num(a, "quality") ?: 0.72f, A.str(a, "password"))
            } finally {
                if (inFile(a) == null) src.delete()
            }
            // Sizes and image counts come from the result of compressFile.
            McpResult.json(JSONObject().put("path", out.absolutePath).put("bytes_before", r.before).put("bytes_after", r.after)
                .put("saved_percent", r.percent).put("images", r.images).put("downsampled", r.downsampled))
        })

        // ---- security ----
        add(McpTool("pdf_encrypt", "Password protect", "AES-256 encryption: open password (user_password) and/or permissions protected by owner_password (print, copy, modify, annotate, fill_forms, assemble). Passwords are used only for this call.", S.obj(
            "user_password" to S.str("needed to open"), "owner_password" to S.str("needed to change permissions"),
            "print" to S.bool(""), "copy" to S.bool(""), "modify" to S.bool(""),
            "annotate" to S.bool(""), "fill_forms" to S.bool(""), "assemble" to S.bool(""),
            "out" to S.str("absolute output path"), "path" to S.str("input PDF (default: selected document)"),
            "password" to S.str("input's own password"), "document" to S.str("id"),
            required = listOf("out"),
        )) { s, a ->
            val out = outFile(a)
            // Same temporary-export pattern as compression; the input's own "password" is separate
            // from the new passwords.
            val src = inFile(a) ?: PdfTools.export(read(docOf(s, a)), File(AppDirs.cache, "mcp-enc-${System.nanoTime()}.pdf"))
            // Permissions are granted unless explicitly false
            fun perm(k: String) = A.bool(a, k) != false
            try {
                // Missing new passwords become empty strings through optString.
                PdfSecurity.encryptFile(src, out, a.optString("user_password"), a.optString("owner_password"), PdfSecurity.Perms(
                    perm("print"), perm("copy"), perm("modify"), perm("annotate"), perm("fill_forms"), perm("assemble")),
                    A.str(a, "password"))
            } finally { if (inFile(a) == null) src.delete() }
            // The output is reopened to report its state, using the user password when one was
            // set; an empty one is passed as null.
            val inf = PdfSecurity.info(out, a.optString("user_password").ifEmpty { null })
            // key_bits echoes the key length reported for the encrypted output.
            McpResult.json(JSONObject().put("path", out.absolutePath).put("encrypted", inf.encrypted).put("needs_password", inf.needsPassword).put("key_bits", inf.keyLength))
        })

        // All three arguments are required, which the non-null assertion below relies on.
        add(McpTool("pdf_decrypt", "Remove password", "Remove encryption from a PDF when the password is known.", S.obj(
            "path" to S.str("absolute input PDF"), "password" to S.str(""), "out" to S.str("absolute output path"),
            required = listOf("path", "password", "out"),
        )) { _, a ->
            val out = outFile(a)
            // A wrong password from PDFBox becomes a plain OpsError; other failures propagate
            // unchanged.
            try { PdfSecurity.decryptFile(inFile(a)!!, out, a.optString("password")) }
            catch (e: InvalidPasswordException) { throw OpsError("wrong password") }
            // Reports whether the output is still encrypted, read back from the written file.
            McpResult.json(JSONObject().put("path", out.absolutePath).put("encrypted", PdfSecurity.info(out).encrypted))
        })

        add(McpTool("pdf_security_info", "Security info", "Is a PDF encrypted / does it need a password, key length and permissions.", S.obj(
            "path" to S.str("absolute PDF"), "password" to S.str("optional"),
            required = listOf("path"),
        ), true) { _, a ->
            val i = PdfSecurity.info(inFile(a)!!, A.str(a, "password"))
            // permissions is JSON null when no permission info is available.
            McpResult.json(JSONObject().put("encrypted", i.encrypted).put("needs_password", i.needsPassword).put("key_bits", i.keyLength)
                .put("permissions", i.perms?.toJson() ?: JSONObject.NULL))
        })

        // ---- metadata ----
        add(McpTool("pdf_get_properties", "Document properties", "Title, author, subject, keywords, page count of a PDF file (path) or the selected document.", S.obj(
            "path" to S.str("absolute PDF"), "password" to S.str(""), "document" to S.str("id"),
        ), true) { s, a ->
            val src = inFile(a)
            // File mode reads the metadata straight from the PDF; document mode reports the
            // project's own fields.
            if (src != null) {
                // use closes the loaded PDDocument once the reply is built; an absent password
                // becomes an empty string.
                Loader.loadPDF(src, a.optString("password")).use { doc ->
                    McpResult.json(JSONObject(PdfTools.readProperties(doc) as Map<*, *>))
                }
            } else {
                // In document mode the title is the project's name.
                val d = read(docOf(s, a))
                McpResult.json(JSONObject().put("title", d.name).put("author", d.author).put("subject", d.subject).put("keywords", d.keywords).put("pages", d.pages.size))
            }
        })

        add(McpTool("pdf_set_properties", "Set document properties", "Set title, author, subject, keywords (selected document — written on export — or a file via path/out).", S.obj(
            "title" to S.str(""), "author" to S.str(""), "subject" to S.str(""), "keywords" to S.str(""),
            "path" to S.str("file mode input"), "out" to S.str("file mode output"),
            "password" to S.str(""), "document" to S.str("id"),
        )) { s, a ->
            val src = inFile(a)
            // File mode requires "out" and writes a modified copy; the input file is not changed.
            if (src != null) {
                val out = outFile(a)
                PdfTools.onFile(src, out, A.str(a, "password")) {
                    // Each property argument is passed through even when null.
                    PdfTools.properties(it, A.str(a, "title"), A.str(a, "author"),
                        A.str(a, "subject"), A.str(a, "keywords"))
                }
                McpResult.json(JSONObject().put("path", out.absolutePath))
            } else {
                val id = docOf(s, a)
                // Only the fields actually given are changed; omitted ones keep their value.
                edit(id) { d ->
                    A.str(a, "title")?.let { d.name = it }; A.str(a, "author")?.let { d.author = it }
                    A.str(a, "subject")?.let { d.subject = it }; A.str(a, "keywords")?.let { d.keywords = it }
                }
                // Document mode writes no file; the new values are stored on the project.
                McpResult.json(JSONObject().put("ok", true).put("document", id))
            }
        })

        // ---- conversion ----
        add(McpTool("pdf_flatten", "Flatten", "Burn annotations (and form fields) into page content. path = file, else the selected document is exported flattened.", S.obj(
            "forms" to S.bool("also flatten form fields (default true)"), "annotations" to S.bool("default true"),
            "out" to S.str("absolute output path"), "path" to S.str("input PDF"),
            "password" to S.str(""), "document" to S.str("id"),
            required = listOf("out"),
        )) { s, a ->
            val out = outFile(a)
            // Document mode exports to a temporary PDF which is removed afterwards; the input file
            // in file mode is kept.
            val src = inFile(a) ?: PdfTools.export(read(docOf(s, a)), File(AppDirs.cache, "mcp-flat-${System.nanoTime()}.pdf"))
            val n = try {
                // The returned count is what onFile yields from the block, reported as
                // "flattened".
                PdfTools.onFile(src, out, A.str(a, "password")) {
                    // With annotations=false, only form fields are flattened (unless forms=false)
                    // and 0 is reported.
                    if (A.bool(a, "annotations") != false) PdfAnnots.flatten(it, A.bool(a, "forms") != false)
                    else { if (A.bool(a, "forms") != false) PdfForms.flatten(it); 0 }
                }
            } finally { if (inFile(a) == null) src.delete() }
            // flattened is 0 whenever annotations=false, even when form fields were flattened.
            McpResult.json(JSONObject().put("path", out.absolutePath).put("flattened", n))
        })

        // Output files go into out_dir; the format defaults to png and dpi to 150.
        add(McpTool("pdf_to_images", "PDF to images", "Render pages to PNG or JPEG files at a DPI.", S.obj(
            "format" to S.str("", listOf("png", "jpg")), "dpi" to S.int("default 150", 36),
            "pages" to S.str("ranges"), "out_dir" to S.str("absolute folder"),
            "path" to S.str("input PDF (default: selected document)"),
            "password" to S.str(""), "document" to S.str("id"),
            required = listOf("out_dir"),
        )) { s, a ->
            val dir = McpPaths.check(A.str(a, "out_dir")!!, true)
            // Document mode renders an exported temporary copy, deleted in the finally below.
            val src = inFile(a) ?: PdfTools.export(read(docOf(s, a)), File(AppDirs.cache, "mcp-img-${System.nanoTime()}.pdf"))
            // If the page count can't be read, 9999 is used as the upper bound for resolving
            // "pages".
            val n = runCatching { PdfOps.pageCount(src) }.getOrDefault(9999)
            val files = try {
                // The password is passed to the renderer here, unlike the page count above.
                PdfConvert.toImages(src, dir, A.str(a, "format") ?: "png",
                    A.int(a, "dpi") ?: 150, pagesOf(a, n), A.str(a, "password"),
                    inFile(a)?.nameWithoutExtension ?: "sayfa")
            } finally { if (inFile(a) == null) src.delete() }
            McpResult.json(JSONObject().put("files", JSONArray(files.map { it.absolutePath })))
        })

        add(McpTool("pdf_images_to_pdf", "Images to PDF", "One page per image, in the given order. size a4|letter|fit, margin_mm.", S.obj(
            "images" to S.arr(S.str(""), "absolute image paths in order"), "size" to S.str("", listOf("a4", "letter", "fit")),
            "margin_mm" to S.num("default 10"), "out" to S.str("absolute output PDF"),
            required = listOf("images", "out"),
        )) { _, a ->
            val srcs = a.getJSONArray("images").let { arr -> (0 until arr.length()).map { McpPaths.check(arr.getString(it), false) } }
            // Size defaults to a4 and margin to 10 mm.
            val f = PdfConvert.imagesToPdf(srcs, outFile(a), A.str(a, "size") ?: "a4", A.num(a, "margin_mm") ?: 10f)
            McpResult.json(JSONObject().put("path", f.absolutePath).put("pages", PdfOps.pageCount(f)))
        })

        // Writing a file is optional; without "out" the text is only returned.
        add(McpTool("pdf_to_text", "PDF to text", "Extract plain text (reading order); optionally write a UTF-8 .txt.", S.obj(
            "path" to S.str("input PDF (default: selected document)"), "out" to S.str("optional .txt path"),
            "password" to S.str(""), "max_chars" to S.int("returned text limit (default 20000)", 1),
            "document" to S.str("id"),
        )) { s, a ->
            val out = A.str(a, "out")?.let { McpPaths.check(it, true) }
            // Document mode extracts from a temporary export that is deleted afterwards.
            val src = inFile(a) ?: PdfTools.export(read(docOf(s, a)), File(AppDirs.cache, "mcp-txt-${System.nanoTime()}.pdf"))
            val t = try { PdfConvert.toText(src, out, A.str(a, "password")) } finally { if (inFile(a) == null) src.delete() }
            // chars is the full text length, while the returned text is cut to max_chars (20 000
            // by default); path is added only when a file was written.
            McpResult.json(JSONObject().put("chars", t.length).put("text", t.take(A.int(a, "max_chars") ?: 20_000))
                .also { j -> out?.let { j.put("path", it.absolutePath) } })
        })

        add(McpTool("pdf_to_docx", "PDF to Word", "Basic DOCX: paragraphs with font size / bold / italic / centring and images, page breaks.", S.obj(
            "out" to S.str("absolute .docx path"), "path" to S.str("input PDF (default: selected document)"),
            "password" to S.str(""), "document" to S.str("id"),
            required = listOf("out"),
        )) { s, a ->
            val src = inFile(a) ?: PdfTools.export(read(docOf(s, a)), File(AppDirs.cache, "mcp-docx-${System.nanoTime()}.pdf"))
            // outFile is evaluated inside the try, so a bad "out" still lets finally delete the
            // temporary export.
            val r = try { PdfConvert.toDocx(src, outFile(a), A.str(a, "password")) } finally { if (inFile(a) == null) src.delete() }
            // Counts come from the result of the conversion.
            McpResult.json(JSONObject().put("path", r.file.absolutePath).put("paragraphs", r.paragraphs).put("images", r.images).put("pages", r.pages))
        })

        // ---- compare ----
        add(McpTool("pdf_compare", "Compare PDFs", "Word-level text diff of two PDFs: counts, changed pages and the changed passages.", S.obj(
            "a" to S.str("absolute PDF (old)"), "b" to S.str("absolute PDF (new)"),
            "max_changes" to S.int("default 100", 1),
            required = listOf("a", "b"),
        ), true) { _, a ->
            val r = PdfCompare.compare(McpPaths.check(A.str(a, "a")!!, false), McpPaths.check(A.str(a, "b")!!, false))
            // Deletions from the old file are listed before insertions from the new one, and
            // max_changes applies to the combined list, so many deletions can push out all
            // insertions; pages are reported 1-based.
            val ch = (r.left.filter { it.kind == PdfCompare.Kind.DEL }.map { JSONObject().put("deleted", it.text).put("page_a", it.page + 1) } +
                r.right.filter { it.kind == PdfCompare.Kind.INS }.map { JSONObject().put("inserted", it.text).put("page_b", it.page + 1) })
                .take(A.int(a, "max_changes") ?: 100)
            // Changed page sets are sorted and made 1-based for the reply.
            McpResult.json(JSONObject().put("identical", r.identical).put("deleted_words", r.deleted).put("inserted_words", r.inserted)
                .put("changed_pages_a", JSONArray(r.changedPagesA.sorted().map { it + 1 }))
                .put("changed_pages_b", JSONArray(r.changedPagesB.sorted().map { it + 1 }))
                .put("changes", JSONArray(ch)))
        })

        // ---- signing ----
        add(McpTool("pdf_create_digital_id", "Create digital ID", "New self-signed digital ID (RSA 2048, SHA-256) saved as a password-protected .p12 for pdf_sign.", S.obj(
            "out" to S.str("absolute .p12 path"), "name" to S.str("signer name"),
            "email" to S.str(""), "organization" to S.str(""),
            "id_password" to S.str("protects the .p12"), "years" to S.int("validity (default 5)", 1),
            required = listOf("out", "name", "id_password"),
        )) { _, a ->
            val f = outFile(a)
            // The ID password is turned into a char array; validity defaults to 5 years.
            val id = PdfSign.createId(f, A.str(a, "name")!!, a.optString("email"), a.optString("organization"),
                a.optString("id_password").toCharArray(), A.int(a, "years") ?: 5)
            // path echoes the argument as given, while subject and expiry are read from the
            // created certificate.
            McpResult.json(JSONObject().put("path", A.str(a, "out")).put("subject", id.cert.subjectX500Principal.name)
                .put("valid_until", id.cert.notAfter.toString()))
        })

        add(McpTool("pdf_sign", "Digitally sign", "Cryptographic signature (adbe.pkcs7.detached, SHA-256, incremental save) with a PKCS#12 "
            + ".p12/.pfx; optional visible box (page, x,y,w,h mm) showing signer/date and the user's saved drawn signature. Password is used only for this call.",
            S.obj(
            "id_file" to S.str("absolute .p12/.pfx"), "id_password" to S.str(""),
            "out" to S.str("absolute output PDF"), "path" to S.str("input PDF (default: selected document)"),
            "reason" to S.str(""), "location" to S.str(""),
            "visible" to S.bool("draw a signature box (default true)"),
            "page" to S.int("1-based (default last)", 1),
            "x" to S.num("mm"), "y" to S.num("mm"),
            "w" to S.num("mm (default 70)"), "h" to S.num("mm (default 24)"), "document" to S.str("id"),
            required = listOf("id_file", "id_password", "out"),
        )) { s, a ->
            val id = try {
                // The digital ID is loaded before anything is exported, so a bad ID file or
                // password fails without creating a temporary file.
                PdfSign.load(McpPaths.check(A.str(a, "id_file")!!, false), a.optString("id_password").toCharArray())
            } catch (e: IOException) { throw OpsError("cannot open digital ID (wrong password?)") }
            catch (e: IllegalArgumentException) { throw OpsError("ID passwords must be ASCII (Java PKCS#12 limitation)") }
            // The output path is checked before the temporary export is made.
            val out = outFile(a)
            val src = inFile(a) ?: PdfTools.export(read(docOf(s, a)), File(AppDirs.cache, "mcp-sign-${System.nanoTime()}.pdf"))
            val pages = PdfOps.pageCount(src)
            // The signature box is drawn unless visible is explicitly false.
            val vis = if (A.bool(a, "visible") == false) null else {
                // The page defaults to the last one and is clamped into range, for example page 9
                // of 4 becomes index 3.
                val pi = ((A.int(a, "page") ?: pages) - 1).coerceIn(0, pages - 1)
                // Only the page geometry is read here; PDFBox's loader opens the source without a
                // password.
                val (pwPt, phPt) = Loader.loadPDF(src).use { doc ->
                    val p = doc.getPage(pi)
                    // Rotation is normalised into 0..359, so -90 becomes ((-90 % 360) + 360) % 360
                    // = 270.
                    val r = ((p.rotation % 360) + 360) % 360
                    // For pages turned 90 or 270 degrees width and height are swapped, so defaults
                    // follow the page as it is displayed.
                    if (r == 90 || r == 270) p.cropBox.height to p.cropBox.width else p.cropBox.width to p.cropBox.height
                }
                val w = A.num(a, "w") ?: 70f; val h = A.num(a, "h") ?: 24f
                // default position: page size in mm (pt / 2.8346457) minus box size and margin
                val x = A.num(a, "x") ?: (pwPt / 2.8346457f - w - 15f)
                // On A4 the default y is 297 - 24 - 20 = 253 mm, placing the default box near the
                // bottom with the page's top-left origin.
                val y = A.num(a, "y") ?: (phPt / 2.8346457f - h - 20f)
                // The appearance carries the saved drawn signature strokes and colour.
                PdfSign.Appearance(pi, x, y, w, h, PdfSignInk.strokes(), PdfSignInk.color())
            }
            // The temporary export is removed whether signing succeeds or fails; file-mode inputs
            // are left in place.
            try { PdfSign.sign(src, out, id, PdfSign.Opts(a.optString("reason"), a.optString("location"), appearance = vis)) }
            finally { if (inFile(a) == null) src.delete() }
            // The freshly signed file is verified at once, and the result is returned alongside
            // the signer name.
            val v = PdfSign.verify(out)
            McpResult.json(JSONObject().put("path", out.absolutePath).put("signer", id.name).put("signatures", JSONArray(v.map { it.toJson() })))
        })

        add(McpTool("pdf_verify_signatures", "Verify signatures", "List digital signatures of a PDF: valid (integrity), covers whole document, signer, time, trusted chain.", S.obj(
            "path" to S.str("absolute PDF (default: selected document's first source PDF)"), "document" to S.str("id"),
        ), true) { s, a ->
            val src = inFile(a) ?: read(docOf(s, a)).let { d ->
                d.pages.firstOrNull { it.isPdf }?.let { File(d.sources[it.pdfSrc]) } ?: throw OpsError("no PDF to verify")
            }
            // count equals the number of signatures PdfSign.verify returned.
            val v = PdfSign.verify(src)
            McpResult.json(JSONObject().put("count", v.size).put("signatures", JSONArray(v.map { it.toJson() })))
        })
    }
}

package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import java.io.File

import org.json.JSONObject

object McpDocMore {

    @Volatile
    private var openHeadless = false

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
    ) { s, a ->
        OpsHub.onUi {
            val d = McpDoc.read(McpDoc.docOf(s, a))
            if (docDoc !== d) openInEditorIfPossible(d)
            // Even after the open attempt, the editor must now show this exact instance and
            // docRich must be null, otherwise the call is refused.
            if (docDoc !== d || docRich != null) throw OpsError("open ${d.id} first (open_document)")
            if (if (redo) !d.redo() else !d.undo()) throw OpsError("nothing to " + if (redo) "redo" else "undo")
            // Undo or redo can change the page count, so the current page is clamped back into
            // range.
            switchTo(d, docPg.coerceIn(0, d.pages.size - 1))
        }
        McpResult.json(JSONObject().put("ok", true))
    }

    // Opens the document in the editor unless there is no window; false when it can't be shown.
    private fun openInEditorIfPossible(d: DocProject): Boolean {
        // With openHeadless set, opening is attempted even when there is no display or window.
        if (!openHeadless && (GraphicsEnvironment.isHeadless() || AppWindow.window == null)) return false
        // Reopens only when the editor shows a different document id, so an already open document
        // keeps its state.
        if (DocNav.editor?.doc?.id != d.id) DocNav.open(d)
        return true
    }

    private fun openDocumentResult(s: McpSession, a: JSONObject): McpResult {
        val d = OpsHub.onUi { DocStore.load(A.str(a, "document")!!) } ?: throw OpsError("document '${A.str(a, "document")}' not found (list_documents)")
        select(s, d)
        return McpResult.json(
            JSONObject().put("id", d.id).put("name", d.name).put("kind", d.kind)
                .put("pages", d.pages.size).put("opened_in_editor", openInEditor(d))
        )
    }

    // ── Read ─────────────────────────────────────────────────────────────────
    private fun readDocumentResult(s: McpSession, a: JSONObject): McpResult {
        val d = McpDoc.read(McpDoc.docOf(s, a))
        val el = A.str(a, "element")
        if (el != null) {
            val (p, e) = elem(d, el)
            return McpResult.json(elJson(d, p, e, true))
        }
        // 'page' is 1-based and clamped, so with 5 pages, 0 gives index 0 and 99 gives index 4;
        // without it the whole document is returned.
        val pg = A.int_(a, "page")?.let { (it - 1).coerceIn(0, d.pages.size - 1) }
        return McpResult.json(docJson(d, pg))
    }

    // ── Insert ready-made elements by kind ──────────────────────────────────
    private val KINDS = listOf("heading", "text", "bullets", "image", "video", "shape",
        "qr", "table", "chart", "grid", "icon", "link", "button", "document_link",
        "logo", "library", "animation")

    private val TOOLKINDS = mapOf("heading" to DocTool.HEADING, "text" to DocTool.TEXT,
        "table" to DocTool.TABLE, "chart" to DocTool.CHART, "grid" to DocTool.GRID,
        "icon" to DocTool.ICON, "link" to DocTool.LINK, "button" to DocTool.BUTTON,
        "document_link" to DocTool.DOC_LINK, "qr" to DocTool.QRCODE)
    private val SHAPES = mapOf("rect" to DocTool.RECT, "ellipse" to DocTool.ELLIPSE,
        "line" to DocTool.LINE, "arrow" to DocTool.ARROW, "rounded" to DocTool.ROUND_RECT)

    private fun createElementResult(s: McpSession, a: JSONObject): McpResult {
        val kind = A.str(a, "kind")!!
        if (kind !in KINDS) throw OpsError("unknown kind '$kind' (valid: ${KINDS.joinToString()})")
        val id = McpDoc.docOf(s, a)
        val file = if (kind == "image" || kind == "video")
            McpPaths.check(A.str(a, "path") ?: throw OpsError("'path' is required for $kind"), write = false)
        else null
        // All checks up to here throw before the edit starts, so a bad argument leaves the
        // document untouched.
        if (kind == "logo")
            // Any failure reading the brand kit counts as no logo, and the logo path must be an
            // existing file.
            if (runCatching { BrandKit.kit.logo }.getOrNull()?.let { File(it).isFile } != true)
                throw OpsError("no brand logo set (set_brand_kit logo first)")
        val lib = if (kind == "library") {
            val tag = A.str(a, "library") ?: throw OpsError("'library' is required")
            // Looks up by id first, then by label ignoring case; the first label match wins.
            ElementCatalog.byId(tag) ?: ElementCatalog.items.firstOrNull { it.label.equals(tag, true) }
                ?: throw OpsError("library element '$tag' not found (list_library_elements)")
        } else null
        val proj = if (kind == "animation") {
            val tag = A.str(a, "project") ?: throw OpsError("'project' is required")
            if (SlideMedia.project(tag) == null) throw OpsError("project '$tag' not found (list_projects)")
            tag
        } else null
        val made = McpDoc.edit(id) { d ->
            val pg = McpDoc.pageIndex(d, a)
            val page = d.pages[pg]
            val (w, h) = A.num(a, "w") to A.num(a, "h")
            // 'h' defaults to 'w', so w=40 alone gives a 40 x 40 box.
            val size = if (w != null) floatArrayOf(w, (h ?: w)) else null
            var center = false
            val el = when (kind) {
                "logo" -> DocActions.logoElement(d)
                "image" -> DocActions.imageElement(d, DocStore.importImage(d, file!!) ?: throw OpsError("image could not be read"), w ?: 70f)
                "shape" -> {
                    center = true
                    val sh = A.str(a, "shape") ?: "rect"
                    DocActions.make(d, SHAPES[sh] ?: throw OpsError("unknown shape '$sh' (valid: ${SHAPES.keys.joinToString()})"), pg, 0f, 0f, size)!!
                }
                "video" -> SlideInsert.videoElement(d, page, file!!) ?: throw OpsError("video could not be read (H.264 MP4 / MOV)")
                "library" -> DocActions.libraryElement(d, lib!!.id)
                "bullets" -> SlideInsert.bulletsElement(d, page, A.str(a, "text"))
                "animation" -> SlideInsert.projectElement(page, proj!!)
                else -> {
                    center = true
                    DocActions.make(d, TOOLKINDS.getValue(kind), pg, 0f, 0f, size)!!
                }
            }
            // An explicit 'w' resizes media, library and bullets elements, the
            // height in proportion unless 'h' is given.
            if (w != null && kind in setOf("image", "logo", "library", "bullets", "video", "animation")) {
                // Keeps the aspect ratio: 100 x 50 with w=70 gives f=0.7 and height 35; a zero
                // width keeps the height as is.
                val f = if (el.w > 0f) w / el.w else 1f
                el.w = w; el.h = h ?: (el.h * f)
            } else if (h != null) el.h = h
            // Tool-made elements are centred on the page; explicit x/y win.
            if (center) { el.x = (page.wMm - el.w) / 2; el.y = (page.hMm - el.h) / 2 }
            A.num(a, "x")?.let { el.x = it }
            A.num(a, "y")?.let { el.y = it }
            if (kind == "heading") {
                // The "# " prefix makes the text parse as a heading.
                A.str(a, "text")?.let { t -> (el as DocText).rich = RichText.parse("# " + t).applyAll { runStyleWithDoc(d, it) } }
            }
            // Added before applyProps, so the properties apply to an element already on the page.
            page.elements.add(el)
            // The copy leaves the caller's arguments unchanged; 'shape' is dropped because it
            // already chose the tool.
            applyProps(d, page, el, JSONObject(a.toString()).also { if (kind == "shape") it.remove("shape") })
            el
        }
        return McpResult.json(
            JSONObject().put("ok", true).put("element", made.id).put("type", made.type)
                .put("box_mm", box(made))
        )
    }

}

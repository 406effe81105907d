/*
 * Provides MCP tools that edit a document in place: rewriting PDF text blocks and images, setting
 * text, style and alignment in text boxes, moving, resizing and rotating elements, and placing or
 * managing signatures. Each tool pairs a JSON schema built with S with a handler that resolves the
 * document through McpDoc.docOf and changes it only inside McpDoc.edit. The element returned from
 * that lambda feeds the JSON reply. The PDF tools first find their block or image on a copy from
 * McpDoc.read, then apply that value inside the edit. Bad input is reported by throwing OpsError.
 */
package com.dorviren.jointo

import androidx.compose.ui.geometry.Offset
import org.json.JSONArray
import org.json.JSONObject

/** MCP tools for deeper document editing: PDF text blocks, PDF images,
 *  rich-text ranges, paragraph formatting, element transforms and
 *  signatures. */
object McpDocEdit {
    /**
     * Tries ref as an element id first, then as a role whose element id is looked up again, and
     * throws OpsError when neither matches.
     */
    private fun elem(d: DocProject, ref: String): Pair<DocPage, DocElement> =
        d.element(ref) ?: d.byRole(ref)?.let { d.element(it.id) }
        ?: throw OpsError("element '$ref' not found")

    /** Element box [x, y, w, h] in mm, rounded to one decimal. */
    private fun box(e: DocElement) =
        JSONArray(listOf(e.x, e.y, e.w, e.h)
            .map { (Math.round(it * 10) / 10.0) })

    /** Tool names this object provides. */
    val TOOLS = setOf(
        "pdf_list_text_blocks", "pdf_edit_text", "doc_set_text", "doc_transform",
        "pdf_list_images", "pdf_image", "list_signatures", "add_signature",
        "delete_signature"
    )
    /** Tools flagged as destructive. */
    val DESTRUCTIVE = setOf("pdf_edit_text", "pdf_image", "delete_signature",
        "doc_set_text")

    /**
     * The nine tool names built here are the same nine listed in TOOLS, and every tool's handler
     * receives the parsed argument object as a.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("pdf_list_text_blocks", "List PDF text blocks",
            "Paragraph blocks of an imported PDF page (lines grouped by font/size/colour/alignment): " +
                "id, text, rect_mm [x,y,w,h], font, size pt, bold, italic, colour, align. Use the id " +
                "with pdf_edit_text.",
            S.obj("page" to S.int("1-based page", min = 1),
                "document" to S.str("id (default selected)"), required = listOf("page")),
            readOnly = true) { s, a ->
            val d = McpDoc.read(McpDoc.docOf(s, a)); val pi = McpDoc.pageIndex(d, a)
            // Text blocks exist only on imported PDF pages; pi is 0-based, so messages and replies
            // add 1.
            if (!d.pages[pi].isPdf) throw OpsError("page ${pi + 1} is not an imported PDF page")
            McpResult.json(JSONObject().put("page", pi + 1)
                .put("blocks", JSONArray(PdfBlocks.blocks(d, pi).map { it.toJson() })))
        },
        McpTool("pdf_edit_text", "Edit PDF text block",
            "Replace an existing PDF text block in place: the original glyphs are removed from the " +
                "content stream on export (background intact) and an editable text box with the same " +
                "font, size, colour and baseline takes its place. Optional style {bold, italic, " +
                "underline, strike, size, color, font, highlight, letter_spacing}. Returns the new " +
                "element id (move/resize with doc_transform, restyle " +
                "with doc_set_text).",
            S.obj("page" to S.int("1-based page", min = 1),
                "block" to S.int("block id from pdf_list_text_blocks", min = 0),
                "text" to S.str("new text (default: keep)"),
                "style" to S.anyObj("style patch for the whole block"),
                "document" to S.str("id"), required = listOf("page", "block"))) { s, a ->
            val id = McpDoc.docOf(s, a); val d0 = McpDoc.read(id)
            // The block list is computed on the read copy d0, before any edit starts.
            val pi = McpDoc.pageIndex(d0, a)
            val blocks = PdfBlocks.blocks(d0, pi)
            // Blocks are matched by the id reported by pdf_list_text_blocks, not by their list
            // position.
            val block = blocks.find { it.id == A.int(a, "block") }
                ?: throw OpsError("block ${A.int(a, "block")} not found on page ${pi + 1} " +
                    "(pdf_list_text_blocks)")
            // The block found on d0 is passed to PdfBlocks.replace together with the document
            // given to edit, and the resulting text box becomes t.
            val t = McpDoc.edit(id) { d ->
                val tb = PdfBlocks.replace(d, pi, block, A.str(a, "text"))
                // A style patch is applied to the whole block after replacement, on top of the
                // font, size and colour that replace carried over.
                a.optJSONObject("style")?.let { tb.rich = tb.rich.applyAll(DocTextOps.patch(it)) }
                tb
            }
            // Returns the new element id and its rounded box, so the caller can go on with
            // doc_transform or doc_set_text.
            McpResult.json(JSONObject().put("ok", true).put("element", t.id)
                .put("text", t.rich.plain).put("font", t.font)
                .put("size", t.size).put("box_mm", box(t)))
        },
        McpTool("doc_set_text", "Set text / style range",
            "Edit a text box: replace its plain text (formatting kept where unchanged) and/or style " +
                "a character range [start,end) with {bold, italic, underline, strike, size, color, " +
                "font, highlight, letter_spacing, link}; align left|center|right|justify for the " +
                "touched paragraphs. Without range the style applies to all text.",
            S.obj("element" to S.str("text element id or role"),
                "text" to S.str("new plain text (\\n = new paragraph)"),
                "start" to S.int("range start (0-based)", min = 0),
                "end" to S.int("range end (exclusive)", min = 0),
                "style" to S.anyObj("style patch"),
                "align" to S.str("paragraph alignment", HAlign.entries.map { it.key }),
                "document" to S.str("id"), required = listOf("element"))) { s, a ->
            val id = McpDoc.docOf(s, a)
            // Text is set first, then style, then alignment, so the range below is clamped against
            // the new text length, not the old one.
            val r = McpDoc.edit(id) { d ->
                val t = elem(d, A.str(a, "element")!!).second as? DocText
                    ?: throw OpsError("element is not a text box")
                // When the key is present but A.str gives null, the text is cleared to an empty
                // string instead of being left unchanged.
                A.str(a, "text")?.let { t.rich = t.rich.edit(it) }
                    ?: run { if (a.has("text")) t.rich = t.rich.edit("") }
                // A missing end means the end of the text; clamping happens two lines below.
                val end = (A.int(a, "end") ?: t.rich.plain.length)
                // Start is clamped to [0, length]; with "Hello", a start of 9 becomes 5.
                val start = (A.int(a, "start") ?: 0).coerceIn(0, t.rich.plain.length)
                // End is clamped to [start, length], so a reversed range collapses to empty: with
                // "Hello", start 4 and end 2 gives e2 = 4, and end 10 gives 5.
                val e2 = end.coerceIn(start, t.rich.plain.length)
                // A range style is used only if start or end was sent; otherwise the patch applies
                // to all text through applyAll.
                a.optJSONObject("style")?.let { sj ->
                    val ss = if (a.has("start") || a.has("end")) {
                        t.rich.applyStyle(start, e2, DocTextOps.patch(sj))
                    } else t.rich.applyAll(DocTextOps.patch(sj))
                    t.rich = ss
                }
                // An unknown or missing align key matches no HAlign and is ignored; with no range
                // the span [0, length] covers every paragraph.
                HAlign.entries.find { it.key == A.str(a, "align") }?.let { aa ->
                    t.rich = t.rich.applyPara(start, e2) { p -> p.copy(align = aa) }
                }
                t
            }
            // Returns both the plain text and the run list, so the caller can verify which ranges
            // got the style.
            McpResult.json(JSONObject().put("ok", true).put("element", r.id)
                .put("text", r.rich.plain).put("runs", r.rich.toJson()))
        },
        McpTool("doc_transform", "Move / resize / rotate element",
            "Transform any element (text, image, signature, shape, QR, table…): absolute x,y,w,h " +
                "(mm) and/or relative dx,dy; scale (keeps aspect); rotation degrees; keep_aspect " +
                "with only w or h given.",
            S.obj("element" to S.str("id or role"),
                "x" to S.num("mm"), "y" to S.num("mm"), "w" to S.num("mm"), "h" to S.num("mm"),
                "dx" to S.num("mm"), "dy" to S.num("mm"),
                "scale" to S.num("factor around centre"),
                "rotation" to S.num("degrees"),
                "keep_aspect" to S.bool("w or h alone keeps ratio"),
                "document" to S.str("id"), required = listOf("element"))) { s, a ->
            val id = McpDoc.docOf(s, a)
            // Steps run in a fixed order: scale, then w/h, then absolute x/y, then dx/dy, then
            // rotation, so dx and dy offset any x and y sent in the same call.
            val el = McpDoc.edit(id) {
                val (_, e) = elem(it, A.str(a, "element")!!)
                // Locked elements are refused before anything changes.
                if (e.locked) throw OpsError("element is locked")
                // The aspect ratio is taken before any resize; a zero height gives 1 instead of
                // dividing by zero. For example, w 40 and h 20 give ar 2.
                val ar = if (e.h != 0f) e.w / e.h else 1f
                // Scaling keeps the centre fixed: x 10, w 40, k 2 gives centre 30, w 80, x -10. A
                // text box's font size scales by the same factor.
                A.num(a, "scale")?.let { k ->
                    val cx = e.x + e.w / 2; val cy = e.y + e.h / 2
                    e.w *= k; e.h *= k; e.x = cx - e.w / 2; e.y = cy - e.h / 2
                    (e as? DocText)?.let { t -> t.size *= k }
                }
                val nw = A.num(a, "w"); val nh = A.num(a, "h")
                // If keep_aspect is not sent, the element's own aspect lock from DocXf decides.
                val keep = A.bool(a, "keep_aspect") ?: DocXf.aspectLocked(e)
                // With only w sent and keep on, h follows from the ratio: ar 2 and w 60 give h 30.
                // When both w and h are sent, both are used as given.
                nw?.let { e.w = it; if (nh == null && keep) e.h = it / ar }
                nh?.let { e.h = it; if (nw == null && keep) e.w = it * ar }
                A.num(a, "x")?.let { e.x = it }
                A.num(a, "y")?.let { e.y = it }
                A.num(a, "dx")?.let { e.x += it }
                A.num(a, "dy")?.let { e.y += it }
                // Adding 540 before the second remainder keeps the value positive for negative
                // input. 270 gives -90, -190 gives 170, and 180 gives -180.
                A.num(a, "rotation")?.let {
                    // normalise to [-180, 180)
                    e.rot = ((it % 360f) + 540f) % 360f - 180f
                }
                e
            }
            McpResult.json(JSONObject().put("ok", true).put("element", el.id).put("box_mm", box(el))
                .put("rotation", el.rot))
        },
        McpTool("pdf_list_images", "List PDF images",
            "Image XObjects drawn on an imported PDF page: op (draw operator index, the image id), " +
                "rect_mm, pixel size.",
            S.obj("page" to S.int("1-based page", min = 1),
                "document" to S.str("id"), required = listOf("page")),
            readOnly = true) { s, a ->
            val d = McpDoc.read(McpDoc.docOf(s, a)); val pi = McpDoc.pageIndex(d, a)
            // Images are reported with their op index, which pdf_image takes as its id.
            McpResult.json(JSONObject().put("page", pi + 1)
                .put("images", JSONArray(PdfImages.find(d, pi).map { it.toJson() })))
        },
        McpTool("pdf_image", "Move / replace / delete PDF image",
            "Act on an original PDF image (op from pdf_list_images): the original draw is removed " +
                "from the content stream and it becomes a normal image element. action move (x,y,w,h " +
                "mm), replace (path to new image), delete, extract (just make it editable).",
            S.obj("page" to S.int("1-based page", min = 1),
                "op" to S.int("image op", min = 0),
                "action" to S.str("", listOf("extract", "move", "replace", "delete")),
                "x" to S.num("mm"), "y" to S.num("mm"), "w" to S.num("mm"), "h" to S.num("mm"),
                "path" to S.str("replacement image (absolute)"),
                "document" to S.str("id"), required = listOf("page", "op", "action"))) { s, a ->
            val id = McpDoc.docOf(s, a); val d0 = McpDoc.read(id)
            val pi = McpDoc.pageIndex(d0, a)
            // The image is looked up by op on the read copy d0, before the edit starts.
            val ii = PdfImages.find(d0, pi).find { it.op == A.int(a, "op") }
                ?: throw OpsError("image op ${A.int(a, "op")} not found on page ${pi + 1} (pdf_list_images)")
            // Any action value other than move, replace or delete takes the extract path below.
            val action = A.str(a, "action") ?: "extract"
            // The replacement path is checked before the edit, so a missing path fails without
            // touching the document.
            val newSrc = if (action == "replace")
                McpPaths.check(A.str(a, "path") ?: throw OpsError("path required"), false) else null
            val m = McpDoc.edit(id) { d ->
                val img = PdfImages.toImage(d, ii)
                // The original draw is hidden for every action; for delete, nothing takes its
                // place.
                d.pages[pi].hideImgs.add(ii.op)
                if (action != "delete") {
                    // The extracted image becomes an ordinary page element at the original image's
                    // position and size.
                    d.pages[pi].elements.add(img)
                    // Only the coordinates actually sent override the extracted box.
                    if (action == "move") {
                        A.num(a, "x")?.let { img.x = it }; A.num(a, "y")?.let { img.y = it }
                        A.num(a, "w")?.let { img.w = it }; A.num(a, "h")?.let { img.h = it }
                    }
                    // Replace keeps the original box, swaps the source and sets fit to contain.
                    if (newSrc != null) {
                        img.src = DocStore.importImage(d, newSrc)
                            ?: throw OpsError("image could not be read")
                        img.fit = "contain"
                    }
                }
                // Returns null for delete, which the reply turns into JSON null for element and
                // box_mm.
                if (action == "delete") null else img
            }
            McpResult.json(JSONObject().put("ok", true).put("action", action)
                .put("element", m?.id ?: JSONObject.NULL)
                .put("box_mm", m?.let { box(it) } ?: JSONObject.NULL))
        },
        McpTool("list_signatures", "List saved signatures",
            "Saved signatures (index, kind ink|text|image, text for typed ones).",
            S.obj(), readOnly = true) { _, _ ->
            val ss = DocSign.saved().mapIndexed { i, o ->
                JSONObject().put("index", i).put("kind", o.optString("type"))
                    .put("text", RichText.fromJson(o.optJSONArray("rich")).plain
                        .takeIf { o.optString("type") == "text" } ?: JSONObject.NULL)
            }
            // Each entry's index is its position in DocSign.saved(), which add_signature and
            // delete_signature take.
            McpResult.json(JSONObject().put("signatures", JSONArray(ss)))
        },
        McpTool("add_signature", "Place signature",
            "Place a signature on a page (centre x,y mm; default page centre): kind typed (name " +
                "+ handwriting font ${DocSign.HANDS.joinToString("/")}), image (path; white background " +
                "removed), saved (index from list_signatures), drawn (strokes: [[x,y,x,y…]…] in any " +
                "units). colour black|blue or #RRGGBB; width mm. Typed/image/drawn ones are also saved.",
            S.obj("kind" to S.str("", listOf("typed", "image", "saved", "drawn")),
                "name" to S.str("typed: text"),
                "font" to S.str("typed: family", DocSign.HANDS),
                "path" to S.str("image: absolute path"),
                "index" to S.int("saved: index", min = 0),
                "strokes" to S.arr(JSONObject().put("type", "array"), "drawn: polylines"),
                "color" to S.str("black | blue | #RRGGBB"),
                "page" to S.int("1-based page", min = 1),
                "x" to S.num("centre mm"), "y" to S.num("centre mm"), "width" to S.num("mm"),
                "document" to S.str("id"), required = listOf("kind"))) { s, a ->
            val id = McpDoc.docOf(s, a)
            // Colour is resolved before the edit: black or no colour picks INKS[0], blue picks
            // INKS[1], and anything else must parse or the call fails.
            val col = when (val c = A.str(a, "color")) {
                null, "black" -> DocSign.INKS[0]; "blue" -> DocSign.INKS[1]
                else -> parseColor(c) ?: throw OpsError("bad colour '$c'")
            }
            // The schema requires kind, which the non-null assertion relies on.
            val kind = A.str(a, "kind")!!
            val el = McpDoc.edit(id) { d ->
                val e: DocElement = when (kind) {
                    "drawn" -> {
                        // Each inner array is read in x,y pairs, and an odd trailing value is
                        // dropped: a length of 5 gives 2 points.
                        val arr = a.optJSONArray("strokes") ?: throw OpsError("strokes required")
                        // flat [x,y,x,y…] arrays become polylines of points
                        val strokes = (0 until arr.length()).map { i ->
                            val pa = arr.getJSONArray(i)
                            (0 until pa.length() / 2).map { k ->
                                Offset(pa.getDouble(2 * k).toFloat(), pa.getDouble(2 * k + 1).toFloat())
                            }
                        }
                        // DocSign.drawn returning null is reported as empty strokes.
                        DocSign.drawn(strokes, col) ?: throw OpsError("empty strokes")
                    }
                    "image" -> DocSign.image(d, McpPaths.check(
                        A.str(a, "path") ?: throw OpsError("path required"), false), col)
                        ?: throw OpsError("image could not be read")
                    "saved" -> DocSign.saved().getOrNull(A.int(a, "index") ?: 0)
                        ?.let(DocSign::element) ?: throw OpsError("no saved signature at that index")
                    "typed" -> {
                        val name = A.str(a, "name") ?: throw OpsError("name required")
                        // A font that is missing or not in DocSign.hands() falls back to the first
                        // handwriting font.
                        val f = A.str(a, "font")?.takeIf { it in DocSign.hands() } ?: DocSign.hands().first()
                        DocSign.typed(name, f, col)
                    }
                    else -> throw OpsError("unknown kind '$kind'")
                }
                // Height scales by the same factor as width to keep the ratio: width 100 on a
                // 50×20 element gives k 2 and height 40. Typed text also scales its font size.
                A.num(a, "width")?.let { w ->
                    val k = w / e.w; e.w = w; e.h *= k
                    (e as? DocText)?.let { t -> t.size *= k }
                }
                // Missing x or y are passed on as null, and DocSign.place picks the position.
                DocSign.place(d, McpDoc.pageIndex(d, a), e, A.num(a, "x"), A.num(a, "y"))
                // Signatures placed from the saved list are not saved again, so the list does not
                // gain duplicates.
                if (kind != "saved") DocSign.save(d, e)
                e
            }
            McpResult.json(JSONObject().put("ok", true).put("element", el.id)
                .put("type", el.type).put("box_mm", box(el)))
        },
        McpTool("delete_signature", "Delete saved signature",
            "Remove a saved signature (index from list_signatures).",
            S.obj("index" to S.int("", min = 0), required = listOf("index"))) { _, a ->
            val n = DocSign.saved().size; val i = A.int(a, "index") ?: -1
            // A missing index becomes -1 and fails this check; the count n is read before
            // deletion.
            if (i !in 0 until n) throw OpsError("no saved signature at $i")
            DocSign.delete(i)
            // The remaining count is derived from n taken before the delete, not re-read
            // afterwards.
            McpResult.json(JSONObject().put("ok", true).put("remaining", n - 1))
        }
    )
}

package com.dorviren.jointo

/**
 * Defines the MCP tools for documents and presentations: selecting, reading, adding and editing
 * elements, tables, page settings, PDF forms and annotations, undo and redo, and duplicating or
 * deleting a document. Handlers take the selected document unless "document" is given.
 */
class McpDocMore {

    /**
     * Holds the schema parts shared by more than one tool, so each is written once. KINDS is the
     * only enum offered for doc_add_element's "kind". propSchema is spread into both
     * doc_add_element and doc_update_element, so any key added, removed or renamed here changes
     * both tools at once. Its entries are grouped by the element type they apply to, but nothing
     * enforces that grouping. A key sent for the wrong element type is still accepted by the
     * schema. "color" appears twice, once described as the redaction colour and once as the text
     * colour, and "width" is described as covering both ink width and shape stroke width. Treat
     * each key by its name, not by the group it sits under.
     */
    companion object {
        // Toolbar element kinds accepted by doc_add_element.
        private val KINDS = listOf("image", "logo", "library", "shape", "qr", "date", "chart",
            "heading", "signature", "signature_wet", "redact", "cover", "highlight", "bullets",
            "video", "animation")
        // Style/property keys shared by doc_add_element and doc_update_element.
        private val propSchema = arrayOf(
            "locked" to S.bool("element lock"),
            "pinned" to S.bool("edge pin"),
            "opacity" to S.num("0.05–1"),
            "corner" to S.num("corner radius mm"),
            // shape
            "fill" to S.str("#RRGGBB or none"),
            "stroke" to S.str("border colour #RRGGBB"),
            "stroke_width" to S.num("border width pt"),
            "dashed" to S.bool("dashed border (shape/text box)"),
            "shape" to S.str("", listOf("rect", "round", "ellipse", "triangle", "line", "arrow", "star")),
            "add_text" to S.bool("add a text overlay to the shape (text label from list_document)"),
            "case" to S.str("text case", listOf("none", "upper", "lower", "title")),
            // image
            "fit" to S.str("image fit", listOf("fill", "fit", "stretch")),
            "crop" to S.anyObj("{left,top,right,bottom} fractions 0–0.45"),
            "flip" to S.str("", listOf("none", "h", "v", "hv")),
            "filter" to S.str("", listOf("none", "bw", "sepia", "warm", "cool")),
            "replace" to S.str("asset id (image)"),
            // QR
            "data" to S.str("QR / barcode / document text (shape callout)"),
            "substyle" to S.str("QR style", listOf("square", "round", "dots")),
            // signature
            "ink" to S.color("signature ink"),
            "width" to S.num("ink width / shape stroke width pt"),
            // redaction
            "color" to S.color("redaction colour"),
            // chart
            "chart" to S.anyObj("{type bar|hbar|line|spark|pie, data [..]|csv, title, ...}"),
            // video
            "loop" to S.bool("loop playback"),
            "autoplay" to S.bool("autoplay"),
            // text
            "size" to S.num("pt"),
            "face" to S.str("font face", FontFace.entries.map { it.key }),
            "style" to S.str("text style", DocStyle.entries.map { it.key }),
            "align" to S.str("alignment", listOf("left", "center", "right")),
            "color" to S.color("text colour"),
            "highlight" to S.str("#RRGGBB or none"),
            // text-box properties
            "paragraph" to S.anyObj(
                "{lineSpacing 1–2.5, spaceBefore pt, spaceAfter pt, indent pt, " +
                    "dropCap bool, columns 1–3, bullets 0–3}"
            ),
            "textBoxFill" to S.str("#RRGGBB or none"),
            "textBoxStroke" to S.str("#RRGGBB or none"),
            "textBoxWidth" to S.num("border width pt"),
            "padding" to S.num("inner padding mm"),
            "valign" to S.str("", listOf("top", "center", "bottom")),
            "autoHeight" to S.bool("auto-grow height"),
            "clear_format" to S.bool("strip explicit font / style / align / color")
        )
    }

    fun tools(): List<McpTool> = listOf(
        // ── Selection ───────────────────────────────────────────────────
        McpTool("open_document", "Open document",
            "Select a document or presentation (list_documents / list_presentations) " +
                "for the following doc_* / slide tools and open it in the Jointo editor when the window is open.",
            S.obj(
                arrayOf("document" to S.str("document or presentation id")),
                listOf("document")
            )) { s, a -> openDocument(s, a) },

        // ── Reading ─────────────────────────────────────────────────────
        McpTool("doc_get", "Read document",
            "Full state of the selected document / presentation: settings (margins, header/footer, " +
                "page numbers, watermark, info, business data, form values, slide theme) and every " +
                "page with its elements and their properties. element = one element in full (rich " +
                "text runs, table cells).",
            S.obj(arrayOf(
                "page" to S.int_("only this 1-based page", 1),
                "element" to S.str("one element id or role"),
                "document" to S.str("id (default selected)")
            )), true) { s, a -> docGet(s, a) },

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
                "page" to S.int_("1-based page / slide (default last)", 1),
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
            ), listOf("kind"))) { s, a -> docAddElement(s, a) },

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
            ), listOf("elements"))) { s, a -> docUpdateElement(s, a) },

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
            ), listOf("elements", "op"))) { s, a -> docArrange(s, a) },

        McpTool("doc_delete_elements", "Delete elements",
            "Delete elements (also from a slide's entrance animations). PDF form-field markers " +
                "cannot be deleted.",
            S.obj(arrayOf(
                "elements" to S.ids("ids"),
                "document" to S.str("id")
            ), listOf("elements"))) { s, a -> docDeleteElements(s, a) },

        McpTool("doc_duplicate_elements", "Duplicate elements",
            "Duplicate (or copy + paste onto another page with 'page') elements: copies are " +
                "offset by dx, dy mm (default 5), unlocked, groups kept together. Returns new ids.",
            S.obj(arrayOf(
                "elements" to S.ids("ids"),
                "dx" to S.num("mm"),
                "dy" to S.num("mm"),
                "page" to S.int_("target 1-based page", 1),
                "document" to S.str("id")
            ), listOf("elements"))) { s, a -> docDuplicateElements(s, a) },

        McpTool("doc_copy_style", "Copy style",
            "Copy / paste style: the source's colours, font, fill, line, corner and opacity onto " +
                "target elements of the same type.",
            S.obj(arrayOf(
                "from" to S.str("source element id"),
                "to" to S.ids("target ids"),
                "document" to S.str("id")
            ), listOf("from", "to"))) { s, a -> docCopyStyle(s, a) },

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
                "row" to S.int_("", 0),
                "col" to S.int_("", 0),
                "to_row" to S.int_("", 0),
                "to_col" to S.int_("", 0),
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
                "decimals" to S.int_("", 0),
                "document" to S.str("id")
            ), listOf("element", "op"))) { s, a -> docTableEdit(s, a) },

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
            ), listOf("element"))) { s, a -> docTableStyle(s, a) },

        // ── Page / document settings ────────────────────────────────────
        McpTool("doc_page_setup", "Page setup",
            "Page and document layout (Document panel): size a4|a5|a3|letter|legal|card|slide or " +
                "width_mm/height_mm, landscape, all_pages (apply size to every non-PDF page), " +
                "background colour; margins {top,right,bottom,left} mm; header / footer " +
                "{left, center, right, size, color, line} with {{page}} {{pages}} {{title}} " +
                "{{today}} (empty texts remove); page_numbers none|bottom-center|bottom-right|top-right; " +
                "watermark {text, opacity, color} (text \"\" removes).",
            S.obj(arrayOf(
                "page" to S.int_("1-based (default 1)", 1),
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
            ))) { s, a -> docPageSetup(s, a) },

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
            ))) { s, a -> docSetInfo(s, a) },

        // ── PDF work ────────────────────────────────────────────────────
        McpTool("pdf_fill_form", "Fill PDF form",
            "Fill form fields of an imported PDF (names from open_pdf / doc_get form_fields): " +
                "text fields take strings, checkboxes true/false. Values are written into the PDF's own " +
                "fields on export (flatten with export_pdf flatten).",
            S.obj(arrayOf(
                "fields" to S.anyObj("{field name: value}"),
                "document" to S.str("id")
            ), listOf("fields"))) { s, a -> pdfFillForm(s, a) },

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
            ), listOf("id"))) { s, a -> pdfUpdateAnnotation(s, a) },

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
            ))) { s, a -> docDuplicate(s, a) },
        McpTool("doc_delete", "Delete document",
            "Delete a document or presentation (moved to the documents trash folder). A document " +
                "open in the editor is not deleted.",
            S.obj(arrayOf(
                "document" to S.str("id")
            ), listOf("document"))) { s, a -> docDelete(s, a) }
    )

}

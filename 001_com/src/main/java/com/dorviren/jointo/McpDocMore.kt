package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** Document tool names and the element property schema. */
@Suppress("LargeClass")
object McpDocMore {

    /**
     * Full set of document tool names that DESTRUCTIVE and IDEMPOTENT draw from.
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
     * A name may sit in both this set and IDEMPOTENT; pdf_fill_form is in both. Every name here
     * also appears in TOOLS.
     */
    val DESTRUCTIVE = setOf(
        "doc_update_element", "doc_delete_elements", "doc_table_edit",
        "pdf_fill_form", "doc_undo", "doc_redo", "doc_delete",
    )

    /**
     * Every name here also appears in TOOLS, so these flags only ever apply to listed tools.
     */
    val IDEMPOTENT = setOf(
        "open_document", "doc_set_info", "doc_page_setup", "doc_table_style", "pdf_fill_form",
    )

    /**
     * Volatile makes a write on one thread visible to readers on other threads without locking. It
     * does not make a read-then-write atomic.
     */
    @Volatile
    internal var openHeadless = false

    /** Sentinel value. */
    private val NONE = Any()

    /**
     * Keys are matched exactly, so lookups are case-sensitive and only lowercase names resolve.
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
     * The key order here fixes where these kinds appear in KINDS.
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
     * mapOf keeps insertion order, so this list is always image, logo, library, shape, then qr
     * through redact as listed in TOOLKINDS, then bullets, video, animation. Reordering either
     * source changes this order.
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
     * Names shared by several kinds, such as color, fill and corner, collapse to one entry because
     * this is a set.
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
}

package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

object McpDocMore {

    /** Sentinel returned by colorOrNone when the key is absent. */
    private val NONE = Any()

    /** Properties every element type accepts. */
    private val COMMON = setOf("opacity", "locked", "pinned")
    /** Per-element-type property allowlists, keyed by element type. */
    private val PROPS: Map<String, Set<String>> = mapOf(
        "shape" to setOf("shape", "fill", "stroke", "stroke_width", "dashed", "corner", "add_text"),
        "text" to setOf("color", "size", "fill", "border", "border_width", "padding", "corner",
            "valign", "auto_height", "clear_format", "case", "paragraph"),
        "image" to setOf("fit", "crop", "corner", "border", "replace", "flip", "filter"),
        "qr" to setOf("content", "color", "background"),
        "ink" to setOf("color", "width"),
        "redact" to setOf("color"),
        "chart" to setOf("chart"),
        "media" to setOf("loop", "autoplay"),
        "icon" to setOf("color"),
    )
    private val ALLPROPS = COMMON + PROPS.values.flatten()

    /** Apply the common + type-specific property patch; known properties that the
     *  element's type does not accept throw an OpsError listing the valid ones. */
    private fun applyProps(project: DocProject, page: DocPage, el: DocElement,
                           patch: JSONObject, icon: IconDef? = null) {
        // A type absent from PROPS accepts only the common properties.
        val allowed = COMMON + (PROPS[el.type] ?: emptySet())
        // Only keys known to some element type are checked, so a misplaced key like "fill" on an
        // ink element throws, while an entirely unknown key is silently ignored.
        val bad = patch.keySet().filter { it in ALLPROPS && it !in allowed }
        if (bad.isNotEmpty()) throw OpsError(
            "${bad.joinToString()} not valid for a ${el.type} element (valid: ${allowed.sorted().joinToString()})")
        // Opacity is clamped, so 0 becomes 0.05 and 2 becomes 1.
        A.num(patch, "opacity")?.let { el.opacity = it.coerceIn(0.05f, 1f) }
        A.bool(patch, "locked")?.let { el.locked = it }
        A.bool(patch, "pinned")?.let { el.pinned = it }
        when (el) {
            is DocShape -> {
                // Shape names match case-insensitively against the enum names.
                A.str(patch, "shape")?.let { kw ->
                    el.kind = DocShapeKind.entries.find { it.name.equals(kw, true) }
                        ?: throw OpsError("unknown shape '$kw' (valid: ${DocShapeKind.entries.joinToString { it.name }})")
                }
                // The NONE sentinel separates an absent key, which leaves fill unchanged, from a
                // present one, whose result (including null) is assigned.
                val f = colorOrNone(patch, "fill"); if (f !== NONE) el.fill = f as Int?
                val s = colorOrNone(patch, "stroke"); if (s !== NONE) el.stroke = s as Int?
                A.num(patch, "stroke_width")?.let { el.strokeW = it.coerceIn(0f, 30f) }
                A.bool(patch, "dashed")?.let { el.dash = it }
                A.num(patch, "corner")?.let { el.radius = it.coerceIn(0f, 100f) }
                A.str(patch, "add_text")?.let { DocShapeText.insert(page, el, it) }
            }
            is DocText -> {
                A.color(patch, "color")?.let { DocOps.textColor(el, it) }
                A.num(patch, "size")?.let { DocOps.textSize(el, it) }
                val f = colorOrNone(patch, "fill"); if (f !== NONE) el.fill = f as Int?
                val b = colorOrNone(patch, "border"); if (b !== NONE) el.border = b as Int?
                A.num(patch, "border_width")?.let { el.borderW = it.coerceIn(0f, 10f) }
                A.num(patch, "padding")?.let { el.pad = it.coerceIn(0f, 30f) }
                A.num(patch, "corner")?.let { el.radius = it.coerceIn(0f, 30f) }
                A.str(patch, "valign")?.let { v -> el.valign = VAlign.entries.find { it.key == v }
                    ?: throw OpsError("valign: top|middle|bottom") }
                A.bool(patch, "auto_height")?.let { el.grow = it }
                // Only true clears formatting; false is a no-op.
                if (A.bool(patch, "clear_format") == true)
                    el.rich = el.rich.applyAll { RunStyle() }
                A.str(patch, "case")?.let { c ->
                    if (c != "upper" && c != "lower") throw OpsError("case: upper|lower")
                    DocOps.textCase(el, c == "upper", project.lang)
                }
                patch.optJSONObject("paragraph")?.let { po ->
                    val fn = paraPatch(po)
                    // With neither start nor end given, the paragraph patch covers the whole text.
                    if (!po.has("start") && !po.has("end")) DocOps.textPara(el, fn)
                    else { val n = el.rich.plain.length
                        // The start is clamped to 0..n and the end to start..n. With n=10, start
                        // 12 and end 5 both become 10, an empty range.
                        val a = po.optInt("start", 0).coerceIn(0, n)
                        el.rich = el.rich.applyPara(a, po.optInt("end", n).coerceIn(a, n), fn) }
                }
            }
            is DocImage -> {
                A.str(patch, "fit")?.let { f ->
                    if (f !in setOf("contain", "cover", "stretch")) throw OpsError("fit: contain|cover|stretch")
                    el.fit = f
                }
                // crop: [left, top, right, bottom] source fractions.
                patch.optJSONArray("crop")?.let { a: JSONArray ->
                    if (a.length() != 4) throw OpsError("crop: [left, top, right, bottom] fractions 0..1")
                    // Each fraction is clamped to 0..1 before the size check, so [0.5, 0, 0.51, 1]
                    // is rejected because its width of 0.01 is below 0.03.
                    val c = FloatArray(4) { a.getDouble(it).toFloat().coerceIn(0f, 1f) }
                    if (c[2] - c[0] < 0.03f || c[3] - c[1] < 0.03f)
                        throw OpsError("crop: right must exceed left and bottom exceed top")
                    el.crop = c
                }
                A.num(patch, "corner")?.let { el.radius = it.coerceIn(0f, 100f) }
                val bd = colorOrNone(patch, "border"); if (bd !== NONE) el.border = bd as Int?
                // replace: re-import an image into the same element; the crop resets.
                A.str(patch, "replace")?.let { p ->
                    val id = DocStore.importImage(project, McpPaths.check(p, false))
                        ?: throw OpsError("image could not be read")
                    // A replaced image starts uncropped, since the old crop fractions would refer
                    // to the previous source.
                    el.src = id; el.crop = floatArrayOf(0f, 0f, 1f, 1f)
                }
                // flip horizontal|vertical — yields a new source and crop.
                A.str(patch, "flip")?.let { d ->
                    if (d != "horizontal" && d != "vertical") throw OpsError("flip: horizontal|vertical")
                    val res = DocImageOps.flipped(project, el, d == "horizontal")
                        ?: throw OpsError("image could not be read")
                    // flipped returns the new source id first and its matching crop second.
                    el.src = res.first; el.crop = res.second
                }
                // filter <name> — renders the filtered image as a new source.
                A.str(patch, "filter")?.let { fid ->
                    val f = DocImageFilter.entries.find { it.name.equals(fid, true) }
                        ?: throw OpsError("unknown filter '$fid' (valid: ${DocImageFilter.entries.joinToString { it.name }})")
                    val id = DocImageFilter.render(project, el, f)
                        ?: throw OpsError("image could not be read")
                    // A filter keeps the existing crop; only the source changes.
                    el.src = id
                }
            }
            is DocQr -> {
                A.str(patch, "content")?.let { el.text = it }
                A.color(patch, "color")?.let { el.fg = it }
                val bg = colorOrNone(patch, "background"); if (bg !== NONE) el.bg = bg as Int?
            }
            is DocInk -> {
                A.color(patch, "color")?.let { el.color = it }
                A.num(patch, "width")?.let { el.width = it.coerceIn(0.3f, 8f) }
            }
            is DocRedact -> {
                // Redaction accepts only black or white as named strings, not arbitrary colors.
                A.str(patch, "color")?.let { c -> el.fill = when (c) {
                    "black" -> 0xFF000000.toInt(); "white" -> 0xFFFFFFFF.toInt()
                    else -> throw OpsError("redact color: black|white") } }
            }
            is DocChart -> {
                patch.optJSONObject("chart")?.let { cp ->
                    val spec = DocChartLink.specOf(el.spec) ?: ChartSpec.create(ChartType.BAR)
                    ChartMcp.patch(spec, cp); el.spec = spec.toJson() }
            }
            is DocMedia -> {
                A.bool(patch, "loop")?.let { el.loop = it }
                A.bool(patch, "autoplay")?.let { el.autoplay = it }
            }
            is DocIcon -> {
                val ic = colorOrNone(patch, "color"); if (ic !== NONE) el.color = ic as Int?
                icon?.let { el.ref = it.id; el.svg = it.svg() }
            }
            else -> {}
        }
    }
}

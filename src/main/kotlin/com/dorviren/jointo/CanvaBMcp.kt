/*
 * Exposes seven MCP tools that list and restore saved versions, set photo adjustments and preset
 * filters, list and apply fonts, and extract a colour palette from an image. Each tool pairs a
 * JSON schema with a handler. Tools that change a project run inside OpsHub.macro and pass its
 * first result to McpTools.done, so each call is one undoable step. Read-only tools and palette
 * extraction work on History, FontLib or a project snapshot and return JSON directly. The private
 * helpers resolve element ids and reject ids that are missing or of the wrong type.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools for version history, photo adjustments and filters, the font
 * library and palette extraction.
 */
object CanvaBMcp {

    /** Names of the tools defined here. */
    val NAMES: Set<String> = setOf(
        "list_versions", "restore_version", "set_photo_adjust", "apply_filter",
        "list_fonts", "set_font", "extract_palette",
    )

    /**
     * The alpha byte is masked off, so 0xFF112233 becomes "#112233".
     */
    private fun hex(c: Int): String = "#%06X".format(c and 0xFFFFFF)

    /**
     * Returns every placement of an element id, so an element that appears several times is edited
     * in every place.
     */
    private fun copies(p: Project, id: String): List<Element> {
        // Each match is a (frame, layer, index) triple that is resolved back to the element
        // object.
        val refs = OpsFind.elements(p, id)
        if (refs.isEmpty()) throw OpsError("element '$id' not found (get_project_summary lists element ids)")
        return refs.map { (f, l, i) -> p.frames[f].layers[l][i] }
    }

    /** Editable image (plain photo, not locked) of the opened project; selects its frame and layer. */
    private fun image(st: EditorState, id: String): ImageEl {
        // Only the first placement is used, and it also decides which frame and layer become
        // selected.
        val (f, l, i) = OpsFind.elements(st.project, id).firstOrNull()
            ?: throw OpsError("element '$id' not found (get_project_summary lists element ids)")
        val el = st.project.frames[f].layers[l][i] as? ImageEl
            ?: throw OpsError("element '$id' is not an image")
        // Photo frames hold other photos and are refused here.
        if (el.frame != null) throw OpsError("element '$id' is a photo frame; edit the photos inside it in Jointo")
        if (el.locked) throw OpsError("element '$id' is locked")
        // Moves the editor selection to the element's frame and layer as a side effect of the
        // lookup.
        st.frameIndex = f; st.layerIndex = l
        return el
    }

    /**
     * The list order matches NAMES. Each schema names the arguments its handler reads through A
     * and a.opt.
     */
    fun tools(): List<McpTool> = listOf(
        // ---- version history ----
        McpTool(
            name = "list_versions",
            title = "List versions",
            description = "Saved versions of the selected project (or film_id): ts, time, name (named versions are never pruned), size. Newest first.",
            schema = S.obj(
                "film_id" to S.str("list a film's versions instead"),
                "limit" to S.int("max (default 30)", 1),
            ),
            readOnly = true,
            handler = { s, a ->
                History.flush()
                val film = A.str(a, "film_id")
                val kind = if (film != null) "f" else "p"
                val id = film ?: McpTools.projectOf(s)
                val list = History.list(kind, id).take(A.int(a, "limit") ?: 30)
                McpResult.json(
                    JSONObject().put("id", id).put("kind", if (film != null) "film" else "project")
                        .put("versions", JSONArray().apply {
                            // Entries arrive newest first, and limit is applied to that order by
                            // take.
                            list.forEach {
                                // time is the ISO-8601 form of ts read as epoch milliseconds. kb
                                // uses integer division, so 2047 bytes gives 1. A missing name is
                                // written as JSON null.
                                put(JSONObject().put("ts", it.ts).put("time", Instant.ofEpochMilli(it.ts).toString())
                                    .put("name", it.name ?: JSONObject.NULL).put("kb", it.bytes / 1024)
                                    .put("title", it.title))
                            }
                        })
                )
            },
        ),
        McpTool(
            name = "restore_version",
            title = "Restore version",
            description = "Restore the selected project (or film_id) to version ts (list_versions). One undo step; the current state stays in the history.",
            schema = S.obj(
                "ts" to S.int("version ts from list_versions"),
                "film_id" to S.str(""),
                required = listOf("ts"),
            ),
            handler = { s, a ->
                History.flush()
                val ts = (a.opt("ts") as? Number)?.toLong()
                    ?: A.str(a, "ts")?.toLongOrNull()
                    ?: throw OpsError("'ts' is missing")
                val film = A.str(a, "film_id")
                if (film != null) {
                    // ts may arrive as a JSON number or a numeric string, so "1700" and 1700 both
                    // find the same entry.
                    val e = History.find("f", film, ts)
                        ?: throw OpsError("version $ts not found (list_versions)")
                    // id is overwritten with the film id being restored, so the saved film stays
                    // under that id.
                    val json = JSONObject(History.restoredJson("f", film, e)).put("id", film)
                    // The film store is changed only on the UI thread.
                    OpsHub.onUi { OpsHub.films.save(OpsHub.films.fromJson(json)) }
                    McpResult.json(JSONObject().put("ok", true).put("film_id", film).put("restored", ts))
                } else {
                    // With no film_id the project selected for the session is restored.
                    val pid = McpTools.projectOf(s)
                    val e = History.find("p", pid, ts)
                        ?: throw OpsError("version $ts not found (list_versions)")
                    // The restored JSON is also given the current project id before it replaces
                    // the project.
                    val json = JSONObject(History.restoredJson("p", pid, e)).put("id", pid).toString()
                    // replaceProjectJson runs inside the macro, so the restore is one undo step
                    // labelled with the translated text. The same restored ts is reported both by
                    // the macro and in the tool result.
                    McpTools.done(s, OpsHub.macro(pid, tr("Sürümü geri yükle")) { st ->
                        st.replaceProjectJson(json, tr("Sürümü geri yükle"))
                        JSONObject().put("restored", ts)
                    }.first, JSONObject().put("restored", ts))
                }
            },
        ),

        // ---- photo engines ----
        McpTool(
            name = "set_photo_adjust",
            title = "Adjust photo",
            description = "Non-destructive photo edits on an image element (all copies): brightness, contrast, saturation, temperature, tint, exposure, shadows, highlights (-1..1); sharpness, blur, vignette (0..1); crop [l,t,r,b] 0..1; angle (-45..45); rot90 (0-3); flip_h, flip_v; reset true clears all.",
            schema = S.obj(
                "element" to S.str("image element id"),
                "brightness" to S.num(""), "contrast" to S.num(""), "saturation" to S.num(""),
                "temperature" to S.num(""), "tint" to S.num(""), "exposure" to S.num(""),
                "shadows" to S.num(""), "highlights" to S.num(""),
                "sharpness" to S.num(""), "blur" to S.num(""), "vignette" to S.num(""),
                "crop" to S.arr(S.num(""), "[left, top, right, bottom] 0..1"),
                "angle" to S.num(""), "rot90" to S.int(""), "flip_h" to S.bool(""), "flip_v" to S.bool(""),
                "reset" to S.bool(""),
                required = listOf("element"),
            ),
            handler = { s, a ->
                McpTools.done(s, OpsHub.macro(McpTools.projectOf(s), tr("Fotoğraf ayarları")) { photoAdjust(a, it) }.first)
            },
        ),
        McpTool(
            name = "apply_filter",
            title = "Apply photo filter",
            description = "Preset photo filter on an image element (all copies): " +
                PhotoFilters.all.joinToString { it.id } + "; none removes. intensity 0..1 (default 1).",
            schema = S.obj(
                "element" to S.str("image element id"),
                "filter" to S.str("", PhotoFilters.all.map { it.id } + "none"),
                "intensity" to S.num("0..1"),
                required = listOf("element", "filter"),
            ),
            handler = { s, a ->
                McpTools.done(s, OpsHub.macro(McpTools.projectOf(s), tr("Fotoğraf filtresi")) { applyFilter(a, it) }.first)
            },
        ),

        // ---- fonts ----
        McpTool(
            name = "list_fonts",
            title = "List fonts",
            description = "Fonts for set_font: built-in (round, hand, serif, mono), bundled OFL families (Turkish glyphs) with categories, user uploads, curated heading/body pairs and brand defaults.",
            schema = S.obj(), readOnly = true,
            handler = { _, _ ->
                McpResult.json(
                    JSONObject()
                        .put("builtin", JSONArray().apply { TextFont.entries.forEach { put(it.name.lowercase()) } })
                        .put("library", JSONArray().apply {
                            FontLib.families.forEach {
                                put(JSONObject().put("id", it.key).put("name", it.name)
                                    .put("category", it.cat.name.lowercase()).put("bold", it.weights.contains(700)))
                            }
                        })
                        .put("user", JSONArray().apply {
                            FontLib.user.forEach { put(JSONObject().put("id", it.key).put("name", it.name)) }
                        })
                        .put("pairs", JSONArray().apply {
                            FontLib.pairs.forEachIndexed { i, p ->
                                put(JSONObject().put("index", i).put("heading", "lib:" + p.heading)
                                    .put("body", "lib:" + p.body).put("label", p.label))
                            }
                        })
                        .put("brand", JSONObject().put("heading", BrandKitB.kit.heading ?: JSONObject.NULL)
                            .put("body", BrandKitB.kit.body ?: JSONObject.NULL))
                )
            },
        ),
        McpTool(
            name = "set_font",
            title = "Set font",
            description = "Font of text/bubble elements (all copies): font = id from list_fonts (lib:…, usr:…), family name or built-in (round/hand/serif/mono). Or pair = index from list_fonts to apply heading/body to the whole project.",
            schema = S.obj(
                "elements" to S.ids("text element id(s)"),
                "font" to S.str(""),
                "pair" to S.int("pair index (whole project)"),
            ),
            handler = { s, a ->
                McpTools.done(s, OpsHub.macro(McpTools.projectOf(s), tr("Yazı tipi")) { st -> setFont(a, st) }.first)
            },
        ),

        McpTool(
            name = "extract_palette",
            title = "Extract palette",
            description = "Dominant colours (deterministic k-means) of an image file (path) or image element; k 3–8 (default 6). add_to_brand saves it to the brand kit palettes.",
            schema = S.obj(
                "path" to S.str("absolute image path"),
                "element" to S.str("image element id"),
                "k" to S.int("", 2),
                "add_to_brand" to S.bool(""),
                "name" to S.str("palette name"),
            ),
            handler = ::extractPalette,
        ),
    )

    // ---- implementations ----

    private fun photoAdjust(a: JSONObject, st: EditorState): JSONObject {
        // Photo settings are changed only on the first placement that image() finds.
        val el = image(st, A.str(a, "element")!!)
        // Unless reset is true, the existing edit is the starting point, so fields that are not
        // passed keep their values. With reset, any fields passed in the same call still apply on
        // top of the blank edit.
        var pe = if (A.bool(a, "reset") == true) PhotoEdit() else (PhotoEdits.of(el) ?: PhotoEdit())
        // Signed controls are clamped to -1..1 and the lo=0 controls to 0..1; brightness 2.5
        // becomes 1 and sharpness -0.3 becomes 0.
        fun num(k: String, lo: Float = -1f) = A.num(a, k)?.coerceIn(lo, 1f)
        num("brightness")?.let { pe = pe.copy(brightness = it) }
        num("contrast")?.let { pe = pe.copy(contrast = it) }
        num("saturation")?.let { pe = pe.copy(saturation = it) }
        num("temperature")?.let { pe = pe.copy(temperature = it) }
        num("tint")?.let { pe = pe.copy(tint = it) }
        num("exposure")?.let { pe = pe.copy(exposure = it) }
        num("shadows")?.let { pe = pe.copy(shadows = it) }
        num("highlights")?.let { pe = pe.copy(highlights = it) }
        num("sharpness", 0f)?.let { pe = pe.copy(sharpness = it) }
        num("blur", 0f)?.let { pe = pe.copy(blur = it) }
        num("vignette", 0f)?.let { pe = pe.copy(vignette = it) }
        // Free rotation is clamped separately from the quarter turns.
        A.num(a, "angle")?.let { pe = pe.copy(angle = it.coerceIn(-45f, 45f)) }
        // The value is masked to 0..3, so 5 gives 1 and -1 gives 3.
        A.int(a, "rot90")?.let { pe = pe.copy(rot90 = it and 3) }
        A.bool(a, "flip_h")?.let { pe = pe.copy(flipH = it) }
        A.bool(a, "flip_v")?.let { pe = pe.copy(flipV = it) }
        // The four values are read in [left, top, right, bottom] order.
        a.optJSONArray("crop")?.let { c ->
            if (c.length() != 4) throw OpsError("'crop' must be [left, top, right, bottom]")
            // Each value is clamped first, so [0, 0, 1.2, 1] becomes [0, 0, 1, 1].
            val v = FloatArray(4) { c.getDouble(it).toFloat().coerceIn(0f, 1f) }
            // A width or height below 0.01 is rejected after clamping; [0.5, 0, 0.4, 1] has width
            // -0.1 and fails.
            if (v[2] - v[0] < 0.01f || v[3] - v[1] < 0.01f) throw OpsError("'crop' is empty")
            pe = pe.copy(cl = v[0], ct = v[1], cr = v[2], cb = v[3])
        }
        // The finished PhotoEdit is stored in one call, tagged "mcp-photo".
        st.setPhotoEdit(el, pe, "mcp-photo")
        // The edit is read back after storing, and an empty object stands in when none is found.
        return JSONObject().put("element_id", el.id).put("photo", PhotoEdits.of(el)?.toJson() ?: JSONObject())
    }

    private fun applyFilter(a: JSONObject, st: EditorState): JSONObject {
        val el = image(st, A.str(a, "element")!!)
        val id = A.str(a, "filter")!!
        // A filter matches by exact id or by label in any case, but the id is what gets stored.
        // "none" stores null.
        val filter = if (id == "none") null
            else PhotoFilters.all.firstOrNull { it.id == id || it.label.equals(id, true) }?.id
                ?: throw OpsError("unknown filter '$id' (valid: ${PhotoFilters.all.joinToString { it.id }}, none)")
        // Only filter and intensity change; other photo settings stay. Intensity defaults to 1 and
        // is clamped to 0..1.
        val pe = (PhotoEdits.of(el) ?: PhotoEdit()).copy(
            filter = filter, intensity = (A.num(a, "intensity") ?: 1f).coerceIn(0f, 1f),
        )
        st.setPhotoEdit(el, pe, "mcp-filter")
        return JSONObject().put("element_id", el.id).put("filter", filter ?: "none")
    }

    private fun setFont(a: JSONObject, st: EditorState): JSONObject {
        // A pair index takes precedence, and any font or elements arguments are then ignored.
        val pairIx = A.int(a, "pair")
        if (pairIx != null) {
            val pair = FontLib.pairs.getOrNull(pairIx)
                ?: throw OpsError("pair $pairIx is out of range (0..${FontLib.pairs.size - 1})")
            // Returns the number of texts changed, which is reported as texts.
            val n = applyFontPair(st, pair)
            return JSONObject().put("texts", n).put("pair", pair.label)
        }
        val name = A.str(a, "font") ?: throw OpsError("pass 'font' or 'pair'")
        // Built-in fonts match by enum name or label, ignoring case, and are checked before
        // library fonts.
        val builtin = TextFont.entries.firstOrNull { it.name.equals(name, true) || it.label.equals(name, true) }
        val libKey: String? = if (builtin == null) {
            // Lookup order is library families (key, id or name), then user uploads (key or name),
            // then FontCatalog. A catalog hit also starts FontCatalogNet.request, and its textId
            // becomes the key.
            FontLib.families.firstOrNull { it.key == name || it.id == name || it.name.equals(name, true) }?.key
                ?: FontLib.user.firstOrNull { it.key == name || it.name.equals(name, true) }?.key
                ?: FontCatalog.resolve(name)?.also { FontCatalogNet.request(it) }?.textId
                ?: throw OpsError("unknown font '$name' (list_fonts, search_fonts)")
        } else null
        // libKey stays null when a built-in matched. The null is still passed to FontLib.setFont
        // before the built-in is assigned.
        val ids = A.ids(a, "elements")
        if (ids.isEmpty()) throw OpsError("'elements' is missing")
        var n = 0
        ids.forEach { id ->
            val cs = copies(st.project, id)
            // Every placement of an id is type-checked before any of that id's placements is
            // changed.
            if (cs.any { it !is TextEl }) throw OpsError("element '$id' is not a text or bubble")
            cs.forEach { el ->
                el as TextEl
                FontLib.setFont(el, libKey)
                if (builtin != null) el.font = builtin
                // Bubbles.resolve runs after each font change, with the whole project passed in.
                Bubbles.resolve(el, st.project)
                // n counts placements, not ids: two ids with 3 and 1 placements give 4.
                n++
            }
        }
        // touchAll runs once, after all placements have been changed.
        st.touchAll()
        // The report gives the library key when one was resolved, otherwise the lowercase built-in
        // name.
        return JSONObject().put("font", libKey ?: builtin!!.name.lowercase()).put("copies", n)
    }

    /**
     * path is tried before element, so element is read only when path is absent.
     */
    private fun extractPalette(s: McpSession, a: JSONObject): McpResult {
        val bmp = A.str(a, "path")?.let { raw ->
            Bitmap.decode(McpPaths.check(raw, false).readBytes())
                ?: throw OpsError("not a readable image")
        } ?: run {
            // The element is read from a snapshot with no macro, so extraction never adds an undo
            // step.
            val id = A.str(a, "element") ?: throw OpsError("pass 'path' or 'element'")
            val el = copies(OpsHub.snapshot(McpTools.projectOf(s)), id).first() as? ImageEl
                ?: throw OpsError("element '$id' is not an image")
            // The edited bitmap is preferred, with the cached source file at el.path as a
            // fallback.
            PhotoEdits.bitmapFor(el) ?: BitmapCache.get(el.path) ?: throw OpsError("the image file is missing")
        }
        val k = A.int(a, "k") ?: 6
        // k defaults to 6 and is clamped to 2..8, so 12 becomes 8.
        val colors = Palettes.extract(bmp, k.coerceIn(2, 8))
        // Saving to the brand kit needs an explicit true; a missing name uses a translated default
        // label.
        val add = A.bool(a, "add_to_brand") == true
        if (add) BrandKitB.addPalette(A.str(a, "name") ?: tr("Görselden"), colors)
        return McpResult.json(
            JSONObject().put("colors", JSONArray(colors.map { hex(it) })).put("added_to_brand", add)
        )
    }
}

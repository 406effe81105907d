/*
 * Exposes the brand kit, the second kit and brand templates as MCP tools. tools() builds one
 * McpTool per name in NAMES. Each handler reads its arguments through the A helpers, rejects bad
 * input with OpsError and writes through BrandKit, BrandKitB or BrandTemplates. Each handler
 * replies with JSON through McpResult. kitJson is the shared reply for reading and editing the
 * kit. Template lookups and saves run inside OpsHub.onUi.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools for the brand kit (colours, logo, default font), the second kit
 * (heading / body fonts, named palettes) and brand templates.
 */
object McpBrand {

    /**
     * The six names here are exactly the names given to the McpTool entries built in tools().
     */
    val NAMES = setOf(
        "get_brand_kit", "set_brand_kit",
        "save_brand_template", "list_brand_templates", "create_from_brand_template",
        "delete_brand_template",
    )

    /** Tools that change or delete stored brand data. */
    val DESTRUCTIVE = setOf("set_brand_kit", "delete_brand_template")

    /**
     * Masks to the low 24 bits, so alpha is dropped and negative ARGB ints still print six digits;
     * for example, 0xFFFF8800 becomes "#FF8800".
     */
    private fun hex(c: Int) = "#%06X".format(c and 0xFFFFFF)

    /**
     * Merges both kits into one object. Absent values are written as JSONObject.NULL so every key
     * is always present. max_colors reports the same limit of 8 that set_brand_kit enforces.
     */
    private fun kitJson(): JSONObject {
        val a = BrandKit.kit; val b = BrandKitB.kit
        return JSONObject()
            .put("colors", JSONArray(a.colors.map { hex(it) }))
            .put("max_colors", 8)
            .put("logo", a.logo ?: JSONObject.NULL)
            .put("font", a.font?.name?.lowercase() ?: JSONObject.NULL)
            .put("heading_font", b.heading ?: JSONObject.NULL)
            .put("body_font", b.body ?: JSONObject.NULL)
            .put("palettes", JSONArray().apply {
                // Each named palette becomes {name, colors}, with its colours formatted like the
                // kit colours.
                b.palettes.forEach {
                    put(JSONObject().put("name", it.name).put("colors", JSONArray(it.colors.map { c -> hex(c) })))
                }
            })
    }

    // ── font refs ────────────────────────────────────────────────────────────
    /** Font reference → stored key (null = default font). Accepts key, id or name. */
    private fun fontKey(ref: String): String? {
        // "default" or "none", in any case, gives null, which the kit stores as "use the default
        // font".
        if (ref.equals("default", true) || ref.equals("none", true)) return null
        // Built-in families are searched before user fonts and match by exact key, exact id or
        // case-insensitive name. A user font whose name equals a family's name is never reached by
        // name.
        FontLib.families.firstOrNull { it.key == ref || it.id == ref || it.name.equals(ref, true) }
            ?.key?.let { return it }
        // User fonts match only by key or name, not by id.
        FontLib.user.firstOrNull { it.key == ref || it.name.equals(ref, true) }?.let { return it.key }
        throw OpsError("unknown font '$ref' (list_fonts; or \"default\")")
    }

    // ── colours ──────────────────────────────────────────────────────────────
    /** Colour list under [k] as ARGB with alpha forced to FF; a missing key gives an empty list. */
    private fun colorList(a: JSONObject, k: String): List<Int> {
        // A missing key, or a value that is not an array, gives an empty list rather than an
        // error.
        val arr = a.optJSONArray(k) ?: return emptyList()
        // A bad entry fails with its index, such as 'colors_add[2]'. Alpha is forced on, so
        // 0x00112233 becomes 0xFF112233 and matches stored opaque colours when compared.
        return (0 until arr.length()).map {
            (OpsSchema.color(arr.get(it)) ?: throw OpsError(
                "'$k[$it]' must be a colour like \"#FF8800\""
            )) or 0xFF000000.toInt()
        }
    }

    // ── templates ────────────────────────────────────────────────────────────
    private fun template(ref: String): Project =
        OpsHub.onUi { BrandTemplates.list(OpsHub.store) }
            .firstOrNull { it.id == ref || BrandTemplates.nameOf(it).equals(ref, true) }
            ?: throw OpsError("brand template '$ref' not found (list_brand_templates)")

    /**
     * An empty argument object is rejected before any step runs. Changes are applied in a fixed
     * order: colours, logo, fonts, then palettes.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("get_brand_kit", "Get brand kit",
            "Brand kit: colours (shown first in palettes), logo file, default font, heading / body fonts (new texts) and named palettes.",
            S.obj(), readOnly = true) { _, _ -> McpResult.json(kitJson()) },

        McpTool("set_brand_kit", "Edit brand kit",
            "Edit the brand kit: colors_add / colors_remove (max 8 colours), clear_colors, " +
                    "logo (absolute image path) or remove_logo, heading_font / body_font (list_fonts id or \"default\"), " +
                    "palette {name, colors} adds or replaces, remove_palette (name).",
            S.obj(
                "colors_add" to S.arr(S.color(""), "colours"),
                "colors_remove" to S.arr(S.color(""), "colours"),
                "clear_colors" to S.bool(""),
                "logo" to S.str("absolute image path"),
                "remove_logo" to S.bool(""),
                "heading_font" to S.str(""),
                "body_font" to S.str(""),
                "palette" to S.obj(
                    "name" to S.str(""),
                    "colors" to S.arr(S.color(""), "2–10 colours"),
                    required = listOf("name", "colors")),
                "remove_palette" to S.str("palette name"))) { _, a ->
            if (a.length() == 0) throw OpsError("nothing to change")
            val add = colorList(a, "colors_add")
            val rem = colorList(a, "colors_remove").map { it or 0xFF000000.toInt() }.toSet()
            var k = BrandKit.kit
            // clear_colors runs before removal and addition, so clear_colors together with
            // colors_add leaves only the added colours.
            if (A.bool(a, "clear_colors") == true) k = k.copy(colors = emptyList())
            if (rem.isNotEmpty()) k = k.copy(colors = k.colors.filter { it !in rem })
            if (add.isNotEmpty()) {
                // distinct keeps existing colours first and ignores repeats. With 7 stored
                // colours, adding two new ones gives 9 and fails. Adding one that is already
                // stored stays at 7.
                val merged = (k.colors + add).distinct()
                if (merged.size > 8)
                    // The count in the message is taken after removals, not before.
                    throw OpsError("the brand kit holds at most 8 colours (now ${k.colors.size}; remove some first)")
                k = k.copy(colors = merged)
            }
            // This check runs before the logo is imported, so the two conflicting options never
            // reach the kit.
            if (A.str(a, "logo") != null && A.bool(a, "remove_logo") == true)
                throw OpsError("pass 'logo' or remove_logo, not both")
            A.str(a, "logo")?.let { path ->
                k = k.copy(logo = BrandKit.importLogo(McpPaths.check(path, false)) ?: throw OpsError(
                    "not a readable image (max 8 MB): $path"))
            }
            if (A.bool(a, "remove_logo") == true) k = k.copy(logo = null)
            // The first kit is written only if it changed and before the fonts are resolved. An
            // unknown font at the next lines throws after colour and logo changes are already
            // stored.
            if (k != BrandKit.kit) BrandKit.update(k)

            var b = BrandKitB.kit
            // fontKey throws for unknown fonts; a null result stores the default.
            A.str(a, "heading_font")?.let { b = b.copy(heading = fontKey(it)) }
            A.str(a, "body_font")?.let { b = b.copy(body = fontKey(it)) }
            if (b != BrandKitB.kit) BrandKitB.update(b)

            a.optJSONObject("palette")?.let { p ->
                val cs = colorList(p, "colors")
                // The range is inclusive, so 2 and 10 colours are both accepted.
                if (cs.size !in 2..10)
                    throw OpsError("'palette.colors' needs 2–10 colours")
                // The name is cut to 40 characters before it is stored.
                BrandKitB.addPalette(A.str(p, "name")!!.take(40), cs)
            }
            A.str(a, "remove_palette")?.let { name ->
                if (BrandKitB.kit.palettes.none { it.name == name }) throw OpsError("no palette named '$name'")
                BrandKitB.removePalette(name)
            }
            // Re-reads both kits, so the reply shows what was stored.
            McpResult.json(kitJson().put("ok", true))
        },

        McpTool("save_brand_template", "Save as brand template",
            "Save the selected project as a brand template (a copy; a template is updated in place). " +
                    "lock: all_but_text (default), none, or ids = element ids whose position / colour / logo stay locked in projects made from it.",
            S.obj(
                "name" to S.str(""),
                "lock" to S.str("", listOf("all_but_text", "none", "ids")),
                "ids" to S.ids("element ids to lock (lock: ids)"),
                required = listOf("name"))) { s, a ->
            val pid = McpTools.projectOf(s)
            // Works on a snapshot of the selected project and gathers every element from all
            // frames and layers.
            val p = OpsHub.snapshot(pid)
            val elems = p.frames.flatMap { it.layers.flatten() }
            // Without 'lock', passing 'ids' implies lock "ids"; otherwise every non-text element
            // is locked.
            val lock = A.str(a, "lock") ?: if (a.has("ids")) "ids" else "all_but_text"
            val lockedIds = when (lock) {
                "all_but_text" -> elems.filterNot { it is TextEl }.map { it.id }.toSet()
                "none" -> emptySet()
                "ids" -> {
                    // An empty id list is an error. After that, only the first unknown id is
                    // reported.
                    val ids = A.ids(a, "ids").also { if (it.isEmpty()) throw OpsError("'ids' is missing") }.toSet()
                    ids.firstOrNull { id -> elems.none { it.id == id } }?.let {
                        throw OpsError("element '$it' not found (get_project_summary)")
                    }
                    ids
                }
                else -> throw OpsError("unknown lock '$lock' (valid: all_but_text, none, ids)")
            }
            // The template name is cut to 80 characters.
            val name = A.str(a, "name")!!.take(80)
            val t = OpsHub.onUi {
                // If the same project is open in an editor that is not frozen, the save goes
                // through the editor. Otherwise the snapshot is saved straight to the store. A
                // null result from either becomes an error.
                val ed = OpsHub.editor?.takeIf { it.project.id == pid && !it.frozen }
                if (ed != null) ed.saveAsBrandTemplate(name, lockedIds)
                else BrandTemplates.save(OpsHub.store, p, name, lockedIds)
            } ?: throw OpsError("the brand template could not be saved")
            McpResult.json(JSONObject().put("ok", true).put("template_id", t.id)
                    .put("name", BrandTemplates.nameOf(t)).put("locked", lockedIds.size)
                    .put("in_place", t.id == pid))
        },

        McpTool("list_brand_templates", "List brand templates",
            "Saved brand templates (hidden from project lists): id, name, locked element count.",
            S.obj(), readOnly = true) { _, _ ->
            val arr = JSONArray()
            // The locked count is worked out again for each template by checking every element
            // with BrandLocks.isBrandLocked.
            OpsHub.onUi { BrandTemplates.list(OpsHub.store) }.forEach { t ->
                arr.put(JSONObject().put("id", t.id).put("name", BrandTemplates.nameOf(t))
                    .put("width", t.width).put("height", t.height)
                    .put("locked", t.frames.flatMap { it.layers.flatten() }.count { BrandLocks.isBrandLocked(it) }))
            }
            McpResult.json(JSONObject().put("templates", arr))
        },

        McpTool("create_from_brand_template", "New project from brand template",
            "New project from a brand template (own copy of its files; brand locks stay). Selects it for the next calls.",
            S.obj(
                "template" to S.str("template id or name"),
                "name" to S.str("project name"),
                required = listOf("template"))) { s, a ->
            val p = BrandTemplates.create(OpsHub.store, template(A.str(a, "template")!!), A.str(a, "name"))
                ?: throw OpsError("the project could not be created")
            // Selects the new project for this session, so later tool calls act on it.
            s.projectId = p.id
            McpResult.json(JSONObject().put("ok", true).put("project_id", p.id).put("name", p.name))
        },

        McpTool("delete_brand_template", "Delete brand template",
            "Delete a brand template (moves it to the trash; projects made from it are kept).",
            S.obj(
                "template" to S.str("template id or name"),
                required = listOf("template"))) { _, a ->
            val t = template(A.str(a, "template")!!)
            // Deletion is refused while the template is the project open in the editor.
            if (OpsHub.openProjectId() == t.id) throw OpsError("the template is open in the editor; close it first")
            BrandTemplates.delete(OpsHub.store, t)
            McpResult.json(JSONObject().put("ok", true).put("trashed", t.id))
        },
    )
}

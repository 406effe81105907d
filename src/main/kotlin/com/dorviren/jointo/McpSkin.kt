/*
 * Builds a jointed puppet skin from user images through one MCP tool. The handler collects one
 * image file per slot in `files`, taken either from `parts` (with per-slot override objects kept
 * in `over`) or from regions cut out of one `image`. It then checks the set and calls
 * `Skins.create`. The overrides are applied to the created parts, followed by optional mirroring
 * and the mouth box. The skin is saved to the library unless `save` is false. If `place` is not
 * false and a project is known, the skin is added to it inside one macro; otherwise a plain JSON
 * result is returned.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Own characters from images. Two paths: one image per slot under 'parts',
 * or one image plus 'cuts' (boxes or polygons) that get masked into
 * transparent parts. Missing left/right limbs are mirrored by [Skins.complete].
 */
object McpSkin {
    /**
     * Only these keys are accepted in an object-form part, and any other key fails the call, so a
     * misspelled field is never silently ignored; CUT_KEYS does the same for each cut.
     */
    private val PART_KEYS = setOf("path", "pivot", "end", "scale", "rotation", "offset", "z")
    private val CUT_KEYS = setOf("slot", "box", "points")

    fun tools(): List<McpTool> = listOf(McpTool(
        "skin_puppet",
        "Own character from images",
        "Your own part images (transparent PNG) become a jointed puppet that plays " +
                "every motion: parts {slot: path or {path, pivot, end, scale, rotation, offset, z}} " +
                "(head, torso, arm, forearm, leg, shin…; one side is mirrored), or " +
                "image + cuts [{slot, box|points}] from one picture. Pivots come from the " +
                "opaque bounds. Saved to the library (add_puppet character) and placed in the " +
                "selected project.",
        S.obj(
            "name" to S.str("character name"),
            "parts" to S.anyObj("slot → image path / asset:<id> or {path,…}"),
            "image" to S.str("one picture to cut parts from"),
            "cuts" to S.arr(S.obj(
                "slot" to S.str(""), "box" to S.obj("x" to S.num(""), "y" to S.num(""),
                    "width" to S.num(""), "height" to S.num("")), "points" to S.arr(S.point(""), "polygon in image px"),
            ), "parts cut from image"),
            "mirror" to S.bool("mirror a missing left/right limb (default true)"),
            "mouth" to S.obj("x" to S.num("0..1 of the head image"), "y" to S.num(""),
                "width" to S.num("")).put("description", "lip-sync mouth on the head"),
            "save" to S.bool("keep in the character library (default true)"),
            "place" to S.bool("add to the selected project (default true)"),
            "x" to S.num(""), "y" to S.num("feet y px"), "height" to S.num("px"),
            "flip" to S.bool(""),
            required = listOf("name"),
        ),
    ) { s, a ->
        val name = A.str(a, "name")!!.take(40)
        // Insertion order keeps slots in the order given, parts first and then cuts, and that is
        // the order handed to Skins.create.
        val files = LinkedHashMap<String, File>()
        // Override objects are applied only after Skins.create, because the parts they edit do not
        // exist before then.
        val over = HashMap<String, JSONObject>()
        a.optJSONObject("parts")?.let { parts ->
            for (key in parts.keySet()) {
                // Keys are resolved through SkinSlots. An unknown key lists the valid names and
                // adds a suggestion only when McpArgs.suggest returns one.
                val slot = SkinSlots.resolve(key) ?: throw OpsError(
                    "unknown part '$key' (valid: ${SkinSlots.names.joinToString()})" +
                        McpArgs.suggest(key, SkinSlots.names).let { c -> if (c != null) " — did you mean '$c'?" else "" })
                val path = when (val v = parts.get(key)) {
                    is String -> v
                    is JSONObject -> {
                        v.keySet().firstOrNull { it !in PART_KEYS }?.let { unknown ->
                            throw OpsError("unknown field 'parts.$key.$unknown' (valid: ${PART_KEYS.sorted().joinToString()})")
                        }
                        // The object is stored under the resolved slot, not the raw key, so the
                        // later skin.part(slot) lookup matches it.
                        over[slot] = v; A.str(v, "path") ?: throw OpsError("parts.$key.path is missing")
                    }
                    else -> throw OpsError("parts.$key must be an image path or an object")
                }
                // This runs after resolving, so two different keys that resolve to the same slot
                // are rejected too.
                if (slot in files) throw OpsError("part '$slot' is given twice")
                files[slot] = McpPaths.check(path, false)
            }
        }
        A.str(a, "image")?.let { imgPath ->
            val src = Bitmap.decode(McpPaths.check(imgPath, false).readBytes())
                ?: throw OpsError("not a readable image: $imgPath")
            // The outer try/finally recycles the source bitmap even when a later cut fails
            // validation.
            try {
                val cuts = a.optJSONArray("cuts") ?: throw OpsError(
                    "'image' needs 'cuts' [{slot, box:{x,y,width,height}} or {slot, points:[{x,y},…]}] (pixels of the image)")
                for (i in 0 until cuts.length()) {
                    val c = cuts.getJSONObject(i)
                    c.keySet().firstOrNull { it !in CUT_KEYS }?.let { unknown ->
                        throw OpsError("unknown field 'cuts[$i].$unknown' (valid: ${CUT_KEYS.sorted().joinToString()})")
                    }
                    val slot = A.str(c, "slot")?.let { sl -> SkinSlots.resolve(sl) ?: throw OpsError(
                        "unknown part '$sl' in cuts[$i] (valid: ${SkinSlots.names.joinToString()})") }
                        ?: throw OpsError("cuts[$i].slot is missing")
                    // When both are present, 'box' wins over 'points'. Box x and y default to 0,
                    // but width and height are required. A point missing x or y gets 0, so {x:5}
                    // becomes (5, 0).
                    val poly = c.optJSONObject("box")?.let { b ->
                        Skins.box(A.num(b, "x") ?: 0f, A.num(b, "y") ?: 0f,
                            A.num(b, "width") ?: throw OpsError("cuts[$i].box.width is missing"),
                            A.num(b, "height") ?: throw OpsError("cuts[$i].box.height is missing"))
                    } ?: (c.optJSONArray("points")?.let { pts ->
                        (0 until pts.length()).map { j -> pts.getJSONObject(j).let { floatArrayOf(A.num(it, "x") ?: 0f, A.num(it, "y") ?: 0f) } }
                    } ?: throw OpsError("cuts[$i] needs 'box' or 'points'"))
                    // This check comes before cutting, so a slot already filled by 'parts' or by
                    // an earlier cut is never cut or written.
                    if (slot in files) throw OpsError("part '$slot' is given twice")
                    val part = Skins.cut(src, poly)
                    try {
                        // A cut lying entirely on transparent pixels has no opaque bounds and is
                        // refused instead of becoming an invisible part.
                        if (Skins.opaqueBounds(part) == null)
                            throw OpsError("cuts[$i] ($slot) is empty (fully transparent)")
                        // The cut is written out as a file, so both paths reach Skins.create in
                        // the same form. The inner finally frees the cut bitmap whether or not the
                        // write succeeds.
                        files[slot] = Skins.writeCut(part, slot)
                    } finally { part.recycle() }
                }
            } finally { src.recycle() }
        }
        if (files.isEmpty()) throw OpsError(
            "give 'parts' {head, torso, arm, leg…: image path} or 'image' + 'cuts'")
        // Without a torso or a head, the check fails even if limbs were given.
        if (files.keys.none { it == "torso" || it == "head" })
            throw OpsError("a character needs at least a 'torso' (body) or a 'head' image")
        // An IllegalArgumentException from Skins.create is rethrown as OpsError, so the caller
        // sees it like any other input error.
        val skin = try {
            Skins.create(name, files, false)
        } catch (e: IllegalArgumentException) {
            throw OpsError(e.message ?: "bad image")
        }
        for ((slot, o) in over) {
            // Overrides for slots that have no part in the created skin are dropped without an
            // error.
            val part = skin.part(slot) ?: continue
            A.point(o, "pivot")?.let { part.a0x = it[0]; part.a0y = it[1] }
            A.point(o, "end")?.let { part.a1x = it[0]; part.a1y = it[1] }
            // Scale is clamped, so 50 becomes 20 and 0.01 becomes 0.05. Rotation, pivot, end,
            // offset and z are passed through unclamped.
            A.num(o, "scale")?.let { part.scale = it.coerceIn(0.05f, 20f) }
            A.num(o, "rotation")?.let { part.rot = it }
            A.point(o, "offset")?.let { part.dx = it[0]; part.dy = it[1] }
            A.int(o, "z")?.let { part.z = it }
        }
        // Mirroring runs after the overrides. It is skipped only when 'mirror' is explicitly
        // false; an absent value counts as true.
        if (A.bool(a, "mirror") != false) Skins.complete(skin)
        // Missing fields default to 0.5, 0.7 and 0.3, and all are clamped. A width of 0 becomes
        // 0.02.
        a.optJSONObject("mouth")?.let { m ->
            skin.mouth = floatArrayOf((A.num(m, "x") ?: 0.5f).coerceIn(0f, 1f),
                (A.num(m, "y") ?: 0.7f).coerceIn(0f, 1f),
                (A.num(m, "width") ?: 0.3f).coerceIn(0.02f, 1f))
        }
        // Saving runs through OpsHub.onUi. Whatever it returns replaces the skin for the id, name
        // and parts reported below.
        val stored = if (A.bool(a, "save") != false) OpsHub.onUi { SkinLibrary.save(skin) } else skin
        val out = JSONObject().put("skin_id", stored.id).put("name", stored.name)
            .put("library", A.bool(a, "save") != false)
            .put("parts", JSONArray().also { ja -> for (pt in stored.parts) ja.put(JSONObject().put("slot", pt.slot)
                .put("pivot", JSONArray().put(McpTools.r1(pt.a0x * 100f) / 100.0).put(McpTools.r1(pt.a0y * 100f) / 100.0))
                .put("end", JSONArray().put(McpTools.r1(pt.a1x * 100f) / 100.0).put(McpTools.r1(pt.a1y * 100f) / 100.0))
                .also { p -> if (pt.mirror) p.put("mirrored", true) }) })
        // The session's project is preferred, and the open project is the fallback.
        val pid = s.projectId ?: OpsHub.openProjectId()
        if (A.bool(a, "place") != false && pid != null) {
            // The chosen project is stored on the session, so later calls on this session target
            // the same project.
            s.projectId = pid
            val (msg, body) = OpsHub.macro(pid, tr("Kendi karakterin")) { st ->
                val proj = st.project
                // This check runs inside the macro against the live project, so it stops a fifth
                // puppet.
                if (proj.rig.puppets.size >= 4) throw OpsError("a project can hold at most 4 puppets")
                st.addSkin(stored)
                // The new puppet is assumed to be the last group after addSkin. With two existing
                // puppets, g becomes 2.
                val g = proj.rig.puppets.size - 1
                McpContent.placePuppet(st, g, a)
                McpTools.syncKeyMode(proj)
                st.frameIndex = 0
                JSONObject().put("puppet_id", proj.rig.groups[g].id)
                    .put("layer_id", proj.layers.last().id)
                    .put("bounds", McpTools.rect(st.puppetBounds(g)))
                    .put("bones", JSONArray(McpContent.boneNames(proj, g)))
            }
            // The macro's fields are merged into the result, so placement adds puppet_id,
            // layer_id, bounds and bones next to skin_id.
            for (k in body.keySet()) out.put(k, body.get(k))
            return@McpTool McpTools.done(s, msg, out)
        }
        // The note appears only when 'place' was explicitly true. With the default, a missing
        // project just returns the skin without a hint.
        if (A.bool(a, "place") == true && pid == null)
            out.put("note", "no project selected: create_project, then add_puppet {character:\"${stored.name}\"}")
        McpResult.json(out.put("ok", true))
    })
}

/*
 * Builds the studio tool list from five groups. The groups cover element, puppet and layer
 * animation and text effects; grouping, aligning and distributing; sound effects and music-beat
 * snapping; library items, QR codes, templates and resizing; and a 3D scene. Most tools run their
 * edit inside OpsHub.macro on an EditorState and pass the (change, result) pair to done. Before
 * calling an EditorState command they set frameIndex, layerIndex and selection, and they turn a
 * false result into an OpsError that carries st.message. Tools that create or copy projects
 * instead work inside OpsHub.onUi, save to OpsHub.store, and may point the session at the new
 * project. tools() joins the groups; elementExtras, scene3dSummary, sfxList and templateList only
 * build JSON fragments for other outputs.
 */
package com.dorviren.jointo

import com.dorviren.jointo.scene3d.ActorModel
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.PointModel
import com.dorviren.jointo.scene3d.Scene3DEval
import com.dorviren.jointo.scene3d.Scene3DProject
import com.dorviren.jointo.scene3d.Vec3
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** MCP stüdyo araçları: animasyon, dizme (grup/hizala/dağıt), ses efektleri +
 *  müzik ritmi, kütüphane/şablon öğeleri, boyut değiştirme ve 3B ortam. */
internal object McpStudio {

    /**
     * Shared argument schema for the in, emph and out slots; slot() below parses whatever this
     * schema lets through.
     */
    internal val slotSchema = S.anyObj("{preset, duration s, delay s, direction} | preset name | null")

    /**
     * Unpacks the (change, result) pair returned by OpsHub.macro into the two arguments
     * McpTools.done takes.
     */
    private fun done(s: McpSession, r: Pair<OpsHub.Change, org.json.JSONObject>) =
        McpTools.done(s, r.first, r.second)

    /** Öğelerin birlikte göründüğü ilk kare, ortak katmanları ve o karedeki öğeler. */
    private fun elementsIn(p: Project, ids: List<String>, frame: Int?): Triple<Int, Int, List<Element>> {
        // Each location used below is a triple of (frame index, layer index, index in layer), as
        // the final indexing into p.frames shows.
        if (ids.isEmpty()) throw OpsError("'elements' is missing (element ids from get_project_summary)")
        // Maps every requested id to all of its copies across the project, so the frame search
        // below can check membership per id.
        val locs = ids.associateWith { OpsFind.elements(p, it) }
        // A single unknown id aborts the whole call; nothing partial is returned.
        locs.forEach { (id, l) -> if (l.isEmpty()) throw OpsError("element '$id' not found (get_project_summary lists element ids)") }
        // Candidate frames are the explicit frame if one is given, otherwise every frame where the
        // first id has a copy; distinct drops repeats when that element occurs twice in one frame.
        val frames = frame?.let { listOf(McpTools.frameIdx(p, it)) }
            ?: locs.values.first().map { it.first }.distinct()
        // Picks the first candidate frame in which every id has a copy. Example: A appears in
        // frames 0, 2 and 5 and B in 2 and 5, so the result is 2.
        val fi = frames.firstOrNull { f -> locs.values.all { l -> l.any { it.first == f } } }
            ?: throw OpsError("the elements never appear together in one frame${if (frame != null) " (frame $frame)" else ""}")
        // Takes each id's first copy on the chosen frame and keeps the order of ids, so the
        // returned elements line up with the request.
        val cells = ids.map { locs.getValue(it).first { c -> c.first == fi } }
        // The first element's layer becomes the reference; every other copy must share it.
        val li = cells.first().second
        // Elements that meet on one frame but on different layers are rejected, because the editor
        // commands work on a single layer.
        if (cells.any { it.second != li }) throw OpsError("all elements must be on the same layer")
        // Resolves the chosen triples into the actual Element objects of that frame and layer.
        return Triple(fi, li, cells.map { p.frames[it.first].layers[it.second][it.third] })
    }

    /** Tüm öğelerin birlikte göründüğü kareler (hizalama/dağıtma için varsayılan). */
    private fun framesWithAll(p: Project, ids: List<String>): List<Int> {
        // For each id, the set of frame indices holding at least one copy of it.
        val sets = ids.map { id -> OpsFind.elements(p, id).map { it.first }.toSet() }
        // Frames come back in ascending order. With an empty id list, all() is true for every
        // frame, so every frame index is returned.
        return p.frames.indices.filter { f -> sets.all { it.contains(f) } }
    }

    /**
     * Accepts an Aspect's MCP name, its label or its enum constant name; callers that need a value
     * apply !! to the result.
     */
    private fun aspectOf(v: String?): Aspect? =
        A.enumOf(Aspect.entries.toTypedArray(), v, "aspect") { listOf(it.mcpName, it.label, it.name) }

    /* =========================  3B ORTAM (scene3d) =========================== */

    /** Kütüphaneden varlık bul: tam id, "kind.id" veya görünen ad. */
    internal fun item3d(ref: String?, kind: String?, what: String): Catalog3D.Item {
        // A missing reference fails at once, with a hint naming the listing tool.
        ref ?: throw OpsError("'$what' is missing (list_3d_assets)")
        // Without a kind the whole catalogue is searched; with one, only Catalog3D.of(kind) is
        // searched.
        val pool = if (kind == null) Catalog3D.all() else Catalog3D.of(kind)
        // Lookup order is exact id, then the kind-prefixed id, then a case-insensitive match on
        // any localized name. Example: kind "motion" with ref "walk" tries "walk", then
        // "motion.walk", then names equal to "walk".
        return pool.firstOrNull { it.id == ref }
            ?: pool.firstOrNull { it.id == "$kind.$ref" }
            ?: pool.firstOrNull { p -> p.names.values.any { it.equals(ref, true) } }
            ?: throw OpsError("$what '$ref' not found (valid: ${pool.take(30).joinToString { it.id }}${if (pool.size > 30) "…" else ""}; list_3d_assets)")
    }

    /** Sahnedeki karakteri id/ada göre çöz; belirtilmezse tek oyuncu varsa o. */
    internal fun actorOf(st: EditorState, ref: String?): ActorModel {
        // Every actor tool needs an existing scene; the error points at scene3d_create.
        val m = st.project.scene3d ?: throw OpsError("the project has no 3D scene (scene3d_create)")
        // An empty actor list is reported separately so the hint can name scene3d_add_actor.
        if (m.actors.isEmpty()) throw OpsError("the 3D scene has no characters (scene3d_add_actor)")
        // Omitting the actor is allowed only when exactly one actor exists; otherwise the error
        // lists every "id name" pair to choose from.
        if (ref == null) return if (m.actors.size == 1) m.actors[0]
            else throw OpsError("'actor' is required (${m.actors.joinToString { "${it.id} ${it.name}" }})")
        // An exact id match wins over a case-insensitive name match, so an actor named like
        // another actor's id stays reachable by that id.
        return m.actors.firstOrNull { it.id == ref }
            ?: m.actors.firstOrNull { it.name.equals(ref, true) }
            ?: throw OpsError("actor '$ref' not found (${m.actors.joinToString { "${it.id} ${it.name}" }})")
    }

    /** Üç yuva (in/out/emph) args’ından: Unit=dokunma, null=kaldır, spec=koy. */
    internal fun slot(a: org.json.JSONObject, key: String,
                      slot: AnimSlot, text: Boolean): Any? {
        // The return value has three states: Unit when the key is absent (leave the slot alone),
        // null for an explicit JSON null (remove it), or an AnimSpec (set it). applySlots depends
        // on telling these apart.
        if (!a.has(key)) return Unit
        if (a.isNull(key)) return null
        // A bare string is shorthand for {"preset": name}, so both forms run through the same
        // parsing below.
        val o = a.get(key).let { v ->
            when (v) {
                is String -> org.json.JSONObject().put("preset", v)
                is org.json.JSONObject -> v
                else -> throw OpsError("'$key' must be an object, a preset name or null")
            }
        }
        // The presets allowed for this slot, narrowed by whether the target is text.
        val valid = AnimPreset.forSlot(slot, text)
        // The preset is matched by its key or enum name; a missing preset fails, and the !! relies
        // on the lookup failing for an unknown name rather than returning null.
        val k = A.enumOf(AnimPreset.entries.toTypedArray(),
            A.str(o, "preset") ?: throw OpsError("'$key.preset' is missing"),
            "$key preset") { listOf(it.key, it.name) }!!
        // A preset that exists but is not allowed here is rejected. When a text-only preset is
        // used on a non-text target, the message says so, then lists the valid keys.
        if (k !in valid) throw OpsError("'${k.key}' is not a ${slot.key} preset" +
            (if (!text && k.text) " for non-text targets" else "") + " (valid: ${valid.joinToString { it.key }})")
        // Direction may be given lowercase or by its key; with none given it defaults to LEFT.
        val dir = A.enumOf(AnimDir.entries.toTypedArray(),
            A.str(o, "direction"),
            "direction") { listOf(it.name.lowercase(), it.key) } ?: AnimDir.LEFT
        // Duration falls back to the preset's defDur and is clamped to 0.05..30 s; delay defaults
        // to 0 and is clamped to 0..600 s. Example: duration 45 becomes 30, and delay -2 becomes
        // 0.
        return AnimSpec(k,
            (A.num(o, "duration") ?: k.defDur)
                .coerceIn(0.05f, 30f),
            (A.num(o, "delay") ?: 0f).coerceIn(0f, 600f),
            dir)
    }

    /** Tek öğeye yuvaları uygular (hedef metin mi diye). */
    private fun applySlots(x: ElemAnim, a: org.json.JSONObject, text: Boolean) {
        // Each slot is written only when slot() did not return Unit. Casting a null result clears
        // the slot, and any parse error aborts before later slots are touched.
        val i = slot(a, "in", AnimSlot.IN, text); if (i != Unit) x.inA = i as AnimSpec?
        val o = slot(a, "out", AnimSlot.OUT, text); if (o != Unit) x.outA = o as AnimSpec?
        val e = slot(a, "emph", AnimSlot.EMPH, text); if (e != Unit) x.emph = e as AnimSpec?
    }

    /**
     * Animation tools: per-target slots, whole-scene auto animation, and text effects.
     */
    private fun animTools(): List<McpTool> = listOf(

        McpTool("set_animation", "Set element animation",
            "Entrance (in), emphasis (emph, loops) and exit (out) animation for " +
                "element(s), a puppet or a layer, over the frames where it is " +
                "visible. Slot: {\"preset\",\"duration\",\"delay\",\"direction\"}, " +
                "a preset name, or null to remove; omitted slots stay. Presets: " +
                "jointo://guide.",
            S.obj(
                "target" to S.ids("element id(s), puppet id or layer id"),
                "in" to slotSchema, "emph" to slotSchema, "out" to slotSchema,
                required = listOf("target"),
            )) { s, a ->
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Animasyon")) { st ->
                val p = st.project
                // Only the first target id is tested as a puppet or layer; the full list is used
                // only in the element branch.
                val ids = A.ids(a, "target")
                // An empty target list is rejected before any editor state changes.
                if (ids.isEmpty()) throw OpsError("'target' is missing")
                // Hedef: kukla id/adı, katman id, yoksa öğe id'leri.
                val puppet = p.rig.puppets.indexOfFirst { it.id == ids[0] || it.name.equals(ids[0], true) }
                // A puppet match by id or name takes precedence over a layer with the same id.
                val layer = p.layerIndex(ids[0])
                // Collects the identifying fields; the final put below returns this same object,
                // so it becomes the tool result.
                val extra = org.json.JSONObject()
                // Puppets and layers are never treated as text, so text-only presets stay invalid
                // for them.
                if (puppet >= 0) {
                    st.editAnim(AnimTarget.Puppet(puppet), null) { applySlots(it, a, false) }
                    extra.put("puppet", p.rig.puppets[puppet].id)
                } else if (layer >= 0) {
                    // Layer targets are edited as a whole through AnimTarget.LayerT.
                    st.editAnim(AnimTarget.LayerT(layer), null) { applySlots(it, a, false) }
                    extra.put("layer", ids[0])
                } else {
                    // Öğe: ilk kopyada düzenle, sonucu tüm karelerdeki kopyalara yay.
                    for (id in ids) {
                        // Only the first copy of each element is edited directly; the result is
                        // then spread to the other copies.
                        val loc = OpsFind.elements(p, id).firstOrNull()
                            ?: throw OpsError("target '$id' is not a puppet, layer or element")
                        // Moves the editor to the frame holding that copy before editAnim runs on
                        // it.
                        st.frameIndex = loc.first
                        val e = p.frames[loc.first].layers[loc.second][loc.third]
                        // The text flag comes from the element's own type, so text elements may
                        // take text-only presets.
                        st.editAnim(AnimTarget.Elements(listOf(e)), null) {
                            applySlots(it, a, e is TextEl)
                        }
                        // Reads back the animation editAnim produced, which may be null if every
                        // slot was removed.
                        val n = e.anim
                        // Every copy in every frame, the edited one included, receives n?.copy()
                        // rather than the same instance; a null result clears all copies.
                        OpsFind.elements(p, id).forEach {
                            p.frames[it.first].layers[it.second][it.third].anim = n?.copy()
                        }
                    }
                }
                // The reported animation is read back from the target; for elements, only the
                // first id's first copy is reported.
                val anim = when {
                    puppet >= 0 -> p.rig.puppets[puppet].anim
                    layer >= 0 -> p.layers[layer].anim
                    else -> OpsFind.elements(p, ids[0]).first().let { (f, l, i) ->
                        p.frames[f].layers[l][i].anim
                    }
                }
                // JSON null marks a target that now has no animation.
                extra.put("animation", anim?.toJson() ?: org.json.JSONObject.NULL)
            })
        },

        McpTool("auto_animate", "Auto animate (Canlandır)",
            "Animate the whole scene in one style (deterministic): entrances / " +
                "emphasis / exits for every element, text and puppet. clear removes " +
                "all. target film animates the selected film's captions.",
            S.obj("style" to S.str("",
                    AnimStyle.entries.map { it.key }),
                "clear" to S.bool("remove all animations"),
                "target" to S.str("'project' (default) or 'film'",
                    listOf("project", "film")))) { s, a ->
            val clear = A.bool(a, "clear") == true
            // clear wins over any style; with no style given, "happy" is used.
            val style = if (clear) null else A.enumOf(
                AnimStyle.entries.toTypedArray(), A.str(a, "style")
                    ?: "happy",
                "style") { listOf(it.key, it.name) }
            // Only the exact value "film" selects the film path; an absent or other target
            // animates the project.
            if (A.str(a, "target") == "film") {
                // Film captions are changed inside a film macro; "targets" holds the value
                // returned by clearFilm or applyFilm.
                val ch = OpsHub.filmMacro(McpTools.filmOf(s), tr("Canlandır")) { f ->
                    org.json.JSONObject().put("targets", if (style == null)
                        AutoAnimate.clearFilm(f) else AutoAnimate.applyFilm(f, style))
                }
                // The film result goes to McpTools.done directly, with an extra true argument that
                // the project path does not pass.
                McpTools.done(s, ch.first, ch.second, true)
            } else {
                // On the project path the result key says whether elements were removed or
                // animated, and the style key is added only when animating.
                done(s, OpsHub.macro(McpTools.projectOf(s), tr("Canlandır")) { st ->
                    val n = if (style == null) AutoAnimate.clear(st.project)
                    else AutoAnimate.apply(st.project, style, 0)
                    org.json.JSONObject().put(
                        if (style == null) "removed" else "animated", n)
                        .also { if (style != null) it.put("style", style.key) }
                })
            }
        },

        McpTool("set_text_effects", "Set text effects",
            "Text / bubble effects (every copy): shadow {color,blur,dx,dy}, " +
                "outline {color,width}, stitch {color,width}, band {color,pad}, " +
                "neon {color,blur}, arc (curve radius px, 0 = straight). true = " +
                "default look, false/null = remove.",
            S.obj("element" to S.str("text or bubble element id"),
                "shadow" to S.anyObj("true / false / {color, blur, dx, dy}"),
                "outline" to S.anyObj("true / false / {color, width}"),
                "stitch" to S.anyObj("true / false / {color, width}"),
                "band" to S.anyObj("true / false / {color, pad}"),
                "neon" to S.anyObj("true / false / {color, blur}"),
                "arc" to S.num("curve radius px (0 = straight); true = default"),
                required = listOf("element"))) { s, a ->
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Yazı efektleri")) { st ->
                val p = st.project
                // Effects are looked up by element id across all frames, so every copy is updated
                // together.
                val id = A.str(a, "element")!!
                val locs = OpsFind.elements(p, id)
                if (locs.isEmpty()) throw OpsError("element '$id' not found")
                // The first copy decides whether the element takes text effects; a non-text
                // element is rejected before anything changes.
                val el = (p.frames[locs.first().first].layers[locs.first().second][locs.first().third]
                    as? TextEl) ?: throw OpsError("element '$id' is not a text or bubble")
                // Points the editor at the first copy's frame before elementBounds is used for the
                // default arc.
                st.frameIndex = locs.first().first
                // The current effects and text size seed the result; the arc default is a lambda,
                // so bounds are measured only when arc is true.
                val fx = textFxIn(a, el.tfx, el.size, { TextFx.defArc(st.elementBounds(el).width()) })
                // Each TextEl copy gets its own copy of the effects; copies that are not text are
                // skipped by the safe cast.
                locs.forEach { (l, i, e) ->
                    (p.frames[l].layers[i][e] as? TextEl)?.tfx = fx?.copy()
                }
                // JSON null in the result means every effect was removed.
                org.json.JSONObject().put("effects", fx?.toJson() ?: org.json.JSONObject.NULL)
            })
        },
    )

    /** Argümanlardan metin efektleri; true = varsayılan görünüm, false/null = kaldır.
     *  Hiç efekt kalmazsa null. */
    internal fun textFxIn(a: JSONObject, cur: TextFx?, sz: Float, arcDef: () -> Float,
                          bandColor: Int? = null): TextFx? {
        // Başlangıç = mevcut; yalnız gönderilen anahtarlar değişir.
        val base = cur?.copy() ?: TextFx()
        // Maps an argument to a switch: absent gives null (no change), JSON null gives false, a
        // Boolean stays as is, and an object means on with field overrides. Anything else is an
        // error.
        fun onOff(k: String): Boolean? {
            val v = a.opt(k)
            return when (v) {
                null -> null; org.json.JSONObject.NULL -> false
                is Boolean -> v
                is org.json.JSONObject -> true
                else -> throw OpsError("'$k' must be true, false or an object")
            }
        }
        // The override object, or null when the argument was a plain true.
        fun obj(k: String) = (a.opt(k) as? org.json.JSONObject)
        // Shadow off clears it; on starts from the current shadow or the size-based default, and
        // each given field overrides one value. Example: an existing blur of 4 with {"dx": 2}
        // keeps colour, blur and dy and sets dx to 2.
        onOff("shadow")?.let { base.shadow = if (!it) null else {
            val d = base.shadow ?: TextFx.defShadow(sz); val o = obj("shadow")
            if (o == null) d else FxShadow(
                A.color(o, "color") ?: d.c,
                A.num(o, "blur") ?: d.blur,
                A.num(o, "dx") ?: d.dx,
                A.num(o, "dy") ?: d.dy)
        } }
        // Outline follows the same rule: each field is replaced independently on top of the
        // current or default outline.
        onOff("outline")?.let { base.outline = if (!it) null else {
            val d = base.outline ?: TextFx.defOutline(sz); val o = obj("outline")
            if (o == null) d else FxLine(
                A.color(o, "color") ?: d.c,
                A.num(o, "width") ?: d.w)
        } }
        // Stitch uses FxLine like outline, with its own size-based default.
        onOff("stitch")?.let { base.stitch = if (!it) null else {
            val d = base.stitch ?: TextFx.defStitch(sz); val o = obj("stitch")
            if (o == null) d else FxLine(
                A.color(o, "color") ?: d.c,
                A.num(o, "width") ?: d.w)
        } }
        // The band default uses bandColor when the caller supplies one, otherwise the plain
        // size-based default.
        onOff("band")?.let { base.band = if (!it) null else {
            val d = base.band ?: if (bandColor != null) TextFx.defBand(sz, bandColor)
            else TextFx.defBand(sz)
            val o = obj("band")
            if (o == null) d else FxBand(
                A.color(o, "color") ?: d.c,
                A.num(o, "pad") ?: d.pad)
        } }
        // Neon glow: colour and blur are overridden independently, as with shadow.
        onOff("neon")?.let { base.neon = if (!it) null else {
            val d = base.neon ?: TextFx.defNeon(sz); val o = obj("neon")
            if (o == null) d else FxGlow(
                A.color(o, "color") ?: d.c,
                A.num(o, "blur") ?: d.blur)
        } }
        // Arc: an absent key leaves it unchanged, a number sets the radius, true uses arcDef(),
        // and false or JSON null set 0, which means straight.
        val v = a.opt("arc")
        if (v != null) {
            base.arc = if (v !is Boolean && v != org.json.JSONObject.NULL) A.num(a, "arc")!!
            else if (v == true) arcDef() else 0f
        }
        // Returns null when no effect remains and extra is null, so callers store null instead of
        // an empty effects object.
        return base.takeUnless { it.isEmpty && it.extra == null }
    }

    /* ====================== DİZME (grup/hizala/dağıt) ====================== */

    private fun arrangeTools(): List<McpTool> {
        // Arrangement tools: group, ungroup, align and distribute.
        return listOf(

        McpTool("group", "Group elements",
            "Group elements of one layer (moved and ordered as one; every frame). " +
                "Returns group_id.",
            S.obj("elements" to S.ids("element ids (same layer)"),
                "frame" to S.int("frame where they appear together (default first)", 0),
                required = listOf("elements"))) { s, a ->
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Grupla")) { st ->
                val p = st.project
                // Resolves the elements to one frame and one layer (the explicit frame, or the
                // first one shared by all of them).
                val (fi, li, els) = elementsIn(p,
                    A.ids(a, "elements"),
                    A.int(a, "frame"))
                // The editor's group command works on the current frame, layer and selection, so
                // all three are set first.
                st.frameIndex = fi; st.layerIndex = li
                st.selection = els
                // A false result is reported with the editor's own message when one exists.
                if (!st.groupSelection()) throw OpsError(st.message ?: "could not group")
                // group_id is read from the first element after grouping; members counts the
                // editor's selection after the command, which can differ from the number of ids
                // passed.
                org.json.JSONObject().put("group_id", els.first().group ?: org.json.JSONObject.NULL)
                    .put("members", st.selection.size)
            })
        },

        McpTool("ungroup", "Ungroup",
            "Dissolve a group: member element ids or group id (every frame).",
            S.obj("elements" to S.ids("member element ids"),
                "group" to S.str("group id"),
                "frame" to S.int("frame (default first)", 0))) { s, a ->
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Grubu çöz")) { st ->
                val p = st.project
                // A group id, when given, takes precedence over element ids.
                val gid = A.str(a, "group")
                val (fi, li, els) = if (gid != null) {
                    // Scans frames in order and, in each, layers in order; the first layer
                    // containing any member fixes the frame and layer.
                    val loc = p.frames.withIndex()
                        .firstNotNullOfOrNull { (f, fr) -> fr.layers.withIndex()
                            .firstOrNull { (_, l) -> l.any { it.group == gid } }?.let { f to it.index } }
                        ?: throw OpsError("group '$gid' not found")
                    // Selects every member of that group on the found layer, not just one element.
                    Triple(loc.first, loc.second, p.frames[loc.first].layers[loc.second]
                        .filter { it.group == gid })
                } else elementsIn(p,
                    A.ids(a, "elements"),
                    A.int(a, "frame"))
                // Same editor setup as in group, applied to the members found.
                st.frameIndex = fi; st.layerIndex = li; st.selection = els
                // A false result is reported with the editor's own message when one exists.
                if (!st.ungroupSelection()) throw OpsError(st.message ?: "nothing to ungroup")
                // Reports how many elements were selected for ungrouping.
                org.json.JSONObject().put("ungrouped", els.size)
            })
        },

        McpTool("align", "Align elements",
            "Align elements of one layer (groups move as one) on every frame where " +
                "all appear (or only frame). relative_to canvas or selection (a " +
                "single element aligns to the canvas).",
            S.obj("elements" to S.ids("element ids (same layer)"),
                "align" to S.str("", AlignOp.entries.map { it.name.lowercase() }),
                "relative_to" to S.str("", listOf("selection", "canvas")),
                "frame" to S.int("only this frame", 0),
                required = listOf("elements", "align"))) { s, a ->
            arrange(s, a, tr("Hizala")) { st, canvas ->
                val op = A.enumOf(AlignOp.entries.toTypedArray(),
                    A.str(a, "align"), "align") {
                    // Only lowercase enum names are matched here.
                    listOf(it.name.lowercase()) }!!
                // The Boolean result tells arrange whether this frame changed.
                st.alignSelection(op, canvas)
            }
        },

        McpTool("distribute", "Distribute elements",
            "Space elements evenly (groups count as one): horizontal or vertical. " +
                "Needs 3 units (2 with relative_to canvas).",
            S.obj("elements" to S.ids("element ids (same layer)"),
                "direction" to S.str("", listOf("horizontal", "vertical")),
                "relative_to" to S.str("", listOf("selection", "canvas")),
                "frame" to S.int("only this frame", 0),
                required = listOf("elements"))) { s, a ->
            arrange(s, a, tr("Dağıt")) { st, canvas ->
                st.distributeSelection(
                    A.str(a, "direction") != "vertical", canvas)
            }
        },

        )
    }

    /** Hizala/dağıt ortak çekirdeği: gruplu öğe kümelerini kareler üzerinde uygular. */
    private fun arrange(s: McpSession, a: org.json.JSONObject,
                        label: String, op: (EditorState, Boolean) -> Boolean) =
        done(s, OpsHub.macro(McpTools.projectOf(s), label) { st ->
            val p = st.project
            // The shared core for align and distribute; op returns whether the current frame
            // changed.
            val ids = A.ids(a, "elements")
            // Only the exact value "canvas" aligns to the canvas; anything else means the
            // selection.
            val canvas = A.str(a, "relative_to") == "canvas"
            val frameArg = A.int(a, "frame")
            // An explicit frame is validated through frameIdx; otherwise every frame where all
            // elements appear is processed.
            val frames = frameArg?.let { listOf(McpTools.frameIdx(p, it)) } ?: framesWithAll(p, ids)
            // Fails when no frame holds all elements together, before any frame is touched.
            if (frames.isEmpty()) throw OpsError("the elements never appear together in one frame")
            // last keeps the editor message from the most recent frame that did not change.
            var changed = 0; var last: String? = null
            for (fi in frames) {
                // Each frame is resolved on its own, so a frame where the elements sit on
                // different layers throws and aborts the whole macro.
                val (_, li, els) = elementsIn(p, ids, fi)
                st.frameIndex = fi; st.layerIndex = li
                // Groups are expanded into their members so that each group moves as one unit.
                st.selection = st.expandGroups(li, els)
                // Counts changed frames; for an unchanged frame only its message is kept.
                if (op(st, canvas)) changed++ else last = st.message
            }
            // An error is raised only when no frame changed and the last message is something
            // other than the translated "already aligned" text, so an already aligned set returns
            // frames_changed 0.
            if (changed == 0 && last != null && last != tr("Zaten hizalı"))
                throw OpsError(last)
            // Returns how many frames the operation changed.
            org.json.JSONObject().put("frames_changed", changed)
        })

    /* ======================== SES EFEKTLERİ + MÜZİK RİTMİ ==================== */

    private fun soundTools(): List<McpTool> = listOf(

        McpTool("add_sfx", "Add sound effect",
            "Sound effect on the project timeline: sfx (built-in id, list_elements) " +
                "or path (audio file or asset:<id>) at frame (or start seconds). volume 0..2.",
            S.obj("sfx" to S.str("built-in sound effect id"),
                "path" to S.str("audio file path"),
                "start" to S.num(""), "frame" to S.int("start frame", 0),
                "volume" to S.num(""))) { s, a ->
            // Kaynak macro dışında çözülür; yerleşim macro içinde.
            val src = sfxSource(a)
            // The source was resolved before this macro, so an unknown sfx or unreadable file
            // fails before any edit starts.
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Ses efekti ekle")) { st ->
                sfxIn(st, a, src)
            })
        },

        McpTool("beat_sync", "Sync to the music beat",
            "Music beats: project → bpm and beat frames; snap [\"sounds\"," +
                "\"effects\"] moves their starts onto beats. film → fits every cut " +
                "of the selected film to the beat.",
            S.obj("target" to S.str("'project' (default) or 'film'",
                    listOf("project", "film")),
                "snap" to S.arr(
                    S.str("what to snap", listOf("sounds", "effects")),
                    "project: what to move onto beats"))) { s, a ->
            if (A.str(a, "target") == "film") {
                // The film id is resolved first; both the snapshot and the macro below use it.
                val fid = McpTools.filmOf(s)
                // The music and beat grid are checked on a snapshot, so missing music or no
                // detected beat fails before the film macro opens.
                val f0 = OpsHub.filmSnapshot(fid)
                // A film without music cannot be synced; the error names the tool that adds music.
                val music = f0.music ?: throw OpsError("the film has no music (film_add_music)")
                // A null grid means no beat was detected.
                val grid = BeatSync.gridNow(music)
                    ?: throw OpsError("no beat found in the music")
                // Shots are mapped to their loaded projects; duplicate ids are read once and ids
                // the store cannot load are dropped.
                val ch = OpsHub.filmMacro(fid, tr("Sahneleri ritme diz")) { f ->
                    val projects = f.shots.mapNotNull { sh -> sh.projectId }.distinct()
                        .mapNotNull { id -> OpsHub.store.load(id)?.let { id to it } }.toMap()
                    // Film length is the end of the last laid-out shot, or 0 for an empty film.
                    val total = FilmPlayer.layout(f, projects)
                        .lastOrNull()?.end ?: 0f
                    // Beats are taken from the film's music start up to 120 past the laid-out end.
                    val beats = BeatSync.beatsInRange(
                        grid, f.musicStart, total + 120f)
                    // fitShots moves the film's cuts onto the beats and returns the count reported
                    // as clips_moved.
                    val moved = BeatSync.fitShots(f, projects, beats)
                    // Reports how many clips moved, with the bpm rounded through r1.
                    org.json.JSONObject().put("clips_moved", moved).put("bpm", McpTools.r1(grid.bpm))
                }
                McpTools.done(s, ch.first, ch.second, true)
            } else {
                // The project path snaps project clips and effects to beats.
                done(s, OpsHub.macro(McpTools.projectOf(s), tr("Ritme hizala")) { st ->
                    val p = st.project
                    // The project needs music; the error names set_music.
                    val music = p.music ?: throw OpsError("the project has no music (set_music)")
                    // A null grid means no beat was detected.
                    val grid = BeatSync.gridNow(music)
                        ?: throw OpsError("no beat found in the music")
                    // The project length in seconds bounds the beat search.
                    val total = p.timelineSeconds
                    // The small epsilon keeps a beat that falls exactly on the timeline end.
                    val beats = BeatSync.beatsInRange(grid, 0f, total + 0.001f)
                    // Only "sounds" and "effects" have any effect; other values are ignored.
                    val what = A.ids(a, "snap").toSet()
                    var moved = 0
                    // En yakın bite kaydırma toleransı: yarım vuruş.
                    val tol = 60f / grid.bpm / 2f
                    // A clip start moves only when a beat lies within tolerance, and it counts
                    // only if it actually changed.
                    if ("sounds" in what) p.clips.forEach { c ->
                        BeatSync.nearest(beats, c.start, tol)?.let {
                            if (it != c.start) { c.start = it; moved++ }
                        }
                    }
                    // Effects keep their length. Example: start 1.1 and end 2.1 snapped to a beat
                    // at 1.0 become 1.0 and 2.0.
                    if ("effects" in what) p.fx.forEach { e ->
                        BeatSync.nearest(beats, e.start, tol)?.let {
                            if (it != e.start) { val len = e.end - e.start; e.start = it; e.end = it + len; moved++ }
                        }
                    }
                    // Reports bpm, the first beat offset, the beat count, and frame indices for at
                    // most the first 64 beats.
                    org.json.JSONObject().put("bpm", McpTools.r1(grid.bpm))
                        .put("first_beat_s", McpTools.r1(grid.offset))
                        .put("beats", beats.size)
                        .put("beat_frames", org.json.JSONArray(
                            beats.take(64).map { t -> soundFrameAt(p, t) }))
                        .put("moved", moved)
                })
            }
        },
    )

    /** Saniye → kare. */
    private fun soundFrameAt(p: Project, t: Float): Int {
        // Scans forward while the next frame starts at or before t.
        var i = 0
        // Linear scan with a 1e-4 s tolerance. A t before frame 1 gives 0, and a t past the end
        // gives the last frame. Example: frame starts 0, 0.5 and 1.0 with t = 0.7 give 1.
        while (i < p.frames.size - 1 && p.timeOf(i + 1) <= t + 1e-4f) i++
        return i
    }

    /** Çözülmüş ses kaynağı: yerleşik efekt veya dosya (dosyanın süresiyle). */
    internal class SfxSrc(val track: SfxTrack?,
                           val file: File?, val seconds: Float)

    /** Ses kaynağını çözer (dosya varsa süresini de ölçer). */
    internal fun sfxSource(a: org.json.JSONObject): SfxSrc {
        /**
         * The path goes through McpPaths.check before any decoding.
         */
        val file = A.str(a, "path")?.let {
            McpPaths.check(it, false) }
        /**
         * A built-in effect matches by id, by resource name, or by enum name ignoring case.
         */
        val sfx = A.str(a, "sfx")?.let { v ->
            SfxTrack.entries.firstOrNull { it.id == v || it.res == v || it.name.equals(v, true) }
                ?: throw OpsError("unknown sfx '$v' (list_elements → sfx)") }
        /**
         * At least one source is required; when both are given, both are kept, and sfxIn prefers
         * the built-in track.
         */
        if (file == null && sfx == null) throw OpsError("pass 'sfx' (built-in id) or 'path'")
        /**
         * A file is decoded once to measure its length; an unreadable file fails, and without a
         * file the length is 0.
         */
        return SfxSrc(sfx, file, file?.let { Audio.decode(it.absolutePath)?.seconds
            ?: throw OpsError("not a readable audio file: ${it.name}") } ?: 0f)
    }

    /** Ses efektini macro içinde yerleştirir; clip id + başlangıç/süre döner. */
    internal fun sfxIn(st: EditorState, a: org.json.JSONObject, src: SfxSrc): org.json.JSONObject {
        // The clip is placed on this project's timeline.
        val p = st.project
        // A frame argument takes precedence over start seconds.
        val fr = A.int(a, "frame")
        // A frame goes through frameIdx and becomes its start time; otherwise start defaults to 0
        // and is clamped to zero or above.
        val start = fr?.let { p.timeOf(McpTools.frameIdx(p, it)) }
            ?: (A.num(a, "start") ?: 0f).coerceAtLeast(0f)
        // A built-in track builds its own clip; otherwise a file clip is built from the path, the
        // file name without extension, and the measured length.
        val clip = src.track?.let { Sfx.clip(it, start) }
            ?: AudioClip(src.file!!.absolutePath, src.file.nameWithoutExtension,
                start, 1f, -1, src.seconds)
        // A given volume is clamped to 0..2; with none given, the clip keeps its own volume.
        A.num(a, "volume")?.let { clip.volume = it.coerceIn(0f, 2f) }
        // The clip is appended to the project inside the caller's macro.
        p.clips.add(clip)
        // Reports the clip id and its start as both a frame and seconds, plus its length.
        return org.json.JSONObject().put("clip_id", clip.id)
            .put("start_frame", McpTools.frameOf(p, clip.start))
            .put("start_s", McpTools.r1(clip.start))
            .put("seconds", McpTools.r1(clip.duration))
    }

    /** list_elements → sfx katkısı. */
    fun sfxList(): org.json.JSONArray = org.json.JSONArray().apply {
        // One entry per SfxTrack, with its category name in lowercase.
        SfxTrack.entries.forEach {
            put(org.json.JSONObject().put("id", it.id).put("name", it.label)
                .put("category", it.cat.name.lowercase()))
        }
    }

    /** list_templates → şablon katkısı. */
    fun templateList(): org.json.JSONArray = org.json.JSONArray().apply {
        // One entry per template, including its aspect's MCP name and its length in seconds as a
        // double.
        TemplateCatalog.all.forEach { t ->
            put(org.json.JSONObject().put("id", t.id).put("recipe", t.recipe).put("purpose", t.purpose)
                .put("aspect", t.aspect.mcpName).put("seconds", t.dur.toDouble())
                .put("name", t.label))
        }
    }

    /* ====================== KÜTÜPHANE + ŞABLON + BOYUT ====================== */

    private fun canvaTools(): List<McpTool> = listOf(

        McpTool("list_library_elements", "List library elements",
            "Elements library (felt stickers, icons, arrows, photo frames…): " +
                "categories and items; filter by category / query.",
            S.obj("category" to S.str(""), "query" to S.str(""),
                "limit" to S.int("max items (default 200)", 1)),
            true) { _, a ->
            val items = ElementCatalog.filter(A.str(a, "category"), A.str(a, "query") ?: "")
                .take((A.int(a, "limit") ?: 200).coerceIn(1, 500))
            // categories always lists every category, and total is the full catalogue size, not
            // the filtered count.
            McpResult.json(JSONObject()
                .put("categories", JSONArray().apply {
                    // Lists id and display name for each catalogue category.
                    ElementCatalog.cats.forEach { put(JSONObject().put("id", it.id).put("name", it.label)) }
                })
                .put("items", JSONArray().apply {
                    // Items carry photo_windows only when they have a frame, giving the number of
                    // its cells.
                    items.forEach { e ->
                        put(JSONObject().put("id", e.id).put("name", e.label).put("category", e.cat)
                            .also { o -> e.frame?.let { o.put("photo_windows", it.cells.size) } })
                    }
                })
                .put("total", ElementCatalog.items.size))
        },

        McpTool("add_library_element", "Add library element",
            "Add an Elements library item (list_library_elements) as an image: " +
                "x,y centre px, width px, tint (recolour white felt items).",
            S.obj(*McpContent.props("id" to S.str("library item id"),
                "x" to S.num(""), "y" to S.num(""),
                "width" to S.num("width px"),
                "tint" to S.color("recolour (white felt items)"),
                "rotation" to S.num("")),
                required = listOf("id"))) { s, a ->
            val ref = A.str(a, "id")!!
            // Looks up the id first, then a case-insensitive match on the label.
            val item = ElementCatalog.byId(ref)
                ?: ElementCatalog.items.firstOrNull { it.label.equals(ref, true) }
                ?: throw OpsError("library element '$ref' not found (list_library_elements)")
            // The catalogue lookup happens before the macro, so an unknown id makes no edit.
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("Kütüphane öğesi ekle")) { st ->
                val p = st.project
                // Defaults to the canvas centre; when width is omitted, NaN is passed to
                // makeImage.
                val img = ElementCatalog.makeImage(p, item,
                    A.num(a, "x") ?: p.width / 2f,
                    A.num(a, "y") ?: p.height / 2f,
                    A.num(a, "width") ?: Float.NaN)
                    ?: throw OpsError("the element image could not be read")
                // A tint key whose value gives no colour sets tint to 0.
                if (a.has("tint")) img.tint = A.color(a, "tint") ?: 0
                // Rotation is applied only when a value is given.
                A.num(a, "rotation")?.let { img.rot = it }
                // The layer name comes from the item label, cut to 40 characters.
                val li = McpContent.layerFor(p, a, item.label.take(40), false)
                // Places the image on that layer over the frame range from the arguments.
                McpContent.place(p, li, listOf(img), McpContent.range(p, a))
                // Reports the new element and layer ids and the image's final size.
                JSONObject().put("element_id", img.id).put("layer_id", p.layers[li].id)
                    .put("width", McpTools.r1(img.w))
                    .put("height", McpTools.r1(img.h))
            })
        },

        McpTool("add_qr", "Add QR code",
            "Scannable QR code (felt frame) for a link: x,y centre px, size px, colour.",
            S.obj(*McpContent.props("url" to S.str("link / text"),
                "x" to S.num(""), "y" to S.num(""),
                "size" to S.num("size px"),
                "color" to S.color("module colour")),
                required = listOf("url"))) { s, a ->
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("QR ekle")) { st ->
                val p = st.project
                // The link is normalized before the emptiness check, so input that normalizes to
                // nothing is rejected.
                val text = ElementArt.normalizeLink(A.str(a, "url")!!)
                if (text.isEmpty()) throw OpsError("'url' is empty")
                // Writes the QR image for this project and returns its path; a null path fails.
                val path = ElementArt.writeQr(p.id, text, A.color(a, "color") ?: -14738642)
                    ?: throw OpsError("the QR code could not be created")
                // The default side is 36% of the shorter canvas side. Example: 1080×1920 gives
                // 388.8 px.
                val side = A.num(a, "size") ?: minOf(p.width, p.height) * 0.36f
                // The image is square and centred on the canvas by default.
                val img = ImageEl(path, A.num(a, "x") ?: p.width / 2f,
                    A.num(a, "y") ?: p.height / 2f, side, side)
                // The layer is named "QR".
                val li = McpContent.layerFor(p, a, "QR", false)
                // Places the image on that layer over the frame range from the arguments.
                McpContent.place(p, li, listOf(img), McpContent.range(p, a))
                JSONObject().put("element_id", img.id).put("layer_id", p.layers[li].id)
                    .put("text", text)
            })
        },

        McpTool("create_from_template", "Create project from template",
            "New project from an animated template (list_templates → " +
                "project_templates) and select it; aspect rebuilds it in another " +
                "ratio; lang for texts.",
            S.obj("id" to S.str("template id or recipe"),
                "aspect" to S.str("", Aspect.entries.map { it.mcpName }),
                "name" to S.str(""),
                "lang" to S.str("", Lang.entries.map { it.code }),
                required = listOf("id"))) { s, a ->
            val ref = A.str(a, "id")!!
            // An optional target aspect.
            val asp = aspectOf(A.str(a, "aspect"))
            // The full template list, used below for matching by recipe.
            val all = TemplateCatalog.all
            // Matches the template id first, then its recipe name.
            val base = TemplateCatalog.byId(ref)
                ?: all.firstOrNull { it.recipe == ref }
                ?: throw OpsError("template '$ref' not found (list_templates → project_templates)")
            // İstenen oranda aynı tarifin hazır sürümü varsa o kullanılır.
            val t = asp?.let { x -> all.firstOrNull { it.recipe == base.recipe && it.aspect == x } ?: base }
                ?: base
            // Build, save and open all run inside OpsHub.onUi; the built project is its result.
            val p = OpsHub.onUi {
                val p1 = TemplateCatalog.build(t, A.str(a, "name") ?: t.label,
                    lang = A.str(a, "lang") ?: I18n.lang.code)
                // Reframing happens only when no ready variant of the recipe exists for the
                // requested aspect.
                if (asp != null && t.aspect != asp) Reframe.reframe(p1, asp.w, asp.h)
                // Ids.ensure is applied to the built project before it is saved.
                Ids.ensure(p1)
                // The project is saved before being opened.
                OpsHub.store.save(p1)
                // Opening is skipped when no openInEditor callback is set.
                OpsHub.openInEditor?.invoke(p1)
                p1
            }
            // The session now points at the new project, so later tools edit it.
            s.projectId = p.id
            // reframed repeats the condition under which the template was reframed.
            McpResult.json(JSONObject().put("ok", true).put("project_id", p.id).put("template", t.id)
                .put("width", p.width).put("height", p.height).put("frames", p.frames.size)
                .put("reframed", asp != null && t.aspect != asp))
        },

        McpTool("resize_project", "Resize (magic switch)",
            "Change the project aspect: layout, camera, paths and world follow " +
                "without distortion. mode resize (in place), copy (new project) or " +
                "triple (9:16, 1:1, 16:9 copies).",
            S.obj("aspect" to S.str("target ratio", Aspect.entries.map { it.mcpName }),
                "mode" to S.str("how", listOf("resize", "copy", "triple")))) { s, a ->
            val pid = McpTools.projectOf(s)
            // Mode defaults to resize.
            when (A.str(a, "mode") ?: "resize") {
                "resize" -> {
                    // Aspect is required for resize.
                    val asp = aspectOf(A.str(a, "aspect") ?: throw OpsError("'aspect' is missing"))!!
                    // Resizing reframes the selected project inside a macro.
                    done(s, OpsHub.macro(pid, tr("Boyutu değiştir")) { st ->
                        Reframe.reframe(st.project, asp.w, asp.h)
                        JSONObject().put("width", st.project.width).put("height", st.project.height)
                    })
                }
                "copy", "triple" -> {
                    // Copies are made from a snapshot, and the session keeps its project.
                    val src = OpsHub.snapshot(pid)
                    val made = OpsHub.onUi {
                        // triple ignores the aspect argument; copy requires it.
                        if (A.str(a, "mode") == "triple") Reframe.triple(OpsHub.store, src)
                        else listOfNotNull(Reframe.copyAs(OpsHub.store, src,
                            aspectOf(A.str(a, "aspect") ?: throw OpsError("'aspect' is missing"))!!))
                    }
                    // A null result from copyAs leaves the list empty and is reported as an error.
                    if (made.isEmpty()) throw OpsError("no copy was made")
                    // The note matches the code: s.projectId is not changed here.
                    McpResult.json(JSONObject().put("ok", true)
                        .put("copies", JSONArray().apply {
                            made.forEach {
                                put(JSONObject().put("project_id", it.id).put("name", it.name)
                                    .put("width", it.width).put("height", it.height))
                            }
                        })
                        .put("note", "the original stays selected; open_project to work on a copy"))
                }
                else -> throw OpsError("mode must be resize, copy or triple")
            }
        },
    )

    /** {x,y,z} nesnesinden vektör; eksik bileşenler [d]'den. */
    internal fun vec(o: JSONObject?, d: Vec3): Vec3 =
        if (o == null) d
        else Vec3(A.num(o, "x") ?: d.x, A.num(o, "y") ?: d.y, A.num(o, "z") ?: d.z)

    /**
     * 3D tools: assets, scene, actors, motion clips, camera and light.
     */
    private fun scene3dTools(): List<McpTool> = listOf(

        McpTool("list_3d_assets", "List 3D assets",
            "3D library: places, characters, props, motions (ids for scene3d_* tools).",
            S.obj("kind" to S.str("", listOf("place", "char", "prop", "motion"))),
            true) { _, a ->
            val kinds = A.str(a, "kind")?.let { listOf(it) } ?: listOf("place", "char", "prop", "motion")
            // Kinds default to all four; a given kind is passed to Catalog3D.of as is.
            McpResult.json(JSONObject().apply {
                // Each kind becomes its own array key in the result.
                for (k in kinds) put(k, JSONArray().apply {
                    // One entry per catalogue item of that kind, with id and name.
                    Catalog3D.of(k).forEach { item ->
                        put(JSONObject().put("id", item.id).put("name", item.name).also { j ->
                            if (item.user) j.put("user", true)
                            // loop is added only for motions; user is added only when set.
                            if (k == "motion") j.put("loop", item.loop)
                        })
                    }
                })
                // Fixed lists of the light presets and camera modes the tools below accept.
                put("light_presets", JSONArray(listOf("day", "dusk", "night")))
                    .put("camera_modes", JSONArray(listOf("orbit", "free", "follow")))
                // The units text describes the coordinate system the tools expect.
                put("units", "metres; ground is y = 0, +y up; the camera looks at 'look_at' from yaw/pitch/distance")
            })
        },

        McpTool("scene3d_create", "Create 3D scene",
            "3D scene layer (bottom, locked) in the selected project, or a new 3D " +
                "project (new_project; 1920×1080, 24 fps). place: preset id from " +
                "list_3d_assets. Times in 3D tools are seconds.",
            S.obj("place" to S.str("place preset id"),
                "new_project" to S.bool("create a new 3D project"),
                "name" to S.str("new project name"),
                "seconds" to S.num("new project length s (default 10)"))) { s, a ->
            val place = A.str(a, "place")?.let { item3d(it, "place", "place") }
            // A new project is made when asked for, or when the session has no project and none is
            // open.
            val newProject = A.bool(a, "new_project") == true ||
                s.projectId == null && OpsHub.openProjectId() == null
            // New project path; otherwise a scene is added to the current project.
            if (newProject) {
                // Project creation runs inside OpsHub.onUi.
                val p = OpsHub.onUi {
                    // The place defaults to "place.camp"; seconds defaults to 10 and is clamped to
                    // 1..600.
                    val p1 = Scene3DProject.create(A.str(a, "name") ?: tr("3B sahne"),
                        place?.id ?: "place.camp",
                        seconds = (A.num(a, "seconds") ?: 10f).coerceIn(1f, 600f))
                    // Ids.ensure is applied to the new project before it is saved.
                    Ids.ensure(p1)
                    // The project is saved before being opened.
                    OpsHub.store.save(p1)
                    // Opening is skipped when no openInEditor callback is set.
                    OpsHub.openInEditor?.invoke(p1)
                    p1
                }
                // The session now points at the new project.
                s.projectId = p.id
                // The !! relies on Scene3DProject.create having set scene3d.
                McpResult.json(JSONObject().put("ok", true).put("project_id", p.id)
                    .put("layer_id", p.scene3d!!.layer)
                    .put("place", p.scene3d!!.place.id).put("width", p.width)
                    .put("height", p.height))
            } else {
                // Adds a scene to the current project inside a macro.
                done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B sahne ekle")) { st ->
                    val had = st.has3d
                    // ensure3d receives the place, or "place.camp" when none is given.
                    val m = st.ensure3d(place?.id ?: "place.camp")
                    // An existing scene switches place only when a place was given.
                    if (had && place != null) st.s3SetPlace(place)
                    // Reports the scene layer, its place and the number of objects in that place.
                    JSONObject().put("layer_id", m.layer).put("place", m.place.id)
                        .put("objects", m.place.objects.size)
                })
            }
        },

        McpTool("scene3d_add_actor", "Add 3D character / prop",
            "3D character or prop (list_3d_assets) at ground x,z metres (0,0 = " +
                "centre); yaw degrees; scale. Returns actor_id / object_id.",
            S.obj("character" to S.str("character or prop id"),
                "x" to S.num("x m"),
                "z" to S.num("z m (towards the camera +)"),
                "yaw" to S.num("facing degrees"),
                "scale" to S.num("size factor"),
                "name" to S.str(""),
                required = listOf("character"))) { s, a ->
            val item = item3d(A.str(a, "character"), null, "character")
            // Motions and places are rejected; the message points at the tools that use them.
            if (item.kind == "motion" || item.kind == "place")
                throw OpsError("'${item.id}' is a ${item.kind}; use scene3d_apply_clip / scene3d_create")
            // The item lookup and the kind check run before the macro.
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B karakter ekle")) { st ->
                if (!st.has3d) throw OpsError("the project has no 3D scene (scene3d_create)")
                // The item is placed on the ground at y = 0; x and z default to 0.
                if (!st.s3AddItem(item, Vec3(A.num(a, "x") ?: 0f, 0f, A.num(a, "z") ?: 0f)))
                    throw OpsError(st.message ?: "could not add")
                // The !! is safe here because has3d was checked above.
                val m = st.project.scene3d!!
                // out collects the ids of whatever the editor reports as added.
                val out = JSONObject()
                // Whichever of the actor or the object the editor reports gets the shared yaw,
                // scale (0.05..20) and name (at most 40 characters).
                st.s3Actor()?.let { ac ->
                    A.num(a, "yaw")?.let { ac.yaw = it }
                    // Scale is clamped to 0.05..20.
                    A.num(a, "scale")?.let { ac.scale = it.coerceIn(0.05f, 20f) }
                    // The name is cut to 40 characters.
                    A.str(a, "name")?.let { ac.name = it.take(40) }
                    // Reports the actor's id and name.
                    out.put("actor_id", ac.id).put("name", ac.name)
                }
                // Same edits for a placed object.
                st.s3Object()?.let { o ->
                    A.num(a, "yaw")?.let { o.yaw = it }
                    // Scale is clamped to 0.05..20.
                    A.num(a, "scale")?.let { o.scale = it.coerceIn(0.05f, 20f) }
                    // The name is cut to 40 characters.
                    A.str(a, "name")?.let { o.name = it.take(40) }
                    // Reports the object's id and name.
                    out.put("object_id", o.id).put("name", o.name)
                }
                // touch() is called after all edits.
                m.touch()
                // The collected ids form the tool result.
                out
            })
        },

        McpTool("scene3d_apply_clip", "Apply 3D motion clip",
            "Play a 3D motion clip on a character from start seconds; duration s; " +
                "in_place=false lets root motion move it.",
            S.obj("actor" to S.str("actor id or name"),
                "motion" to S.str("motion id"),
                "start" to S.num(""),
                "duration" to S.num("length s"),
                "in_place" to S.bool("stay in place (default from the motion)"),
                required = listOf("motion"))) { s, a ->
            val motion = item3d(A.str(a, "motion"), "motion", "motion")
            // The motion is resolved before the macro.
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B hareket ata")) { st ->
                val ac = actorOf(st, A.str(a, "actor"))
                // The start time is clamped to zero or above.
                if (!st.s3AssignMotion(motion, ac.id, (A.num(a, "start") ?: 0f).coerceAtLeast(0f)))
                    // A false result is reported with the editor's own message when one exists.
                    throw OpsError(st.message ?: "could not assign")
                // The new clip is found through the editor's selected clip id.
                val c = ac.clips.firstOrNull { it.id == st.s3.selClip }
                    ?: throw OpsError("clip was not created")
                // Duration is clamped to 0.1..600 s.
                A.num(a, "duration")?.let { c.duration = it.coerceIn(0.1f, 600f) }
                // in_place overrides the motion's default only when given.
                A.bool(a, "in_place")?.let { c.inPlace = it }
                // touch() is called after the clip edits.
                st.project.scene3d!!.touch()
                // Reports the clip and actor ids with start and length in seconds.
                JSONObject().put("clip_id", c.id).put("actor_id", ac.id)
                    .put("start_s", McpTools.r1(c.start))
                    .put("seconds", McpTools.r1(c.duration))
            })
        },

        McpTool("scene3d_set_camera", "Set 3D camera",
            "3D camera: mode orbit/free/follow (target actor; smoothing and lead " +
                "0..2 s); yaw, pitch, distance m, fov, look_at {x,y,z}. at_time " +
                "writes a keyframe at that second (scene3d_delete_camera_keys " +
                "removes them).",
            S.obj("mode" to S.str("", listOf("orbit", "free", "follow")),
                "target" to S.str("actor to follow"),
                "yaw" to S.num(""),
                "pitch" to S.num("degrees (-89..89)"),
                "distance" to S.num("metres"),
                "fov" to S.num("field of view degrees"),
                "look_at" to S.anyObj("{x,y,z} metres"),
                "at_time" to S.num("keyframe time s"),
                "smoothing" to S.num("follow smoothing s (0..2)"),
                "lead" to S.num("follow look-ahead s (0..2)"))) { s, a ->
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B kamera")) { st ->
                val m = st.project.scene3d ?: throw OpsError("the project has no 3D scene (scene3d_create)")
                // Camera changes are made directly on the scene's camera.
                val c = m.camera
                // Mode must be one of three values; other strings are rejected.
                A.str(a, "mode")?.let { md ->
                    if (md !in setOf("orbit", "free", "follow"))
                        // An unknown mode fails before anything is written.
                        throw OpsError("mode must be orbit, free or follow")
                    // The mode is stored as given.
                    c.mode = md
                }
                // The target is resolved through actorOf and stored by id.
                A.str(a, "target")?.let { c.target = actorOf(st, it).id }
                // follow with no target falls back to the first actor, and fails when there are
                // none.
                if (c.mode == "follow" && c.target.isEmpty())
                    // Uses the first actor's id.
                    c.target = m.actors.firstOrNull()?.id
                        ?: throw OpsError("follow needs a character (scene3d_add_actor)")
                // Smoothing is limited to 0..2 and is set only when given.
                McpFilmMore.range(a, "smoothing", 0f, 2f)?.let { c.followSmooth = it }
                // Lead is limited to 0..2 and is set only when given.
                McpFilmMore.range(a, "lead", 0f, 2f)?.let { c.followLead = it }
                // With at_time a keyframe is written; without it the base camera values change.
                val t = A.num(a, "at_time")
                if (t != null) {
                    // Anahtar kare: o andeki değerlerden başla, gönderilenleri değiştir.
                    val v = Scene3DEval.cameraValues(m, t)
                    // Value slots: 0 yaw, 1 pitch, 2 distance, 3 fov, 4 to 6 look_at x, y and z.
                    A.num(a, "yaw")?.let { v[0] = it }
                    // Pitch is clamped to -89..89.
                    A.num(a, "pitch")?.let { v[1] = it.coerceIn(-89f, 89f) }
                    // Distance is at least 0.3.
                    A.num(a, "distance")?.let { v[2] = it.coerceAtLeast(0.3f) }
                    // Fov is clamped to 10..100.
                    A.num(a, "fov")?.let { v[3] = it.coerceIn(10f, 100f) }
                    // look_at changes only the given components.
                    a.optJSONObject("look_at")?.let { o ->
                        A.num(o, "x")?.let { v[4] = it }
                        // Slot 5 is look_at y.
                        A.num(o, "y")?.let { v[5] = it }
                        // Slot 6 is look_at z.
                        A.num(o, "z")?.let { v[6] = it }
                    }
                    // The key time is clamped to zero or above.
                    c.track.set(t.coerceAtLeast(0f), v)
                } else {
                    // Same clamps as for keyframes, applied to the base values.
                    A.num(a, "yaw")?.let { c.yaw = it }
                    // Pitch is clamped to -89..89.
                    A.num(a, "pitch")?.let { c.pitch = it.coerceIn(-89f, 89f) }
                    // Distance is at least 0.3.
                    A.num(a, "distance")?.let { c.dist = it.coerceAtLeast(0.3f) }
                    // Fov is clamped to 10..100.
                    A.num(a, "fov")?.let { c.fov = it.coerceIn(10f, 100f) }
                    // Missing look_at components keep the current ones.
                    c.at = vec(a.optJSONObject("look_at"), c.at)
                }
                // touch() is called after the camera edits.
                m.touch()
                // Reports the mode and the number of keys on the camera track.
                JSONObject().put("mode", c.mode).put("keys", c.track.keys.size)
            })
        },

        McpTool("scene3d_set_light", "Set 3D light",
            "3D light preset day/dusk/night; add_point {x,y,z,color,power,range}; clear_points.",
            S.obj("preset" to S.str("", listOf("day", "dusk", "night")),
                "add_point" to S.anyObj("{x,y,z (m), color, power (default 1.15), range m (default 3.2)}"),
                "clear_points" to S.bool("remove point lights"))) { s, a ->
            done(s, OpsHub.macro(McpTools.projectOf(s), tr("3B ışık")) { st ->
                val m = st.project.scene3d ?: throw OpsError("the project has no 3D scene (scene3d_create)")
                // Preset must be day, dusk or night.
                A.str(a, "preset")?.let { pr ->
                    if (pr !in setOf("day", "dusk", "night"))
                        // An unknown preset fails before anything is written.
                        throw OpsError("preset must be day, dusk or night")
                    // The preset is stored as given.
                    m.light.preset = pr
                }
                // Clearing happens before adding, so clear_points plus add_point leaves only the
                // new light.
                if (A.bool(a, "clear_points") == true) m.light.points.clear()
                // Missing coordinates default to (0, 0.6, 0); power defaults to 1.15 clamped to
                // 0..10, and range defaults to 3.2 clamped to 0.1..100.
                a.optJSONObject("add_point")?.let { o ->
                    m.light.points.add(PointModel(vec(o, Vec3(0f, 0.6f, 0f)),
                        A.color(o, "color") ?: -25024,
                        (A.num(o, "power") ?: 1.15f).coerceIn(0f, 10f),
                        (A.num(o, "range") ?: 3.2f).coerceIn(0.1f, 100f)))
                }
                // touch() is called after the light edits.
                m.touch()
                // Reports the preset and the number of point lights.
                JSONObject().put("preset", m.light.preset).put("points", m.light.points.size)
            })
        },
    )

    /**
     * Joins the five tool groups in a fixed order.
     */
    fun tools(): List<McpTool> =
        animTools() + arrangeTools() + soundTools() + canvaTools() + scene3dTools()

    /** Öğe akışına ek durumları ekler (grup/kilit/animasyon/çerçeve). */
    fun elementExtras(e: Element, o: org.json.JSONObject) {
        // The group is added only when set.
        e.group?.let { o.put("group", it) }
        // locked is added only when true.
        if (e.locked) o.put("locked", true)
        // An animation summary is added only when it is not empty.
        e.anim?.takeIf { !it.isEmpty }?.let { o.put("animation", it.summary()) }
        (e as? ImageEl)?.frame?.let { o.put("photo_windows", it.cells.size) }
    }

    /** 3B ortam özeti (null = sahnesiz). */
    fun scene3dSummary(p: Project): org.json.JSONObject? {
        // Returns null when there is no scene.
        val m = p.scene3d ?: return null
        // Reports the layer, place, light preset and camera mode.
        return org.json.JSONObject().put("layer", m.layer).put("place", m.place.id)
            .put("light", m.light.preset).put("camera", m.camera.mode)
            .put("actors", org.json.JSONArray().apply {
                // Lists each actor's id, name and clip count.
                m.actors.forEach { put(org.json.JSONObject().put("id", it.id).put("name", it.name)
                    .put("clips", it.clips.size)) }
            })
            .put("objects", m.place.objects.size)
    }
}

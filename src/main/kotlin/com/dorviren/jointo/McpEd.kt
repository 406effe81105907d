package com.dorviren.jointo

import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONObject

object McpEd {

    // --- helpers partagés -------------------------------------------

    val frames: JSONObject
        get() = McpContent.rangeSchema

    /**
     * Returns (frame, layer, elements) for the first frame that holds every id, with all of them
     * on one layer. An id that is found nowhere fails before any frame is tried.
     */
    fun elements(p: Project, ids: List<String>, frame: Int?): Triple<Int, Int, List<Element>> {
        if (ids.isEmpty()) throw OpsError("element ids are missing (get_project_summary lists them)")
        val locs = ids.associateWith { OpsFind.elements(p, it) }
        locs.forEach { (id, l) ->
            if (l.isEmpty()) throw OpsError("element '$id' not found (get_project_summary lists element ids)")
        }
        // With no explicit frame, the candidates are only the frames where the first id appears,
        // in the order it occurs.
        val cand = frame?.let { listOf(McpTools.frameIdx(p, it)) }
            ?: locs.values.first().map { it.first }.distinct()
        cand.firstNotNullOfOrNull { f ->
            if (locs.values.all { l -> l.any { it.first == f } }) {
                val cells = ids.map { id -> locs.getValue(id).first { it.first == f } }
                val li = cells.first().second
                // A layer mismatch fails immediately instead of trying the next candidate frame.
                if (cells.any { it.second != li }) throw OpsError("all elements must be on the same layer")
                val els = cells.map { (fr, ly, ei) -> p.frames[fr].layers[ly][ei] }
                Triple(f, li, els)
            } else null
        }?.let { return it }
        throw OpsError("the elements are not together in one frame" + (frame?.let { " (frame $it)" } ?: ""))
    }

    fun framesOf(p: Project, ids: List<String>, frame: Int?): List<Int> {
        if (frame != null) return listOf(McpTools.frameIdx(p, frame))
        val sets = ids.map { id -> OpsFind.elements(p, id).map { it.first }.toSet() }
        // Une seule frame par calque (comparé par identité).
        val seen = IdentityHashMap<Any, Boolean>()
        // Keeps frames that hold every id, then only the first frame for each distinct layer
        // object.
        return p.frames.indices.filter { f -> sets.all { it.contains(f) } }
            .filter { f ->
                val li = OpsFind.elements(p, ids[0]).first { it.first == f }.second
                // put returns null only the first time this layer instance is seen.
                seen.put(p.frames[f].layers[li], true) == null
            }
    }

    fun select(st: EditorState, fi: Int, li: Int, els: List<Element>) {
        st.frameIndex = fi; st.layerIndex = li; st.selection = els
        // As in the editor, a single text element is also the text that bubble edits act on.
        st.selectedText = els.singleOrNull() as? TextEl
    }

    /**
     * Lookup order is layer id, then case-insensitive name, then numeric index. A layer named "2"
     * therefore wins over index 2.
     */
    fun layer(p: Project, ref: String?): Int {
        if (ref == null) throw OpsError("'layer' is missing (get_project_summary lists layers)")
        p.layerIndex(ref).takeIf { it >= 0 }?.let { return it }
        p.layers.indexOfFirst { it.name.equals(ref, true) }.takeIf { it >= 0 }?.let { return it }
        ref.toIntOrNull()?.takeIf { it in p.layers.indices }?.let { return it }
        throw OpsError("layer '$ref' not found (layers: ${p.layers.joinToString(", ") { "${it.id} ${it.name}" }})")
    }

    /** Lis une frame (`frame`) OU un temps (`time_s`), les deux en SOUPLE → l'indice de frame. */
    fun frameOrTime(p: Project, a: JSONObject, def: Int? = null, key: String = "frame"): Int {
        // An explicit frame beats time_s. def is used only when both are absent.
        A.int(a, key)?.let { return McpTools.frameIdx(p, it) }
        A.num(a, "time_s")?.let { t ->
            if (t < 0f) throw OpsError("time_s must be ≥ 0")
            return McpTools.frameOf(p, t)
        }
        def?.let { return McpTools.frameIdx(p, it) }
        throw OpsError("'$key' (or time_s) is missing")
    }

    /** Résout le nom d'os (forme liée « bone<i> », nom de puppet, ou libre) → index bone[]. */
    fun bone(p: Project, puppet: String?, name: String?): Int {
        name ?: throw OpsError("'bone' is missing")
        // Squelette libre (pas de puppet donné et le rig n'est pas exactement un seul puppet) : noms bone0..N-1.
        if (puppet == null && (p.rig.puppets.size != 1 || p.rig.bones.size != p.rig.puppets[0].count)) {
            name.removePrefix("bone").toIntOrNull()?.let { i ->
                if (i !in p.rig.bones.indices) throw OpsError("bone $i is out of range (0..${p.rig.bones.size - 1})")
                return i
            }
            throw OpsError("bone '$name': pass 'puppet' for puppet bones, or bone<i> (0..${p.rig.bones.size - 1}) for the free skeleton")
        }
        val g = McpTools.puppetIdx(p, puppet); val grp = p.rig.puppets[g]
        val names = McpContent.boneNames(p, g)
        names.indexOf(name).takeIf { it >= 0 }?.let { return grp.start + it }
        // Puppet names are matched first, then a puppet-local index. With start 5, "bone2"
        // resolves to bone 7.
        name.removePrefix("bone").toIntOrNull()?.takeIf { it in 0 until grp.count }?.let { return grp.start + it }
        throw OpsError("unknown bone '$name' (bones: ${names.joinToString()})" +
            (McpArgs.suggest(name, names)?.let { " — did you mean '$it'?" } ?: ""))
    }

    /** Nom affichable d'un os (nom de puppet si lié, sinon "bone<i>"). */
    fun boneName(p: Project, b: Int): String {
        val g = p.rig.groupOf(b)
        // This is the inverse of bone(): the local offset b - start indexes the puppet's names.
        return if (g >= 0) McpContent.boneNames(p, g)[b - p.rig.puppets[g].start] else "bone$b"
    }

    fun fx(p: Project, id: String?): Effect =
        p.fx.firstOrNull { it.id == id }
            ?: throw OpsError("effect '$id' not found (get_project_summary → effects)")

    fun light(p: Project, id: String?): Light =
        p.scene.lights.firstOrNull { it.id == id }
            ?: throw OpsError("light '$id' not found (get_project_summary → lights)")

    fun clip(p: Project, id: String?): AudioClip =
        p.clips.firstOrNull { it.id == id }
            ?: throw OpsError("audio clip '$id' not found (get_project_summary → audio_clips)")

    fun path(p: Project, id: String?): MotionPath =
        p.paths.firstOrNull { it.id == id }
            ?: throw OpsError("path '$id' not found (get_project_summary → paths)")

    /** Le suivi caméra ciblé : par indice ou par `id` (dans `extra`) ; le seul suivi si `ref` est absent. */
    fun follow(p: Project, ref: String?): CamFollow {
        if (p.camFollow.isEmpty()) throw OpsError("the project has no camera follow (camera_follow)")
        if (ref == null) {
            if (p.camFollow.size == 1) return p.camFollow[0]
            throw OpsError("'follow' is required (index 0..${p.camFollow.size - 1})")
        }
        // A numeric ref is always read as an index, so an extra id made only of digits is never
        // matched by id.
        ref.toIntOrNull()?.let {
            return p.camFollow.getOrNull(it) ?: throw OpsError("follow $it is out of range (0..${p.camFollow.size - 1})")
        }
        return p.camFollow.firstOrNull { it.extra?.optString("id") == ref }
            ?: throw OpsError("follow '$ref' not found (list_camera_keys → follows)")
    }

    /** Temps de début de la frame `frameKey`, `null` si elle est absente. */
    fun startOf(p: Project, a: JSONObject, frameKey: String = "start_frame"): Float? =
        A.int(a, frameKey)?.let { p.timeOf(McpTools.frameIdx(p, it, allowEnd = true)) }

    /** Temps de fin (exclusif) de la frame `frameKey`, `null` si elle est absente. */
    fun endOf(p: Project, a: JSONObject, frameKey: String = "end_frame"): Float? =
        A.int(a, frameKey)?.let { p.timeOf(McpTools.frameIdx(p, it) + 1) }

    /** Garde « mode clés » : la série frame-par-frame ne s'utilise pas sur un projet en mode clés. */
    fun framesMode(p: Project) {
        if (p.keyMode) throw OpsError(
            "this project is in key mode: the frame count follows the duration (set_key_mode duration_s); animate with set_key / key_pose")
    }

    /** Message d'échec de l'éditeur (ou `def`) → OpsError. */
    fun fail(st: EditorState, def: String): Nothing =
        throw OpsError(st.message ?: def)

    fun ids(els: List<Element>): JSONArray = JSONArray(els.map { it.id })

    /** Couleur souple : absent/null → null, `"none"` → 0 (aucune), sinon couleur « #RRGGBB ». */
    fun colorOrNone(a: JSONObject, k: String): Int? = when {
        !a.has(k) || a.isNull(k) -> null
        // Callers read 0 as "no colour".
        a.get(k) == "none" -> 0
        else -> OpsSchema.color(a.get(k)) ?: throw OpsError("'$k' must be a colour like \"#FF8800\" or \"none\"")
    }

    /** Restaure tous les presse-papiers autour d'un bloc (dont le style copié). */
    inline fun <T> keepClipboards(block: () -> T): T {
        val c = EditorState.clipboard; val k = EditorState.keyClipboard
        val l = EditorState.lastCopied; val s = StyleBoard.clip
        // The finally block restores all four clipboards even when block throws or returns early.
        try { return block() } finally {
            EditorState.clipboard = c; EditorState.keyClipboard = k
            EditorState.lastCopied = l; StyleBoard.clip = s
        }
    }
}

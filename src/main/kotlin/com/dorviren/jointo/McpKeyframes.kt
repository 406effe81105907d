/*
 * Implements the eight keyframe tools as McpTool entries and holds the helpers they share. Most
 * tools first turn a target and optional track into Spec values with specs(), then collect
 * matching keys with pick(). Writes run inside edit(), so each call is one labelled undo macro on
 * the session's project, while list_keys reads a snapshot. The changes happen through EditorState
 * operations such as seek, setBoneAngle, nudgePuppet, addKeyAt and setEase, which act at the
 * playhead, so each tool seeks first. poseKeys and moveKeys are internal so that other tools can
 * pose or move puppets the same way.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keyframe tools: key mode, and reading, writing and shaping the key tracks of
 * puppets (bone angles and positions), free skeleton bones, layers (transform
 * tracks) and the camera. Edits run as labelled undo macros.
 */
object McpKeyframes {

    /** The 8 keyframe tools' names. */
    val NAMES = setOf("set_key_mode", "list_keys", "set_key", "key_pose",
        "delete_keys", "set_key_ease", "move_keys", "copy_keys")

    /** The keyframe tools counted as destructive. */
    val DESTRUCTIVE = setOf("set_key_mode", "delete_keys", "move_keys")

    /**
     * Schema pair for 'target', shared by every tool that selects tracks; specs() gives the
     * meaning of each accepted value.
     */
    private val TARGET = "target" to S.str("puppet id/name, layer id/name, \"camera\" or \"skeleton\" (free bones)")
    /**
     * Schema pair for 'track'; when it is left out, specs() returns all of the target's tracks.
     */
    private val TRACK = "track" to S.str("puppet: bone name (list_puppets) or \"position\"; " +
        "skeleton: bone<i> / root<i>; default every track of the target")

    /** Ease names as the tools take them. */
    private val EASES: List<String> get() = Ease.entries.map { it.name.lowercase() }

    /** One resolved track of a selection. */
    class Spec(
        val bone: Int,          // >= 0 bone; -root-1 root offset; -100000 camera; 0 on layers
        val layer: String?,     // layer id, else null
        val target: String,     // "camera" | "skeleton" | puppet id | layer id
        val name: String,       // track name (bone name, "position", "bone9", "root9", "layer", "camera")
        val kind: String,       // "angle" | "position" | "layer" | "camera"
        val puppet: Int = -1,
    ) {
        /**
         * Layer specs match only the track with the same layer id; any other spec needs a track
         * with no layer and the same bone code, so the camera code and root codes compare by
         * value.
         */
        fun matches(t: Track) =
            if (layer != null) t.layer == layer else t.layer == null && t.bone == bone

        /** The project's track this spec names, if it exists. */
        fun track(p: Project) = p.tracks.firstOrNull { matches(it) }
    }

    /** Runs `block` as one undoable edit labelled `label`. */
    private fun edit(s: McpSession, label: String, block: EditorState.() -> JSONObject): McpResult =
        OpsHub.macro(McpTools.projectOf(s), label, block).let { McpTools.done(s, it.first, it.second) }

    /** Ease named `v` (lower-case enum name), or null when absent. */
    private fun ease(v: String?): Ease? =
        A.enumOf(Ease.entries.toTypedArray(), v, "ease") { listOf(it.name.lowercase()) }

    // ----------------------------------------------------------------------
    // Selection
    // ----------------------------------------------------------------------

    /** The tracks `target` (+ track) names; errors name the valid tracks. */
    internal fun specs(p: Project, target: String?, track: String?): List<Spec> {
        // A missing target fails here, before any camera, skeleton, puppet or layer lookup.
        target ?: throw OpsError("'target' is missing (a puppet, a layer, \"camera\" or \"skeleton\")")
        // The words "camera" and "skeleton" are checked before puppet and layer names, so a puppet
        // or layer with one of those names can't be reached through them.
        when (target) {
            "camera" -> return listOf(Spec(-100000, null, "camera", "camera", "camera"))
            "skeleton" -> {
                // Free bones are bones that belong to no puppet (groupOf < 0).
                val free = p.rig.bones.indices.filter { p.rig.groupOf(it) < 0 }
                if (free.isEmpty()) throw OpsError("the project has no free skeleton bones (add_bone)")
                // Each free bone gives an angle track, and a bone with no parent also gives a root
                // position track; free bones 0 (no parent) and 2 (child) give bone0, root0, bone2.
                val all = free.flatMap { i ->
                    listOfNotNull(
                        Spec(i, null, "skeleton", "bone$i", "angle"),
                        if (p.rig.bones[i].parent < 0)
                            Spec(Track.rootTrack(i), null, "skeleton", "root$i", "position") else null,
                    )
                }
                // On a skeleton, a track name that isn't found fails and lists the valid names,
                // without a suggestion.
                if (track != null) return listOf(all.firstOrNull { it.name == track } ?: throw OpsError(
                    "unknown track '$track' (valid: ${all.joinToString(", ") { it.name }})"))
                return all
            }
        }
        // The first puppet whose id matches exactly or whose name matches ignoring case is chosen.
        val g = p.rig.puppets.indexOfFirst { it.id == target || it.name.equals(target, true) }
        if (g >= 0) {
            val grp = p.rig.puppets[g]
            val names = McpContent.boneNames(p, g)
            // The puppet's "position" track, on its root, comes first, then one angle track per
            // bone name, with bone codes from grp.start in name order.
            val all = listOf(Spec(Track.rootTrack(grp.root), null, grp.id, "position", "position", g))
                .plus(names.mapIndexed { i, n -> Spec(grp.start + i, null, grp.id, n, "angle", g) })
            if (track == null) return all
            // An unknown bone name fails, lists every valid name and adds the closest suggestion
            // when McpArgs.suggest finds one.
            return listOf(all.firstOrNull { it.name == track } ?: throw OpsError(
                "unknown track '$track' (valid: ${all.joinToString(", ") { it.name }})" +
                    McpArgs.suggest(track, all.map { it.name })?.let { " — did you mean '$it'?" }.orEmpty()))
        }
        // Any failure of the layer lookup is replaced by one message that names all four kinds of
        // target.
        val li = runCatching { McpEd.layer(p, target) }.getOrElse {
            throw OpsError("target '$target' is not a puppet, layer, \"camera\" or \"skeleton\" (get_project_summary)")
        }
        // A layer has only the "layer" track, so any other track name is refused.
        if (track != null && track != "layer") throw OpsError("a layer has a single track (omit 'track')")
        // Layer specs keep bone 0 and use the layer id as both target and layer, so matches()
        // compares by layer id alone.
        return listOf(Spec(0, p.layers[li].id, p.layers[li].id, "layer", "layer"))
    }

    /** Frame index of a key. */
    private fun keyFrame(p: Project, k: Key) =
        if (p.keyMode) Math.round(k.t * p.fps) else McpTools.frameOf(p, k.t)

    /** A key's values by track kind; scale, zoom and opacity to 3 decimals. */
    private fun values(kind: String, v: FloatArray): JSONObject = JSONObject().apply {
        // Shared rounding through McpTools.r1 for the values that are not scaled to 3 decimals
        // below.
        fun r(i: Int) = McpTools.r1(v[i])
        // The value index follows the kind: layers use x,y,scale,rotation,opacity and the camera
        // (the else branch) uses x,y,zoom,rotation.
        when (kind) {
            "angle" -> put("angle", r(0))
            "layer" -> {
                put("x", r(0)); put("y", r(1))
                // Scale is rounded to thousandths, so 1.23456 becomes 1.235.
                put("scale", Math.round(v[2] * 1000.0) / 1000.0); put("rotation", r(3))
                // A layer key with only four values reports opacity 1.
                put("opacity", Math.round((if (v.size > 4) v[4] else 1f) * 1000.0) / 1000.0)
            }
            "position" -> { put("dx", r(0)); put("dy", McpTools.r1(if (v.size > 1) v[1] else 0f)) }
            else -> { put("x", r(0)); put("y", r(1))
                // Zoom is rounded to thousandths like layer scale.
                put("zoom", Math.round(v[2] * 1000.0) / 1000.0); put("rotation", r(3)) }
        }
    }

    /** Keys of the tracks in `sp` selected by frame, frames {from,to} or all:true; `need` fails on none. */
    private fun pick(p: Project, a: JSONObject, sp: List<Spec>, need: Boolean = true): List<Pair<Track, Key>> {
        // all:true wins over frame and frames and turns off the frame filter.
        val all = A.bool(a, "all") == true
        val (from, to) = if (all) null to null else when {
            // 'frame' is checked before 'frames', so a single frame wins when both are given.
            A.int(a, "frame") != null -> { val f = A.int(a, "frame")!!; f to f }
            // Missing bounds default to 0 and Int.MAX_VALUE, so {from:5} selects frame 5 onward.
            a.has("frames") -> { val o = a.getJSONObject("frames")
                (A.int(o, "from") ?: 0) to (A.int(o, "to") ?: Int.MAX_VALUE) }
            else -> throw OpsError("pass 'frame', 'frames' {from,to} or all:true")
        }
        // Specs whose track doesn't exist yet are skipped; the range is inclusive, and keys are
        // compared by frame index through keyFrame.
        val out = sp.mapNotNull { it.track(p) }.flatMap { t ->
            t.keys.filter { (from == null || keyFrame(p, it) in from..to!!) }.map { t to it }
        }
        // With need set (the default), an empty selection fails, so callers can use sel.first(),
        // last() and minOf safely.
        if (need && out.isEmpty()) throw OpsError("no keys there (list_keys)")
        return out
    }

    /** Puppet and skeleton tracks need key mode; layer and camera keys work in both modes. */
    private fun needKeyMode(p: Project, sp: Spec) {
        // The camera code -100000 and layer specs pass in either mode; puppet and free-skeleton
        // specs fail when key mode is off.
        if (!p.keyMode && sp.layer == null && sp.bone != -100000)
            throw OpsError("frame-by-frame project: poses live on frames (set_pose / set_keyframe), " +
                "or switch with set_key_mode {on:true}")
    }

    // ----------------------------------------------------------------------
    // Keying
    // ----------------------------------------------------------------------

    /**
     * Poses puppet `g` at each of `frames`: bone `angles` (bone names or bone<i>;
     * `rel` adds to the current angle), feet position `x`,`y`, and in key mode
     * `ease` on the puppet's keys at that time.
     */
    internal fun poseKeys(
        st: EditorState, g: Int, frames: List<Int>, angles: JSONObject?,
        rel: Boolean, x: Float?, y: Float?, ease: Ease? = null,
    ) {
        val p = st.project
        val grp = p.rig.puppets[g]
        val names = McpContent.boneNames(p, g)
        // Each angle key resolves to a bone name first, then to bone<i> with i in 0 until
        // grp.count, and becomes a global bone index by adding grp.start.
        val bones = angles?.keySet()?.associateWith { n ->
            val local = names.indexOf(n).takeIf { it >= 0 }
                ?: n.removePrefix("bone").toIntOrNull().takeIf { it != null && it in 0 until grp.count }
                ?: throw OpsError("unknown bone '$n' (bones: ${names.joinToString(", ")})" +
                    McpArgs.suggest(n, names)?.let { " — did you mean '$it'?" }.orEmpty())
            grp.start + local
        }.orEmpty()
        // The puppet is set as the motion puppet and record is turned on before the loop, so the
        // setters below act like posing with Record on.
        st.motionPuppet = g
        st.record = true
        for (fi in frames) {
            st.seek(fi)
            bones.forEach { (n, b) ->
                val v = A.num(angles!!, n)!!
                // With rel set, the value is added to the pose's current angle, and a missing
                // angle counts as 0: current 30 plus 15 gives 45.
                st.setBoneAngle(b, if (rel) (st.frame.pose.angles[b] ?: 0f) + v else v)
            }
            if (x != null || y != null) {
                // Feet are read at fi; a puppet without a position fails the whole call.
                val base = McpTools.puppetFeet(st, g, fi) ?: throw OpsError("puppet has no position")
                // Seeks fi again so the nudge lands on that frame, wherever puppetFeet left the
                // playhead.
                st.seek(fi)
                // Nudges by the difference, so an axis that is left out keeps its base: base
                // (100,200) with x=130 gives a nudge of (30,0).
                st.nudgePuppet((x ?: base[0]) - base[0], (y ?: base[1]) - base[1])
            }
            // Easing only happens in key mode; in frame mode the ease argument is ignored.
            if (ease != null && p.keyMode) {
                val t = st.time
                // Picks the puppet's bone tracks and its root track, and takes the key within half
                // a frame of the playhead (at 24 fps, about 0.021 s).
                val pair = p.tracks.filter { it.isBone && (grp.contains(it.bone) || it.rootBone == grp.root) }
                    .mapNotNull { tr -> tr.keyNear(t, 0.5f / p.fps)?.let { tr to it } }
                st.setEase(ease, pair)
            }
        }
    }

    /**
     * Moves the whole puppet to (x,y) on `fi` (root keys). With `f0`, a root key
     * at `f0` first holds the current position, eased with `ease`.
     */
    internal fun moveKeys(st: EditorState, g: Int, f0: Int?, fi: Int, x: Float?, y: Float?, ease: Ease) {
        val p = st.project
        // Root keys sit on the root bone of the puppet.
        val root = p.rig.puppets[g].root
        st.motionPuppet = g
        st.record = true
        if (f0 != null) {
            st.seek(f0)
            // The zero nudge at f0 writes a root key there, so the motion to fi starts from the
            // current position.
            st.nudgePuppet(0f, 0f)   // keep the start: a root key holding where the puppet is
            val tr = p.tracks.first { it.isBone && it.bone == Track.rootTrack(root) }
            // Eases that start key, so the path from f0 to fi follows the given curve.
            tr.keyNear(st.time, 0.5f / p.fps)?.let { st.setEase(ease, listOf(tr to it)) }
        }
        // The target feet are read at fi, then the puppet is nudged by the difference, as in
        // poseKeys.
        val base = McpTools.puppetFeet(st, g, fi) ?: throw OpsError("puppet has no position")
        st.seek(fi)
        st.nudgePuppet((x ?: base[0]) - base[0], (y ?: base[1]) - base[1])
    }

    // ==== 8 tools ====

    fun tools(): List<McpTool> = listOf(

        McpTool(
            "set_key_mode", "Keyframe mode",
            "Switch the project to keyframe mode (Animation › Keyframe mode): puppet poses become key " +
            "tracks (existing frames are converted) and frames are baked from the keys; duration_s " +
            "sets the length (frame count = duration × fps). on:false returns to frame-by-frame " +
            "editing (the baked frames stay).",
            S.obj("on" to S.bool(""), "duration_s" to S.num("length in seconds (key mode)"),
                required = listOf("on")),
        ) { s, a ->
            edit(s, tr("Anahtar kare modu")) {
                val p = project
                val on = A.bool(a, "on")!!
                // Sets key mode through EditorState, before duration_s is checked, so a bad
                // duration_s fails after the switch has been made.
                keyMode = on
                A.num(a, "duration_s")?.let {
                    if (!on) throw OpsError("duration_s needs key mode (on:true)")
                    // The range is inclusive: 0.1 and 600 seconds are both accepted.
                    if (it !in 0.1f..600f) throw OpsError("duration_s must be 0.1–600")
                    duration = it
                }
                // The reply is read from the project after the switch, so frame_count shows the
                // frames that exist now.
                JSONObject().put("key_mode", p.keyMode).put("frame_count", p.frames.size).put("fps", p.fps).apply {
                    if (p.keyMode) {
                        put("duration_s", p.duration.toDouble())
                        put("bone_tracks", p.tracks.count { it.isBone })
                    }
                }
            }
        },

        McpTool(
            "list_keys", "List keys",
            "Key tracks with their keys (frame, time_s, values, ease): puppet bone angles and " +
            "position (key mode), layer transforms {x,y,scale,rotation,opacity} and the camera {x,y,zoom,rotation}. " +
            "target / track narrow the list.",
            S.obj(TARGET, TRACK),
            readOnly = true,
        ) { s, a ->
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            // Without a target, one spec is built for each existing track, in project order, and
            // 'track' is ignored.
            val sp = A.str(a, "target")?.let { specs(p, it, A.str(a, "track")) } ?: p.tracks.map { t ->
                when {
                    t.isCamera -> Spec(-100000, null, "camera", "camera", "camera")
                    t.isLayer -> Spec(0, t.layer, t.layer!!, "layer", "layer")
                    else -> { val b = if (t.bone >= 0) t.bone else t.rootBone; val g = p.rig.groupOf(b)
                        if (g >= 0) Spec(t.bone, null, p.rig.puppets[g].id,
                            if (t.bone < 0) "position" else McpEd.boneName(p, b),
                            if (t.bone < 0) "position" else "angle", g)
                        else Spec(t.bone, null, "skeleton", if (t.bone < 0) "root$b" else "bone$b",
                            if (t.bone < 0) "position" else "angle") }
                }
            }
            val o = JSONObject().put("key_mode", p.keyMode).put("fps", p.fps)
            if (p.keyMode) o.put("duration_s", p.duration.toDouble())
            val arr = JSONArray()
            sp.forEach { x ->
                val t = x.track(p) ?: return@forEach
                val ka = JSONArray()
                t.keys.forEach { k -> ka.put(values(x.kind, k.v).put("frame", keyFrame(p, k))
                    .put("time_s", Math.round(k.t * 1000.0) / 1000.0).put("ease", k.ease.name.lowercase())) }
                arr.put(JSONObject().put("target", x.target).put("track", x.name)
                    .put("kind", x.kind).put("keys", ka))
            }
            McpResult.json(o.put("tracks", arr))
        },

        McpTool(
            "set_key", "Set key",
            "Write a key at a frame (or time_s) on one track, like the timeline / Properties › " +
            "Transform: puppet bone → angle (degrees, relative to parent); puppet \"position\" → " +
            "x,y (feet px) or dx,dy (offset); layer → x,y (offset px), scale, rotation, opacity; " +
            "camera → x,y (pan from canvas centre), zoom, rotation. No value = key the current " +
            "in-between value. ease = curve from this key to the next. Puppet tracks need key mode.",
            S.obj(TARGET, TRACK, "frame" to S.int("", 0), "time_s" to S.num(""),
                "angle" to S.num(""), "x" to S.num(""), "y" to S.num(""), "dx" to S.num(""), "dy" to S.num(""),
                "scale" to S.num(""), "rotation" to S.num(""), "opacity" to S.num(""), "zoom" to S.num(""),
                "ease" to S.str("", EASES),
                required = listOf("target")),
        ) { s, a ->
            edit(s, tr("Anahtar kare")) {
                val p = project
                val tg = A.str(a, "target")
                // Detects a puppet target so that a puppet call with no track and no angle
                // defaults to the "position" track.
                val ipuppet = p.rig.puppets.any { it.id == tg || it.name.equals(tg, true) }
                // Each call must resolve to one track; a puppet or skeleton target without a track
                // gives several specs and fails with the message below.
                val sp = specs(p, tg, A.str(a, "track") ?: if (ipuppet && A.num(a, "angle") == null) "position" else null)
                    .singleOrNull() ?: throw OpsError(
                    "pass 'track' (a bone name for an angle, or \"position\")")
                needKeyMode(p, sp)
                // The frame comes from frame or time_s, and the edit works at that frame's time.
                val fi = McpEd.frameOrTime(p, a)
                seek(fi)
                // wrote is true only when a value was given for the track's kind; other arguments
                // are ignored.
                val wrote = when (sp.kind) {
                    "camera" -> listOf("x", "y", "zoom", "rotation").withIndex().mapNotNull { (i, k) -> A.num(a, k)?.let { i to it } }
                        .also { it.forEach { (i, v) -> setCameraValue(i, v) } }.isNotEmpty()
                    "angle" -> A.num(a, "angle")?.let {
                        // Free skeleton specs have puppet -1, so the motion puppet is clamped to
                        // 0.
                        motionPuppet = sp.puppet.coerceAtLeast(0)
                        record = true
                        setBoneAngle(sp.bone, it)
                        true
                    } ?: false
                    "layer" -> { layerIndex = p.layerIndex(sp.layer!!)
                        listOf("x", "y", "scale", "rotation", "opacity").withIndex().mapNotNull { (i, k) -> A.num(a, k)?.let { i to it } }
                            .also { it.forEach { (i, v) -> setLayerXf(i, v) } }.isNotEmpty() }
                    else -> { // position track: a puppet's or a free skeleton root's offset
                        // Turns the root code back into a bone index with the -root-1 form from
                        // Spec.bone: code -4 gives root 3.
                        val root = -sp.bone - 1
                        val g = p.rig.groupOf(root)
                        // When x and y are both absent, the dx,dy branch runs; when neither dx nor
                        // dy is given either, nothing is written.
                        if (A.num(a, "x") == null && A.num(a, "y") == null) {
                            if (A.num(a, "dx") == null && A.num(a, "dy") == null) false
                            else { // offset key
                                val base = frame.pose.offsetOf(root)
                                // A puppet root is moved through nudgePuppet; a free root gets its
                                // offset set directly and a key written by hand.
                                if (g >= 0) {
                                    motionPuppet = g
                                    record = true
                                    nudgePuppet((A.num(a, "dx") ?: base[0]) - base[0], (A.num(a, "dy") ?: base[1]) - base[1])
                                } else {
                                    frame.pose.setOffset(root, A.num(a, "dx") ?: base[0], A.num(a, "dy") ?: base[1])
                                    addKeyAt(sp.bone, null, time).second
                                        .also { k -> k.v = frame.pose.offsetOf(root).copyOf() }
                                    // Rebakes after the key is written by hand.
                                    rebake()
                                }
                                true
                            }
                        } else { // feet position → move the puppet (root keys)
                            // Feet x,y only apply to puppets; a free skeleton root takes dx,dy
                            // instead.
                            if (g < 0) throw OpsError("skeleton roots take dx,dy")
                            moveKeys(this, g, null, fi, A.num(a, "x"), A.num(a, "y"), Ease.SMOOTH)
                            true
                        }
                    }
                }
                // When no value was given, a key is added at the current time, holding the current
                // in-between value.
                if (!wrote) addKeyAt(sp.bone, sp.layer, time)   // no value → key the current value
                val tr0 = sp.track(p) ?: McpEd.fail(this, "no key was written")
                // Finds the written key within half a frame of fi; when none is found, McpEd.fail
                // ends the call.
                val k = tr0.keyNear(p.timeOf(fi), 0.5f / p.fps) ?: McpEd.fail(this, "no key was written")
                // The optional ease is applied after the write, to that single key.
                ease(A.str(a, "ease"))?.let { e -> setEase(e, listOf(tr0 to k)) }
                values(sp.kind, k.v).put("frame", keyFrame(p, k)).put("track", sp.name)
                    .put("ease", k.ease.name.lowercase()).put("keys_on_track", tr0.keys.size)
            }
        },

        McpTool(
            "key_pose", "Key pose",
            "Pose a puppet at a frame (or time_s) and key it, like posing with Record on: angles " +
            "{bone: degrees} (relative adds), x,y feet position; whole_pose:true keys every bone " +
            "(\"Key whole pose\"). ease = curve to the next key. In frame mode it sets that frame's pose.",
            S.obj("puppet" to S.str("puppet id or name"), "frame" to S.int("", 0), "time_s" to S.num(""),
                "angles" to S.anyObj("bone → degrees"), "relative" to S.bool(""),
                "x" to S.num(""), "y" to S.num(""), "whole_pose" to S.bool(""), "ease" to S.str("", EASES)),
        ) { s, a ->
            edit(s, tr("Tüm pozu anahtarla")) {
                val p = project
                val g = McpTools.puppetIdx(p, A.str(a, "puppet"))
                val fi = McpEd.frameOrTime(p, a)
                // At least one of angles, x, y or whole_pose:true is needed.
                if (a.optJSONObject("angles") == null && A.num(a, "x") == null && A.num(a, "y") == null &&
                    A.bool(a, "whole_pose") != true)
                    throw OpsError("pass angles, x/y or whole_pose:true")
                // Sets angles and position first, without easing; in frame mode this sets the pose
                // of that frame.
                poseKeys(this, g, listOf(fi), a.optJSONObject("angles"), A.bool(a, "relative") == true,
                    A.num(a, "x"), A.num(a, "y"))
                // whole_pose is checked after poseKeys has run, so in frame mode it fails after
                // the pose was set.
                if (A.bool(a, "whole_pose") == true) { if (!p.keyMode)
                    throw OpsError("whole_pose needs key mode (set_key_mode)")
                    // keyAll acts on the motion puppet at the playhead, so both are set first.
                    seek(fi); motionPuppet = g; keyAll() }
                // A second poseKeys pass with no values only eases the keys near fi, including any
                // that keyAll added.
                ease(A.str(a, "ease"))?.let { e -> if (p.keyMode) poseKeys(this, g, listOf(fi), null, false, null, null, e) }
                seek(fi)
                JSONObject().put("frame", fi).put("bounds", McpTools.rect(puppetBounds(g))).apply {
                    // Counts bone tracks of every puppet with a key within half a frame of fi.
                    if (p.keyMode) { val t = p.timeOf(fi); put("keys_here", p.tracks.count { tr -> tr.isBone && tr.keyNear(t, 0.5f / p.fps) != null }) }
                }
            }
        },

        McpTool(
            "delete_keys", "Delete keys",
            "Delete keys of a target (and track) at frame, in frames {from,to}, or all:true — puppet " +
            "bone / position keys, a layer's motion keys (\"Delete layer motion\") or camera keys.",
            S.obj(TARGET, TRACK, "frame" to S.int("", 0),
                "frames" to McpEd.frames, "all" to S.bool(""),
                required = listOf("target")),
        ) { s, a ->
            edit(s, tr("Anahtarı sil")) {
                val p = project
                val sel = pick(p, a, specs(p, A.str(a, "target"), A.str(a, "track")))
                // Deletion acts on the editor's key selection, so the picked keys are put there
                // first; pick guarantees sel is not empty.
                keySel = sel; selectedKey = sel.last()
                deleteKeys()
                JSONObject().put("deleted", sel.size)
            }
        },

        McpTool(
            "set_key_ease", "Set key ease",
            "Ease curve of keys (from each key to the next): linear, smooth, in (speeds up), out " +
            "(slows down), step (hold), auto (smooth through keys, no overshoot), bezier " +
            "(bezier [x1,y1,x2,y2] like CSS cubic-bezier). Select by target / track and frame, " +
            "frames {from,to} or all:true.",
            S.obj(TARGET, TRACK, "frame" to S.int("", 0), "frames" to McpEd.frames, "all" to S.bool(""),
                "ease" to S.str("", EASES), "bezier" to S.arr(S.num(""), ""),
                required = listOf("target", "ease")),
        ) { s, a ->
            val e = ease(A.str(a, "ease"))!!
            // The bezier array is checked before the edit starts, so bad input fails without
            // opening a macro.
            val bz = a.optJSONArray("bezier")?.let { arrj ->
                if (arrj.length() != 4) throw OpsError("bezier needs 4 numbers [x1, y1, x2, y2]")
                FloatArray(4) { arrj.getDouble(it).toFloat() }
                    .also { if (it[0] !in 0f..1f || it[2] !in 0f..1f) throw OpsError("bezier x1 and x2 must be within 0..1") }
            }
            // A bezier array is refused with any ease other than bezier.
            if (bz != null && e != Ease.BEZIER) throw OpsError("bezier is only used with ease bezier")
            edit(s, tr("Geçiş")) {
                val p = project
                val sel = pick(p, a, specs(p, A.str(a, "target"), A.str(a, "track")))
                // With ease bezier and no array, EaseMath.BEZIER_DEFAULT is used.
                if (e == Ease.BEZIER) setBezier(bz ?: EaseMath.BEZIER_DEFAULT, true, sel) else setEase(e, sel)
                // The reply repeats the ease string exactly as it was passed.
                JSONObject().put("keys", sel.size).put("ease", A.str(a, "ease"))
                    .apply { if (bz != null) put("bezier", JSONArray().also { bz.forEach { v -> it.put(v.toDouble()) } }) }
            }
        },

        McpTool(
            "move_keys", "Move keys",
            "Shift keys in time like dragging them on the timeline: by (frames, ±) or to_frame " +
            "(where the first selected key lands). Fails if a key would leave the timeline or " +
            "land on another key of its track.",
            S.obj(TARGET, TRACK, "frame" to S.int("", 0), "frames" to McpEd.frames, "all" to S.bool(""),
                "by" to S.int("frames (±)"), "to_frame" to S.int("", 0),
                required = listOf("target")),
        ) { s, a ->
            edit(s, tr("Anahtarı taşı")) {
                val p = project
                val sel = pick(p, a, specs(p, A.str(a, "target"), A.str(a, "track")))
                // first is the earliest selected frame; to_frame places that key.
                val first = sel.minOf { keyFrame(p, it.second) }
                // 'by' wins over to_frame; with the first key at 10 and to_frame 4, d is -6.
                val d = A.int(a, "by") ?: A.int(a, "to_frame")?.let { it - first }
                    ?: throw OpsError("pass 'by' or 'to_frame'")
                if (d == 0) throw OpsError("the keys are already there")
                val drag = KeysDrag(this, sel)
                // Key mode converts frames to seconds, so by 6 at 24 fps moves by 0.25 s. Frame
                // mode uses the time between the two frames; a landing frame outside
                // 0..frames.size gives no delta and fails.
                val delta = if (p.keyMode) d.toFloat() / p.fps
                    else (first + d).takeIf { it in 0..p.frames.size }?.let { p.timeOf(it) - p.timeOf(first) }
                // dragBy returning false (out of range or onto another key) and a null frame-mode
                // delta share one error.
                if (delta == null || !drag.dragBy(delta)) throw OpsError("the keys cannot move there (outside the timeline or onto another key)")
                // The drag changes nothing lasting until commit.
                drag.commit()
                // first_frame is read again from the selected keys after the commit.
                JSONObject().put("moved", sel.size).put("first_frame", sel.minOf { keyFrame(p, it.second) })
            }
        },

        McpTool(
            "copy_keys", "Copy keys",
            "Copy keys (target, track, frame / frames {from,to} / all) so the first lands on " +
            "to_frame, like Copy → Paste at the playhead; to_puppet pastes bone keys onto another " +
            "puppet of the same kind. Same-time keys are overwritten; keys past the end are skipped.",
            S.obj(TARGET, TRACK, "frame" to S.int("", 0), "frames" to McpEd.frames, "all" to S.bool(""),
                "to_frame" to S.int("", 0), "to_puppet" to S.str(""),
                required = listOf("target", "to_frame")),
        ) { s, a ->
            edit(s, tr("Anahtar yapıştırıldı")) {
                val p = project
                val sp = specs(p, A.str(a, "target"), A.str(a, "track"))
                val sel = pick(p, a, sp)
                // The target frame is resolved with McpTools.frameIdx.
                val to = McpTools.frameIdx(p, A.int(a, "to_frame"))
                McpEd.keepClipboards {
                    // Copying reads the editor's key selection, so the picked keys are selected
                    // first, inside McpEd.keepClipboards.
                    keySel = sel; selectedKey = sel.first(); copyKeys()
                    // Paste goes to to_puppet when it is given, else to the source puppet; layer,
                    // camera and skeleton specs have puppet -1, which is clamped to 0.
                    motionPuppet = A.str(a, "to_puppet")?.let { McpTools.puppetIdx(p, it) } ?: sp.first().puppet.coerceAtLeast(0)
                    // Pastes at the time of the target frame; when pasteKeys returns false,
                    // McpEd.fail ends the call.
                    if (!pasteKeys(p.timeOf(to))) McpEd.fail(this, "the keys could not be pasted")
                }
                // note carries the editor message left after the paste, or an empty string when
                // there is none.
                JSONObject().put("copied", sel.size).put("to_frame", to).put("note", message ?: "")
            }
        },
    )
}

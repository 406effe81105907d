/*
 * Implements the studio profile's rig tools as McpTool entries. Each tool pairs a JSON schema with
 * a handler that reads arguments through A, rejects bad input with OpsError and returns JSON.
 * Handlers that change the project run inside McpCore.edit, or OpsHub.macro for create_character.
 * They change the EditorState's project, bump frame rev counters, and most of them end with
 * st.touchAll(). Tools that work only on the character or skin libraries leave the project alone
 * and save through OpsHub.onUi. Private helpers resolve puppet, bone and point arguments, write
 * generated poses into frames, and merge look fields into a CharacterLook; NAMES and DESTRUCTIVE
 * are plain name sets.
 */
package com.dorviren.jointo

import java.util.Locale
import java.util.UUID
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rig tools of the studio profile: puppets (rename, scale, walk, head turn, poses, idle),
 * bones and joint limits, characters and their parts, skins and voice clips.
 *
 * The name sets decide the profile (studio) and the annotations of these tools.
 */
object McpRig {
    /**
     * Holds the same 20 names that tools() builds, so adding or renaming a tool means changing
     * this set as well.
     */
    val NAMES: Set<String> = setOf(
        "rename_puppet", "scale_puppet", "walk", "turn_head", "reset_pose", "copy_pose",
        "set_idle", "clear_motion", "add_bone", "delete_bone", "bind_to_bone", "set_joint_limit",
        "create_character", "update_character", "delete_character", "list_character_parts",
        "dress_puppet", "update_skin", "delete_skin", "update_voice",
    )

    /** Tools that remove or overwrite what the user made. */
    val DESTRUCTIVE: Set<String> = setOf(
        "reset_pose", "clear_motion", "delete_bone", "delete_character", "delete_skin",
        "walk", "turn_head", "copy_pose", "update_skin",
    )

    /** Walking styles as the tools name them. */
    private val STYLES: List<String> get() = WalkStyle.entries.map { it.name.lowercase(Locale.ROOT) }

    /** The puppet of argument `puppet` (optional with one puppet). */
    private fun puppet(p: Project, a: JSONObject): Int = McpTools.puppetIdx(p, A.str(a, "puppet"))

    /** Where generated frames go: `replace` (every frame) or after `frame` (default the last). */
    private fun placePoses(st: EditorState, g: Int, a: JSONObject, poses: List<Pose>): JSONObject {
        // Reads the project once; Templates.applyPoses below can change the frame list, so sizes
        // are read again after it.
        val p = st.project
        // An absent mode means insert; any other string is refused before a frame is touched.
        val mode = A.str(a, "mode") ?: "insert"
        if (mode != "insert" && mode != "replace") throw OpsError("mode must be insert or replace")
        // A given frame is checked by frameIdx; with no frame, the poses go after the last index,
        // e.g. 10 frames gives from = 9.
        val from = A.int(a, "frame")?.let { McpTools.frameIdx(p, it) } ?: (p.frames.size - 1)
        // applyPoses returns the index of the first frame it wrote; the boolean picks replace over
        // insert.
        val first = Templates.applyPoses(p, from, poses, mode == "replace", g)
        // The frame count may have changed, so the key mode is synced before the editor moves.
        McpTools.syncKeyMode(p)
        // Clamps the new current frame into the list as it stands after the poses were placed.
        st.frameIndex = first.coerceIn(0, p.frames.size - 1)
        st.touchAll()
        // frames is the number of poses generated, and frame_count is the project's total after
        // placing them.
        return JSONObject().put("puppet_id", p.rig.puppets[g].id).put("first_frame", first)
            .put("frames", poses.size).put("frame_count", p.frames.size)
    }

    /** A bone by name: the puppet's bone names with `puppet`, else bone<i> (list_puppets). */
    private fun boneOf(p: Project, a: JSONObject, k: String = "bone"): Int {
        // With a puppet argument the name lookup is limited to that puppet's id; without it, pup
        // is null and McpEd.bone gets no puppet.
        val pup = A.str(a, "puppet")?.let { p.rig.puppets[McpTools.puppetIdx(p, it)].id }
        // The key parameter lets add_bone resolve its "parent" argument with the same lookup.
        return McpEd.bone(p, pup, A.str(a, k))
    }

    /** Distance from ([x], [y]) to bone [b]'s segment. */
    private fun boneDist(b: Bone, x: Float, y: Float): Float {
        // Vector from the bone's head (hx, hy) to its tail (tx, ty).
        val vx = b.tx - b.hx; val vy = b.ty - b.hy
        // Squared length; it is zero when head and tail coincide.
        val len2 = vx * vx + vy * vy
        // u is the point's projection on the segment as a fraction from head to tail, clamped to
        // 0..1, or 0 for a zero-length bone, so the distance is then measured to the head.
        val u = if (len2 <= 0f) 0f else (((x - b.hx) * vx + (y - b.hy) * vy) / len2).coerceIn(0f, 1f)
        // Example: head (0,0), tail (10,0), point (15,3) gives u = 150/100 = 1.5, clamped to 1, so
        // the nearest point is (10,0) and the distance is hypot(5,3) ≈ 5.83.
        return hypot(x - (b.hx + u * vx), y - (b.hy + u * vy))
    }

    /** A point argument {x, y}. */
    private fun point(a: JSONObject, k: String): FloatArray? = a.optJSONObject(k)?.let { o ->
        floatArrayOf(A.num(o, "x") ?: throw OpsError("$k.x is missing"), A.num(o, "y") ?: throw OpsError("$k.y is missing"))
    }

    /**
     * Puppet and bone tools come first, then the character and skin tools.
     */
    fun tools(): List<McpTool> = puppetTools() + characterTools()

    private fun puppetTools(): List<McpTool> = listOf(
        McpTool("rename_puppet", "Rename puppet",
            "Give a puppet a new name (1..40 characters), as in the puppet panel.",
            S.obj("puppet" to S.str("puppet id or name"), "name" to S.str("new name"),
                required = listOf("name"))) { s, a ->
            val name = A.str(a, "name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw OpsError("'name' is empty")
            // The name is trimmed and an empty one is refused before the edit opens; only
            // renamePuppet applies the length rule.
            McpCore.edit(s, tr("Kukla adı")) { st ->
                val g = puppet(st.project, a)
                // g comes from the puppet argument, or from the only puppet when the argument is
                // left out.
                st.renamePuppet(g, name)
                // The name is read back from the puppet, so the result shows what was stored and
                // not the raw argument.
                val grp = st.project.rig.puppets[g]
                JSONObject().put("puppet_id", grp.id).put("name", grp.name)
            }
        },

        McpTool("scale_puppet", "Scale puppet",
            "Resize a puppet about where it stands: factor (× its size now) or scale (absolute, " +
                "1 = as added), 0.2..5, on every frame.",
            S.obj("puppet" to S.str("puppet id or name"), "factor" to S.num("× the current size"),
                "scale" to S.num("absolute scale 0.2..5"))) { s, a ->
            McpCore.edit(s, tr("Kukla boyutu")) { st ->
                val g = puppet(st.project, a)
                // scale takes priority over factor; factor multiplies the current scale, e.g. 1.5
                // × 2 = 3.
                val target = A.num(a, "scale") ?: A.num(a, "factor")?.let { st.puppetScaleValue(g) * it }
                    ?: throw OpsError("give factor or scale")
                // The check runs on the computed target, so a factor can also fail, e.g. current 3
                // × factor 2 = 6 is refused.
                if (target < 0.2f || target > 5f) throw OpsError("scale must be between 0.2 and 5 (got ${McpTools.r1(target)})")
                st.setPuppetScale(g, target)
                // The reported scale is read back after setting and rounded to three decimals.
                JSONObject().put("puppet_id", st.project.rig.puppets[g].id)
                    .put("scale", Math.round(st.puppetScaleValue(g) * 1000.0) / 1000.0)
                    .put("bounds", McpTools.rect(st.puppetBounds(g)))
            }
        },

        McpTool("walk", "Walk cycle",
            "Generate a walk cycle for a puppet like the Walk panel: style (${WalkStyle.entries.joinToString { it.name.lowercase(Locale.ROOT) }}), " +
                "speed 0.5..2, stride, arm_swing, bounce, direction left|right, travel (moves " +
                "forward), cycles 1..4. mode insert (after frame, default the last) or replace (the frames become the cycle).",
            S.obj("puppet" to S.str("puppet id or name"), "style" to S.str("", STYLES),
                "speed" to S.num("0.5..2"), "stride" to S.num("0.3..2"), "arm_swing" to S.num("0..2"),
                "bounce" to S.num("0..2"), "direction" to S.str("", listOf("right", "left")),
                "travel" to S.bool("move forward while walking"), "cycles" to S.int("1..4", 1),
                "mode" to S.str("", listOf("insert", "replace")), "frame" to S.int("insert after this frame", 0))) { s, a ->
            val style = A.enumOf(WalkStyle.entries.toTypedArray(), A.str(a, "style") ?: "normal", "style") {
                // Style names match the enum names in lowercase, with normal as the default.
                listOf(it.name.lowercase(Locale.ROOT)) }!!
            // Direction becomes a sign for WalkParams: right is 1 and left is -1.
            val dir = when (A.str(a, "direction") ?: "right") {
                "right" -> 1; "left" -> -1; else -> throw OpsError("direction must be right or left")
            }
            // All arguments are checked before McpCore.edit is called, so bad input fails before
            // the edit starts; each absent range value defaults to 1.
            val wp = WalkParams(style = style,
                speed = McpFilmMore.range(a, "speed", 0.5f, 2f) ?: 1f,
                stride = McpFilmMore.range(a, "stride", 0.3f, 2f) ?: 1f,
                armSwing = McpFilmMore.range(a, "arm_swing", 0f, 2f) ?: 1f,
                bounce = McpFilmMore.range(a, "bounce", 0f, 2f) ?: 1f,
                dir = dir, travel = A.bool(a, "travel") == true,
                cycles = (A.int(a, "cycles") ?: 1).also { if (it !in 1..4) throw OpsError("cycles must be 1..4") })
            // The edit opens only after WalkParams is complete.
            McpCore.edit(s, tr("Yürüyüş")) { st ->
                val p = st.project
                // The puppet is resolved inside the edit, against the project being changed.
                val g = puppet(p, a)
                // The pair Templates.motionScale returns for this puppet goes to Motions.walk
                // along with the parameters.
                val (sc, gh) = Templates.motionScale(p, p.rig.puppets[g])
                // The placePoses result is extended with the style that was actually used.
                placePoses(st, g, a, Motions.walk(wp, sc, gh)).put("style", style.name.lowercase(Locale.ROOT))
            }
        },

        McpTool("turn_head", "Turn head",
            "Turn a puppet's head smoothly over frames (default 8): direction left, right or " +
                "center, amount 0..1. mode insert (after frame, default the last) or replace.",
            S.obj("puppet" to S.str("puppet id or name"),
                "direction" to S.str("", listOf("left", "right", "center")),
                "amount" to S.num("0..1"), "frames" to S.int("2..48", 2),
                "mode" to S.str("", listOf("insert", "replace")), "frame" to S.int("insert after this frame", 0))) { s, a ->
            val amount = McpFilmMore.range(a, "amount", 0f, 1f) ?: 1f
            // The signed target is -amount for left and +amount for right; center (or centre)
            // gives 0 and ignores amount, e.g. right with amount 0.5 gives 0.5.
            val to = when (A.str(a, "direction") ?: "left") {
                "left" -> -amount; "right" -> amount; "center", "centre" -> 0f
                else -> throw OpsError("direction must be left, right or center")
            }
            // The default of 8 frames lies inside the checked range 2..48.
            val n = A.int(a, "frames") ?: 8
            if (n !in 2..48) throw OpsError("frames must be 2..48")
            // As with walk, arguments are checked before the edit opens.
            McpCore.edit(s, tr("Kafa çevir")) { st ->
                val g = puppet(st.project, a)
                // Motions.headTurn builds n poses toward the signed target, and placePoses decides
                // where they go.
                placePoses(st, g, a, Motions.headTurn(to, n))
            }
        },

        McpTool("reset_pose", "Reset pose",
            "Put a puppet back in its rest pose on a frame (default 0), or on every frame with all.",
            S.obj("puppet" to S.str("puppet id or name"), "frame" to S.int("", 0),
                "all" to S.bool("every frame"))) { s, a ->
            McpCore.edit(s, tr("Poz sıfırlandı")) { st ->
                val p = st.project
                // Resolved once and used for both the reset and the key passes.
                val g = puppet(p, a)
                // all covers every frame index; otherwise the single frame becomes a one-element
                // range such as 3..3.
                val frames = if (A.bool(a, "all") == true) p.frames.indices
                    else McpTools.frameIdx(p, A.int(a, "frame")).let { it..it }
                // resetPose gets only the puppet index, so the frame it acts on comes from the
                // seek just before it; rev++ marks each frame as changed.
                for (fi in frames) { st.seek(fi); st.resetPose(g); p.frames[fi].rev++ }
                // In key mode, a second pass points frameIndex, time and motionPuppet at each
                // frame and then calls keyAll, which takes no arguments and reads them from the
                // state.
                if (p.keyMode) for (fi in frames) {
                    st.frameIndex = fi; st.time = p.timeOf(fi); st.motionPuppet = g; st.keyAll()
                }
                // Runs once after all frames have been reset.
                st.touchAll()
                // Reports the range as [first, last], e.g. [3, 3] for one frame.
                JSONObject().put("puppet_id", p.rig.puppets[g].id)
                    .put("frames", JSONArray().put(frames.first).put(frames.last))
            }
        },

        McpTool("copy_pose", "Copy pose",
            "Copy a puppet's pose (angles, offsets, sizes, pins) from from_frame onto to_frame, " +
                "or onto the frames range to_frames {from, to}.",
            S.obj("puppet" to S.str("puppet id or name"), "from_frame" to S.int("", 0),
                "to_frame" to S.int("", 0), "to_frames" to McpContent.rangeSchema,
                required = listOf("from_frame"))) { s, a ->
            McpCore.edit(s, tr("Poz kopyala")) { st ->
                val p = st.project
                // Resolved once; every target frame uses the same puppet.
                val g = puppet(p, a)
                // The puppet's bones are the contiguous indices start until start + count.
                val grp = p.rig.puppets[g]
                // The source pose is read from the frame itself and is not copied, so every target
                // reads the same object.
                val src = p.frames[McpTools.frameIdx(p, A.int(a, "from_frame"))].pose
                // to_frame takes priority over to_frames; in to_frames, a missing "to" means the
                // last frame.
                val targets = A.int(a, "to_frame")?.let { McpTools.frameIdx(p, it).let { f -> f..f } }
                    ?: a.optJSONObject("to_frames")?.let { r ->
                        McpTools.frameIdx(p, A.int(r, "from"))..McpTools.frameIdx(p, A.int(r, "to") ?: (p.frames.size - 1))
                    } ?: throw OpsError("give to_frame or to_frames")
                // Each target frame is handled in turn, with its rev bumped and, in key mode, its
                // keys written.
                for (fi in targets) {
                    // Holds the frame so its rev can be bumped after the pose changes.
                    val f = p.frames[fi]
                    // The target pose is changed in place.
                    val d = f.pose
                    // Example: start 5 and count 3 copies bones 5, 6 and 7; bones of other puppets
                    // are left alone.
                    for (b in grp.start until grp.start + grp.count) {
                        // If the source has a value for the bone, it is written to the target;
                        // otherwise the target's entry is removed, so the target ends up matching
                        // the source for that bone.
                        fun <V> copy(m: MutableMap<Int, V>, from: Map<Int, V>) { from[b]?.let { m[b] = it } ?: m.remove(b) }
                        // Angles and the sx, sz and st maps all go through the same copy-or-remove
                        // rule.
                        copy(d.angles, src.angles); copy(d.sx, src.sx); copy(d.sz, src.sz); copy(d.st, src.st)
                        // Offsets and pins are arrays, so copyOf gives each frame its own array
                        // instead of sharing one with the source frame.
                        src.offsets[b]?.let { d.offsets[b] = it.copyOf() } ?: d.offsets.remove(b)
                        // Pins follow the same copy-or-remove rule as offsets.
                        src.pins[b]?.let { d.pins[b] = it.copyOf() } ?: d.pins.remove(b)
                    }
                    // offsetOf returns an array even when the source has no entry, so the target
                    // always gets an explicit root offset, even after the loop removed it.
                    src.offsetOf(grp.root).let { d.setOffset(grp.root, it[0], it[1]) }
                    // rev++ marks the target frame as changed.
                    f.rev++
                    if (p.keyMode) { st.frameIndex = fi; st.time = p.timeOf(fi); st.motionPuppet = g; st.keyAll() }
                }
                // Runs once after all targets are written.
                st.touchAll()
                // Reports the target range as [first, last].
                JSONObject().put("puppet_id", grp.id).put("frames", JSONArray().put(targets.first).put(targets.last))
            }
        },

        McpTool("set_idle", "Set idle motion",
            "The project's idle life for every puppet while playing: breath (a slow rise of the " +
                "chest) and blink (the eyes close now and then).",
            S.obj("breath" to S.bool(""), "blink" to S.bool(""))) { s, a ->
            McpCore.edit(s, tr("Boşta hareket")) { st ->
                val p = st.project
                // Only the flags given are changed; an absent breath or blink keeps its value.
                st.studioAction {
                    // Sets breath only when the argument is present.
                    A.bool(a, "breath")?.let { p.idleBreath = it }
                    // Sets blink only when the argument is present.
                    A.bool(a, "blink")?.let { p.idleBlink = it }
                }
                // Called after studioAction has applied the flags.
                st.touchAll()
                // Both flags are reported, so the caller sees the full state even after changing
                // one.
                JSONObject().put("breath", p.idleBreath).put("blink", p.idleBlink)
            }
        },

        McpTool("clear_motion", "Clear motion",
            "Remove a puppet's motion on every frame: its bone angles, sizes and keys go and it " +
                "stands at its first position; the skeleton and art stay.",
            S.obj("puppet" to S.str("puppet id or name"))) { s, a ->
            McpCore.edit(s, tr("Hareketi sil")) { st ->
                val g = puppet(st.project, a)
                // The whole clearing happens in clearPuppetMotion; this handler only resolves the
                // puppet.
                st.clearPuppetMotion(g)
                // frame_count is read after clearing, from the project as it now stands.
                JSONObject().put("puppet_id", st.project.rig.puppets[g].id).put("frame_count", st.project.frames.size)
            }
        },

        McpTool("add_bone", "Add bone",
            "Add a free bone (the skeleton tool): from {x,y} → to {x,y} px as a new root, or " +
                "parent (bone name) → to, starting at the parent's tail. Named bone<index>.",
            S.obj("from" to S.point("head px (root bone)"), "to" to S.point("tail px"),
                "parent" to S.str("parent bone name"), required = listOf("to"))) { s, a ->
            McpCore.edit(s, tr("Kemik ekle")) { st ->
                val p = st.project
                // point returns null when "to" is absent; the schema lists it as required.
                val to = point(a, "to")!!
                // The parent is resolved through the "parent" key; -1 marks a root bone.
                val parent = A.str(a, "parent")?.let { boneOf(p, a, "parent") } ?: -1
                // With a parent, the head is the parent's tail and any "from" argument is ignored.
                val from = if (parent >= 0) p.rig.bones[parent].let { floatArrayOf(it.tx, it.ty) }
                    else point(a, "from") ?: throw OpsError("give from (a root bone) or parent")
                // Bones shorter than 1 px are refused, e.g. (0,0) to (0.6,0.6) is about 0.85 px.
                if (hypot(to[0] - from[0], to[1] - from[1]) < 1f) throw OpsError("the bone is too short")
                // The new bone is appended after all existing bones.
                p.rig.bones.add(Bone(parent, from[0], from[1], to[0], to[1]))
                // It is therefore the last index, and that index forms its bone<i> name.
                val i = p.rig.bones.size - 1
                // Called after the bone is appended.
                st.touchAll()
                // parent is JSON null for a root bone.
                JSONObject().put("index", i).put("bone", "bone$i")
                    .put("parent", if (parent >= 0) "bone$parent" else JSONObject.NULL)
            }
        },

        McpTool("delete_bone", "Delete bone",
            "Delete a free bone (its children and parts move up to its parent): bone by name, " +
                "last (the newest bone), or skeleton true (every bone, puppets' too).",
            S.obj("bone" to S.str("bone name"), "last" to S.bool("the last bone"),
                "skeleton" to S.bool("every bone"))) { s, a ->
            McpCore.edit(s, tr("Kemik silindi")) { st ->
                val p = st.project
                // This guard also stops "last" from turning into index -1.
                if (p.rig.bones.isEmpty()) throw OpsError("the project has no bones")
                // skeleton removes every bone, puppet bones included, in one studioAction.
                if (A.bool(a, "skeleton") == true) {
                    // The count is taken before removal, for the "deleted" field.
                    val n = p.rig.bones.size
                    // Every bone index is passed to removeBones at once.
                    st.studioAction { removeBones(p, p.rig.bones.indices.toSet()) }
                    // The selection is emptied once the bones are gone.
                    st.selection = emptyList()
                    // The key mode is synced after the bones are removed.
                    McpTools.syncKeyMode(p)
                    // Called after the skeleton is gone.
                    st.touchAll()
                    // bones is the number left after removal.
                    return@edit JSONObject().put("deleted", n).put("bones", p.rig.bones.size)
                }
                // last picks the newest bone, the highest index.
                val i = if (A.bool(a, "last") == true) p.rig.bones.size - 1 else boneOf(p, a)
                // groupOf ≥ 0 means the bone belongs to a puppet; only free bones may be deleted
                // here.
                p.rig.groupOf(i).takeIf { it >= 0 }?.let {
                    throw OpsError("bone$i belongs to puppet '${p.rig.puppets[it].name}' (delete_puppet removes a puppet)")
                }
                // deleteBone removes the single free bone at index i.
                st.deleteBone(i)
                // The key mode is synced after the deletion, as in the skeleton path.
                McpTools.syncKeyMode(p)
                // Called after the deletion.
                st.touchAll()
                // Reports one deletion and the bones left.
                JSONObject().put("deleted", 1).put("bone", "bone$i").put("bones", p.rig.bones.size)
            }
        },

        McpTool("bind_to_bone", "Bind to bone",
            "Attach elements (ids) or a whole layer (id or name) to a bone so they move with it; " +
                "without bone each element goes to its nearest bone. unbind true detaches them.",
            S.obj("elements" to S.ids("element ids"), "layer" to S.str("layer id or name"),
                "bone" to S.str("bone name"), "puppet" to S.str("puppet of the bone name"),
                "unbind" to S.bool("detach instead"))) { s, a ->
            McpCore.edit(s, tr("Kemiğe bağla")) { st ->
                val p = st.project
                // One id can match elements on several frames, so its locations are flattened; an
                // id with no match fails the whole call.
                val locs = if (a.has("elements")) A.ids(a, "elements").flatMap { id ->
                    OpsFind.elements(p, id).ifEmpty { throw OpsError("element '$id' not found (get_project_summary)") }
                } else {
                    // The layer is used only when elements is absent.
                    val ref = A.str(a, "layer") ?: throw OpsError("give elements or layer")
                    // An exact id match is tried first, then a case-insensitive match on the
                    // trimmed name.
                    val li = p.layers.indexOfFirst { it.id == ref }.takeIf { it >= 0 }
                        ?: p.layers.indexOfFirst { it.name.equals(ref.trim(), true) }.takeIf { it >= 0 }
                        ?: throw OpsError("layer '$ref' not found")
                    // Takes every element on that layer index across all frames; frames without
                    // that layer add nothing.
                    p.frames.flatMapIndexed { fi, f -> f.layers.getOrNull(li)?.indices?.map { Triple(fi, li, it) } ?: emptyList() }
                }
                // Only an explicit true means unbind.
                val unbind = A.bool(a, "unbind") == true
                // Unbinding writes -1; a bone name gives one fixed index; with neither, bone is
                // null and each element gets its nearest bone.
                val bone = if (unbind) -1 else A.str(a, "bone")?.let { boneOf(p, a) }
                // Nearest-bone mode needs at least one bone.
                if (!unbind && bone == null && p.rig.bones.isEmpty()) throw OpsError("the project has no bones (add_bone)")
                // n counts the elements actually changed.
                var n = 0
                // Each location is a (frame, layer, element) triple.
                for ((fi, li, ei) in locs) {
                    // The element is changed in place on its own frame.
                    val e = p.frames[fi].layers[li][ei]
                    // Runs only in nearest mode, once per element.
                    val b = bone ?: run {
                        // The editor seeks to the element's frame before the bounds are measured.
                        st.seek(fi)
                        // The element's bounds are measured on that frame.
                        val r = st.elementBounds(e)
                        // The element's centre is the midpoint of its bounds.
                        val cx = (r.left + r.right) / 2f; val cy = (r.top + r.bottom) / 2f
                        // Picks the bone whose segment is closest to the element's centre, e.g. a
                        // centre at (15,3) is 5.83 from a bone running (0,0)–(10,0); -1 if there
                        // are no bones.
                        p.rig.bones.indices.minByOrNull { boneDist(p.rig.bones[it], cx, cy) } ?: -1
                    }
                    // An element with no bone found is skipped when binding.
                    if (b < 0 && !unbind) continue
                    // Setting bone to -1 detaches the element; its frame's rev is bumped.
                    e.bone = b; p.frames[fi].rev++; n++
                }
                // Called once after every element is handled.
                st.touchAll()
                // The bone is shown only when one fixed bone was used; nearest mode and unbind
                // report null.
                JSONObject().put(if (unbind) "unbound" else "bound", n)
                    .put("bone", bone?.takeIf { it >= 0 }?.let { "bone$it" } ?: JSONObject.NULL)
            }
        },

        McpTool("set_joint_limit", "Set joint limit",
            "Limit how far a bone turns: min and max degrees (relative to its parent), or clear " +
                "to free it. Bone by name (with puppet) or bone<i>.",
            S.obj("puppet" to S.str("puppet id or name"), "bone" to S.str("bone name"),
                "min" to S.num("degrees"), "max" to S.num("degrees"), "clear" to S.bool("remove the limit"),
                required = listOf("bone"))) { s, a ->
            McpCore.edit(s, tr("Eklem sınırı")) { st ->
                val p = st.project
                // bone is required; puppet narrows the name lookup.
                val i = boneOf(p, a)
                // The limits are stored on the Bone object.
                val b = p.rig.bones[i]
                // clear writes NaN to both ends; the result below reads b.limited back.
                if (A.bool(a, "clear") == true) { b.min = Float.NaN; b.max = Float.NaN }
                else {
                    // Without clear, min and max are both required.
                    val lo = A.num(a, "min") ?: throw OpsError("'min' is missing")
                    // max is checked the same way as min.
                    val hi = A.num(a, "max") ?: throw OpsError("'max' is missing")
                    // Needs -360 ≤ min ≤ max ≤ 360; equal ends are allowed, while min 30 with max
                    // 10 is refused.
                    if (lo > hi || lo < -360f || hi > 360f) throw OpsError("need -360 ≤ min ≤ max ≤ 360")
                    // Both ends are written together, after the check.
                    b.min = lo; b.max = hi
                }
                // Called after the limits change.
                st.touchAll()
                // min and max come back as null when the bone is not limited.
                JSONObject().put("bone", McpEd.boneName(p, i)).put("limited", b.limited)
                    .put("min", if (b.limited) McpTools.r1(b.min) else JSONObject.NULL)
                    .put("max", if (b.limited) McpTools.r1(b.max) else JSONObject.NULL)
            }
        },

        McpTool("update_voice", "Update voice clip",
            "Edit a sound / voice clip of the project timeline: name, speaker (the puppet whose " +
                "mouth moves with it; null for none), volume 0..2, start_frame or start seconds.",
            S.obj("id" to S.str("clip id"), "name" to S.str(""), "speaker" to S.str("puppet id or name"),
                "volume" to S.num("0..2"), "start_frame" to S.int("", 0), "start" to S.num("seconds"),
                required = listOf("id"))) { s, a ->
            McpCore.edit(s, tr("Sesi düzenle")) { st ->
                val p = st.project
                // The clip is found by exact id only.
                val id = A.str(a, "id")
                // A missing id fails the call before anything changes.
                val c = p.clips.firstOrNull { it.id == id }
                    ?: throw OpsError("clip '$id' not found (get_project_summary lists audio_clips)")
                // Names longer than 80 characters are cut to 80.
                A.str(a, "name")?.let { c.name = it.take(80) }
                // An explicit null clears the speaker to -1; an absent key leaves it unchanged.
                if (a.has("speaker")) c.puppet = if (a.isNull("speaker")) -1 else McpTools.puppetIdx(p, A.str(a, "speaker"))
                // volume is taken only inside 0..2.
                McpFilmMore.range(a, "volume", 0f, 2f)?.let { c.volume = it }
                // start_frame is turned into seconds with timeOf; when it is given, the let
                // returns non-null, so "start" is ignored.
                A.int(a, "start_frame")?.let { c.start = p.timeOf(McpTools.frameIdx(p, it)) }
                    ?: A.num(a, "start")?.let { if (it < 0f) throw OpsError("start must be ≥ 0"); c.start = it }
                // Called after the clip fields change.
                st.touchAll()
                // getOrNull turns a speaker of -1 into JSON null; volume is rounded to two
                // decimals.
                JSONObject().put("clip_id", c.id).put("name", c.name)
                    .put("speaker", p.rig.puppets.getOrNull(c.puppet)?.id ?: JSONObject.NULL)
                    .put("volume", Math.round(c.volume * 100.0) / 100.0)
                    .put("start_frame", McpTools.frameOf(p, c.start)).put("start_s", McpTools.r1(c.start))
            }
        },
    )

    /** Look fields a tool sets: item slots, colour keys and the body. */
    private val ITEM_SLOTS = listOf("hair", "eyes", "brows", "nose", "mouth", "top", "bottom", "shoes", "hat")
    /**
     * Each colour key maps to one CharacterLook field in lookIn; the schema label swaps
     * underscores for spaces.
     */
    private val COLORS = listOf("skin", "hair_color", "top_color", "bottom_color", "shoes_color", "hat_color", "acc_color")

    /** Schema of the look fields shared by create_character, update_character and dress_puppet. */
    private fun lookProps(vararg more: Pair<String, JSONObject>): Array<Pair<String, JSONObject>> = arrayOf(*more,
        "body" to S.str("body id (list_character_parts → bodies)"),
        *ITEM_SLOTS.map { it to S.str("$it item id (list_character_parts → slots)") }.toTypedArray(),
        "acc" to S.arr(S.str(""), "accessory item ids (replaces the list)"),
        *COLORS.map { it to S.color(it.replace('_', ' ')) }.toTypedArray())

    /** [base] with the look fields of [a]; every id is checked against the catalogue. */
    private fun lookIn(base: CharacterLook, a: JSONObject): CharacterLook {
        // Starts from base; each field given replaces one value through copy, so fields left out
        // keep base's values.
        var l = base
        // A blank name is ignored; others are cut to 40 characters.
        A.str(a, "name")?.trim()?.takeIf { it.isNotEmpty() }?.let { l = l.copy(name = it.take(40)) }
        // The body id must exist in the catalogue before it is set.
        A.str(a, "body")?.let { b ->
            Characters.body(b) ?: throw OpsError("unknown body '$b' (valid: ${Characters.catalog.bodies.joinToString { it.id }})")
            l = l.copy(body = b)
        }
        // An item must exist and belong to the same slot, so a hair id given under "hat" is
        // refused.
        for (slot in ITEM_SLOTS) A.str(a, slot)?.let { id ->
            val it0 = Characters.item(id)
            if (it0 == null || it0.slot != slot)
                throw OpsError("'$id' is not a $slot item (list_character_parts → slots.$slot)")
            l = l.set(slot, id)
        }
        // acc replaces the whole accessory list instead of adding to it.
        a.optJSONArray("acc")?.let { arr ->
            val ids = (0 until arr.length()).map { arr.getString(it) }
            // Every id must be an accessory; the first that isn't fails the call.
            ids.firstOrNull { Characters.item(it)?.slot != "acc" }?.let { throw OpsError("'$it' is not an accessory (slots.acc)") }
            // distinct drops repeats and keeps first-seen order, e.g. [a, b, a] becomes [a, b].
            l = l.copy(acc = ids.distinct())
        }
        // A colour given is turned into a hex value with Characters.hex; an absent one keeps the
        // base colour.
        fun hex(k: String) = A.color(a, k)?.let { Characters.hex(it) }
        hex("skin")?.let { l = l.copy(skin = it) }
        hex("hair_color")?.let { l = l.copy(hairColor = it) }
        hex("top_color")?.let { l = l.copy(topColor = it) }
        hex("bottom_color")?.let { l = l.copy(bottomColor = it) }
        hex("shoes_color")?.let { l = l.copy(shoesColor = it) }
        hex("hat_color")?.let { l = l.copy(hatColor = it) }
        hex("acc_color")?.let { l = l.copy(accColor = it) }
        // The Pro check runs on the final look, so Pro parts kept from base count as well.
        if (l.usesPro && !Pro.active) throw OpsError("this look uses Pro parts and needs Jointo Pro")
        return l
    }

    /** A saved character (character-creator look) by id or name. */
    private fun character(ref: String?): CharacterLook {
        // A missing reference fails before the library loads.
        ref ?: throw OpsError("'id' is missing")
        // The library is loaded before looks is read.
        CharLibrary.load()
        // An exact id match wins; after that, the first case-insensitive match on the trimmed
        // name.
        return CharLibrary.looks.firstOrNull { it.id == ref } ?: CharLibrary.looks.firstOrNull { it.name.equals(ref.trim(), true) }
            ?: throw OpsError("character '$ref' not found (list_character_parts → characters)")
    }

    /** A saved own character (skin) by id or name. */
    private fun skin(ref: String?): SkinLook =
        SkinLibrary.find(ref ?: throw OpsError("'skin' is missing")) ?: throw OpsError("own character '$ref' not found (list_puppets → skins)")

    /**
     * Only dress_puppet changes the project; the others read or write the character and skin
     * libraries.
     */
    private fun characterTools(): List<McpTool> = listOf(
        McpTool("list_character_parts", "List character parts",
            "The character creator's catalogue: bodies, the items of each slot (hair, eyes, " +
                "top… with pro), colour palettes, preset looks and the saved characters.",
            S.obj(), readOnly = true) { _, _ ->
            val c = Characters.catalog
            // Loaded so the "characters" list below is read after loading.
            CharLibrary.load()
            McpResult.json(JSONObject()
                .put("bodies", JSONArray().apply { c.bodies.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("pro", it.pro)) } })
                .put("slots", JSONObject().apply { c.slots.forEach { (id, _) ->
                    put(id, JSONArray().apply { Characters.items(id).forEach {
                        // Items are listed per slot in catalogue order, each with its pro flag.
                        put(JSONObject().put("id", it.id).put("name", it.name).put("pro", it.pro)) } })
                } })
                .put("palettes", JSONObject().apply { c.palettes.forEach { (k, v) -> put(k, JSONArray(v)) } })
                .put("presets", JSONArray().apply { c.presets.forEach { put(JSONObject().put("id", it.id).put("name", it.name)) } })
                .put("characters", JSONArray().apply { CharLibrary.looks.forEach { put(JSONObject().put("id", it.id).put("name", it.name)) } }))
        },

        McpTool("create_character", "Create character",
            "Make a character in the character creator: from a preset (list_character_parts → " +
                "presets; default the first), name, body, items per slot and colours. Saved to " +
                "the library; with place (default true) added to the project as a puppet at x,y (feet), height px.",
            S.obj(*lookProps("name" to S.str(""), "from" to S.str("preset id"),
                "place" to S.bool("add to the project (default true)"),
                "x" to S.num("feet x px"), "y" to S.num("feet y px"), "height" to S.num("px")))) { s, a ->
            val base = A.str(a, "from")?.let { f -> Characters.presets.firstOrNull { it.id == f }
                ?: throw OpsError("unknown preset '$f' (list_character_parts → presets)") } ?: Characters.presets.first()
            // Takes a fresh lowercase UUID and the given or default name (up to 40 characters)
            // onto the preset, then merges the look fields.
            val look = lookIn(base.copy(id = UUID.randomUUID().toString().lowercase(),
                name = A.str(a, "name")?.trim()?.takeIf { it.isNotEmpty() }?.take(40) ?: tr("Yeni karakter")), a)
            // Saved before placing, so the library keeps the character even when placing fails,
            // e.g. at the puppet limit.
            OpsHub.onUi { CharLibrary.save(look) }
            // The result starts with the character's id and look.
            val out = JSONObject().put("character_id", look.id).put("look", look.toJson())
            // Only an explicit false skips placing.
            if (A.bool(a, "place") == false) return@McpTool McpResult.json(out.put("ok", true))
            // The macro returns a pair of ch and a JSON body, which are merged below.
            val (ch, body) = OpsHub.macro(McpTools.projectOf(s), tr("Karakter ekle")) { st ->
                val p = st.project
                // At most 4 puppets; a fifth is refused.
                if (p.rig.puppets.size >= 4) throw OpsError("a project can hold at most 4 puppets")
                // addCharacter appends the new puppet.
                st.addCharacter(look)
                // The new puppet is taken to be the last one.
                val g = p.rig.puppets.size - 1
                // placePuppet reads x, y and height from the same arguments.
                McpContent.placePuppet(st, g, a)
                // The key mode is synced after the puppet is added.
                McpTools.syncKeyMode(p)
                // The editor returns to the first frame.
                st.frameIndex = 0
                // The layer id is read from the last layer after addCharacter.
                JSONObject().put("puppet_id", p.rig.puppets[g].id).put("layer_id", p.layers.last().id)
                    .put("bounds", McpTools.rect(st.puppetBounds(g)))
            }
            // The macro's keys are copied into the result, overwriting any with the same name.
            for (k in body.keySet()) out.put(k, body.get(k))
            // McpTools.done builds the final result from ch and the merged object.
            McpTools.done(s, ch, out)
        },

        McpTool("update_character", "Update character",
            "Change a saved character of the library (id or name): name, body, items and " +
                "colours. Puppets already made from it keep their look (dress_puppet changes one).",
            S.obj(*lookProps("id" to S.str("character id or name"), "name" to S.str("")),
                required = listOf("id"))) { _, a ->
            val look = lookIn(character(A.str(a, "id")), a)
            // Saves through OpsHub.onUi, as create_character does.
            OpsHub.onUi { CharLibrary.save(look) }
            // Returns the look as saved.
            McpResult.json(JSONObject().put("ok", true).put("character_id", look.id).put("look", look.toJson()))
        },

        McpTool("delete_character", "Delete character",
            "Remove a saved character from the library (puppets made from it stay).",
            S.obj("id" to S.str("character id or name"), required = listOf("id"))) { _, a ->
            val look = character(A.str(a, "id"))
            // Deletes through OpsHub.onUi; puppets in the project are not touched here.
            OpsHub.onUi { CharLibrary.delete(look) }
            // id and name come from the look found, not from the argument.
            McpResult.json(JSONObject().put("ok", true).put("deleted", look.id).put("name", look.name))
        },

        McpTool("dress_puppet", "Dress puppet",
            "Change the look of a character puppet in the project (made with create_character or " +
                "the creator): body, items per slot, colours; it keeps its place, size and pose.",
            S.obj(*lookProps("puppet" to S.str("puppet id or name"), "name" to S.str("")))) { s, a ->
            McpCore.edit(s, tr("Karakteri giydir")) { st ->
                val p = st.project
                // The target is a puppet in the project, not a library character.
                val g = puppet(p, a)
                // CharacterLook.from returns null for a puppet that has no character look.
                val cur = CharacterLook.from(p.rig.puppets[g].look)
                    ?: throw OpsError("puppet '${p.rig.puppets[g].name}' is not a character (create_character makes one)")
                // The puppet's current look is the base, so fields left out stay as they are.
                val look = lookIn(cur, a)
                // redressCharacter applies the new look to puppet g.
                st.redressCharacter(g, look)
                // Returns the merged look.
                JSONObject().put("puppet_id", p.rig.puppets[g].id).put("look", look.toJson())
            }
        },

        McpTool("update_skin", "Update own character",
            "Change an own character (skin_puppet) of the library: name, parts {slot: image path} " +
                "to add or replace (one side is mirrored unless mirror false), remove [slots].",
            S.obj("skin" to S.str("own character id or name"), "name" to S.str(""),
                "parts" to S.anyObj("slot → image path / asset:<id>"),
                "remove" to S.arr(S.str(""), "slots to remove"),
                "mirror" to S.bool("mirror a missing left/right part (default true)"),
                required = listOf("skin"))) { _, a ->
            val sk = skin(A.str(a, "skin")).copyLook()
            // Changes apply to the copy from copyLook; a blank name is ignored and others are cut
            // to 40 characters.
            A.str(a, "name")?.trim()?.takeIf { it.isNotEmpty() }?.let { sk.name = it.take(40) }
            // Removals run before additions, so a slot in both remove and parts ends with the new
            // image.
            a.optJSONArray("remove")?.let { r ->
                for (i in 0 until r.length()) {
                    // An unknown slot name fails the call.
                    val slot = SkinSlots.resolve(r.getString(i)) ?: throw OpsError("unknown part '${r.getString(i)}'")
                    // Removes the slot's part and any mirrored part made from the opposite side of
                    // this slot.
                    sk.parts.removeAll { it.slot == slot || (it.mirror && SkinSlots.other(it.slot) == slot) }
                }
            }
            // Each key in parts is a slot name and each value an image path.
            a.optJSONObject("parts")?.let { parts ->
                for (key in parts.keySet()) {
                    // An unknown slot fails with the list of valid names.
                    val slot = SkinSlots.resolve(key)
                        ?: throw OpsError("unknown part '$key' (valid: ${SkinSlots.names.joinToString()})")
                    // The path goes through McpPaths.check before it is used.
                    val f = McpPaths.check(parts.optString(key), false)
                    // IllegalArgumentException from Skins.partFrom is reported as an OpsError
                    // carrying its message.
                    val part = try { Skins.partFrom(slot, f) } catch (e: IllegalArgumentException) { throw OpsError(e.message ?: "bad image") }
                    // A mirror of the old part on the other side goes too; complete() makes it again.
                    sk.parts.removeAll { it.slot == slot || (it.mirror && SkinSlots.other(it.slot) == slot) }
                    // The new part is added after the old ones are removed.
                    sk.parts.add(part)
                }
            }
            // After all edits, the skin needs a torso or a head part.
            if (sk.parts.none { it.slot == "torso" || it.slot == "head" })
                // Nothing is saved when this check fails.
                throw OpsError("a character needs at least a 'torso' (body) or a 'head' image")
            // Missing mirrored sides are filled in unless mirror is false.
            if (A.bool(a, "mirror") != false) Skins.complete(sk)
            // syncMirrors runs even when mirror is false.
            Skins.syncMirrors(sk)
            // The result reports what SkinLibrary.save returns, not the edited copy.
            val stored = OpsHub.onUi { SkinLibrary.save(sk) }
            // parts lists the stored slot names.
            McpResult.json(JSONObject().put("ok", true).put("skin_id", stored.id).put("name", stored.name)
                .put("parts", JSONArray(stored.parts.map { it.slot })))
        },

        McpTool("delete_skin", "Delete own character",
            "Remove an own character (skin_puppet) from the library with its images; puppets " +
                "already placed stay.",
            S.obj("skin" to S.str("own character id or name"), required = listOf("skin"))) { _, a ->
            val sk = skin(A.str(a, "skin"))
            // Deletes through OpsHub.onUi; puppets already placed stay.
            OpsHub.onUi { SkinLibrary.delete(sk) }
            // id and name come from the skin that was found.
            McpResult.json(JSONObject().put("ok", true).put("deleted", sk.id).put("name", sk.name))
        },
    )
}

/*
 * Provides the timeline and layer tools: each handler checks its JSON arguments against the
 * project and runs its change inside edit, which wraps it as one named macro on the session's
 * project and reports the result. Layer tools turn a layer reference into an index and answer
 * through layerJson. Frame tools turn frame numbers into indices, most check frame mode first, and
 * they return the new ranges and frame count. NAMES lists the eleven tools that tools() builds,
 * and DESTRUCTIVE names the three of them that overwrite or discard existing content.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Timeline / layer tools: layer settings, layer reordering like the layer +
 * Timeline panels, applying one frame to others, moving/copying/inserting
 * frames, in-betweens and clip retiming.
 */
internal object McpTimeline {

    /**
     * Holds the same eleven names as the McpTool objects returned by tools(), so a tool added or
     * renamed there must change here too.
     */
    val NAMES = setOf(
        "set_layer", "move_layer", "duplicate_layer", "merge_layer_down",
        "apply_frame_to", "move_frames", "clear_frame", "add_inbetweens",
        "copy_frames", "insert_blank_frames", "retime",
    )

    /**
     * A subset of NAMES: merging drops the upper layer's motion keys, applying a frame replaces
     * content on other frames, and clearing removes drawings.
     */
    val DESTRUCTIVE = setOf("merge_layer_down", "apply_frame_to", "clear_frame")

    /** Runs the edit as one macro on the session's project and reports the change. */
    private fun edit(s: McpSession, label: String, f: (EditorState) -> JSONObject): McpResult {
        // The macro runs f against an EditorState and returns a pair; the saved flag and f's JSON
        // both go to McpTools.done, which builds the reply.
        val (saved, result) = OpsHub.macro(McpTools.projectOf(s), label, f)
        return McpTools.done(s, saved, result)
    }

    /**
     * Reads the layer that sits at index i at the moment of the call, so callers pass the index
     * the layer holds after their edit (duplicate_layer passes i + 1, merge_layer_down passes i -
     * 1); blend is sent as the lowercase enum name, the same spelling set_layer accepts.
     */
    private fun layerJson(p: Project, i: Int) = JSONObject()
        .put("layer_id", p.layers[i].id).put("name", p.layers[i].name)
        .put("index", i).put("visible", p.layers[i].visible)
        .put("locked", p.layers[i].locked)
        .put("opacity", p.layers[i].opacity.toDouble())
        .put("blend", p.layers[i].blend.name.lowercase())
        .put("static", p.layers[i].isStatic)

    /**
     * One frame ("frame") or a range ("frames") resolved to indices.
     */
    private fun frameList(p: Project, a: JSONObject): List<Int> {
        val one = A.int(a, "frame")
        // 'frame' takes precedence: if it is given, 'frames' is ignored; a single frame gives a
        // one-element list, and a {from,to} range gives every index in it.
        return when {
            one != null -> listOf(McpTools.frameIdx(p, one))
            a.has("frames") -> McpContent.range(p, a).toList()
            else -> throw OpsError("pass 'frame' or 'frames' {from,to}")
        }
    }

    /**
     * Each McpTool pairs a name, a title, a description and an argument schema with a handler that
     * takes the session and the argument object.
     */
    fun tools(): List<McpTool> = run {
        // The blend choices come from LayerBlend.entries, so the description follows the enum when
        // entries are added.
        val layerDesc = "Layer panel settings: name, visible, locked (the " +
            "editor will not change it), opacity 0..1, blend " +
            "(${LayerBlend.entries.joinToString("|") { it.name.lowercase() }})" +
            ", static (same content on every frame: the current first " +
            "frame's content)."
        val veSetLayer = McpTool(
            "set_layer", "Layer settings", layerDesc,
            S.obj(
                "layer" to S.str("layer id, name or index"),
                "name" to S.str(""),
                "visible" to S.bool(""),
                "locked" to S.bool(""),
                "opacity" to S.num(""),
                "blend" to S.str("", LayerBlend.entries.map { it.name.lowercase() }),
                "static" to S.bool(""),
                required = listOf("layer"),
            ),
        ) { s, a ->
            edit(s, tr("Katman")) { st ->
                val p = st.project
                // Resolved once; every later step and the final layerJson use this index.
                val i = McpEd.layer(p, A.str(a, "layer"))
                A.str(a, "name")?.let { st.renameLayer(i, it) }
                // visible/locked take concrete values: toggle only when different
                A.bool(a, "visible")?.let {
                    // Asking for visible:true on a layer that is already visible makes no call, so
                    // repeating a request does not flip the flag back.
                    if (p.layers[i].visible != it) st.toggleVisible(i)
                }
                A.num(a, "opacity")?.let { st.setLayerOpacity(i, it) }
                A.str(a, "blend")?.let {
                    st.setLayerBlend(i, A.enumOf(
                        LayerBlend.entries.toTypedArray(), it, "blend") {
                        listOf(it.name.lowercase(), it.label)
                    }!!)
                }
                // lock is applied last
                A.bool(a, "static")?.let {
                    // The frame index is set to 0 first because, per layerDesc, a static layer
                    // keeps the content of the first frame.
                    st.setFrameIndex(0)
                    st.setLayerStatic(i, it)
                }
                A.bool(a, "locked")?.let {
                    // The tool description says the editor will not change a locked layer, so the
                    // lock comes after the other settings; a single call that edits and locks a
                    // layer still applies its edits.
                    if (p.layers[i].locked != it) st.toggleLock(i)
                }
                // Built from p after all the edits, so the reply shows the final name, flags,
                // opacity and blend.
                layerJson(p, i)
            }
        }
        val veMoveLayer = McpTool(
            "move_layer", "Move layer",
            "Reorder a layer like the layer panel: up (one step to the " +
                "front), down, front, back, or index (0 = back). Locked " +
                "layers do not move.",
            S.obj(
                "layer" to S.str("layer id, name or index"),
                "to" to JSONObject().put("description",
                    "up, down, front, back or an index"),
                required = listOf("layer", "to"),
            ),
        ) { s, a ->
            edit(s, tr("Katmanı taşı")) { st ->
                val p = st.project
                val i = McpEd.layer(p, A.str(a, "layer"))
                // The id is taken before the move because the index changes; the reply finds the
                // layer again with p.layerIndex(id).
                val id = p.layers[i].id
                // locked layers do not move
                if (p.layers[i].locked)
                    throw OpsError("layer '${p.layers[i].name}' is locked " +
                        "(set_layer locked:false)")
                // Each branch gives whether the layer moved. Index 0 is the back, so "up" is i + 1
                // and is refused on the top layer: with 3 layers, up from index 2 gives false and
                // makes no call. front, back and a number use the Boolean the editor returns.
                val moved = when (val to = a.opt("to")) {
                    "up" -> (i + 1 < p.layers.size).also { if (it) st.moveLayer(i, 1) }
                    "down" -> (i > 0).also { if (it) st.moveLayer(i, -1) }
                    "front" -> st.arrangeLayers(setOf(i), ArrangeStep.FRONT)
                    "back" -> st.arrangeLayers(setOf(i), ArrangeStep.BACK)
                    is Number -> {
                        // A numeric target must be an existing index, 0..size-1, checked before
                        // moveLayerTo is called.
                        if (to.toInt() !in p.layers.indices)
                            throw OpsError("index ${to.toInt()} is out of range " +
                                "(0..${p.layers.size - 1})")
                        st.moveLayerTo(i, to.toInt())
                    }
                    else -> throw OpsError(
                        "'to' must be up, down, front, back or an index")
                }
                // A move that changed nothing is reported through McpEd.fail instead of as a
                // success.
                if (!moved) McpEd.fail(st, "the layer is already there")
                JSONObject().put("layer_id", id)
                    .put("index", p.layerIndex(id))
            }
        }
        val veDuplicateLayer = McpTool(
            "duplicate_layer", "Duplicate layer",
            "Copy a layer with its content on every frame and its motion " +
                "keys; the copy sits right above it.",
            S.obj("layer" to S.str("layer id, name or index"),
                required = listOf("layer")),
        ) { s, a ->
            edit(s, tr("Katman çoğaltıldı")) { st ->
                val i = McpEd.layer(st.project,
                    A.str(a, "layer"))
                // duplicateLayer puts the copy directly above the source, so after this step the
                // copy sits at i + 1 and the source stays at i.
                st.duplicateLayer(i)
                // Runs before layerJson reads the copy's layer_id.
                Ids.ensure(st.project)
                layerJson(st.project, i + 1)
            }
        }
        val veMerge = McpTool(
            "merge_layer_down", "Merge layer down",
            "Merge a layer into the layer below it (its content is added " +
                "on top on every frame; its own motion keys are dropped).",
            S.obj("layer" to S.str("layer id, name or index"),
                required = listOf("layer")),
        ) { s, a ->
            edit(s, tr("Katmanlar birleşti")) { st ->
                val i = McpEd.layer(st.project,
                    A.str(a, "layer"))
                // Index 0 is the bottom layer, so it has nothing to merge into.
                if (i == 0) throw OpsError(
                    "there is no layer below '${st.project.layers[0].name}'")
                // After the merge the combined layer is at i - 1; any editor message is added as
                // "note", or an empty string if there is none.
                st.mergeDown(i)
                // the merged result is the layer below
                layerJson(st.project, i - 1)
                    .put("note", st.message ?: "")
            }
        }
        val veApplyFrame = McpTool(
            "apply_frame_to", "Apply frame to frames",
            "Copy one frame's content (all layers, or only 'layer') to " +
                "other frames like \"Apply this frame\": to all, next " +
                "(every later frame), {from,to} or [frames]. mode replace " +
                "(default) overwrites, under puts it below their drawings. " +
                "Puppet poses and locked / static layers are untouched.",
            S.obj(
                "source" to S.int("source frame", 0),
                "to" to JSONObject().put("description",
                    "\"all\", \"next\", {from,to} or [frame…]"),
                "mode" to S.str("", listOf("replace", "under")),
                "layer" to S.str("only this layer (id, name or index)"),
                required = listOf("source", "to"),
            ),
        ) { s, a ->
            edit(s, tr("Karelere uygula")) { st ->
                val p = st.project
                val src = McpTools.frameIdx(p,
                    A.int(a, "source"))
                // -1 selects all layers, the default when no 'layer' is given.
                val li = A.str(a, "layer")
                    ?.let { McpEd.layer(p, it) } ?: -1
                // "all" and "next" map to fixed targets. A {from,to} object or an array is first
                // written into the editor's frame selection and then applied as SELECTED, so these
                // forms replace the current selection.
                val target = when (val t = a.opt("to")) {
                    "all" -> ApplyTarget.ALL
                    "next" -> ApplyTarget.NEXT
                    is JSONObject -> {
                        // The object is wrapped under "frames" so McpContent.range reads it the
                        // same way as the frames argument of the other tools.
                        st.setFrameSel(
                            McpContent.range(p, JSONObject().put("frames", t)).toSet())
                        ApplyTarget.SELECTED
                    }
                    is JSONArray -> {
                        // Each array entry is resolved through frameIdx; entries that resolve to
                        // the same index merge in the set, so [3, 3, 5] selects two frames.
                        st.setFrameSel((0 until t.length()).map {
                            McpTools.frameIdx(p, t.getInt(it)) }.toSet())
                        ApplyTarget.SELECTED
                    }
                    else -> throw OpsError("'to' must be " +
                        "\"all\", \"next\", {from,to} or [frames]")
                }
                // A missing mode means replace; any text other than replace or under is refused
                // before anything changes.
                val mode = when (A.str(a, "mode") ?: "replace") {
                    "replace" -> ApplyMode.REPLACE
                    "under" -> ApplyMode.UNDER
                    else -> throw OpsError("mode must be replace or under")
                }
                st.setFrameIndex(src)
                // n counts the frames that changed; zero, for example when every target is locked,
                // static or a puppet pose, is reported as a failure.
                val n = st.applyFrameContent(
                    ApplyRequest(src, target, li), mode)
                if (n == 0) McpEd.fail(st, "no frame changed")
                JSONObject().put("frames_changed", n)
            }
        }
        val veMoveFrames = McpTool(
            "move_frames", "Move frames",
            "Move a block of frames (start, count) so it sits before " +
                "original frame 'to' (0..frame count; = count puts it at " +
                "the end), like dragging in the timeline. Frame mode only.",
            S.obj(
                "start" to S.int("", 0),
                "count" to S.int("default 1", 1),
                "to" to S.int("insert before this original frame " +
                    "(0..frame count)", 0),
                required = listOf("start", "to"),
            ),
        ) { s, a ->
            edit(s, tr("Kareleri taşı")) { st ->
                val p = st.project
                // Checked before any frame index is used.
                McpEd.framesMode(p)
                val i = McpTools.frameIdx(p,
                    A.int(a, "start"))
                // count is clamped to the frames from start to the end: with 10 frames and start
                // 7, count 5 becomes 3 and moves frames 7..9.
                val n = (A.int(a, "count") ?: 1)
                    .coerceIn(1, p.frames.size - i)
                val to = A.int(a, "to")!!
                // to may equal the frame count, which places the block after the last frame.
                if (to !in 0..p.frames.size)
                    throw OpsError("to $to is out of range (0..${p.frames.size})")
                if (!st.moveFrames(to, (i until i + n).toList()))
                    McpEd.fail(st, "the frames are already there")
                // The block's new first index is read from the editor's selection after the move;
                // if the selection is empty, the requested slot is reported instead.
                JSONObject().put("moved_to", st.frameSel.minOrNull() ?: to)
                    .put("count", n)
            }
        }
        val veClearFrame = McpTool(
            "clear_frame", "Clear frames",
            "Remove every drawing and element from a frame or frame " +
                "range (static layers and puppet poses stay).",
            S.obj("frame" to S.int("", 0), "frames" to McpEd.frames),
        ) { s, a ->
            edit(s, tr("Kareyi temizle")) { st ->
                val idx = frameList(st.project, a)
                st.clearFrames(idx)
                // The cleared indices are sent back in compact range form.
                JSONObject().put("cleared", McpTools.ranges(idx))
            }
        }
        val veAddInbetweens = McpTool(
            "add_inbetweens", "Insert in-betweens",
            "Insert 'count' frames between frame 'after' and the next one " +
                "with interpolated puppet poses (ease linear = even " +
                "\"pose\" in-betweens, smooth = slow out / slow in). Frame " +
                "mode, needs a skeleton.",
            S.obj(
                "after" to S.int("frame", 0),
                "count" to S.int("1–12", 1),
                "ease" to S.str("", listOf("linear", "smooth")),
                required = listOf("after", "count"),
            ),
        ) { s, a ->
            edit(s, tr("Ara kare ekle")) { st ->
                val p = st.project
                McpEd.framesMode(p)
                val i = McpTools.frameIdx(p,
                    A.int(a, "after"))
                val n = A.int(a, "count")!!
                // Checked before the current frame is changed.
                if (n !in 1..12) throw OpsError("count must be 1–12")
                val before = p.frames.size
                // addInbetweens takes only a count and an ease, so 'after' is given to it as the
                // current frame.
                st.setFrameIndex(i)
                // Any ease other than "smooth", including a missing one, gives linear spacing.
                st.addInbetweens(n, if (
                    A.str(a, "ease") == "smooth") Ease.SMOOTH
                else Ease.LINEAR)
                // no frame count change means nothing was inserted
                if (p.frames.size == before) McpEd.fail(st, "no in-betweens were added")
                // The new frames are reported right after frame i: after=4 with count=3 gives
                // "5..7".
                JSONObject()
                    .put("new_frames", "${i + 1}..${i + n}")
                    .put("frame_count", p.frames.size)
            }
        }
        val veCopyFrames = McpTool(
            "copy_frames", "Copy frames to",
            "Insert copies of frames {from,to} at slot 'to' (0..frame " +
                "count; before that original frame), like Alt+drag in the " +
                "timeline. Frame mode only.",
            S.obj(
                "frames" to McpEd.frames,
                "to" to S.int("slot 0..frame count", 0),
                required = listOf("frames", "to"),
            ),
        ) { s, a ->
            edit(s, tr("Kare çoğaltıldı")) { st ->
                val p = st.project
                McpEd.framesMode(p)
                // The source frames come from the 'frames' {from,to} argument, checked against the
                // current frame count.
                val idx = McpContent.range(p, a).toList()
                val to = A.int(a, "to")!!
                if (to !in 0..p.frames.size)
                    throw OpsError("to $to is out of range (0..${p.frames.size})")
                // The total is capped at 2000 frames, checked before copying, so a copy that would
                // pass the cap changes nothing.
                if (p.frames.size + idx.size > 2000)
                    throw OpsError("too many frames")
                if (!st.duplicateFramesTo(to, idx))
                    McpEd.fail(st, "could not copy")
                // Reported from the slot and the number of copies: frames 2..4 copied to slot 0
                // give "0..2".
                JSONObject()
                    .put("new_frames", "$to..${to + idx.size - 1}")
                    .put("frame_count", p.frames.size)
            }
        }
        val veInsertBlank = McpTool(
            "insert_blank_frames", "Insert blank frames",
            "Insert 'count' empty frames at slot 'at' (0..frame count; " +
                "the puppet pose comes from the frame before). Static " +
                "layers keep their content. Frame mode only.",
            S.obj("at" to S.int("slot 0..frame count", 0),
                "count" to S.int("default 1", 1), required = listOf("at")),
        ) { s, a ->
            edit(s, tr("Boş kare ekle")) { st ->
                val p = st.project
                McpEd.framesMode(p)
                val at = A.int(a, "at")!!
                if (at !in 0..p.frames.size)
                    throw OpsError("at $at is out of range (0..${p.frames.size})")
                // A missing count means 1, and any count is clamped to 1..500 before the
                // 2000-frame total check.
                val n = (A.int(a, "count") ?: 1).coerceIn(1, 500)
                if (p.frames.size + n > 2000)
                    throw OpsError("too many frames")
                // Every blank frame goes in at the same slot, so the n frames form the block
                // at..at+n-1: at=3 and count=2 give "3..4". Each failed insert is passed to
                // McpEd.fail.
                repeat(n) { if (!st.insertFrameAt(at))
                    McpEd.fail(st, "could not insert") }
                JSONObject().put("new_frames", "$at..${at + n - 1}")
                    .put("frame_count", p.frames.size)
            }
        }
        val veRetime = McpTool(
            "retime", "Retime clip",
            "Timing of an effect, light, audio clip or path record like " +
                "its timeline menu: start_frame / end_frame (inclusive), " +
                "to_frame (move keeping the length), to_start, " +
                "extend_to_end.",
            S.obj(
                "id" to S.str("effect, light, audio clip or path id"),
                "start_frame" to S.int("", 0),
                "end_frame" to S.int("", 0),
                "to_frame" to S.int("move the start here", 0),
                "to_start" to S.bool(""),
                "extend_to_end" to S.bool(""),
                required = listOf("id"),
            ),
        ) { s, a ->
            edit(s, tr("Zamanlama")) { st ->
                val p = st.project
                val id = A.str(a, "id")!!
                // The move target is a time, not a frame index: to_start gives 0, and otherwise
                // to_frame goes through frameIdx and p.timeOf; with neither, nothing is moved.
                val move: Float? = when {
                    A.bool(a, "to_start") == true -> 0f
                    A.int(a, "to_frame") != null ->
                        p.timeOf(McpTools.frameIdx(p,
                            A.int(a, "to_frame")))
                    else -> null
                }
                // Paths are retimed in frame numbers, so the time-based start and end from
                // McpEd.startOf/endOf are only worked out for other kinds.
                val isPath = p.paths.any { it.id == id }
                val s0 = if (isPath) null else McpEd.startOf(p, a)
                val e0 = if (isPath) null else McpEd.endOf(p, a)
                val end = A.bool(a, "extend_to_end") == true
                // The id is matched in a fixed order (effect, light, audio clip, path), and the
                // first kind that matches handles the call.
                when {
                    p.fx.any { it.id == id } -> {
                        // The move comes first, then any explicit start/end overrides it, and
                        // extending to the end comes last.
                        move?.let { st.moveFxTo(id, it) }
                        if (s0 != null || e0 != null) {
                            studioEditBegan(st)
                            updateFx(st, id) {
                                s0?.let { v -> it.start = v }
                                e0?.let { v -> it.end = v }
                            }
                        }
                        if (end) st.extendFxToEnd(id)
                        // The effect is read again after the edits; the end is reported with
                        // lastFrameOf because end_frame is inclusive.
                        val e = McpEd.fx(p, id)
                        JSONObject()
                            .put("start_frame", McpTools.frameOf(p, e.start))
                            .put("end_frame", McpTools.lastFrameOf(p, e.end))
                    }
                    p.scene.lights.any { it.id == id } -> {
                        move?.let { st.moveLightTo(id, it) }
                        // One updateLight block applies start, end and extend; with extend_to_end
                        // the end is set directly on the light, unlike effects, which use
                        // extendFxToEnd.
                        if (s0 != null || e0 != null || end) {
                            studioEditBegan(st)
                            updateLight(st, id) {
                                s0?.let { v -> it.start = v }
                                e0?.let { v -> it.end = v }
                                if (end) it.end = 999f
                            }
                        }
                        val l = McpEd.light(p, id)
                        JSONObject()
                            .put("start_frame", McpTools.frameOf(p, l.start))
                            .put("end_frame", McpTools.lastFrameOf(p, l.end))
                    }
                    p.clips.any { it.id == id } -> {
                        val c = McpEd.clip(p, id)
                        // an audio clip's end is its sound's length: only its
                        // placement is editable
                        if (e0 != null || end)
                            throw OpsError("an audio clip's length is the " +
                                "sound's; move it with to_frame / start_frame")
                        // A move from to_start or to_frame wins over start_frame; with none of the
                        // three the call is refused.
                        val at = move ?: s0 ?: throw OpsError(
                            "pass to_frame, start_frame or to_start")
                        st.moveClipTo(c, at)
                        // The clip's start is reported both as a frame and as its raw start value.
                        JSONObject().put("start_frame", McpTools.frameOf(p, c.start))
                            .put("start_s", c.start.toDouble())
                    }
                    p.paths.any { it.id == id } -> {
                        val r = McpEd.path(p, id)
                        // Precedence is to_frame, then start_frame, then to_start, and otherwise
                        // the path's current start; these are used as given, not passed through
                        // frameIdx.
                        val from = A.int(a, "to_frame")
                            ?: A.int(a, "start_frame")
                            ?: (if (A.bool(a, "to_start") == true) 0
                                else r.from)
                        // end_frame is inclusive: start 10 and end 14 give a length of 5; with no
                        // end_frame the current length is kept.
                        val len = A.int(a, "end_frame")
                            ?.let { it - from + 1 } ?: r.len
                        if (end) throw OpsError("paths: set end_frame instead")
                        if (len < 2) throw OpsError("end_frame must be " +
                            "after the start (a path needs 2+ frames)")
                        val ok = st.retimePath(id, from, len)
                        // endPathRetime runs whether or not the retime succeeded, before any
                        // failure is reported.
                        st.endPathRetime()
                        if (!ok) McpEd.fail(st, "could not retime the path")
                        // The path is read again so the reply shows the start and length the
                        // editor actually applied.
                        val r2 = McpEd.path(p, id)
                        JSONObject().put("from", r2.from).put("frames", r2.len)
                            .put("frame_count", p.frames.size)
                    }
                    else -> throw OpsError("'$id' is not an effect, light, " +
                        "audio clip or path (get_project_summary)")
                }
            }
        }
        // The order of this list is the order in which the tools are returned.
        listOf(veSetLayer, veMoveLayer, veDuplicateLayer, veMerge,
            veApplyFrame, veMoveFrames, veClearFrame, veAddInbetweens,
            veCopyFrames, veInsertBlank, veRetime)
    }
}

/*
 * Answers a fixed set of MCP tool calls by driving the same EditorState operations the interactive
 * editor uses: strokes, fills, eraser and lasso gestures, arranging, locking, transforms, bubbles,
 * photo frames, tints, charts, accessibility fixes, palettes and uploaded fonts. Most handlers run
 * inside edit, which wraps their work in one labelled OpsHub macro on the session's project and
 * reports the change through McpTools.done. The preview, palette and font tools instead read
 * snapshots or touch the libraries directly. Editor operations act on the current frame, layer,
 * tool and selection, so handlers set those first and then read the outcome back from the project
 * or the state. Bad input ends the call with OpsError or McpEd.fail.
 */
package com.dorviren.jointo

import com.dorviren.jointo.S.anyObj
import com.dorviren.jointo.S.arr
import com.dorviren.jointo.S.bool
import com.dorviren.jointo.S.color
import com.dorviren.jointo.S.ids
import com.dorviren.jointo.S.int
import com.dorviren.jointo.S.num
import com.dorviren.jointo.S.obj
import com.dorviren.jointo.S.point
import com.dorviren.jointo.S.str
import com.dorviren.jointo.gfx.Matrix
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP drawing and look tools, built on the editor's own [EditorState] operations:
 * strokes, bucket fill, eraser and lasso gestures, copy / flip / reorder / lock /
 * transform of elements, bubbles, photo frames, tints, charts, accessibility fixes,
 * palettes and uploaded fonts.
 */
internal object McpDraw {

    // ================================== shared ===============================

    /** Every tool this object answers. */
    val NAMES: Set<String> = setOf(
        "add_stroke", "fill_region", "erase", "lasso",
        "copy_to_frames", "duplicate_element", "flip", "reorder", "set_locked",
        "copy_style", "transform", "set_bubble", "set_frame_photo", "set_tint",
        "update_chart", "fix_accessibility", "preview_colorblind", "generate_palette",
        "list_palettes", "upload_font", "remove_font",
    )

    /** The tools that are marked destructive. */
    val DESTRUCTIVE: Set<String> = setOf("erase", "lasso", "fix_accessibility", "remove_font")

    /** Runs [block] as a labelled macro on the session's project and reports the change. */
    private fun edit(s: McpSession, label: String, block: (EditorState) -> JSONObject): McpResult {
        // OpsHub.macro runs block against this session's project under label and returns both the
        // recorded change and the JSON the block built; done turns the pair into the tool result.
        val (change, result) = OpsHub.macro(McpTools.projectOf(s), label, block)
        return McpTools.done(s, change, result)
    }

    // ---- shared param fragments -------------------------------------------

    /** Parameters choosing the layer a stroke goes into. */
    private val layerProps = arrayOf(
        "layer" to str("existing layer id/name (default: a new layer)"),
        "layer_name" to str("name of the new layer"),
        "z" to str("new layer in front (default) or at the back", listOf("front", "back")),
    )

    /** At least [min] points {x,y} from [k], flattened to x0,y0,x1,y1,… */
    private fun points(a: JSONObject, k: String, min: Int): FloatArray {
        // A missing key and a value that is not an array both end here, because optJSONArray
        // yields null for either.
        val arr = a.optJSONArray(k) ?: throw OpsError("'$k' [{x,y},…] is missing")
        if (arr.length() < min) throw OpsError("'$k' needs at least $min points")
        // Two floats per point: slot i reads point i/2, taking x on even i and y on odd i, so
        // three points give six slots x0,y0,x1,y1,x2,y2. A point that is not an object, or lacks a
        // coordinate, aborts the whole tool before anything is drawn.
        return FloatArray(arr.length() * 2) { i ->
            val p = arr.optJSONObject(i / 2) ?: throw OpsError("$k[${i / 2}] must be {x,y}")
            A.num(p, if (i % 2 == 0) "x" else "y")
                ?: throw OpsError("$k[${i / 2}].${if (i % 2 == 0) "x" else "y"} is missing")
        }
    }

    /** Replays [pts] as one editor gesture: begin at the first point, move through the rest, end. */
    private fun gesture(st: EditorState, pts: FloatArray, pressure: JSONArray? = null) {
        // The first point opens the gesture with pressure index 0; with a single point the loop
        // below runs zero times and the gesture is just begin and end.
        st.begin(pts[0], pts[1], 4f, gesturePr(pressure, 0))
        var i = 2
        // i steps through the flat array two at a time; i + 1 < size keeps both halves of a pair
        // in range, and i/2 is that point's index into the pressure list, so slot 4 reads pressure
        // 2.
        while (i + 1 < pts.size) {
            st.move(pts[i], pts[i + 1], gesturePr(pressure, i / 2)); i += 2
        }
        // The drawing tools only inspect the layer after end has closed the gesture.
        st.end()
    }

    /** Pressure of point [i] clamped to 0..1, or -1 when no pressures are given. */
    private fun gesturePr(pressure: JSONArray?, i: Int): Float =
        if (pressure != null) pressure.optDouble(i, -1.0).toFloat().coerceIn(0f, 1f) else -1f

    /** Resolve the OUTPUT layer for a tool stroke + select it on the state (the editor's active layer). */
    private fun drawTarget(st: EditorState, a: JSONObject, name: String): Pair<Int, Int> {
        val p = st.project
        // frame defaults to 0 and goes through McpTools.frameIdx before it is used as an index.
        val fi = McpTools.frameIdx(p, A.int(a, "frame") ?: 0)
        // layer_name, or the calling tool's own name when absent, is what layerFor gets for naming
        // a layer it creates.
        val li = McpContent.layerFor(p, a, A.str(a, "layer_name") ?: name, false)
        val l = p.layers[li]
        // A layer that is both locked and hidden is reported as locked; the refusal comes before
        // any brush or state setting changes.
        if (!l.visible || l.locked) throw OpsError("layer '${l.name}' is ${if (l.locked) "locked" else "hidden"} (set_layer)")
        // The editor draws into its current frame and layer, so both are set before any gesture;
        // the pair is returned so the caller can inspect exactly that layer afterwards.
        st.frameIndex = fi; st.layerIndex = li
        return fi to li
    }

    /** A live [Element] from an id anywhere in the document + its address. */
    private fun element(p: Project, id: String?): Triple<Int, Int, Element> {
        if (id == null) throw OpsError("element id is missing")
        // When an id occurs on several frames only the first hit is used; the triple holds frame
        // index, layer index and position within that layer.
        val t = OpsFind.elements(p, id).firstOrNull()
            ?: throw OpsError("element '$id' not found (get_project_summary lists element ids)")
        // The element is taken from the project's own layer list at that address, so changes made
        // through it land in the document.
        return Triple(t.first, t.second, p.frames[t.first].layers[t.second][t.third])
    }

    /** Brush names as the tools accept them. */
    private val BRUSHES: List<String>
        get() = Brush.entries.map { it.name.lowercase(Locale.ROOT) }

    // ============================== drawing ==================================

    /** The tool set for this domain. */
    fun tools(): List<McpTool> = listOf(

        // =========== free drawing (editor tools) =============================

        McpTool("add_stroke", "Draw brush stroke",
            "Freehand brush stroke on one frame, exactly like the Brush tool: points [{x,y},…] canvas px, brush "
                + BRUSHES.joinToString("|") + ", color, width px, opacity 0..1, pressure [0..1 per point] "
                + "(pen tablets), smoothing 0..1 (editor stabiliser; default 0 = exact points). Copy it to other frames with copy_to_frames.",
            obj(*layerProps, "points" to arr(point(""), "stroke points"),
                "brush" to str("", BRUSHES), "color" to color(""),
                "width" to num("px (default 12)"), "opacity" to num("0..1"),
                "pressure" to arr(JSONObject().put("type", "number"), "0..1 per point"),
                "smoothing" to num("0..1"), "frame" to int("default 0", 0),
                required = listOf("points"))) { s, a ->
            edit(s, tr("Fırça")) { st ->
                val pts = points(a, "points", 1)
                // The target is resolved first, so a locked or hidden layer stops the stroke
                // before any brush setting is touched.
                val (fi, li) = drawTarget(st, a, tr("Çizim"))
                st.tool = Tool.BRUSH
                // The brush matches its lowercase enum name or its label and falls back to ink;
                // with that default the result is asserted non-null.
                st.brush = A.enumOf(Brush.entries.toTypedArray(), A.str(a, "brush") ?: "ink", "brush") {
                    listOf(it.name.lowercase(Locale.ROOT), it.label)
                }!!
                // Without a color the stroke uses this fixed ARGB value.
                st.color = A.color(a, "color") ?: 0xFF1F1F2E.toInt()
                // Width is clamped to 0.5..400 px, so 0 becomes 0.5 and 1000 becomes 400.
                val w = (A.num(a, "width") ?: 12f).coerceIn(0.5f, 400f)
                // The pen brush gets twice the requested width as its size, so width 12 gives size
                // 24; the other brushes take the width unchanged.
                st.size = if (st.brush == Brush.PEN) w * 2f else w
                // Opacity has a floor of 0.05, so 0 still draws a faint stroke.
                st.opacity = (A.num(a, "opacity") ?: 1f).coerceIn(0.05f, 1f)
                // The default smoothing of 0 leaves the stabiliser off, so the points are used
                // exactly.
                st.stabilize = (A.num(a, "smoothing") ?: 0f).coerceIn(0f, 1f)
                // Success is judged by element count: the gesture must leave this layer with more
                // elements than before.
                val before = st.project.frames[fi].layers[li].size
                gesture(st, pts, a.optJSONArray("pressure"))
                val els = st.project.frames[fi].layers[li]
                // McpEd.fail ends the call with this message when the layer did not grow.
                if (els.size <= before) McpEd.fail(st, "nothing was drawn")
                // The new stroke is taken as the layer's last element; its point count is the
                // flattened pts length halved, and the cast expects the brush to have added a
                // Stroke.
                JSONObject().put("element_id", els.last().id)
                    .put("layer_id", st.project.layers[li].id).put("frame", fi)
                    .put("points", (els.last() as Stroke).pts.size / 2)
            } },

        McpTool("fill_region", "Paint bucket",
            "Paint bucket at x,y on a frame like the Fill tool: fills the enclosed area of what is drawn there "
                + "(all layers seen together) on the target layer; on a puppet part it recolours that part on every frame.",
            obj("x" to num(""), "y" to num(""), "color" to color(""),
                "frame" to int("default 0", 0),
                "layer" to str("layer id/name for the fill (default: the top unlocked layer)"),
                required = listOf("x", "y", "color"))) { s, a ->
            edit(s, tr("Boya")) { st ->
                val p = st.project
                val fi = McpTools.frameIdx(p, A.int(a, "frame") ?: 0)
                // An explicit layer wins; otherwise the highest-index layer that is visible,
                // unlocked and not static is used, and with no such layer the call fails before
                // anything is painted.
                val li = A.str(a, "layer")?.let { McpEd.layer(p, it) }
                    ?: p.layers.indices.lastOrNull { p.layers[it].visible && !p.layers[it].locked && !p.layers[it].isStatic }
                    ?: throw OpsError("no unlocked layer to fill on (add_layer)")
                // The bucket is a tap with the Fill tool on the chosen frame and layer.
                st.frameIndex = fi; st.layerIndex = li; st.tool = Tool.FILL
                // color is a required parameter, hence the assertion.
                st.color = A.color(a, "color")!!
                // puppet parts already in this colour, to tell a recoloured part afterwards
                val parts = p.frames.sumOf { f -> f.layers.sumOf { l -> l.count { it is Part && it.fill == st.color } } }
                // The layer's contents are copied before the tap so a new element can be found
                // afterwards by identity.
                val before = p.frames[fi].layers[li].toList()
                // begin followed at once by end, with no move, is a single tap at x,y.
                st.begin(A.num(a, "x")!!, A.num(a, "y")!!, 4f)
                st.end()
                // === compares object identity, so an added fill is found even when it equals an
                // element already there.
                val added = p.frames[fi].layers[li].firstOrNull { e -> before.none { it === e } }
                // Counting puppet parts in the new colour across every frame, before and after,
                // shows whether the tap recoloured a part instead of adding a fill.
                val recolored = p.frames.sumOf { f -> f.layers.sumOf { l -> l.count { it is Part && it.fill == st.color } } } > parts
                // Outcomes are tried in order: a new element, then a recoloured puppet part, then
                // a Fill on this layer already in that colour; the call fails only when none
                // holds.
                when {
                    added != null -> JSONObject().put("element_id", added.id).put("layer_id", p.layers[li].id)
                    recolored -> JSONObject().put("painted", "puppet part")
                    p.frames[fi].layers[li].any { it is Fill && it.color == st.color } ->
                        JSONObject().put("painted", "existing fill")
                    else -> McpEd.fail(st, "nothing to fill there (the area is open or outside the canvas)")
                }
            } },

        McpTool("erase", "Erase",
            "Eraser stroke on one frame and layer like the Eraser tool (removes what is under it on that layer): "
                + "points [{x,y},…] canvas px, width px (default 28).",
            obj("points" to arr(point(""), "eraser path"), "width" to num("px"),
                "layer" to str("layer id/name"), "frame" to int("default 0", 0),
                required = listOf("points", "layer"))) { s, a ->
            edit(s, tr("Silgi")) { st ->
                val pts = points(a, "points", 1)
                val p = st.project
                // Unlike add_stroke, the eraser needs a named layer; there is no default here.
                val li = McpEd.layer(p, A.str(a, "layer"))
                val fi = McpTools.frameIdx(p, A.int(a, "frame") ?: 0)
                st.frameIndex = fi; st.layerIndex = li; st.tool = Tool.ERASER
                // Width defaults to 28 px and is clamped to 1..600.
                st.eraserSize = (A.num(a, "width") ?: 28f).coerceIn(1f, 600f)
                // Smoothing is zeroed so the eraser follows the given points exactly.
                st.stabilize = 0f
                // The erase counts as done only when the layer ends with more elements than it
                // had; the id returned is then the layer's last element.
                val before = p.frames[fi].layers[li].size
                gesture(st, pts)
                if (p.frames[fi].layers[li].size <= before) McpEd.fail(st, "nothing was erased")
                JSONObject().put("element_id", p.frames[fi].layers[li].last().id)
            } },

        McpTool("lasso", "Lasso select",
            "Lasso on one frame and layer like the Lasso tool: polygon [{x,y},…] (≥ 4 points) selects the elements "
                + "inside, then action: select (only return ids), delete, flip_h, flip_v, duplicate (offset copy) or "
                + "all_frames (copy to every frame).",
            obj("polygon" to arr(point(""), "lasso outline"), "layer" to str("layer id/name"),
                "frame" to int("default 0", 0),
                "action" to str("", listOf("select", "delete", "flip_h", "flip_v", "duplicate", "all_frames")),
                required = listOf("polygon", "layer"))) { s, a ->
            edit(s, tr("Kement")) { st ->
                val pts = points(a, "polygon", 4)
                val p = st.project
                val li = McpEd.layer(p, A.str(a, "layer"))
                val fi = McpTools.frameIdx(p, A.int(a, "frame") ?: 0)
                // The Lasso tool fills st.selection from the gesture.
                st.frameIndex = fi; st.layerIndex = li; st.tool = Tool.LASSO
                // Clearing first means any selection present after the gesture came from this
                // lasso alone.
                st.selection = emptyList()
                // The first point is appended again to close the outline, so four given points
                // become five that end where they began.
                val closed = pts + floatArrayOf(pts[0], pts[1])   // close the loop
                gesture(st, closed)
                if (st.selection.isEmpty()) McpEd.fail(st, "no elements inside the lasso")
                // Ids are captured before the action, so delete still reports what was removed.
                val ids = McpEd.ids(st.selection)
                // action defaults to select, which leaves the selected elements as they are.
                when (A.str(a, "action") ?: "select") {
                    "delete" -> st.deleteSelection()
                    "flip_h" -> st.flipSelection(true)
                    "flip_v" -> st.flipSelection(A.str(a, "action") == "flip_h")
                    "duplicate" -> st.duplicateSelection()
                    "all_frames" -> st.selectionToAllFrames()
                    "select" -> {}
                    else -> throw OpsError("action must be select, delete, flip_h, flip_v, duplicate or all_frames")
                }
                // Ids.ensure is run on the project after the action and before any copy ids are
                // read.
                Ids.ensure(p)
                JSONObject().put("selected", ids).also { o ->
                    // after a duplicate the selection holds the copies
                    if (A.str(a, "action") == "duplicate")
                        o.put("copies", McpEd.ids(st.selection))
                }
            } },

        // =========== copy, flip, reorder, lock, transform ====================

        McpTool("copy_to_frames", "Copy elements to frames",
            "Copy elements (same layer) from one frame to other frames, like \"To all frames\": to \"all\" (default), "
                + "\"next\" (every later frame) or {from,to}. Frames that already hold them are skipped; the copies keep the ids.",
            obj("elements" to ids("element id(s)"), "frame" to int("source frame (default: first one holding them)", 0),
                "to" to JSONObject().put("description", "\"all\", \"next\" or {from,to}"),
                required = listOf("elements"))) { s, a ->
            edit(s, tr("Tüm karelere")) { st ->
                val p = st.project
                val ids = A.ids(a, "elements")
                // McpEd.elements finds all ids together on one frame and layer, using frame when
                // given; that frame is the copy source.
                val (fi, li, els) = McpEd.elements(p, ids, A.int(a, "frame"))
                // opt returns whatever JSON value sits under to, which may be a string or an
                // object.
                val t = a.opt("to")
                val range = when {
                    // A missing to, or "all", means every frame; "next" means frames after the
                    // source, so with source 2 out of 6 frames the range is 3..5.
                    t == null || t == "all" -> p.frames.indices
                    t == "next" -> fi + 1 until p.frames.size
                    // An object {from,to} is wrapped under frames so McpContent.range can read it.
                    t is JSONObject -> McpContent.range(p, JSONObject().put("frames", t))
                    else -> throw OpsError("'to' must be \"all\", \"next\" or {from,to}")
                }
                // The source frame is dropped, as is any frame whose layer li already has one of
                // the ids: with ids a,b and frame 4 holding a, frame 4 is skipped even though b is
                // missing there.
                val targets = range.filter { f -> f != fi && ids.none { id -> p.frames[f].layers[li].any { it.id == id } } }
                // When filtering leaves no frame the call fails and nothing is copied.
                if (targets.isEmpty()) throw OpsError("every target frame already holds these elements")
                // The source elements are selected so the editor's frame copy acts on them, with
                // the filtered list as its targets.
                McpEd.select(st, fi, li, els)
                st.selectionToAllFrames(targets)
                // The filtered frame indices are reported through McpTools.ranges.
                JSONObject().put("frames", McpTools.ranges(targets))
            } },

        McpTool("duplicate_element", "Duplicate",
            "Duplicate like the editor's Duplicate: element(s) (on every frame that holds them, or only 'frame'; "
                + "dx,dy offset px, default 12,12), an effect (after = starts where it ends, default; false = same time, shifted), "
                + "a light or an audio clip. Returns the new ids.",
            obj("id" to ids("element id(s), effect id, light id or audio clip id"),
                "dx" to num(""), "dy" to num(""), "frame" to int("only this frame (elements)", 0),
                "after" to bool("effects: start where the original ends (default true)"),
                required = listOf("id"))) { s, a ->
            edit(s, tr("Çoğalt")) { st ->
                val p = st.project
                val ids = A.ids(a, "id")
                if (ids.isEmpty()) throw OpsError("'id' is missing")
                // Only a single id can name an effect, light or clip; several ids go to the
                // element branch.
                val one = ids.singleOrNull()
                // Kinds are tried in order effect, light, clip, element, so an id found among
                // effects is handled as an effect even if it also matches something else.
                if (one != null && p.fx.any { it.id == one }) {
                    // after absent or true places the copy where the original ends; only an
                    // explicit false uses duplicateFx.
                    if (A.bool(a, "after") == false) st.duplicateFx(one)
                    else st.duplicateEffectAfter(one)
                    // The new effect's id is read from selFx after the duplicate.
                    JSONObject().put("new_id", st.selFx)
                } else if (one != null && p.scene.lights.any { it.id == one }) {
                    st.duplicateLight(one)
                    JSONObject().put("new_id", st.selLight)
                } else if (one != null && p.clips.any { it.id == one }) {
                    // The clip copy is read back from selectedClip, and its start time is reported
                    // in seconds.
                    st.duplicateClip(McpEd.clip(p, one))
                    val c = st.selectedClip!!
                    Ids.ensure(p)
                    JSONObject().put("new_id", c.id).put("start_s", c.start.toDouble())
                } else {
                    // Offsets default to 12,12, the same as the editor's own duplicate offset.
                    val dx = A.num(a, "dx") ?: 12f
                    val dy = A.num(a, "dy") ?: 12f
                    var copies: List<Element> = emptyList()
                    // Each frame that holds the elements, or only frame when given, is selected
                    // and duplicated in turn.
                    McpEd.framesOf(p, ids, A.int(a, "frame")).forEach { fi ->
                        val (_, li, els) = McpEd.elements(p, ids, fi)
                        McpEd.select(st, fi, li, els)
                        st.duplicateSelection()                      // the editor's own offset copy (+12,+12)
                        // A selection still identical to the source list, or an empty one, means
                        // the editor made no copies on this frame.
                        if (st.selection === els || st.selection.isEmpty()) McpEd.fail(st, "could not duplicate")
                        if (copies.isNotEmpty()) st.selection.forEachIndexed { i, c ->  // later frames reuse the first copies' ids
                            val src = copies.getOrNull(i) ?: return@forEachIndexed
                            // Id and group both come from the copy at the same position on the
                            // first duplicated frame; copies beyond the length of that list keep
                            // their own.
                            c.id = src.id; c.group = src.group
                        }
                        // duplicateSelection already moved the copies by 12,12, so only the
                        // difference is applied: dx 30, dy 0 adds a translation of 18,-12.
                        if (dx != 12f || dy != 12f) {
                            // The matrices from st.mats are fetched once per frame and shared by
                            // every copy on it.
                            val mats = st.mats()
                            val m = Matrix().apply { setTranslate(dx - 12f, dy - 12f) }
                            st.selection.forEach { st.transformElement(it, m, mats) }
                        }
                        // After the first frame, copies feeds the id reuse above; at the end it
                        // holds the last frame's copies, whose ids are reported.
                        copies = st.selection
                    }
                    // Ids.ensure runs on the project before the new ids are read out.
                    Ids.ensure(p)
                    JSONObject().put("new_ids", McpEd.ids(copies))
                }
            } },

        McpTool("flip", "Flip",
            "Mirror elements (same layer) horizontally or vertically around their bounds centre like Flip H / Flip V, "
                + "on every frame that holds them (or only 'frame'). Puppets: set_pose flip.",
            obj("elements" to ids("element id(s)"), "axis" to str("", listOf("h", "v")),
                "frame" to int("only this frame", 0),
                required = listOf("elements", "axis"))) { s, a ->
            edit(s, tr("Aynala")) { st ->
                val p = st.project
                val ids = A.ids(a, "elements")
                // axis h passes true to the flip, v passes false; any other value is refused
                // before anything moves.
                val h = when (A.str(a, "axis")) {
                    "h" -> true; "v" -> false
                    else -> throw OpsError("axis must be h or v")
                }
                val frames = McpEd.framesOf(p, ids, A.int(a, "frame"))
                // Each frame is selected and flipped on its own, so each mirrors around its own
                // bounds centre.
                frames.forEach { fi ->
                    val (_, li, els) = McpEd.elements(p, ids, fi)
                    McpEd.select(st, fi, li, els)
                    st.flipSelection(h)
                }
                // The result counts frames, not elements.
                JSONObject().put("frames", frames.size)
            } },

        McpTool("reorder", "Bring forward / send back",
            "Z-order like Arrange: element(s) inside their layer (every frame, or only 'frame'), a layer or a "
                + "puppet's layer among layers, or an effect among effects. to: front, back, forward, backward.",
            obj("id" to ids("element id(s), layer id, puppet id or effect id"),
                "to" to str("", listOf("front", "back", "forward", "backward")),
                "frame" to int("elements: only this frame", 0),
                required = listOf("id", "to"))) { s, a ->
            edit(s, tr("Sırala")) { st ->
                val p = st.project
                val ids = A.ids(a, "id")
                if (ids.isEmpty()) throw OpsError("'id' is missing")
                val step = when (A.str(a, "to")) {
                    "front" -> ArrangeStep.FRONT
                    "back" -> ArrangeStep.BACK
                    "forward" -> ArrangeStep.FORWARD
                    "backward" -> ArrangeStep.BACKWARD
                    else -> throw OpsError("to must be front, back, forward or backward")
                }
                // Only the first id decides which kind of object is reordered.
                val one = ids.first()
                val isFx = p.fx.any { it.id == one }
                val g = p.rig.puppets.indexOfFirst { it.id == one }
                // A negative index means the id names no layer.
                val li = p.layerIndex(one)
                val moved = when {
                    isFx -> {
                        val i = p.fx.indexOfFirst { it.id == one }
                        // The target slot in the effect list: front is the last slot, back the
                        // first, forward and backward move one step.
                        val to = when (step) {
                            ArrangeStep.FRONT -> p.fx.size - 1
                            ArrangeStep.BACK -> 0
                            ArrangeStep.FORWARD -> i + 1
                            ArrangeStep.BACKWARD -> i - 1
                        }
                        // A target outside the list or equal to the current slot is refused: with
                        // three effects and the one at index 2 sent forward, to is 3 and the error
                        // says it is already at the front.
                        if (to !in p.fx.indices || to == i) throw OpsError("the effect is already at the ${if (step == ArrangeStep.FRONT || step == ArrangeStep.FORWARD) "front" else "back"}")
                        st.moveFxOrderTo(one, to)
                    }
                    // Puppets are checked before plain layers, so a puppet id moves all of its
                    // layers.
                    g >= 0 -> st.arrangeLayers(st.puppetLayers(g), step)   // the puppet's layer group moves as one
                    li >= 0 -> st.arrangeLayers(setOf(li), step)
                    else -> {
                        // n counts the frames where arrange moved something; one such frame is
                        // enough for moved to be true.
                        var n = 0
                        McpEd.framesOf(p, ids, A.int(a, "frame")).forEach { fi ->
                            val (_, l, els) = McpEd.elements(p, ids, fi)
                            McpEd.select(st, fi, l, els)
                            if (st.arrange(step)) n++
                        }
                        n > 0
                    }
                }
                // Each branch yields whether anything moved, and false fails the macro.
                if (!moved) McpEd.fail(st, "nothing changed")
                JSONObject().put("to", step.name.lowercase(Locale.ROOT))
            } },

        McpTool("set_locked", "Lock / unlock",
            "Lock elements (they cannot be selected or moved in the editor; every frame) or unlock them; "
                + "all:true with locked:false unlocks everything. Layers: set_layer locked.",
            obj("elements" to ids("element id(s)"), "locked" to bool(""),
                "all" to bool("unlock every element"),
                required = listOf("locked"))) { s, a ->
            edit(s, tr("Kilit")) { st ->
                val p = st.project
                // locked is required, so the assertion relies on the schema.
                val lock = A.bool(a, "locked")!!
                // all:true takes an early return with the unlock count, ignoring elements.
                if (A.bool(a, "all") == true) {
                    if (lock) throw OpsError("all:true only unlocks (pass elements to lock)")
                    val n = st.unlockAll()
                    return@edit JSONObject().put("unlocked", n)
                }
                val ids = A.ids(a, "elements")
                // With no frame passed, the elements are looked up on the first frame that holds
                // them.
                val (fi, li, els) = McpEd.elements(p, ids, null)
                st.frameIndex = fi; st.layerIndex = li
                if (lock) {
                    // Locking goes through the selection; a false result from lockSelection fails
                    // the call.
                    st.selection = els
                    if (!st.lockSelection()) McpEd.fail(st, "could not lock")
                } else els.forEach { if (it.locked && !st.unlockElement(li, it))
                    McpEd.fail(st, "could not unlock '${it.id}'") }
                // elements reports how many ids were passed, not how many changed.
                JSONObject().put("locked", lock).put("elements", ids.size)
            } },

        McpTool("copy_style", "Copy / paste style",
            "Copy the style of one element (colours, font, outline, bubble look…) onto others like Copy style → Paste style "
                + "(text styles reach their copies on every frame).",
            obj("from" to str("source element id"), "to" to ids("target element id(s), same layer"),
                required = listOf("from", "to"))) { s, a ->
            edit(s, tr("Stili yapıştır")) { st ->
                val p = st.project
                McpEd.keepClipboards {     // the user's clipboards survive the copy / paste
                    // The source is the first place the from id occurs.
                    val (f0, l0, src) = element(p, A.str(a, "from"))
                    McpEd.select(st, f0, l0, listOf(src))
                    // copyStyle reads the selection, so the source is selected before it runs.
                    if (!st.copyStyle()) McpEd.fail(st, "could not copy the style")
                    val ids = A.ids(a, "to")
                    var n = 0
                    // Every frame holding the target ids is pasted separately.
                    McpEd.framesOf(p, ids, null).forEach { fi ->
                        val (_, li, els) = McpEd.elements(p, ids, fi)
                        McpEd.select(st, fi, li, els)
                        // n counts frames where pasteStyle reported success; with none the call
                        // fails.
                        if (st.pasteStyle()) n++
                    }
                    if (n == 0) McpEd.fail(st, "no matching style fields")
                    JSONObject().put("frames", n)
                }
            } },

        McpTool("transform", "Transform elements",
            "Move, scale or rotate elements (same layer) on every frame that holds them (or only 'frame'), like the "
                + "selection handles: x,y = new centre (the same move applies to every frame, keeping their motion), or dx,dy; "
                + "scale and rotation (degrees) about each frame's centre. Tweens: set_keyframe.",
            obj("elements" to ids("element id(s)"), "x" to num(""), "y" to num(""),
                "dx" to num(""), "dy" to num(""), "scale" to num(""), "rotation" to num(""),
                "frame" to int("only this frame", 0),
                required = listOf("elements"))) { s, a ->
            edit(s, tr("Dönüştür")) { st ->
                val p = st.project
                val ids = A.ids(a, "elements")
                val frames = McpEd.framesOf(p, ids, A.int(a, "frame"))
                // Without x, y, dx or dy the elements stay where they are and only scale or
                // rotate.
                var dx = A.num(a, "dx") ?: 0f
                var dy = A.num(a, "dy") ?: 0f
                // Either x or y alone turns into a delta from the first frame's selection centre:
                // centre (100,50) with x 160 and no y gives dx 60, dy 0, and that same delta moves
                // every frame.
                if (A.num(a, "x") != null || A.num(a, "y") != null) {
                    // one absolute delta from the first frame, applied per frame relative to that frame's bounds
                    val (_, li, els) = McpEd.elements(p, ids, frames.first())
                    McpEd.select(st, frames.first(), li, els)
                    val b = st.selectionBounds()!!
                    dx = (A.num(a, "x") ?: b.centerX()) - b.centerX()
                    dy = (A.num(a, "y") ?: b.centerY()) - b.centerY()
                }
                val sc = A.num(a, "scale") ?: 1f
                val rot = A.num(a, "rotation") ?: 0f
                // Scale must be positive; this is checked before any frame is changed.
                if (sc <= 0f) throw OpsError("scale must be > 0")
                frames.forEach { fi ->
                    val (_, li, els) = McpEd.elements(p, ids, fi)
                    McpEd.select(st, fi, li, els)
                    // A locked element on any frame stops the call at that frame.
                    if (els.any { it.locked }) throw OpsError("an element is locked (set_locked)")
                    val b = st.selectionBounds()!!
                    // Post operations apply in order: centre to origin, scale, rotate in degrees,
                    // back to centre plus delta. With centre (50,50), scale 2 and dx 10, point
                    // (60,50) becomes (10,0), then (20,0), then (80,50).
                    val m = Matrix().apply {   // scale and rotate about the centre, then move by dx,dy
                        postTranslate(-b.centerX(), -b.centerY()); postScale(sc, sc); postRotate(rot)
                        postTranslate(b.centerX() + dx, b.centerY() + dy)
                    }
                    val mats = st.mats()
                    els.forEach { st.transformElement(it, m, mats) }
                }
                // touchAll runs once after every frame has been transformed.
                st.touchAll()
                JSONObject().put("frames", frames.size)
            } },

        // =========== craft (bubbles, photos, tints, charts) ==================

        bubbleTool(),

        McpTool("set_frame_photo", "Photo into a frame window",
            "Put a photo (path or asset:<id>) into window 'cell' of a photo frame / grid element (library frames), "
                + "or clear it (path null).",
            obj("id" to str("photo frame element id"), "cell" to int("window index (0-based)", 0),
                "path" to str("image file or asset:<id>; omit to clear"),
                required = listOf("id", "cell"))) { s, a ->
            val src = A.str(a, "path")?.let { McpPaths.check(it, false) }
            // The path is checked by McpPaths.check before the edit opens, so a bad path fails
            // without starting the macro.
            edit(s, tr("Fotoğraf")) { st ->
                val p = st.project
                val (fi, li, e) = element(p, A.str(a, "id"))
                val img = e as? ImageEl ?: throw OpsError("element '${e.id}' is not an image")
                // Only images carrying frame data count as photo frames.
                val fr = img.frame ?: throw OpsError("element '${e.id}' is not a photo frame (list_library_elements → frames)")
                val cell = A.int(a, "cell")!!
                // Cells are 0-based: a frame with 4 windows accepts 0..3.
                if (cell !in fr.cells.indices) throw OpsError("cell $cell is out of range (0..${fr.cells.size - 1})")
                st.frameIndex = fi; st.layerIndex = li
                // importImage stores the file for this project and its first value is the path
                // written into the cell; with no path given, null clears the cell.
                val path = src?.let { OpsHub.store.importImage(it, p.id)?.first
                    ?: throw OpsError("not a readable image: ${it.name}") }
                st.setFramePhoto(img, cell, path)
                // JSONObject.NULL keeps the photo key present when the cell was cleared.
                JSONObject().put("cell", cell).put("photo", path ?: JSONObject.NULL)
            } },

        McpTool("set_tint", "Recolour element",
            "Recolour (tint) an image / library element on all its copies, or \"none\" for the original colours.",
            obj("id" to str("image element id"), "color" to str("\"#RRGGBB\" or \"none\""),
                required = listOf("id", "color"))) { s, a ->
            edit(s, tr("Boya")) { st ->
                val (fi, li, e) = element(st.project, A.str(a, "id"))
                val img = e as? ImageEl ?: throw OpsError("element '${e.id}' is not an image")
                st.frameIndex = fi; st.layerIndex = li
                // colorOrNone accepts a hex colour or none, asserted non-null here.
                st.setImageTint(img, McpEd.colorOrNone(a, "color")!!)
                // A tint of 0 reads back as none, any other value as a hex string.
                JSONObject().put("tint", if (img.tint == 0) "none" else OpsSchema.hex(img.tint))
            } },

        McpTool("update_chart", "Edit chart",
            "Change an existing chart (add_chart) on all copies: data {series, rows} or csv, type, title, x_title, y_title, "
                + "style, palette, number {decimals,prefix,suffix,percent}, target, card colour or \"none\", legend, labels, "
                + "grow (entrance seconds, 0 none).",
            obj("id" to str("chart element id"), "type" to str("", ChartType.entries.map { it.key }),
                "data" to anyObj("{series:[…], rows:[[label, v…]…]}"), "csv" to str(""),
                "title" to str(""), "x_title" to str(""), "y_title" to str(""),
                "style" to str("", ChartStyle.entries.map { it.key }),
                "palette" to str("", ChartPalette.entries.map { it.key }),
                "number" to anyObj("{decimals, prefix, suffix, percent}"), "target" to num(""),
                "card" to str("\"#RRGGBB\" or \"none\""), "legend" to bool(""), "labels" to bool(""),
                "grow" to num("seconds"), "lang" to str("", Lang.entries.map { it.code }),
                required = listOf("id"))) { s, a ->
            val data = ChartMcp.dataOf(a)
            // The data or csv input is parsed by ChartMcp.dataOf before the edit, so malformed
            // data fails before the macro starts.
            edit(s, tr("Çizelge güncellendi")) { st ->
                val (fi, li, e) = element(st.project, A.str(a, "id"))
                // Only images that carry a chart spec are accepted.
                val img = (e as? ImageEl)?.takeIf { it.chart != null }
                    ?: throw OpsError("element '${e.id}' is not a chart")
                st.frameIndex = fi; st.layerIndex = li
                val spec = img.chart!!.copy()   // patch a copy, the element keeps its spec until updateChart
                // ChartMcp.patch applies every given field to the copied spec.
                ChartMcp.patch(spec, a, data)
                val g = A.num(a, "grow")
                // grow is clamped to 0..30 seconds; when omitted, null is passed on.
                updateChart(st, img, spec, g?.coerceIn(0f, 30f))
                // Counts come from the patched spec.
                JSONObject().put("type", spec.type.key).put("rows", spec.data.rows.size)
                    .put("series", spec.data.series.size)
            } },

        // =========== studio craft (audit, palettes, fonts, blindness) ========

        McpTool("fix_accessibility", "Fix accessibility",
            "Apply the audit's automatic fixes (check_accessibility) like \"Fix\": text contrast, too-small "
                + "text, missing alt text, chart colours, fast flashing / shake. Filter by element_ids / effect_ids or "
                + "kinds (contrast, small_text, alt_text, colorblind, flash, shake, captions); default every fixable finding "
                + "except captions. Returns what was fixed and what remains.",
            obj("element_ids" to ids(""), "effect_ids" to ids(""),
                "kinds" to arr(str("", A11yKind.entries.map { it.key }), ""),
                "level" to str("", listOf("AA", "AAA")))) { s, a ->
            edit(s, tr("Düzeltildi")) { st ->
                val p = st.project
                // level is compared ignoring case; anything other than AAA, including a missing
                // level, audits at AA.
                val aaa = A.str(a, "level").equals("AAA", true)
                val els = A.ids(a, "element_ids").toSet()
                val fxs = A.ids(a, "effect_ids").toSet()
                // Absent kinds means no kind filter; an unknown kind throws and lists the valid
                // keys.
                val kinds = a.optJSONArray("kinds")?.let { k ->
                    (0 until k.length()).map { val v = k.getString(it)
                        if (A11yKind.entries.none { k0 -> k0.key == v }) throw OpsError("unknown kind '$v' (valid: ${A11yKind.entries.joinToString { k0 -> k0.key }})")
                        v }.toSet()
                }
                val rep = A11yCheck.run(p, aaa)
                // A finding is fixed only if it has a fix, matches kinds when given, and either no
                // ids were passed or its element or effect id is listed. Caption fixes also need
                // captions in kinds or their element listed, so a default run leaves captions
                // alone.
                val todo = rep.findings.filter { f ->
                    f.fix != null &&
                        (kinds == null || f.kind.key in kinds) &&
                        (els.isEmpty() && fxs.isEmpty() || f.elementId in els || f.fxId in fxs) &&
                        (f.fix != A11yFixKind.CAPTION || kinds?.contains("captions") == true || f.elementId in els)
                }
                // The error carries the total finding count so the caller can run
                // check_accessibility.
                if (todo.isEmpty()) throw OpsError("no fixable finding matches (${rep.findings.size} findings; check_accessibility)")
                val fixed = JSONArray()
                // Only findings whose fix reported success are listed as fixed.
                todo.forEach { f -> if (A11yCheck.applyFix(p, f, aaa)) fixed.put(f.toJson()) }
                st.touchAll()
                // The audit runs again, so remaining counts fixable findings still present,
                // including ones outside the filter.
                val after = A11yCheck.run(p, aaa)
                JSONObject().put("fixed", fixed).put("remaining", after.findings.count { it.fix != null })
                    .put("errors", after.errors)
            } },

        McpTool("preview_colorblind", "Colour-blindness preview",
            "Render a frame as seen with protanopia, deuteranopia or tritanopia (the audit's colour-blind preview) as a PNG.",
            obj("frame" to int("default 0", 0),
                "mode" to str("", ColorBlind.entries.map { it.key }),
                "width" to int("px (default 640)", 64),
                required = listOf("mode")), true) { s, a ->
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            // An unknown mode fails and lists the valid keys.
            val cb = ColorBlind.of(A.str(a, "mode"))
                ?: throw OpsError("mode must be ${ColorBlind.entries.joinToString { it.key }}")
            val fi = McpTools.frameIdx(p, A.int(a, "frame") ?: 0)
            // Width is clamped to 64..1920 px.
            val w = (A.int(a, "width") ?: 640).coerceIn(64, 1920)
            // Height follows the project's aspect ratio, at least 2: width 640 on a 1920×1080
            // project gives 640·1080/1920 = 360.
            val b = Renderer.bitmap(p, fi, w, max(2, Math.round((w * p.height).toFloat() / p.width)))
            val sim = cb.apply(b)
            // The PNG is encoded first; cb.apply may hand back the same bitmap, so sim is recycled
            // only when it differs from b.
            val bytes = McpTools.png(sim); if (sim !== b) sim.recycle(); b.recycle()
            McpResult.image(bytes, JSONObject().put("frame", fi).put("mode", cb.key))
        },

        McpTool("generate_palette", "Generate palette",
            "Harmonious palette from a base colour (complementary, analogous, triadic, split, mono) like Brand kit › Generate; "
                + "add_to_brand saves it to the brand kit palettes.",
            obj("base" to color("base colour"),
                "harmony" to str("", Harmony.entries.map { it.name.lowercase(Locale.ROOT) }),
                "add_to_brand" to bool(""), "name" to str("palette name"),
                required = listOf("base"))) { _, a ->
            val h = A.enumOf(Harmony.entries.toTypedArray(), A.str(a, "harmony") ?: "analogous", "harmony") { h0 ->
                listOf(h0.name.lowercase(Locale.ROOT), h0.label)
            }!!
            // base is required, hence the assertion.
            val base = A.color(a, "base")!!
            val cols = Palettes.harmony(base, h)
            // Without a name the harmony's label names the palette.
            val name = A.str(a, "name") ?: h.label
            val added = A.bool(a, "add_to_brand") == true
            // The brand kit changes, on the UI thread through OpsHub.onUi, only when add_to_brand
            // is true.
            if (added) OpsHub.onUi { BrandKitB.addPalette(name, cols) }
            McpResult.json(JSONObject().put("harmony", h.name.lowercase(Locale.ROOT))
                .put("colors", JSONArray(cols.map { OpsSchema.hex(it) }))
                .put("added_to_brand", added).put("name", name))
        },

        McpTool("list_palettes", "List palettes",
            "Preset palettes, brand kit palettes and colours, and the colours used in the selected project (document colours).",
            obj(), true) { s, _ ->
            val p = (s.projectId ?: OpsHub.openProjectId())?.let { runCatching { OpsHub.snapshot(it) }.getOrNull() }
            // Turns a named palette into {name, colors} with every colour as a hex string.
            fun pal(n: NamedPalette) = JSONObject().put("name", n.name)
                .put("colors", JSONArray(n.colors.map { OpsSchema.hex(it) }))
            // p is null when neither the session nor OpsHub has a project or its snapshot throws;
            // documentColors receives it as is.
            McpResult.json(JSONObject()
                .put("presets", JSONArray(Palettes.presets.map { pal(it) }))
                .put("brand_palettes", JSONArray(BrandKitB.kit.palettes.map { pal(it) }))
                .put("brand_colors", JSONArray(BrandKit.kit.colors.map { OpsSchema.hex(it) }))
                .put("document_colors", JSONArray(Palettes.documentColors(p).map { OpsSchema.hex(it) })))
        },

        McpTool("upload_font", "Upload font",
            "Add a TTF / OTF font file to the font library (Brand kit › Upload font). You must confirm the licence allows "
                + "using and sharing it (accept_license true): the file travels with .jointo packages and the cloud. "
                + "Returns the font id for set_font.",
            obj("path" to str("font file (.ttf / .otf)"),
                "accept_license" to bool("I have the right to use and share this font"),
                required = listOf("path", "accept_license"))) { _, a ->
            if (A.bool(a, "accept_license") != true)
                // The licence check runs before the path is even looked at.
                throw OpsError("accept_license must be true: only upload fonts you may use and share")
            val f = McpPaths.check(A.str(a, "path")!!, false)
            // The import runs on the UI thread; its result carries either a font or an error text.
            val r = OpsHub.onUi { FontLib.importFont(f) }
            // Without a font, the importer's error is used, or a general message when it gave
            // none.
            val font = r.font ?: throw OpsError(r.error ?: "the font could not be added")
            // font_id is the key set_font takes; a note is added when turkish is false.
            JSONObject().put("ok", true).put("font_id", font.key).put("name", font.name)
                .put("turkish_glyphs", r.turkish)
                .also { if (!r.turkish) it.put("note", "some Turkish letters fall back to another font") }
                .let { McpResult.json(it) }
        },

        McpTool("remove_font", "Remove uploaded font",
            "Remove an uploaded font from the library (list_fonts → user). Projects that use it keep a copy.",
            obj("id" to str("user font id (usr:…) or name"),
                required = listOf("id"))) { _, a ->
            val ref = A.str(a, "id")!!
            // The first uploaded font whose key or id equals ref exactly, or whose name matches
            // ignoring case, is removed.
            val u = FontLib.user.firstOrNull { it.key == ref || it.id == ref || it.name.equals(ref, true) }
                ?: throw OpsError("uploaded font '$ref' not found (list_fonts → user)")
            // Removal runs by id on the UI thread; the key is what gets reported.
            OpsHub.onUi { FontLib.removeUser(u.id) }
            McpResult.json(JSONObject().put("ok", true).put("removed", u.key))
        },
    )

    /** The set_bubble tool: text, look and geometry of a text or speech bubble. */
    private fun bubbleTool(): McpTool =
        McpTool("set_bubble", "Edit bubble / text",
            "Edit a text or speech bubble like its properties panel: text (all copies), bubble shape, style preset, "
                + "corner 0..1, tail on/off, tail_to {x,y} px, tail_width, tail_curve -1..1, outline_width, outline_color, "
                + "fill, shadow, padding, font, bold, italic, size, color, align; geometry (width, height, rotation, x, y) "
                + "on every frame or only 'frame'. apply_style_to_all copies its look to every bubble.",
            obj("id" to str("text / bubble element id"),
                "text" to str(""),
                "bubble" to str("", Bubble.entries.map { it.key }),
                "style" to str("", Bubbles.Preset.entries.map { it.name.lowercase(Locale.ROOT) }),
                "corner" to num(""), "tail" to bool(""), "tail_to" to point("tail tip px"),
                "tail_width" to num(""), "tail_curve" to num(""),
                "outline_width" to num(""), "outline_color" to color(""),
                "fill" to color(""), "shadow" to bool(""),
                "padding" to num(""), "font" to str("", TextFont.entries.map { it.name.lowercase(Locale.ROOT) }),
                "bold" to bool(""), "italic" to bool(""), "size" to num(""), "color" to color(""),
                "align" to str("", HAlign.entries.map { it.key }),
                "width" to num(""), "height" to num(""), "rotation" to num(""), "x" to num(""), "y" to num(""),
                "frame" to int("geometry only on this frame", 0),
                "apply_style_to_all" to bool(""),
                required = listOf("id"))) { s, a ->
            edit(s, tr("Balon")) { st ->
                val p = st.project
                // id is required, so the assertion relies on the schema.
                val id = A.str(a, "id")!!
                // f0 is the first frame holding the bubble; text and look edits run there.
                val (f0, _, e0) = element(p, id)
                val t0 = e0 as? TextEl ?: throw OpsError("element '$id' is not a text or bubble")
                // A locked bubble is refused before any edit.
                if (t0.locked) throw OpsError("element '$id' is locked (set_locked)")
                // editor edits act on the selection: select the bubble on frame fi
                fun sel(fi: Int) = run {
                    // sel selects the bubble on frame fi and returns it cast to TextEl.
                    val (_, li, els) = McpEd.elements(p, listOf(id), fi)
                    McpEd.select(st, fi, li, els)
                    els[0] as TextEl
                }
                // Text editing acts on the selection, so the bubble is selected on f0 first.
                sel(f0)
                A.str(a, "text")?.let { txt ->
                    st.startTextEdit(t0); st.updateEditText(txt); st.commitTextEdit()
                    // Blank text deletes the bubble, so the call returns at once and later
                    // parameters are ignored.
                    if (txt.isBlank()) return@edit JSONObject().put("deleted", true)
                }
                // The preset is applied before the look fields, so explicit fields in the same
                // call override it.
                A.str(a, "style")?.let { v ->
                    sel(f0)
                    st.applyBubblePreset(A.enumOf(Bubbles.Preset.entries.toTypedArray(), v, "style") { a0 -> listOf(a0.name.lowercase(Locale.ROOT)) }!!)
                }
                // Omitted shape, font and align stay null and leave those fields unchanged below.
                val shape = A.enumOf(Bubble.entries.toTypedArray(), A.str(a, "bubble"), "bubble") { listOf(it.key, it.name) }
                val font = A.enumOf(TextFont.entries.toTypedArray(), A.str(a, "font"), "font")
                // align matches keys only; an unknown value throws before any look edit.
                val align = A.str(a, "align")?.let { k -> HAlign.entries.firstOrNull { it.key == k }
                    ?: throw OpsError("align must be ${HAlign.entries.joinToString { it.key }}") }
                // The bubble is selected again on f0 before the look edit.
                sel(f0)
                // one bubble edit for every look field
                st.editBubble(null) { e ->
                    shape?.let { e.bubble = it }
                    // corner is clamped to 0..1 and tail_curve to -1..1; tail_width, outline_width
                    // and padding only have a floor of 0.
                    A.num(a, "corner")?.let { e.corner = it.coerceIn(0f, 1f) }
                    A.bool(a, "tail")?.let { e.tail = it }
                    A.num(a, "tail_width")?.let { e.tailW = it.coerceAtLeast(0f) }
                    A.num(a, "tail_curve")?.let { e.tailCurve = it.coerceIn(-1f, 1f) }
                    A.num(a, "outline_width")?.let { e.stroke = it.coerceAtLeast(0f) }
                    A.color(a, "outline_color")?.let { e.strokeColor = it }
                    A.color(a, "fill")?.let { e.bubbleColor = it }
                    A.bool(a, "shadow")?.let { e.shadow = it }
                    A.num(a, "padding")?.let { e.pad = it.coerceAtLeast(0f); e.padY = Float.NaN }
                    font?.let { e.font = it }
                    A.bool(a, "bold")?.let { e.bold = it }
                    A.bool(a, "italic")?.let { e.italic = it }
                    // Text size is clamped to 4..600.
                    A.num(a, "size")?.let { e.size = it.coerceIn(4f, 600f) }
                    A.color(a, "color")?.let { e.color = it }
                    align?.let { e.align = it }
                }
                // geometry is per frame like move: every frame that holds the bubble (or one)
                if (listOf("width", "height", "rotation", "x", "y", "tail_to").any { a.has(it) })
                    // Geometry runs only when one of its keys is present, and then per frame that
                    // holds the bubble, or only frame.
                    McpEd.framesOf(p, listOf(id), A.int(a, "frame")).forEach { fi ->
                        sel(fi)
                        st.editBubble(null, true) { e ->
                            A.num(a, "width")?.let { e.bw = it.coerceAtLeast(10f) }
                            A.num(a, "height")?.let { e.bh = it.coerceAtLeast(10f) }
                            A.num(a, "rotation")?.let { e.rot = it }
                            A.num(a, "x")?.let { e.x = it }
                            A.num(a, "y")?.let { e.y = it }
                            // The tail tip is stored relative to the x,y just set: x 100, y 200
                            // and tail_to (150,300) give tailX 50, tailY 100, and the tail is
                            // switched on.
                            A.point(a, "tail_to")?.let { pt ->
                                e.tail = true; e.tailX = pt[0] - e.x; e.tailY = pt[1] - e.y
                            }
                        }
                    }
                // The style is spread from the bubble on f0.
                if (A.bool(a, "apply_style_to_all") == true) { sel(f0); st.applyStyleToAll() }
                // The bubble is read back from the project for the report, falling back to t0 when
                // the id is no longer found.
                val e = OpsFind.elements(p, id).firstOrNull()
                    ?.let { p.frames[it.first].layers[it.second][it.third] as TextEl } ?: t0
                JSONObject().put("text", e.text).put("bubble", e.bubble.key).also { o ->
                    // apply_style_to_all reports through the editor's message
                    if (st.message != null && A.bool(a, "apply_style_to_all") == true)
                        // The note appears only when apply_style_to_all was asked and the editor
                        // set a message.
                        o.put("note", st.message)
                }
            } }
}

/*
 * Registers the scene-editing tools that an MCP client calls: each McpTool pairs a name, a
 * description and a JSON argument schema with a handler that gets the session and the argument
 * object. Handlers that change the project run their work inside McpCore.edit, which hands them
 * the editor state and makes the change one undo step; the read-only tools read a snapshot of the
 * project instead. Work that reads files (imports of images, backdrops and audio paths) happens
 * before the edit block, so a bad path fails before any change. Camera keys live on the project's
 * one camera track, and the frame tools shift those keys by time so they stay with their frames.
 */
package com.dorviren.jointo

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Core content and scene tools: puppets, shapes, texts and bubbles, images, layers, effects,
 * frames, paths and motions, poses, background, music, camera keys and follow, lighting. Each
 * change is one undo step through [McpCore.edit].
 */
object McpCoreContent {

    /** Shape names add_shape draws from parts. */
    val SHAPES = listOf("circle", "rect", "star", "heart", "sun", "cloud", "tree")

    /** Default colour of each shape. */
    private fun defColor(shape: String): Int = when (shape) {
        "sun" -> 0xFFFFC83D.toInt(); "cloud" -> 0xFFFFFFFF.toInt(); "tree" -> 0xFF3FA34D.toInt()
        "heart" -> 0xFFE53935.toInt(); "star" -> 0xFFFFD23F.toInt(); else -> 0xFF4C8BF5.toInt()
    }

    /** The parts of [shape] centred at [x],[y] with half-size [r] px. */
    private fun shapeParts(shape: String, x: Float, y: Float, r: Float, c: Int): List<Part> {
        // Takes unit offsets (about -1..1) around the centre, scales them by r and flattens them
        // to x,y pairs, so a point (0.5, -1) with r = 40 at (100, 200) becomes 120, 160.
        fun poly(pts: List<Pair<Float, Float>>, col: Int = c) =
            Part(PartKind.POLY, pts.flatMap { listOf(x + it.first * r, y + it.second * r) }.toFloatArray(), col)
        // An unknown name falls to the else branch and throws, so add_shape rejects it before any
        // layer is touched.
        return when (shape) {
            "circle" -> listOf(Part(PartKind.ELLIPSE, floatArrayOf(x, y, r, r, 0f), c))
            "rect" -> listOf(Part(PartKind.RRECT, floatArrayOf(x - r, y - r, x + r, y + r, r * 0.08f), c))
            "star" -> listOf(poly((0 until 10).map { i ->
                val k = if (i % 2 == 0) 1f else 0.45f
                // Ten points 36° apart, with radius 1 on even steps and 0.45 on odd ones; step 0
                // at -90° gives (0, -1), the tip on the smaller-y side of the centre.
                val ang = Math.toRadians(-90.0 + i * 36.0)
                (kotlin.math.cos(ang) * k).toFloat() to (kotlin.math.sin(ang) * k).toFloat()
            }))
            "heart" -> listOf(poly((0 until 40).map { i ->
                val t = i / 40.0 * 2 * Math.PI
                // Forty samples of a parametric heart curve; dividing by 16 keeps the width within
                // ±1 of r (at t = π/2 the x offset is exactly 1).
                val hx = 16 * Math.pow(kotlin.math.sin(t), 3.0)
                // Traced: t = 0 gives hy = 13 − 5 − 2 − 1 = 5, stored as y = −0.3125; t = π gives
                // hy = −17, so y = 1.0625 and the lower tip reaches slightly past r.
                val hy = 13 * kotlin.math.cos(t) - 5 * kotlin.math.cos(2 * t) - 2 * kotlin.math.cos(3 * t) - kotlin.math.cos(4 * t)
                (hx / 16.0).toFloat() to (-hy / 16.0).toFloat()
            }))
            "sun" -> (0 until 8).map { i ->
                val ang = i * Math.PI / 4
                // Eight ray directions 45° apart, starting along +x.
                val cx = kotlin.math.cos(ang).toFloat(); val cy = kotlin.math.sin(ang).toFloat()
                // Each ray runs from 0.8·r to r out from the centre, with 0.08·r as the capsule's
                // last value; the disc added after it has radius 0.62·r.
                Part(PartKind.CAPSULE, floatArrayOf(x + cx * r * 0.8f, y + cy * r * 0.8f, x + cx * r, y + cy * r, r * 0.08f), c)
            } + Part(PartKind.ELLIPSE, floatArrayOf(x, y, r * 0.62f, r * 0.62f, 0f), c)
            "cloud" -> listOf(
                Part(PartKind.ELLIPSE, floatArrayOf(x - r * 0.5f, y + r * 0.1f, r * 0.45f, r * 0.35f, 0f), c),
                Part(PartKind.ELLIPSE, floatArrayOf(x + r * 0.5f, y + r * 0.1f, r * 0.45f, r * 0.35f, 0f), c),
                Part(PartKind.ELLIPSE, floatArrayOf(x, y - r * 0.1f, r * 0.55f, r * 0.45f, 0f), c))
            "tree" -> listOf(
                Part(PartKind.RRECT, floatArrayOf(x - r * 0.12f, y, x + r * 0.12f, y + r, r * 0.04f), 0xFF8D5A3B.toInt()),
                Part(PartKind.ELLIPSE, floatArrayOf(x, y - r * 0.25f, r * 0.6f, r * 0.7f, 0f), c))
            else -> throw OpsError("unknown shape '$shape' (valid: ${SHAPES.joinToString()})")
        }
    }

    /** Camera keys' track of the project, null when there is none. */
    private fun camTrack(p: Project): Track? = p.tracks.firstOrNull { it.isCamera }

    /** The camera view [x, y, zoom, rotation] at time [t] (no camera: the rest view). */
    private fun camAt(p: Project, t: Float): FloatArray =
        camTrack(p)?.valueAt(t)?.copyOf(4) ?: floatArrayOf(0f, 0f, 1f, 0f)

    /**
     * A missing ease name means "smooth"; names match the Ease entries in lower case.
     */
    private fun easeOf(v: String?): Ease =
        A.enumOf(Ease.entries.toTypedArray(), v ?: "smooth", "ease") { listOf(it.name.lowercase(Locale.ROOT)) }!!

    /** Shifts camera keys at or after [t0] by [dt] seconds. */
    private fun shiftKeys(p: Project, t0: Float, dt: Float) {
        // The 1e-4 s tolerance keeps a key sitting exactly on t0 in the shift despite float
        // rounding, and the track is re-sorted afterwards so its keys stay in time order.
        camTrack(p)?.let { tr -> tr.keys.forEach { if (it.t >= t0 - 1e-4f) it.t += dt }; tr.sort() }
    }

    /**
     * Every editing handler passes its work to McpCore.edit with a translated undo label and
     * returns the JSON object the block builds; the read-only ones wrap their JSON in
     * McpResult.json themselves.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("add_puppet", "Add puppet",
            "Add a jointed puppet: kind (list_elements → puppets; Pro kinds need Jointo Pro) or " +
                "character (a saved own character), name, feet at x,y px, height px. Returns " +
                "puppet_id, layer, bounds and bone names. At most 4 puppets.",
            S.obj("kind" to S.str("puppet kind", PuppetKind.entries.map { it.name.lowercase(Locale.ROOT) }),
                "character" to S.str("saved character name or id"),
                "name" to S.str(""), "x" to S.num("feet x px"), "y" to S.num("feet y px"),
                "height" to S.num("height px"))) { s, a ->
            McpCore.edit(s, tr("Kukla ekle")) { st -> McpContent.addPuppetIn(st, a) }
        },

        McpTool("list_puppets", "List puppets",
            "The project's puppets (id, name, kind, bones, scale) plus the built-in kinds and the " +
                "saved own characters (skins) add_puppet takes.",
            S.obj(), readOnly = true) { s, _ ->
            val o = JSONObject()
            // A failing snapshot is swallowed, so the reply still lists kinds and skins with an
            // empty puppets array.
            val p = runCatching { OpsHub.snapshot(McpTools.projectOf(s)) }.getOrNull()
            // The index g is passed on so McpContent.boneNames can name the bones of that puppet
            // in the rig.
            o.put("puppets", JSONArray().apply { p?.rig?.puppets?.forEachIndexed { g, grp ->
                put(JSONObject().put("id", grp.id).put("name", grp.name).put("kind", grp.kind)
                    .put("bones", JSONArray(McpContent.boneNames(p, g))).put("scale", McpTools.r1(grp.scale)))
            } })
            // Built-in kinds as lower-case enum names, the same strings add_puppet's kind schema
            // offers.
            o.put("kinds", JSONArray(PuppetKind.entries.map { it.name.lowercase(Locale.ROOT) }))
            // Loaded before skins is read, so the list reflects the saved characters on disk.
            SkinLibrary.load()
            o.put("skins", JSONArray(SkinLibrary.skins.map { it.name }))
            McpResult.json(o)
        },

        McpTool("add_shape", "Add shape",
            "Add a shape drawn from parts: circle, rect, star, heart, sun, cloud, tree at x,y " +
                "(centre) with width px (or radius), color. z back (default, behind the rest) or " +
                "front; on the frames range and layer. Returns element_ids.",
            S.obj(*McpContent.props(
                "shape" to S.str("shape", SHAPES),
                "x" to S.num("centre x px"), "y" to S.num("centre y px"),
                "width" to S.num("width px"), "radius" to S.num("half width px"),
                "color" to S.color("fill colour"),
                "z" to S.str("back or front", listOf("back", "front"))),
                required = listOf("shape"))) { s, a ->
            McpCore.edit(s, tr("Şekil ekle")) { st ->
                val p = st.project
                // The schema marks shape required, so the !! relies on A.str returning the given
                // string; lower-casing lets "Star" match.
                val shape = A.str(a, "shape")!!.lowercase(Locale.ROOT)
                // Size precedence: radius, then half of width, then 8 % of the smaller canvas
                // side; on a 1920×1080 canvas the default is 86.4 px.
                val r = A.num(a, "radius") ?: A.num(a, "width")?.let { it / 2f } ?: (minOf(p.width, p.height) * 0.08f)
                // Zero or negative sizes are refused here, before any part is built.
                if (r <= 0f) throw OpsError("width must be > 0")
                // Missing x or y puts the shape at the canvas centre; a missing color takes the
                // shape's own default.
                val parts = shapeParts(shape, A.num(a, "x") ?: p.width / 2f, A.num(a, "y") ?: p.height / 2f, r,
                    A.color(a, "color") ?: defColor(shape))
                // The frames range is resolved now so a bad range throws before a layer can be
                // created.
                val frames = McpContent.range(p, a)
                // Shapes go to the back unless asked otherwise, so they sit behind what is already
                // there.
                val back = (A.str(a, "z") ?: "back") == "back"
                // Any z other than back or front is refused; this runs before layerFor, so nothing
                // has changed yet.
                if (A.str(a, "z") !in setOf(null, "back", "front")) throw OpsError("z must be back or front")
                // The layer gets the shape's name with a capital first letter, e.g. "Star".
                val li = McpContent.layerFor(p, a, shape.replaceFirstChar { it.uppercase() }, back)
                // Places the same parts on every frame of the range in layer li.
                McpContent.place(p, li, parts, frames)
                st.touchAll()
                // Called after the new content is placed.
                McpTools.syncKeyMode(p)
                // The reply names the parts' ids, the layer used and the first and last frame of
                // the range.
                JSONObject().put("element_ids", McpEd.ids(parts)).put("layer_id", p.layers[li].id)
                    .put("frames", JSONArray().put(frames.first).put(frames.last))
            }
        },

        McpTool("add_text", "Add text",
            "Add a text: text, x,y px (centre), size px, color, width px or \"auto\", bubble " +
                "shape (default none), style (bubble style), on the frames range and layer.",
            S.obj(*McpContent.props(
                "text" to S.str("the text"), "x" to S.num(""), "y" to S.num(""),
                "size" to S.num("font size px"), "color" to S.color(""),
                "width" to JSONObject().put("description", "box width px or \"auto\""),
                "bubble" to S.str("bubble shape", Bubble.entries.map { it.key }),
                "style" to S.str("bubble style"),
                "speaker" to S.str("puppet the bubble points at"),
                "anchor" to S.str("speaker or fixed", listOf("speaker", "fixed"))),
                required = listOf("text"))) { s, a ->
            McpCore.edit(s, tr("Yazı ekle")) { st -> McpContent.textIn(st, a, Bubble.NONE) }
        },

        McpTool("add_bubble", "Add speech bubble",
            "Add a speech bubble: text, speaker (puppet) with anchor speaker (above the head on " +
                "every frame, inside the camera view) or fixed at x,y; width px or \"auto\"; " +
                "bubble shape, style, bubble_color; on the frames range.",
            S.obj(*McpContent.props(
                "text" to S.str("the text"), "x" to S.num(""), "y" to S.num(""),
                "size" to S.num("font size px"), "color" to S.color("text colour"),
                "bubble_color" to S.color("fill colour"),
                "width" to JSONObject().put("description", "box width px or \"auto\""),
                "bubble" to S.str("bubble shape", Bubble.entries.map { it.key }),
                "style" to S.str("bubble style"),
                "speaker" to S.str("puppet the bubble points at"),
                "anchor" to S.str("speaker or fixed", listOf("speaker", "fixed"))),
                required = listOf("text"))) { s, a ->
            McpCore.edit(s, tr("Balon ekle")) { st ->
                val out = McpContent.textIn(st, a, Bubble.entries.first { it != Bubble.NONE })
                // bubble_color is applied after textIn has placed the text, so only an explicit
                // colour overrides the bubble's default fill.
                A.color(a, "bubble_color")?.let { c ->
                    val id = out.getString("element_id")
                    // The text is placed on each frame of its range under one id, so every copy
                    // with that id on every frame gets the fill.
                    st.project.frames.forEach { f -> f.layers.forEach { l ->
                        l.filterIsInstance<TextEl>().filter { it.id == id }.forEach { it.bubbleColor = c } } }
                    // Touched again because the loop above changed elements after textIn returned.
                    st.touchAll()
                }
                // The reply is textIn's own result, unchanged by the colour step.
                out
            }
        },

        McpTool("add_image", "Add image",
            "Add a picture (absolute path in the user's folders or asset:<id> from " +
                "import_asset) at x,y (centre) with width px (height keeps the aspect).",
            S.obj(*McpContent.props(
                "path" to S.str("image file or asset:<id>"),
                "x" to S.num(""), "y" to S.num(""), "width" to S.num("width px")),
                required = listOf("path"))) { s, a ->
            val file = McpPaths.check(A.str(a, "path")!!, false)
            // The image is imported before the edit block, so an unreadable file fails without
            // opening an undo step.
            val pid = McpTools.projectOf(s)
            // importImage runs on the UI thread and returns the stored source plus the image's
            // pixel width and height, or null when it cannot read the file.
            val (src, iw, ih) = OpsHub.onUi { OpsHub.store.importImage(file, pid) }
                ?: throw OpsError("not a readable image: ${file.name}")
            // Only placing the element is part of the undo step; the imported file stays in the
            // store either way.
            McpCore.edit(s, tr("Görsel ekle")) { st ->
                val p = st.project
                // Default width is the image's own width, capped at half the canvas width: an
                // 800×600 picture on a 1920-wide canvas keeps 800.
                val w = A.num(a, "width") ?: minOf(iw.toFloat(), p.width * 0.5f)
                // Zero or negative widths are refused, before any element is placed.
                if (w <= 0f) throw OpsError("width must be > 0")
                // Height follows the aspect, w · ih / iw; coerceAtLeast(1) keeps a zero width from
                // dividing by zero, so the 800×600 example gets height 600.
                val img = ImageEl(src, A.num(a, "x") ?: p.width / 2f, A.num(a, "y") ?: p.height / 2f,
                    w, w * ih / iw.coerceAtLeast(1))
                // false passed as the last argument, unlike add_shape's default of true for back.
                val li = McpContent.layerFor(p, a, tr("Görsel"), false)
                // Placed on every frame of the requested range.
                McpContent.place(p, li, listOf(img), McpContent.range(p, a))
                st.touchAll()
                // Width and height are reported rounded by McpTools.r1.
                JSONObject().put("element_id", img.id).put("layer_id", p.layers[li].id)
                    .put("width", McpTools.r1(img.w)).put("height", McpTools.r1(img.h))
            }
        },

        McpTool("add_layer", "Add layer",
            "Add an empty layer: name, z front (default) or back.",
            S.obj("name" to S.str(""), "z" to S.str("front or back", listOf("front", "back")))) { s, a ->
            McpCore.edit(s, tr("Katman ekle")) { st ->
                val p = st.project
                // Only the exact string "back" puts the layer at the back; anything else, missing
                // included, goes to the front.
                val back = A.str(a, "z") == "back"
                // Index 0 is the back of the stack and layers.size appends to the front.
                val li = if (back) 0 else p.layers.size
                // Names are cut to 40 characters; with no name the layer is numbered one past the
                // current count, e.g. "Katman 4" when three exist.
                val name = A.str(a, "name")?.take(40) ?: trf("Katman %d", p.layers.size + 1)
                // The project list and every frame's layer lists are indexed together, so the new
                // layer goes in at the same index in both.
                p.layers.add(li, Layer(name))
                // Each frame gets an empty element list at li; without it frame layers would no
                // longer line up with p.layers.
                for (f in p.frames) f.layers.add(li, mutableListOf())
                // Marks the editor state changed after the structural edit.
                st.touchAll()
                // The reply gives the index the layer ended up at.
                JSONObject().put("layer_id", p.layers[li].id).put("name", name).put("index", li)
            }
        },

        McpTool("add_effect", "Add effect",
            "Add an effect (list_elements → effects) from start_frame to end_frame; weather " +
                "kinds are fixed to the camera (screen_space) unless told otherwise; x,y px, tint.",
            S.obj("kind" to S.str("effect kind", FxKind.entries.map { it.key }),
                "start_frame" to S.int("", 0), "end_frame" to S.int("inclusive", 0),
                "screen_space" to S.bool(""), "x" to S.num(""), "y" to S.num(""),
                "tint" to S.color(""), required = listOf("kind"))) { s, a ->
            McpCore.edit(s, tr("Efekt ekle")) { st -> McpContent.addEffectIn(st, a) }
        },

        McpTool("add_frames", "Add frames",
            "Add count frames after frame after (default the last), copies of that frame's " +
                "pose; camera keys after it move with their frames. Not in key mode.",
            S.obj("count" to S.int("", 1), "after" to S.int("", 0), "empty" to S.bool("no drawings copied"),
                required = listOf("count"))) { s, a ->
            McpCore.edit(s, tr("Kare ekle")) { st ->
                val p = st.project
                // Runs before anything is read or changed.
                McpEd.framesMode(p)
                // count is required by the schema, so the !! relies on A.int returning it.
                val n = A.int(a, "count")!!
                // Counts outside 1..1000 are refused before any frame is added.
                if (n !in 1..1000) throw OpsError("count must be 1..1000")
                // Without after, the new frames go after the last frame; frameIdx resolves the
                // given index.
                val after = McpTools.frameIdx(p, A.int(a, "after") ?: (p.frames.size - 1))
                // The start time of the frame that followed after, taken before insertion; camera
                // keys at or past it belong to later frames.
                val t0 = p.timeOf(after + 1)
                // Every new frame is copied from this one frame, so inserting each at after + 1
                // gives the same result in any order.
                val src = p.frames[after]
                // Each pass builds a fresh frame, so the copies share no state.
                repeat(n) {
                    // empty: true gives an empty frame that still carries a copy of the source
                    // pose, so the puppet does not jump.
                    val f = if (A.bool(a, "empty") == true) p.newEmptyFrame().also { it.pose = src.pose.copyPose() }
                    else src.deepCopy().also { it.id = Ids.next() }
                    // Each insert goes at after + 1, pushing earlier copies to higher indexes.
                    p.frames.add(after + 1, f)
                }
                // The shift is the duration of the n new frames: p.timeOf(after + 1 + n) is where
                // the old next frame now starts.
                shiftKeys(p, t0, p.timeOf(after + 1 + n) - t0)
                // Frames and keys have both changed.
                st.touchAll()
                // Reports the first and last index of the new frames and the new frame count.
                JSONObject().put("frames", JSONArray().put(after + 1).put(after + n)).put("frame_count", p.frames.size)
            }
        },

        McpTool("delete_frames", "Delete frames",
            "Delete count frames from start (at least one frame stays); camera keys on them go, " +
                "later keys move back with their frames. Not in key mode.",
            S.obj("start" to S.int("", 0), "count" to S.int("", 1), required = listOf("start"))) { s, a ->
            McpCore.edit(s, tr("Kare sil")) { st ->
                val p = st.project
                // Checked before any key or frame is touched.
                McpEd.framesMode(p)
                // start is required, so the !! relies on A.int returning it; frameIdx resolves the
                // index.
                val from = McpTools.frameIdx(p, A.int(a, "start")!!)
                // count is capped at the frames left from start, e.g. start 8 of 10 frames with
                // count 5 deletes 2.
                val n = (A.int(a, "count") ?: 1).coerceAtMost(p.frames.size - from)
                // Only a count of zero or below gets here.
                if (n < 1) throw OpsError("count must be ≥ 1")
                // Deleting every frame is refused, so at least one remains.
                if (n >= p.frames.size) throw OpsError("at least one frame must stay")
                // Times are read before removal, because timeOf depends on the frames still
                // present.
                val t0 = p.timeOf(from); val t1 = p.timeOf(from + n)
                // Keys in [t0, t1), with the same 1e-4 s tolerance as shiftKeys, are counted first
                // so the reply can report them.
                val removed = camTrack(p)?.keys?.count { it.t >= t0 - 1e-4f && it.t < t1 - 1e-4f } ?: 0
                // Removes exactly the keys the line above counted.
                camTrack(p)?.keys?.removeAll { it.t >= t0 - 1e-4f && it.t < t1 - 1e-4f }
                // Removing at from n times deletes the consecutive run, since later frames slide
                // down each time.
                repeat(n) { p.frames.removeAt(from) }
                // Keys at or past the old end move back by the deleted span, t1 − t0, and stay on
                // their frames.
                shiftKeys(p, t1, t0 - t1)
                // Keeps the editor's current frame inside the shorter timeline.
                st.frameIndex = st.frameIndex.coerceAtMost(p.frames.size - 1)
                // Frames and keys have both changed.
                st.touchAll()
                // Reports the deleted count, the camera keys removed and the new frame count.
                JSONObject().put("deleted", n).put("keys_removed", removed).put("frame_count", p.frames.size)
            }
        },

        McpTool("set_frame_hold", "Set frame hold",
            "How long frames stay: hold (1..${HOLD_MAX}) units of 1/fps s on the frames range.",
            S.obj("hold" to S.int("", 1), "frames" to McpContent.rangeSchema, required = listOf("hold"))) { s, a ->
            McpCore.edit(s, tr("Kare süresi")) { st ->
                val p = st.project
                // Checked before the hold is read or set.
                McpEd.framesMode(p)
                // hold is required, so the !! relies on A.int returning it.
                val h = A.int(a, "hold")!!
                // Holds outside 1..HOLD_MAX are refused before any frame changes.
                if (h !in 1..HOLD_MAX) throw OpsError("hold must be 1..${HOLD_MAX}")
                // The same range resolver the other tools use for a frames argument.
                val r = McpContent.range(p, a)
                // Every frame in the range gets the same hold, replacing what it had.
                r.forEach { p.frames[it].hold = h }
                // The frames' holds have changed.
                st.touchAll()
                // The reply adds the project's new total length in seconds, rounded by
                // McpTools.r1.
                JSONObject().put("frames", JSONArray().put(r.first).put(r.last)).put("hold", h)
                    .put("seconds", McpTools.r1(p.totalSeconds))
            }
        },

        McpTool("add_path", "Add path",
            "Move a puppet (walk/run/jump/glide) or elements along a shape from frame start " +
                "over frames: shape {type line|points|circle|arc, to, points, center, bulge, " +
                "relative}; gait, pace, turn (face mirrors to the direction), ease, loop.",
            S.obj("target" to S.ids("puppet id or element ids"),
                "shape" to S.obj("type" to S.str("", listOf("line", "points", "circle", "arc")),
                    "to" to S.point(""), "points" to S.arr(S.point(""), ""), "center" to S.point(""),
                    "degrees" to S.num(""), "clockwise" to S.bool(""), "bulge" to S.num(""),
                    "relative" to S.bool("points are offsets from where the target stands")),
                "start" to S.int("", 0), "frames" to S.int("", 2), "seconds" to S.num(""),
                "gait" to S.str("", PathGait.entries.map { it.name.lowercase(Locale.ROOT) }),
                "pace" to S.str("", PathPace.entries.map { it.name.lowercase(Locale.ROOT) }),
                "turn" to S.str("", PathTurn.entries.map { it.key }),
                "ease" to S.str("", listOf("smooth", "linear")), "loop" to S.bool(""),
                "end_scale" to S.num(""), required = listOf("target", "shape"))) { s, a ->
            McpCore.edit(s, tr("Yol ekle")) { st -> McpContent.pathIn(st, a) }
        },

        McpTool("apply_motion", "Apply motion",
            "Play a built-in motion (wave, walk, dance, jump… list_elements → motions) on a " +
                "puppet in place from frame start: cycles or length frames. Missing frames are added.",
            S.obj("puppet" to S.str("puppet id or name (optional with one puppet)"),
                "motion" to S.str("motion id"), "start" to S.int("", 0),
                "cycles" to S.int("", 1), "length" to S.int("frames", 1),
                "mode" to S.str("replace (default) or replace_all (from frame 0 to the end)", listOf("replace", "replace_all")),
                required = listOf("motion"))) { s, a ->
            McpCore.edit(s, tr("Hareket")) { st ->
                if (A.str(a, "mode") == "replace_all") {
                    // replace_all turns the call into an ordinary replace from frame 0 that runs
                    // at least to the current end.
                    val p = st.project
                    // The motion is looked up here only to learn its own frame count; names match
                    // in lower case or by label.
                    val m = A.enumOf(Motion.entries.toTypedArray(), A.str(a, "motion")!!, "motion") {
                        // Enum names are matched in lower case; the label is the second accepted
                        // form.
                        listOf(it.name.lowercase(Locale.ROOT), it.label) }!!
                    // Length covers the longer of timeline and motion: 30 frames with a 16-frame
                    // motion gives 30, a 5-frame timeline gives 16.
                    val n = maxOf(p.frames.size, m.frames)
                    // A copy of the arguments is edited, so the caller's object a stays as it
                    // came.
                    val b = JSONObject(a.toString()).put("start", 0).put("length", n)
                    // cycles would compete with the explicit length, and mode is dropped too
                    // before the copy is passed on.
                    b.remove("cycles"); b.remove("mode")
                    // Runs with the rewritten copy b.
                    McpContent.applyMotionIn(st, b)
                } else McpContent.applyMotionIn(st, a)
            }
        },

        McpTool("set_pose", "Set pose",
            "Bone angles (degrees, relative to the parent bone) of a puppet on a frame or a " +
                "frames range: angles {bone name: degrees} (list_puppets → bones).",
            S.obj("puppet" to S.str("puppet id or name"),
                "frame" to S.int("", 0), "frames" to McpContent.rangeSchema,
                "angles" to S.anyObj("{bone: degrees}"), required = listOf("angles"))) { s, a ->
            McpCore.edit(s, tr("Poz")) { st ->
                val p = st.project
                // Without puppet, puppetIdx picks the puppet itself; the index g is used for both
                // rig and editor.
                val g = McpTools.puppetIdx(p, A.str(a, "puppet"))
                // angles must be a JSON object; any other value is refused before frames change.
                val ang = a.optJSONObject("angles") ?: throw OpsError("'angles' must be an object")
                // Each key is resolved to a bone of this puppet by McpEd.bone; a value that is not
                // a number throws, so no frame is written with a partial map.
                val bones = ang.keySet().associate { McpEd.bone(p, p.rig.puppets[g].id, it) to
                    (A.num(ang, it) ?: throw OpsError("angles.$it must be a number")) }
                // A single frame wins over a frames range; frame 5 becomes the range 5..5.
                val r = A.int(a, "frame")?.let { McpTools.frameIdx(p, it).let { f -> f..f } } ?: McpContent.range(p, a)
                // Every frame in the range gets the same angles.
                for (fi in r) {
                    // The frame whose pose gets the angles.
                    val f = p.frames[fi]
                    // Only the named bones change; other angles on the frame stay.
                    bones.forEach { (b, v) -> f.pose.angles[b] = v }
                    // Bumping rev marks the frame changed.
                    f.rev++
                    if (p.keyMode) {
                        // Only the given bones are keyed, so sparse keys on other tracks stay.
                        st.frameIndex = fi; st.time = p.timeOf(fi); st.motionPuppet = g
                        // putKeyValue uses the editor cursor set on the line above, so frameIndex,
                        // time and motionPuppet must be set first.
                        bones.forEach { (b, v) -> st.putKeyValue(b, null, floatArrayOf(v)) }
                    }
                }
                // Runs once, after all frames are written.
                McpTools.syncKeyMode(p)
                // All frames in the range have changed.
                st.touchAll()
                // Bones are reported by name, as McpEd.boneName gives them.
                JSONObject().put("puppet_id", p.rig.puppets[g].id)
                    .put("frames", JSONArray().put(r.first).put(r.last))
                    .put("bones", JSONArray(bones.keys.map { McpEd.boneName(p, it) }))
            }
        },

        McpTool("set_background", "Set background",
            "The backdrop: color, scene (built-in), or image (path / asset:<id>) with mode " +
                "cover (default) or pano (world = canvas height × image aspect; world_width " +
                "overrides, a wider world is kept). layers (far → near): depth pictures, each a " +
                "static layer at the back tiled across the world; depth 1 moves with the scene.",
            S.obj("color" to S.color(""), "scene" to S.str("", Scene.entries.map { it.name.lowercase(Locale.ROOT) }),
                "image" to S.str("image file or asset:<id>"),
                "mode" to S.str("", listOf("cover", "pano", "tile")),
                "world_width" to S.num("world width px"),
                "layers" to S.arr(S.obj("image" to S.str("image file or asset:<id>"), "depth" to S.num("0..1"),
                    "height" to S.num("band height px on the ground")), "depth layers, far → near"))) { s, a ->
            val pid = McpTools.projectOf(s)
            // Paths are checked and imported before the edit block, so a bad file fails without a
            // half-applied background.
            val img = A.str(a, "image")?.let { McpPaths.check(it, false) }
            // The backdrop is stored through the UI thread; null means the file is not a readable
            // image.
            val stored = img?.let { f -> OpsHub.onUi { OpsHub.store.importBackground(f, pid, 6000) }
                ?: throw OpsError("not a readable image: ${f.name}") }
            // Aspect comes from decoding the original file; the bitmap is recycled at once and is
            // used only for the pano width.
            val aspect = img?.let { f -> com.dorviren.jointo.gfx.Bitmap.decode(f.readBytes())?.let { b ->
                (b.width.toFloat() / b.height).also { b.recycle() } } }
            // Each depth layer needs its own image; a missing image or an unreadable file throws
            // before any change.
            val layers = a.optJSONArray("layers")?.let { la -> (0 until la.length()).map { i ->
                val o = la.getJSONObject(i)
                // Each layer image passes the same McpPaths.check as the main image.
                val f = McpPaths.check(A.str(o, "image") ?: throw OpsError("layers[$i].image is missing"), false)
                // Keeps the layer's JSON, its file and the imported triple for the edit block.
                Triple(o, f, OpsHub.onUi { OpsHub.store.importImage(f, pid) } ?: throw OpsError("not a readable image: ${f.name}"))
            } }.orEmpty()
            // Everything below is one undo step.
            McpCore.edit(s, tr("Arka plan")) { st ->
                val p = st.project
                // A colour alone drops any picture, but not when a new image or a scene is given
                // in the same call, since those set it next.
                A.color(a, "color")?.let { p.bgColor = it; if (stored == null && !a.has("scene")) p.bgImage = null }
                // A scene selects a built-in backdrop by lower-case name or label.
                A.str(a, "scene")?.let {
                    // Enum names in lower case and the label are accepted.
                    val sc = A.enumOf(Scene.entries.toTypedArray(), it, "scene") { x -> listOf(x.name.lowercase(Locale.ROOT), x.label) }!!
                    // Scene.modeFor picks the display mode the scene's resource needs.
                    p.bgImage = sc.res; p.bgMode = Scene.modeFor(sc.res)
                }
                // A new image wins over a scene in the same call and starts in cover mode.
                stored?.let { p.bgImage = it; p.bgMode = "cover" }
                // The requested mode, applied after the image and the scene.
                val mode = A.str(a, "mode")
                // Only tile and pano change the mode; cover leaves the mode set above.
                if (mode == "tile" || mode == "pano") p.bgMode = mode
                // The world is sized only for pano or an explicit world_width.
                if (mode == "pano" || A.num(a, "world_width") != null) {
                    // Width precedence: world_width, then image aspect × canvas height, then
                    // canvas width; a 3000×1000 image on a 1080-high canvas wants 3240.
                    val want = A.num(a, "world_width") ?: aspect?.let { it * p.height } ?: p.width.toFloat()
                    // The current world rect, null when there is none.
                    val cur = p.world
                    // Without an explicit width, a world already at least as wide is kept, so pano
                    // never narrows it.
                    if (A.num(a, "world_width") != null || cur == null || cur.r - cur.l < want)
                        // Never narrower than the canvas, and always as tall as it, starting at
                        // 0,0.
                        p.world = WorldRect(0f, 0f, maxOf(want, p.width.toFloat()), p.height.toFloat())
                }
                // Depth layers are added in the order given, far to near.
                val added = layers.map { (o, f, im) ->
                    val depth = A.num(o, "depth") ?: 1f
                    // Parallax.addLayer returns the index of the layer it added, used for the id
                    // below.
                    val at = Parallax.addLayer(p, im.first, im.second, im.third, depth,
                        trf("Zemin · %s", f.nameWithoutExtension.take(24)), A.num(o, "height"))
                    // Each added layer is reported with its id and depth.
                    JSONObject().put("layer_id", p.layers[at].id).put("depth", depth)
                }
                // All background changes are marked together.
                st.touchAll()
                // background is the image reference, or the colour as hex when no image is set.
                JSONObject().put("background", p.bgImage ?: OpsSchema.hex(p.bgColor)).put("mode", p.bgMode)
                    .apply { if (added.isNotEmpty()) put("layers", JSONArray(added)) }
                    .put("world", p.world?.let { JSONObject().put("l", McpTools.r1(it.l)).put("t", McpTools.r1(it.t))
                        .put("r", McpTools.r1(it.r)).put("b", McpTools.r1(it.b)) } ?: JSONObject.NULL)
            }
        },

        McpTool("set_music", "Set music",
            "Background music: a built-in track (list_elements → music; Pro tracks need Jointo " +
                "Pro) or an audio file (path / asset:<id>), volume 0..2; none:true removes it.",
            S.obj("track" to S.str(""), "path" to S.str("audio file or asset:<id>"),
                "volume" to S.num("0..2"), "none" to S.bool("remove the music"))) { s, a ->
            val file = A.str(a, "path")?.let { McpPaths.check(it, false) }
            // The audio path is checked before the edit, so a bad path throws before the undo step
            // opens.
            McpCore.edit(s, tr("Müzik")) { st ->
                if (A.bool(a, "none") == true) {
                    // Both the music reference and its display name are cleared.
                    st.project.music = null; st.project.musicName = null
                    // The reply reports the music as null.
                    JSONObject().put("music", JSONObject.NULL)
                } else McpContent.setMusicIn(st, a, file)
            }
        },

        McpTool("set_camera", "Set camera",
            "Camera key on frame: x,y offset of the view centre from the canvas centre px, " +
                "zoom, rotation degrees, ease (smooth, linear, in, out, step); tween_from also " +
                "keys frame tween_from with the camera as it is there. clear:true removes every key.",
            S.obj("frame" to S.int("", 0), "x" to S.num(""), "y" to S.num(""),
                "zoom" to S.num(""), "rotation" to S.num(""),
                "ease" to S.str("", Ease.entries.map { it.name.lowercase(Locale.ROOT) }),
                "tween_from" to S.int("", 0), "clear" to S.bool(""))) { s, a ->
            McpCore.edit(s, tr("Kamera")) { st ->
                val p = st.project
                // clear takes priority; every other argument is ignored.
                if (A.bool(a, "clear") == true) {
                    // Counts the keys before clearing, so the reply can report them.
                    val n = camTrack(p)?.keys?.size ?: 0
                    // The track stays; only its keys go.
                    camTrack(p)?.keys?.clear()
                    // The camera track's keys have changed.
                    st.touchAll()
                    // Returns early from the edit block with the count.
                    return@edit JSONObject().put("cleared", n)
                }
                // A frame is required unless clear was given.
                val fi = McpTools.frameIdx(p, A.int(a, "frame") ?: throw OpsError("'frame' is missing"))
                // The same ease goes to both keys this call can write.
                val ease = easeOf(A.str(a, "ease"))
                // tween_from first keys the view as it currently is on that frame, so the segment
                // starts from there.
                A.int(a, "tween_from")?.let { tf ->
                    val t0 = p.timeOf(McpTools.frameIdx(p, tf))
                    // The key that starts the tween, written before the target key.
                    McpContent.putCameraKey(p, t0, camAt(p, t0), ease)
                }
                // Time of the target frame.
                val t = p.timeOf(fi)
                // The view on the target frame after the tween_from key; camAt returns a copy, so
                // editing v leaves the track unchanged.
                val v = camAt(p, t)
                // x and y are offsets of the view centre from the canvas centre; only given fields
                // change.
                A.num(a, "x")?.let { v[0] = it }; A.num(a, "y")?.let { v[1] = it }
                // Zoom is clamped to 0.1..8; rotation is taken as given.
                A.num(a, "zoom")?.let { v[2] = it.coerceIn(0.1f, 8f) }; A.num(a, "rotation")?.let { v[3] = it }
                // Writes the target key with the edited view.
                McpContent.putCameraKey(p, t, v, ease)
                // The camera keys have changed.
                st.touchAll()
                // The reply gives the key's values and the track's key count.
                val out = JSONObject().put("frame", fi).put("x", McpTools.r1(v[0])).put("y", McpTools.r1(v[1]))
                    .put("zoom", McpTools.r1(v[2])).put("keys", camTrack(p)?.keys?.size ?: 0)
                // Only when a world is set; the check is horizontal only, and rotation is ignored.
                p.world?.let { w ->
                    val l = p.width / 2f + v[0] - p.width / 2f / v[2]; val r = p.width / 2f + v[0] + p.width / 2f / v[2]
                    // A 0.5 px slack keeps rounding from producing a warning.
                    if (l < w.l - 0.5f || r > w.r + 0.5f) out.put("warning", "the view is partly outside the world (${McpTools.r1(w.l)}..${McpTools.r1(w.r)})")
                }
                // The key is kept even when the warning is added.
                out
            }
        },

        McpTool("list_camera_keys", "List camera keys",
            "Camera keys (frame, x, y, zoom, rotation, ease) and camera follows.",
            S.obj(), readOnly = true) { s, _ ->
            val p = OpsHub.snapshot(McpTools.projectOf(s))
            // Works on a snapshot and writes nothing.
            McpResult.json(JSONObject()
                .put("keys", JSONArray().apply { camTrack(p)?.keys?.forEach { k ->
                    put(JSONObject().put("frame", McpTools.frameOf(p, k.t)).put("time_s", McpTools.r1(k.t))
                        .put("x", McpTools.r1(k.v[0])).put("y", McpTools.r1(k.v.getOrElse(1) { 0f }))
                        .put("zoom", McpTools.r1(k.v.getOrElse(2) { 1f })).put("rotation", McpTools.r1(k.v.getOrElse(3) { 0f }))
                        .put("ease", k.ease.name.lowercase(Locale.ROOT)))
                } })
                .put("follows", JSONArray().apply { p.camFollow.forEachIndexed { i, f ->
                    put(JSONObject().put("follow", i).put("puppet", p.rig.puppets.getOrNull(f.g)?.id ?: JSONObject.NULL)
                        .put("start_frame", McpTools.frameOf(p, f.st)).put("end_frame", McpTools.lastFrameOf(p, f.en)))
                } }))
        },

        McpTool("delete_camera_key", "Delete camera key",
            "Remove camera keys: on frame, on a frames range, or all:true.",
            S.obj("frame" to S.int("", 0), "frames" to McpContent.rangeSchema, "all" to S.bool(""))) { s, a ->
            McpCore.edit(s, tr("Kamera anahtarı sil")) { st ->
                val p = st.project
                // May be null when the project has no camera track; every removal branch then does
                // nothing.
                val tr0 = camTrack(p)
                // Key count before the removal.
                val before = tr0?.keys?.size ?: 0
                // Branches are tried in order: all, then frame, then frames.
                when {
                    // all removes every key.
                    A.bool(a, "all") == true -> tr0?.keys?.clear()
                    // The !! relies on the has check; frameIdx resolves the index.
                    a.has("frame") -> { val fi = McpTools.frameIdx(p, A.int(a, "frame")!!)
                        // Keys are matched by the frame their time falls in.
                        tr0?.keys?.removeAll { McpTools.frameOf(p, it.t) == fi } }
                    // Keys whose time falls in any frame of the range go.
                    a.has("frames") -> { val r = McpContent.range(p, a)
                        // Same frame match as above, over a whole range.
                        tr0?.keys?.removeAll { McpTools.frameOf(p, it.t) in r } }
                    else -> throw OpsError("pass frame, frames or all")
                }
                // Marked changed even when nothing matched.
                st.touchAll()
                // Key count after the removal.
                val after = tr0?.keys?.size ?: 0
                // The reply derives the count removed from the sizes before and after.
                JSONObject().put("removed", before - after).put("camera_keys", after)
            }
        },

        McpTool("camera_follow", "Camera follow",
            "The camera follows a puppet from start_frame to end_frame (default the whole " +
                "timeline), with more puppets framed together (with) and zoom.",
            S.obj("puppet" to S.str("puppet id or name"), "with" to S.ids("more puppets"),
                "start_frame" to S.int("", 0), "end_frame" to S.int("inclusive", 0),
                "zoom" to S.num(""))) { s, a ->
            McpCore.edit(s, tr("Kamera takibi")) { st -> McpContent.cameraFollowIn(st, a) }
        },

        McpTool("set_lighting", "Set lighting",
            "Scene lighting: mood (none, day, sunset, night…), strength 0..1, vignette 0..1, " +
                "and lights to add [{kind point|spot, x, y, radius px, color, intensity, " +
                "direction, cone, start_frame, end_frame}].",
            S.obj("mood" to S.str("", Mood.entries.map { it.key }), "strength" to S.num(""),
                "vignette" to S.num(""), "lights" to S.arr(S.anyObj("a light"), "lights to add"))) { s, a ->
            McpCore.edit(s, tr("Işık")) { st ->
                val p = st.project
                // The mood is matched by its key and stored as that key.
                A.str(a, "mood")?.let { m -> p.scene.mood = A.enumOf(Mood.entries.toTypedArray(), m, "mood") { listOf(it.key) }!!.key }
                // Strength is clamped to 0..1.
                A.num(a, "strength")?.let { p.scene.strength = it.coerceIn(0f, 1f) }
                // Vignette is clamped to 0..1.
                A.num(a, "vignette")?.let { p.scene.vignette = it.coerceIn(0f, 1f) }
                // Collects the ids of the lights added in this call.
                val ids = JSONArray()
                // With no lights array, no lights are added.
                val ls = a.optJSONArray("lights") ?: JSONArray()
                // The larger canvas side is the unit for radii.
                val mx = maxOf(p.width, p.height).toFloat()
                // Lights are appended, so earlier lights stay.
                for (i in 0 until ls.length()) {
                    // Each entry must be an object.
                    val o = ls.optJSONObject(i) ?: throw OpsError("lights[$i] must be an object")
                    // Kind defaults to point.
                    val kind = A.str(o, "kind") ?: "point"
                    // Only point and spot are accepted.
                    if (kind != "point" && kind != "spot") throw OpsError("lights[$i].kind must be point or spot")
                    // Each light gets a new id from Light.newId.
                    val l = Light(Light.newId(), kind)
                    // Positions are stored as fractions of the canvas: x = 960 on a 1920 canvas is
                    // 0.5.
                    A.num(o, "x")?.let { l.x = it / p.width }; A.num(o, "y")?.let { l.y = it / p.height }
                    // Radius is a fraction of the larger side, clamped to 0.03..1.5: 480 px on
                    // 1920×1080 gives 0.25.
                    A.num(o, "radius")?.let { l.r = (it / mx).coerceIn(0.03f, 1.5f) }
                    // Only a given colour is set.
                    A.color(o, "color")?.let { l.color = it }
                    // Intensity is clamped to 0..2.
                    A.num(o, "intensity")?.let { l.intensity = it.coerceIn(0f, 2f) }
                    // direction is stored unclamped; the cone is clamped to 5..170.
                    A.num(o, "direction")?.let { l.angle = it }; A.num(o, "cone")?.let { l.cone = it.coerceIn(5f, 170f) }
                    // Start and end are set only when McpEd returns a value for them.
                    McpEd.startOf(p, o)?.let { l.start = it }; McpEd.endOf(p, o)?.let { l.end = it }
                    // Appends the light and records its id.
                    p.scene.lights.add(l); ids.put(l.id)
                }
                // Lighting has changed.
                st.touchAll()
                // The reply gives the mood, the rounded strength and the new ids.
                JSONObject().put("mood", p.scene.mood).put("strength", McpTools.r1(p.scene.strength))
                    .put("light_ids", ids)
            }
        },

        McpTool("set_keyframe", "Set keyframe",
            "Key a puppet at a frame: feet at x,y px and/or bone angles {bone: degrees}. With " +
                "tween_from (an earlier frame) the frames between move from that frame's pose to " +
                "this one with ease (smooth default, linear, in, out, step). In key mode the " +
                "puppet's tracks are keyed at both frames. Missing frames are added (frames mode).",
            S.obj("target" to S.str("puppet id or name (optional with one puppet)"),
                "frame" to S.int("", 0), "x" to S.num("feet x px"), "y" to S.num("feet y px"),
                "angles" to S.anyObj("{bone: degrees}"),
                "tween_from" to S.int("frame the tween starts from", 0),
                "ease" to S.str("", Ease.entries.map { it.name.lowercase(Locale.ROOT) }),
                required = listOf("frame"))) { s, a ->
            McpCore.edit(s, tr("Anahtar kare")) { st -> keyframeIn(st, a) }
        },

        McpTool("delete_puppet", "Delete puppet",
            "Remove a puppet: its parts on every frame, its bones, motion paths, camera follows " +
                "and lip-sync clips (a layer it leaves empty goes too).",
            S.obj("puppet" to S.str("puppet id or name (optional with one puppet)"))) { s, a ->
            McpCore.edit(s, tr("Kukla sil")) { st ->
                val p = st.project
                // Without puppet, puppetIdx picks the puppet itself.
                val g = McpTools.puppetIdx(p, A.str(a, "puppet"))
                // Kept before removal, so the reply can still give the id and name.
                val grp = p.rig.puppets[g]
                // removePuppet does the removal.
                st.removePuppet(g)
                // The id is looked up again afterwards, and McpEd.fail is called if the puppet is
                // still in the rig.
                if (p.rig.puppets.any { it.id == grp.id }) McpEd.fail(st, "the puppet could not be removed")
                // Called after the puppet's removal.
                McpTools.syncKeyMode(p)
                // The removal is marked changed.
                st.touchAll()
                // The reply lists the puppets that remain.
                JSONObject().put("deleted", grp.id).put("name", grp.name)
                    .put("puppets", JSONArray(p.rig.puppets.map { it.id }))
            }
        },
    )

    /**
     * set_keyframe: puts puppet `target` at `x`,`y` (feet) with `angles` on `frame`; with
     * `tween_from` the frames between ease from that frame's pose. Frames mode writes the frames;
     * key mode keys the puppet's tracks at both frames and bakes.
     */
    private fun keyframeIn(st: EditorState, a: JSONObject): JSONObject {
        // The project the keyframe is written into.
        val p = st.project
        // target is the documented name; puppet is accepted too, and puppetIdx handles a missing
        // value.
        val g = McpTools.puppetIdx(p, A.str(a, "target") ?: A.str(a, "puppet"))
        // The puppet being keyed.
        val grp = p.rig.puppets[g]
        // frame is required, so the !! relies on A.int returning it.
        val f0 = A.int(a, "frame")!!
        // Negative frames are refused before any frame can be added.
        if (f0 < 0) throw OpsError("frame must be ≥ 0")
        // In frames mode, frames up to f0 are created first; key mode adds none.
        if (!p.keyMode) McpTools.ensureFrames(p, f0 + 1)
        // frameIdx resolves the frame to key.
        val fi = McpTools.frameIdx(p, f0)
        // Optional start of the tween, resolved the same way.
        val from = A.int(a, "tween_from")?.let { McpTools.frameIdx(p, it) }
        // A tween must start on an earlier frame; an equal or later frame throws before anything
        // is written.
        if (from != null && from >= fi) throw OpsError("tween_from must be an earlier frame than frame ($fi)")
        // Used for the tween in frames mode and for the start key in key mode.
        val ease = easeOf(A.str(a, "ease"))
        // Each angle key is resolved to a bone of this puppet; a value that is not a number
        // throws.
        val ang = a.optJSONObject("angles")?.let { o ->
            o.keySet().associate { McpEd.bone(p, grp.id, it) to (A.num(o, it) ?: throw OpsError("angles.$it must be a number")) }
        } ?: emptyMap()
        // Either coordinate may be given alone.
        val x = A.num(a, "x"); val y = A.num(a, "y")
        // A call with nothing to set is refused.
        if (x == null && y == null && ang.isEmpty()) throw OpsError("give x, y or angles")
        // The puppet's root bone, whose offset moves the puppet.
        val root = grp.root
        // Where the tween starts: the pose on tween_from as it is now.
        val off0 = from?.let { p.frames[it].pose.offsetOf(root).copyOf() }
        // Start angles only for the bones being set; a bone with no stored angle starts at 0.
        val ang0 = from?.let { f -> ang.keys.associateWith { p.frames[f].pose.angles[it] ?: 0f } }
        // In key mode the pose on tween_from is keyed first, before the target frame changes, so
        // the segment starts from it.
        if (p.keyMode && from != null) {
            st.frameIndex = from; st.time = p.timeOf(from); st.motionPuppet = g
            // Keys the puppet at the cursor set on the line above.
            st.keyAll()
        }
        // Feet are needed only to turn an x or y into an offset change; a frame with nothing to
        // stand on throws.
        val feet = if (x != null || y != null) McpTools.puppetFeet(st, g, fi)
            ?: throw OpsError("the puppet has nothing to stand on frame $fi") else null
        // The frame being keyed.
        val f = p.frames[fi]
        // The current root offset, before the change.
        val o = f.pose.offsetOf(root)
        // The root moves by the gap between wanted and current feet: feet at (500, 800) with x =
        // 600 and no y add 100 to x and 0 to y.
        val off1 = floatArrayOf(o[0] + ((x ?: feet?.get(0) ?: 0f) - (feet?.get(0) ?: 0f)),
            o[1] + ((y ?: feet?.get(1) ?: 0f) - (feet?.get(1) ?: 0f)))
        // Writes the new root offset.
        f.pose.setOffset(root, off1[0], off1[1])
        // Named bones only; other angles stay.
        ang.forEach { (b, v) -> f.pose.angles[b] = v }
        // Bumping rev marks the frame changed.
        f.rev++
        if (p.keyMode) {
            // The cursor must point at the target frame before keyAll.
            st.frameIndex = fi; st.time = p.timeOf(fi); st.motionPuppet = g
            // Keys the puppet on the target frame.
            st.keyAll()
            // The ease of a segment is its first key's: the key on tween_from.
            if (from != null) {
                // Keys are found within half a frame of the start time, about 0.042 s at 12 fps;
                // maxOf guards fps 0.
                val t0 = p.timeOf(from); val tol = 0.5f / maxOf(p.fps, 1)
                // Covers the puppet's bone tracks and any track rooted at its root bone.
                p.tracks.filter { it.isBone && (grp.contains(it.bone) || it.rootBone == root) }
                    .forEach { tr0 -> tr0.keyNear(t0, tol)?.ease = ease }
                // Rebakes only when the ease was changed.
                st.rebake()
            }
        } else if (from != null && off0 != null && ang0 != null) {
            // Frames mode fills only the frames strictly between, since both ends already hold
            // their poses.
            for (k in from + 1 until fi) {
                // Fraction of the way through the tween, eased: from 2 to 6, frame 4 is 0.5 and
                // stays 0.5 under linear.
                val u = ease.apply((k - from).toFloat() / (fi - from))
                val pk = p.frames[k]
                // Root offset goes from the start value toward off1 by u.
                pk.pose.setOffset(root, off0[0] + (off1[0] - off0[0]) * u, off0[1] + (off1[1] - off0[1]) * u)
                // Angles blend straight in degrees from the start angle, with no wrap, so 350 to
                // 10 sweeps back through 180.
                ang.forEach { (b, v) -> val v0 = ang0[b] ?: 0f; pk.pose.angles[b] = v0 + (v - v0) * u }
                // Each in-between frame is marked changed.
                pk.rev++
            }
        }
        // Marks the changes from both modes.
        st.touchAll()
        // Bounds are read after seeking the editor to the keyed frame, so the call leaves the
        // editor on that frame.
        return JSONObject().put("puppet_id", grp.id).put("frame", fi)
            .put("tween_from", from ?: JSONObject.NULL).put("ease", ease.name.lowercase(Locale.ROOT))
            .put("bounds", McpTools.rect(st.also { it.seek(fi) }.puppetBounds(g)))
    }
}

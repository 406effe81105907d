package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Content helpers the MCP tools share: frame ranges, the layer new content goes on, placing
 * elements on frames, bone names and camera keys.
 */
object McpContent {

    /** The humanoid puppet's bones, in bone order (local index 0..9). */
    val HUMANOID_BONES: List<String> = listOf(
        "torso", "head", "left_upper_arm", "left_forearm", "right_upper_arm", "right_forearm",
        "left_thigh", "left_shin", "right_thigh", "right_shin",
    )

    /** Bone names of puppet [g]: the humanoid names, else bone0..bone<n-1> (puppet-local). */
    fun boneNames(p: Project, g: Int): List<String> {
        val grp = p.rig.puppets[g]
        return if (grp.kind == "humanoid" && grp.count <= HUMANOID_BONES.size) HUMANOID_BONES.take(grp.count)
        else (0 until grp.count).map { "bone$it" }
    }

    /** Schema of a `frames` range: {from, to}, both inclusive. */
    val rangeSchema: JSONObject
        get() = S.obj("from" to S.int("first frame (default 0)", 0),
            "to" to S.int("last frame, inclusive (default the last frame)", 0))
            .put("description", "frame range {from,to} (default every frame)")

    /**
     * The placement properties every adding tool takes besides its own: the frame range and
     * the layer.
     */
    fun props(vararg p: Pair<String, JSONObject>): Array<Pair<String, JSONObject>> = arrayOf(*p,
        "frames" to rangeSchema,
        "layer" to S.str("existing layer id, name or index (default: a new layer)"),
        "layer_name" to S.str("name for the new layer"))

    /**
     * The frames of the `frames` argument {from, to}; every frame when it is absent. A missing
     * `to` runs to the last frame.
     */
    fun range(p: Project, a: JSONObject): IntRange {
        val r = a.optJSONObject("frames") ?: return p.frames.indices
        val from = McpTools.frameIdx(p, A.int(r, "from") ?: 0)
        val to = McpTools.frameIdx(p, A.int(r, "to") ?: (p.frames.size - 1))
        if (to < from) throw OpsError("frames: 'to' ($to) is before 'from' ($from)")
        return from..to
    }

    /**
     * The layer new content goes on: the `layer` argument when given; else the layer named
     * `layer_name` (or [name]) when one exists; else a new layer of that name, on top or, with
     * [back], behind every other layer. Every frame gets its list for a new layer.
     */
    fun layerFor(p: Project, a: JSONObject, name: String, back: Boolean): Int {
        A.str(a, "layer")?.let { return McpEd.layer(p, it) }
        val n = (A.str(a, "layer_name") ?: name).take(40)
        p.layers.indexOfFirst { it.name.equals(n, true) }.takeIf { it >= 0 }?.let { return it }
        val li = if (back) 0 else p.layers.size
        p.layers.add(li, Layer(n))
        // The frames' layer lists stay aligned with p.layers.
        for (f in p.frames) f.layers.add(li, mutableListOf())
        return li
    }

    /** Puts [els] on layer [li] of every frame in [frames]; the copies keep the elements' ids. */
    fun place(p: Project, li: Int, els: List<Element>, frames: IntRange) {
        for (fi in frames) {
            p.frames[fi].layers[li].addAll(els.map { it.copyElement() })
            p.frames[fi].rev++
        }
    }

    /**
     * Sets the camera key at time [t] s to the view [v] (x, y offset of the view centre from
     * the canvas centre, zoom, rotation) with [ease]; a key within half a frame is replaced.
     */
    fun putCameraKey(p: Project, t: Float, v: FloatArray, ease: Ease) {
        val tr = p.tracks.firstOrNull { it.isCamera }
            ?: Track(Track.CAMERA).also { p.tracks.add(it) }
        tr.keys.removeAll { kotlin.math.abs(it.t - t) <= 0.5f / p.fps }
        tr.keys.add(Key(t, v.copyOf(), ease))
        tr.sort()
    }

    // ---- puppets ----

    /**
     * Adds a puppet: a built-in [PuppetKind] (`kind`, Pro kinds need Jointo Pro) or a saved own
     * character (`character`, a skin of the library), then names and places it (`x`, `y` feet,
     * `height` px). Replies with the puppet id, its layer, bounds and bone names.
     */
    fun addPuppetIn(st: EditorState, a: JSONObject): JSONObject {
        val p = st.project
        // The four-puppet limit is checked before anything is added.
        if (p.rig.puppets.size >= 4) throw OpsError("a project can hold at most 4 puppets")
        val before = p.rig.puppets.size
        val character = A.str(a, "character")
        if (character != null) {
            val skin = SkinLibrary.find(character)
                ?: throw OpsError("character '$character' not found (skin_puppet saves one)")
            st.addSkin(skin)
        } else {
            val kind = A.enumOf(PuppetKind.entries.toTypedArray(), A.str(a, "kind") ?: "pitir", "kind") {
                listOf(it.name.lowercase(Locale.ROOT), it.label)
            }!!
            if (kind.pro && !Pro.active)
                throw OpsError("'${kind.name.lowercase(Locale.ROOT)}' needs Jointo Pro")
            st.addPuppet(kind)
        }
        if (p.rig.puppets.size <= before) McpEd.fail(st, "the puppet could not be added")
        // The new puppet is the last one in the rig.
        val g = p.rig.puppets.size - 1
        A.str(a, "name")?.let { p.rig.groups[g].name = it.trim().take(40) }
        placePuppet(st, g, a)
        McpTools.syncKeyMode(p)
        st.frameIndex = 0
        return JSONObject().put("puppet_id", p.rig.groups[g].id).put("name", p.rig.groups[g].name)
            .put("layer_id", p.layers.last().id)
            .put("bounds", McpTools.rect(st.puppetBounds(g)))
            .put("bones", JSONArray(boneNames(p, g)))
    }

    /**
     * Sizes puppet [g] to `height` px (its bounds, as the editor scales it) and stands its feet
     * at `x`, `y` on every frame; each argument left out keeps that part as it is.
     */
    fun placePuppet(st: EditorState, g: Int, a: JSONObject) {
        val p = st.project
        A.num(a, "height")?.let { h ->
            if (h <= 0f) throw OpsError("height must be > 0")
            st.seek(0)
            val b = st.puppetBounds(g) ?: return@let
            // puppetBounds pads the box by 6 px on every side.
            val cur = (b.bottom - b.top - 12f).coerceAtLeast(1f)
            st.setPuppetScale(g, st.puppetScaleValue(g) * h / cur)
        }
        val x = A.num(a, "x"); val y = A.num(a, "y")
        if (x == null && y == null) return
        val feet = McpTools.puppetFeet(st, g, 0) ?: return
        val dx = (x ?: feet[0]) - feet[0]; val dy = (y ?: feet[1]) - feet[1]
        // The whole puppet moves by its root offset, so every frame keeps its own pose.
        val root = p.rig.puppets[g].root
        for (f in p.frames) {
            val o = f.pose.offsetOf(root)
            f.pose.setOffset(root, o[0] + dx, o[1] + dy)
            f.rev++
        }
        st.touchAll()
    }

    /**
     * Plays a built-in [Motion] on a puppet in place from frame `start`: `cycles` loops, or
     * `length` frames, or one loop. Only that puppet's bones change; its root keeps each frame's
     * position plus the motion's bob. Missing frames are added.
     */
    fun applyMotionIn(st: EditorState, a: JSONObject): JSONObject {
        val p = st.project
        val g = McpTools.puppetIdx(p, A.str(a, "puppet"))
        val m = A.enumOf(Motion.entries.toTypedArray(),
            A.str(a, "motion") ?: throw OpsError("'motion' is required"), "motion") {
            listOf(it.name.lowercase(Locale.ROOT), it.label)
        }!!
        val start = A.int(a, "start") ?: 0
        if (start < 0) throw OpsError("start must be ≥ 0")
        val len = A.int(a, "cycles")?.let { c ->
            if (c < 1) throw OpsError("cycles must be ≥ 1"); c * m.frames
        } ?: A.int(a, "length") ?: m.frames
        if (len < 1) throw OpsError("length must be ≥ 1")
        McpTools.ensureFrames(p, start + len)
        val grp = p.rig.puppets[g]
        val (s, gh) = Templates.motionScale(p, grp)
        for (k in 0 until len) {
            val f = p.frames[start + k]
            val mp = m.pose(k % m.frames, s, gh)
            val pose = f.pose.copyPose()
            for (i in 0 until grp.count) {
                pose.angles.remove(grp.start + i); pose.sx.remove(grp.start + i)
                mp.angles[i]?.let { pose.angles[grp.start + i] = it }
                mp.sx[i]?.let { if (it != 1f) pose.sx[grp.start + i] = it }
            }
            // The puppet's facing (a flip of its root) is kept when the motion sets none.
            f.pose.sx[grp.root]?.let { face -> if (pose.sx[grp.root] == null) pose.sx[grp.root] = face }
            // The motion's bob is added to where the puppet stands on that frame, so a motion
            // keeps an earlier walk's position.
            val o = f.pose.offsetOf(grp.root)
            pose.setOffset(grp.root, o[0] + mp.dx, o[1] + mp.dy)
            f.pose = pose
            f.rev++
        }
        McpTools.syncKeyMode(p)
        st.touchAll()
        return JSONObject().put("puppet_id", grp.id).put("motion", m.name.lowercase(Locale.ROOT))
            .put("frames", "$start..${start + len - 1}").put("frame_count", p.frames.size)
    }

    // ---- paths ----

    /**
     * Lays a path motion on a puppet or on elements (`target`: a puppet id / name, or element
     * ids on one layer) from frame `start` for `frames` (default: what the gait needs). The
     * `shape` starts where the target stands: a line `to` a point (`relative`: by an offset),
     * free `points`, a `circle` round `center`, or an `arc` to `to` with `bulge`.
     */
    fun pathIn(st: EditorState, a: JSONObject): JSONObject {
        val p = st.project
        val start = A.int(a, "start") ?: 0
        if (start < 0) throw OpsError("start must be ≥ 0")
        // A start at or past the last frame adds frames up to it.
        McpTools.ensureFrames(p, start + 1)
        val target = pathTarget(st, a, start)
        val anchor = st.pathAnchor(target, start) ?: throw OpsError("the target has no position on frame $start")
        // Where the target stands: a puppet's feet, else the anchor (the elements' centre).
        val stand = (target as? PathTarget.Puppet)?.let { McpTools.puppetFeet(st, it.g, start) } ?: anchor
        val sh = a.optJSONObject("shape") ?: throw OpsError("'shape' {type, …} is missing")
        val rel = A.bool(sh, "relative") == true
        // A point of the shape in canvas px, moved with the anchor (relative: an offset from it).
        fun pt(o: JSONObject?, k: String): FloatArray {
            val q = o ?: throw OpsError("shape.$k {x,y} is missing")
            val x = A.num(q, "x") ?: if (rel) 0f else stand[0]
            val y = A.num(q, "y") ?: if (rel) 0f else stand[1]
            return if (rel) floatArrayOf(anchor[0] + x, anchor[1] + y)
            else floatArrayOf(anchor[0] + x - stand[0], anchor[1] + y - stand[1])
        }
        val shape = when (val type = A.str(sh, "type") ?: "line") {
            "line" -> PathShape(PathKind.FREE).also { val e = pt(sh.optJSONObject("to"), "to"); it.pts = e }
            "points" -> PathShape(PathKind.FREE).also {
                val arr = sh.optJSONArray("points") ?: throw OpsError("shape.points [{x,y},…] is missing")
                it.pts = (0 until arr.length()).flatMap { i -> pt(arr.optJSONObject(i), "points[$i]").toList() }.toFloatArray()
            }
            "circle" -> PathShape(PathKind.CIRCLE).also {
                val c = pt(sh.optJSONObject("center"), "center"); it.cx = c[0]; it.cy = c[1]
                it.deg = (A.num(sh, "degrees") ?: 360f).coerceIn(10f, 3600f)
                it.cw = A.bool(sh, "clockwise") != false
            }
            "arc" -> PathShape(PathKind.ARC).also {
                val e = pt(sh.optJSONObject("to"), "to"); it.ex = e[0]; it.ey = e[1]
                it.bulge = (A.num(sh, "bulge") ?: 0.3f).coerceIn(-2f, 2f)
            }
            else -> throw OpsError("shape.type '$type' must be line, points, circle or arc")
        }
        shape.sx = anchor[0]; shape.sy = anchor[1]
        val puppet = target is PathTarget.Puppet
        val gait = A.str(a, "gait")?.let {
            A.enumOf(PathGait.entries.toTypedArray(), it, "gait") { g -> listOf(g.name.lowercase(Locale.ROOT)) }!!
        } ?: if (puppet) PathGait.WALK else PathGait.GLIDE
        val pace = A.str(a, "pace")?.let {
            A.enumOf(PathPace.entries.toTypedArray(), it, "pace") { g -> listOf(g.name.lowercase(Locale.ROOT)) }!!
        } ?: PathPace.NORMAL
        val turn = A.str(a, "turn")?.let {
            A.enumOf(PathTurn.entries.toTypedArray(), it, "turn") { t -> listOf(t.key) }!!
        } ?: PathTurn.NONE
        val ease = A.str(a, "ease") ?: "smooth"
        if (ease != "smooth" && ease != "linear") throw OpsError("ease must be smooth or linear")
        // Without frames or seconds the length follows the path's length at the gait's pace.
        val len = A.int(a, "frames") ?: A.num(a, "seconds")?.let { Math.round(it * p.fps) }
            ?: PathMotion.suggestFrames(PathGeom.length(shape.polyline()),
                (target as? PathTarget.Puppet)?.let { Templates.motionScale(p, p.rig.puppets[it.g]).second } ?: 200f,
                gait, pace)
        if (len !in 2..600) throw OpsError("frames must be 2–600")
        val rec = MotionPath(MotionPath.newId(), target, shape, gait, pace, ease == "smooth", turn, start, len,
            A.bool(a, "loop") == true && shape.closed, (A.num(a, "end_scale") ?: 1f).coerceIn(0.05f, 20f))
        if (!st.applyPathRec(rec)) McpEd.fail(st, "the path could not be applied")
        st.playing = false
        McpTools.syncKeyMode(p)
        return JSONObject().put("path_id", rec.id).put("frames", "${rec.from}..${rec.end - 1}")
            .put("gait", gait.name.lowercase(Locale.ROOT)).put("frame_count", p.frames.size)
    }

    /** The path target of `target`: a puppet, else element ids (one layer) on frame [fi]. */
    private fun pathTarget(st: EditorState, a: JSONObject, fi: Int): PathTarget {
        val p = st.project
        val ids = A.ids(a, "target")
        if (ids.isEmpty()) throw OpsError("'target' (a puppet or element ids) is missing")
        if (ids.size == 1) {
            val r = ids[0]
            val g = p.rig.puppets.indexOfFirst { it.id == r || it.name.equals(r.trim(), true) }
            if (g >= 0) return PathTarget.Puppet(g)
            if (OpsFind.elements(p, r).isEmpty())
                throw OpsError("target '$r' is not a puppet or an element (get_project_summary lists ids)")
        }
        val (f, li, els) = McpEd.elements(p, ids, fi.coerceAtMost(p.frames.size - 1).takeIf { f0 ->
            ids.all { id -> OpsFind.elements(p, id).any { it.first == f0 } } })
        val layer = p.frames[f].layers[li]
        return PathTarget.Items(p.layers[li].id, els.map { e -> ItemRef(layer.indexOfFirst { it === e }, MotionPaths.sig(e)) })
    }

    /** The extra puppets a camera follow frames together with puppet [g] (`with`); null when absent. */
    fun followWith(p: Project, a: JSONObject, g: Int): IntArray? {
        if (!a.has("with") || a.isNull("with")) return null
        return A.ids(a, "with").map { McpTools.puppetIdx(p, it) }.filter { it != g }.distinct().toIntArray()
    }

    /**
     * Makes the camera follow a puppet (`puppet`) from `start_frame` to `end_frame` (default: the
     * whole timeline), with `with` more puppets framed together and an optional `zoom`.
     */
    fun cameraFollowIn(st: EditorState, a: JSONObject): JSONObject {
        val p = st.project
        val g = McpTools.puppetIdx(p, A.str(a, "puppet"))
        val s0 = McpEd.startOf(p, a) ?: 0f
        val e0 = McpEd.endOf(p, a) ?: p.timelineSeconds
        if (e0 <= s0) throw OpsError("end_frame must not be before start_frame")
        st.time = s0
        val f = st.addFollow(g) ?: McpEd.fail(st, "the camera could not follow the puppet")
        val gs = followWith(p, a, g)
        val z = A.num(a, "zoom")
        st.editFollow(f, "mcp") { x ->
            x.st = s0; x.en = e0
            gs?.let { x.gs = it }
            z?.let { x.z = it.coerceIn(0.1f, 8f) }
        }
        McpTools.syncKeyMode(p)
        return JSONObject().put("follow", p.camFollow.indexOf(f)).put("puppet", p.rig.puppets[g].id)
            .put("start_frame", McpTools.frameOf(p, f.st)).put("end_frame", McpTools.lastFrameOf(p, f.en))
    }

    /** The world rect the camera shows on frame [fi] (the whole canvas when there is no camera). */
    fun viewRect(p: Project, fi: Int): RectF {
        val q = Renderer.cameraFrame(p, p.timeOf(fi))
            ?: return RectF(0f, 0f, p.width.toFloat(), p.height.toFloat())
        // A rotated camera shows a quad; its bounding box is the view.
        val xs = floatArrayOf(q[0], q[2], q[4], q[6]); val ys = floatArrayOf(q[1], q[3], q[5], q[7])
        return RectF(xs.min(), ys.min(), xs.max(), ys.max())
    }

    // ---- text, effects and music ----

    /**
     * Adds a text or bubble element ([bubble] unless `bubble` names a shape) on the `frames`
     * range: `text`, `x`, `y`, `size`, `color`, `style` (a bubble preset), `width` px or "auto"
     * (never wraps). With `speaker` and `anchor` "speaker" each frame gets a position above the
     * speaker's head, kept inside that frame's camera view.
     */
    fun textIn(st: EditorState, a: JSONObject, bubble: Bubble): JSONObject {
        val p = st.project
        val text = A.str(a, "text") ?: throw OpsError("'text' is required")
        val frames = range(p, a)
        val g = A.str(a, "speaker")?.let { McpTools.puppetIdx(p, it) } ?: -1
        val anchor = A.str(a, "anchor") ?: if (g >= 0) "speaker" else "fixed"
        if (anchor != "speaker" && anchor != "fixed") throw OpsError("anchor must be speaker or fixed")
        if (anchor == "speaker" && g < 0) throw OpsError("anchor speaker needs 'speaker'")
        val shape = A.str(a, "bubble")?.let {
            A.enumOf(Bubble.entries.toTypedArray(), it, "bubble") { b -> listOf(b.key) }!!
        } ?: bubble
        val e = TextEl(text, A.num(a, "x") ?: (p.width / 2f), A.num(a, "y") ?: (p.height * 0.2f),
            (A.num(a, "size") ?: 40f).coerceIn(6f, 400f), A.color(a, "color") ?: 0xFF1F1B2E.toInt(),
            bubble = shape)
        e.id = Ids.next()
        A.str(a, "style")?.let { v ->
            Bubbles.applyPreset(e, A.enumOf(Bubbles.Preset.entries.toTypedArray(), v, "style") { s ->
                listOf(s.name.lowercase(Locale.ROOT)) }!!, 1f)
        }
        A.num(a, "size")?.let { e.size = it.coerceIn(6f, 400f) }
        A.color(a, "color")?.let { e.color = it }
        Bubbles.migrate(e, p.width)
        when (val w = a.opt("width")) {
            null, JSONObject.NULL -> Unit
            "auto" -> {
                // Laid out without a wrap, the longest line gives the inner width; the box adds
                // the padding and the shape's inset.
                e.bw = 100000f
                val line = Bubbles.layout(e, p).block.longestLine
                val f = Bubbles.insetFrac(e.bubble, Bubbles.corner(e))
                e.bw = (line + 2f * Bubbles.padX(e) + 2f) / (1f - 2f * f[0])
            }
            is Number -> e.bw = w.toFloat().coerceIn(20f, 4f * p.width)
            else -> throw OpsError("width must be a number or \"auto\"")
        }
        Bubbles.resolve(e, p)
        val li = layerFor(p, a, if (shape == Bubble.NONE) tr("Yazı") else tr("Balonlar"), false)
        place(p, li, listOf(e), frames)
        if (g >= 0) for (fi in frames) {
            val el = p.frames[fi].layers[li].last { it.id == e.id } as TextEl
            st.seek(fi)
            val b = st.puppetBounds(g) ?: continue
            val view = viewRect(p, fi)
            if (anchor == "speaker" || (!a.has("x") && !a.has("y") && fi == frames.first)) {
                // Above the head, centred on the speaker, then kept inside the camera view.
                val hw = el.bw / 2f; val hh = el.bh / 2f
                el.x = ((b.left + b.right) / 2f).coerceIn(view.left + hw, maxOf(view.left + hw, view.right - hw))
                el.y = (b.top - hh - 24f).coerceIn(view.top + hh, maxOf(view.top + hh, view.bottom - hh))
            } else if (anchor == "fixed") {
                val first = p.frames[frames.first].layers[li].last { it.id == e.id } as TextEl
                el.x = first.x; el.y = first.y
            }
            // The tail points at the speaker's head.
            el.tailX = (b.left + b.right) / 2f - el.x; el.tailY = b.top + 6f - el.y
        }
        st.touchAll()
        McpTools.syncKeyMode(p)
        return JSONObject().put("element_id", e.id).put("layer_id", p.layers[li].id)
            .put("width", McpTools.r1(e.bw)).put("height", McpTools.r1(e.bh))
            .put("frames", JSONArray().put(frames.first).put(frames.last))
    }

    /**
     * Adds an effect of `kind` like the Effects menu, from `start_frame` to `end_frame`. Weather
     * kinds are fixed to the camera frame (`screen_space`) unless told otherwise; other effects
     * start centred on the camera view of the start frame unless `x`, `y` are given.
     */
    fun addEffectIn(st: EditorState, a: JSONObject): JSONObject {
        val p = st.project
        val k = A.enumOf(FxKind.entries.toTypedArray(),
            A.str(a, "kind") ?: throw OpsError("'kind' is required"), "kind") { listOf(it.key) }!!
        val f0 = McpTools.frameIdx(p, A.int(a, "start_frame") ?: 0)
        val s0 = p.timeOf(f0)
        val e0 = McpEd.endOf(p, a)
        if (e0 != null && e0 <= s0) throw OpsError("end_frame must not be before start_frame")
        st.time = s0
        st.addEffect(k)
        val fx = McpEd.fx(p, st.selFx)
        fx.start = s0
        e0?.let { fx.end = it }
        fx.screen = A.bool(a, "screen_space")
            ?: (k == FxKind.RAIN || k == FxKind.SNOW || k == FxKind.CONFETTI || k == FxKind.LEAVES)
        val x = A.num(a, "x"); val y = A.num(a, "y")
        if (x != null || y != null || !fx.screen) {
            val v = viewRect(p, f0)
            fx.x = (x ?: if (fx.screen) fx.x * p.width else (v.left + v.right) / 2f) / p.width
            fx.y = (y ?: if (fx.screen) fx.y * p.height else (v.top + v.bottom) / 2f) / p.height
        }
        A.color(a, "tint")?.let { fx.tint = it }
        st.touchAll()
        return JSONObject().put("effect_id", fx.id).put("kind", fx.kind).put("screen_space", fx.screen)
            .put("start_frame", McpTools.frameOf(p, fx.start)).put("end_frame", McpTools.lastFrameOf(p, fx.end))
    }

    /**
     * The music source and its name: the audio [file] of `path` when given, else the built-in
     * `track` (Pro tracks need Jointo Pro). Projects and films take their music this way.
     */
    fun musicSource(a: JSONObject, file: File?): Pair<String, String> = if (file != null) {
        if (Audio.decode(file.absolutePath) == null) throw OpsError("not a readable audio file: ${file.name}")
        file.absolutePath to file.nameWithoutExtension
    } else {
        val mt = A.enumOf(MusicTrack.entries.toTypedArray(),
            A.str(a, "track") ?: throw OpsError("'track' or 'path' is required"), "track") {
            listOf(it.name.lowercase(Locale.ROOT), it.res) }!!
        if (mt.pro && !Pro.active) throw OpsError("'${mt.name.lowercase(Locale.ROOT)}' needs Jointo Pro")
        mt.res to mt.label
    }

    /**
     * Sets the project's background music: a built-in `track` (Pro tracks need Jointo Pro) or
     * the audio [file] of `path`, at `volume` 0..2.
     */
    fun setMusicIn(st: EditorState, a: JSONObject, file: File?): JSONObject {
        val p = st.project
        val (src, name) = musicSource(a, file)
        val vol = A.num(a, "volume")?.coerceIn(0f, 2f)
        st.studioAction {
            p.music = src; p.musicName = name
            vol?.let { p.musicVolume = it }
        }
        st.touchAll()
        return JSONObject().put("music", name).put("volume", p.musicVolume.toDouble())
    }
}

/*
 * Registers the MCP tools that edit effects, lights, camera follows and applied paths, that search
 * the template catalog, and that step the open editor's undo history. Each editing tool goes
 * through edit(): it checks its arguments, changes only the fields whose keys are present, then
 * reads the element back as JSON. Positions and sizes are stored as fractions of the project's
 * width and height, so input pixels are divided by those dimensions and output is multiplied back.
 * The template search only reads the catalog, and the undo pair runs on the UI thread through
 * OpsHub.onUi.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Effect / light / camera follow / path / template search / editor undo tools. The
 * editor undo pair calls the open editor's own undo()/redo(), like a user's Cmd+Z.
 */
object McpScene {

    /**
     * Holds exactly the eight tool names built by tools(), so the two must be kept in step when a
     * tool is added or renamed.
     */
    val NAMES = setOf(
        "update_effect", "update_light",
        "update_camera_follow", "bake_camera_follow",
        "update_path", "search_templates", "editor_undo", "editor_redo"
    )

    /**
     * Subset of NAMES; update_effect, update_light, update_camera_follow and search_templates are
     * not in it.
     */
    val DESTRUCTIVE = setOf("bake_camera_follow", "editor_undo", "editor_redo", "update_path")

    /**
     * Runs fn inside OpsHub.macro under the given label against the session's project, then passes
     * the resulting project and fn's JSON to McpTools.done to build the reply. Handlers reject bad
     * input by throwing OpsError from inside fn.
     */
    private fun edit(s: McpSession, label: String, fn: (EditorState) -> JSONObject): McpResult {
        val (p, mdata) = OpsHub.macro(McpTools.projectOf(s), label, fn)
        return McpTools.done(s, p, mdata)
    }

    /**
     * Rounds to three decimals in double precision, e.g. 0.12345f becomes round(123.45) = 123,
     * which gives 0.123.
     */
    private fun Float.r3(): Double = Math.round(this * 1000.0) / 1000.0

    /**
     * Turns stored fractions back into pixels, e.g. x 0.25 in a 1920-wide project gives 480. A
     * tint of 0 is reported as "none" rather than as a hex colour. Start and end go through
     * frameOf and lastFrameOf, so end_frame is the inclusive last frame.
     */
    private fun fxJson(p: Project, fx: Effect): JSONObject = JSONObject()
        .put("effect_id", fx.id).put("kind", fx.kind)
        .put("x", McpTools.r1(fx.x * p.width)).put("y", McpTools.r1(fx.y * p.height))
        .put("width", McpTools.r1(fx.w * p.width)).put("height", McpTools.r1(fx.h * p.height))
        .put("rate", fx.rate.r3()).put("speed", fx.speed.r3())
        .put("size", fx.size.r3()).put("life", fx.life.r3())
        .put("direction", fx.angle.r3()).put("spread", fx.spread.r3())
        .put("gravity", fx.gravity.r3()).put("wind", fx.wind.r3())
        .put("glow", fx.glow.r3())
        .put("tint", if (fx.tint == 0) "none" else OpsSchema.hex(fx.tint))
        .put("amplitude", fx.amp.r3()).put("frequency", fx.freq.r3())
        .put("screen_space", fx.screen)
        .put("start_frame", McpTools.frameOf(p, fx.start)).put("end_frame", McpTools.lastFrameOf(p, fx.end))

    /**
     * Each handler receives the session s and the argument object a. The tools are listed in the
     * same order as in NAMES.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool(
            "update_effect", "Edit effect",
            "Change an effect's settings like its Properties: x,y,width,height px " +
                "(screen px for screen_space effects), rate per second, speed, size, life s, " +
                "direction degrees (0 right, 90 down), spread degrees, gravity, wind, glow " +
                "0..1, tint colour or \"none\", amplitude px / frequency Hz (shake), " +
                "screen_space, start_frame / end_frame. Returns every setting.",
            S.obj(
                "id" to S.str("effect id"),
                "x" to S.num(""), "y" to S.num(""),
                "width" to S.num(""), "height" to S.num(""),
                "rate" to S.num(""), "speed" to S.num(""),
                "size" to S.num(""), "life" to S.num(""),
                "direction" to S.num(""), "spread" to S.num(""),
                "gravity" to S.num(""), "wind" to S.num(""),
                "glow" to S.num(""),
                "tint" to S.str("\"#RRGGBB\" or \"none\""),
                "amplitude" to S.num(""), "frequency" to S.num(""),
                "screen_space" to S.bool(""),
                "start_frame" to S.int("", 0), "end_frame" to S.int("inclusive", 0),
                required = listOf("id")
            )
        ) { s, a -> edit(s, tr("Efekt")) { st ->
            val p = st.project
            // The effect and all arguments are resolved before studioEditBegan, so an unknown id
            // or a malformed value fails before any edit starts.
            val fx = McpEd.fx(p, A.str(a, "id"))
            // The tint is parsed here, outside the update block, so a bad colour throws before any
            // field is changed.
            val tint = McpEd.colorOrNone(a, "tint")
            val s0 = McpEd.startOf(p, a); val e0 = McpEd.endOf(p, a)
            // The order check runs only when both frames are given. An end given alone is not
            // compared with the stored start, and an end equal to the start is also rejected.
            if (s0 != null && e0 != null && e0 <= s0) throw OpsError("end_frame must not be before start_frame")
            studioEditBegan(st)
            // Each setter runs only when its key is present, so omitted settings keep their
            // current values.
            updateFx(st, fx.id) { f ->
                A.num(a, "x")?.let { f.x = it / p.width }
                A.num(a, "y")?.let { f.y = it / p.height }
                // Size is capped at 1.6 times the frame: a width of 4000 px on 1920 gives 2.08,
                // which is stored as 1.6.
                A.num(a, "width")?.let { f.w = (it / p.width).coerceIn(0f, 1.6f) }
                A.num(a, "height")?.let { f.h = (it / p.height).coerceIn(0f, 1.6f) }
                // Rate, speed, size and life are clamped to fixed ranges, so out-of-range requests
                // are silently pulled in rather than rejected.
                A.num(a, "rate")?.let { f.rate = it.coerceIn(1f, 120f) }
                A.num(a, "speed")?.let { f.speed = it.coerceIn(0.1f, 3f) }
                A.num(a, "size")?.let { f.size = it.coerceIn(0.2f, 4f) }
                A.num(a, "life")?.let { f.life = it.coerceIn(0.2f, 8f) }
                // Direction is stored as given, without wrapping to 0–360, unlike spread, which is
                // clamped.
                A.num(a, "direction")?.let { f.angle = it }
                A.num(a, "spread")?.let { f.spread = it.coerceIn(0f, 360f) }
                A.num(a, "gravity")?.let { f.gravity = it.coerceIn(-400f, 400f) }
                A.num(a, "wind")?.let { f.wind = it.coerceIn(-300f, 300f) }
                A.num(a, "glow")?.let { f.glow = it.coerceIn(0f, 1f) }
                tint?.let { f.tint = it }
                // Amplitude and frequency are the shake settings, clamped to 2–80 and 1–20.
                A.num(a, "amplitude")?.let { f.amp = it.coerceIn(2f, 80f) }
                A.num(a, "frequency")?.let { f.freq = it.coerceIn(1f, 20f) }
                A.bool(a, "screen_space")?.let { f.screen = it }
                s0?.let { f.start = it }; e0?.let { f.end = it }
            }
            fxJson(p, fx)
        } },

        McpTool(
            "update_light", "Edit light",
            "Change a light (set_lighting adds them): x,y px, radius px, intensity 0..1, " +
                "color, direction degrees and cone degrees (spot), start_frame, end_frame " +
                "(or until_end:true).",
            S.obj(
                "id" to S.str("light id"),
                "x" to S.num(""), "y" to S.num(""),
                "radius" to S.num(""), "intensity" to S.num(""),
                "color" to S.color(""), "direction" to S.num(""),
                "cone" to S.num(""),
                "start_frame" to S.int("", 0), "end_frame" to S.int("inclusive", 0),
                "until_end" to S.bool(""),
                required = listOf("id")
            )
        ) { s, a -> edit(s, tr("Işık")) { st ->
            val p = st.project; val l = McpEd.light(p, A.str(a, "id"))
            // The radius is scaled by the larger side, so one stored fraction means the same
            // pixels in portrait and landscape. For example, 540 px on 1080×1920 is stored as 540
            // / 1920 = 0.28125.
            val mx = Math.max(p.width, p.height)
            // Unlike update_effect, there is no check here that the end comes after the start.
            val s0 = McpEd.startOf(p, a); val e0 = McpEd.endOf(p, a)
            studioEditBegan(st); updateLight(st, l.id) { x ->
                A.num(a, "x")?.let { x.x = it / p.width }
                A.num(a, "y")?.let { x.y = it / p.height }
                // The radius is clamped as a fraction of the larger side, to 0.03–1.5.
                A.num(a, "radius")?.let { x.r = (it / mx).coerceIn(0.03f, 1.5f) }
                A.num(a, "intensity")?.let { x.intensity = it.coerceIn(0f, 1f) }
                A.color(a, "color")?.let { x.color = it }
                A.num(a, "direction")?.let { x.angle = it }
                // The cone is clamped to 10–160 degrees, while the direction is stored unchanged.
                A.num(a, "cone")?.let { x.cone = it.coerceIn(10f, 160f) }
                s0?.let { x.start = it }; e0?.let { x.end = it }
                // This runs after e0 is applied, so until_end:true overrides any end_frame given
                // in the same call.
                if (A.bool(a, "until_end") == true) x.end = 999f
            }
            // The reply converts the radius back with the same mx used on input, so it round-trips
            // in pixels.
            JSONObject().put("light_id", l.id).put("kind", l.kind)
                .put("x", McpTools.r1(l.x * p.width)).put("y", McpTools.r1(l.y * p.height))
                .put("radius", McpTools.r1(l.r * mx)).put("intensity", l.intensity.r3())
                .put("color", OpsSchema.hex(l.color)).put("direction", l.angle.r3()).put("cone", l.cone.r3())
                .put("start_frame", McpTools.frameOf(p, l.start)).put("end_frame", McpTools.lastFrameOf(p, l.end))
        } },

        McpTool(
            "update_camera_follow", "Edit camera follow",
            "Change a camera follow (list_camera_keys → follows): start_frame, end_frame, " +
                "smooth s, dead_zone 0..0.6, lead 0..0.4 (look ahead), blend s (ease in/out), " +
                "lock_x / lock_y (do not follow on that axis), zoom (number) or \"keys\" " +
                "(from camera keys), offset_x / offset_y px, with (more puppets framed " +
                "together), auto_zoom 0..0.4 (margin; zooms out to keep all in view).",
            S.obj(
                "follow" to S.str("index or id (default the only one)"),
                "start_frame" to S.int("", 0), "end_frame" to S.int("inclusive", 0),
                "smooth" to S.num(""), "dead_zone" to S.num(""),
                "lead" to S.num(""), "blend" to S.num(""),
                "lock_x" to S.bool(""), "lock_y" to S.bool(""),
                "zoom" to JSONObject().put("description", "number or \"keys\""),
                "offset_x" to S.num(""), "offset_y" to S.num(""),
                "with" to S.arr(S.str(""), ""),
                "auto_zoom" to S.num("")
            )
        ) { s, a -> edit(s, tr("Kamera takibi")) { st ->
            val p = st.project
            // The follow is picked by index or id; when no follow argument is given, McpEd.follow
            // chooses the default.
            val f = McpEd.follow(p, A.str(a, "follow"))
            // NaN zoom means "take the zoom from the camera keys"
            val z = when (val zv = a.opt("zoom")) {
                // An absent key leaves the zoom unchanged, a number is clamped to 0.1–8, and
                // anything else besides the string "keys" throws.
                null -> null
                "keys" -> Float.NaN
                is Number -> zv.toFloat().coerceIn(0.1f, 8f)
                else -> throw OpsError("zoom must be a number or \"keys\"")
            }
            val s0 = McpEd.startOf(p, a); val e0 = McpEd.endOf(p, a)
            // The "with" list is resolved against the followed puppet f.g; a null result leaves
            // the group unchanged.
            val gsv = McpContent.followWith(p, a, f.g)
            // This change goes through st.editFollow with the tag "mcp", with no studioEditBegan
            // call as the effect and light tools make.
            st.editFollow(f, "mcp") { x ->
                gsv?.let { x.gs = it }
                A.num(a, "auto_zoom")?.let { x.az = it.coerceIn(0f, 0.4f) }
                s0?.let { x.st = it }; e0?.let { x.en = it }
                A.num(a, "smooth")?.let { x.sm = it.coerceIn(0f, 1f) }
                // One dead_zone input sets both axes: the horizontal one is clamped to 0–0.6, and
                // the vertical one is 0.75 times the input, capped at 0.6. For example, 0.4 gives
                // dzx 0.4 and dzy 0.3.
                A.num(a, "dead_zone")?.let { x.dzx = it.coerceIn(0f, 0.6f); x.dzy = (it * 0.75f).coerceAtMost(0.6f) }
                A.num(a, "lead")?.let { x.lead = it.coerceIn(0f, 0.4f) }
                A.num(a, "blend")?.let { x.bl = it.coerceIn(0f, 2f) }
                A.bool(a, "lock_x")?.let { x.lx = it }; A.bool(a, "lock_y")?.let { x.ly = it }
                z?.let { x.z = it }
                A.num(a, "offset_x")?.let { x.ox = it }; A.num(a, "offset_y")?.let { x.oy = it }
            }
            // Only the horizontal dead zone is reported. The puppet is JSON null when the index
            // f.g has no puppet.
            JSONObject().put("puppet", p.rig.puppets.getOrNull(f.g)?.id ?: JSONObject.NULL)
                .put("start_frame", McpTools.frameOf(p, f.st)).put("end_frame", McpTools.lastFrameOf(p, f.en))
                .put("smooth", f.sm.r3()).put("dead_zone", f.dzx.r3()).put("lead", f.lead.r3())
                .put("blend", f.bl.r3()).put("lock_x", f.lx).put("lock_y", f.ly)
                .put("zoom", if (f.z.isNaN()) "keys" else f.z.r3())
                .put("offset_x", f.ox.r3()).put("offset_y", f.oy.r3())
                .put(
                    "with", JSONArray().apply {
                        // Each grouped index is reported as its puppet id, or as the raw index
                        // when there is no puppet at that position.
                        f.gs.forEach { put(p.rig.puppets.getOrNull(it)?.id ?: it) }
                    }
                )
                .put("auto_zoom", f.az.r3())
        } },

        McpTool(
            "bake_camera_follow", "Bake follow to keys",
            "Turn a camera follow into ordinary camera keys over its range (\"Bake to keys\") and remove the follow; the keys can then be edited.",
            S.obj("follow" to S.str("index or id (default the only one)"))
        ) { s, a -> edit(s, tr("Takip kamera anahtarlarına pişirildi")) { st ->
            val p = st.project
            // After baking, the reply counts the keys on the first camera track, which is 0 when
            // there is none, and the follows that remain.
            st.bakeFollow(McpEd.follow(p, A.str(a, "follow")))
            val track = p.tracks.firstOrNull { it.isCamera }
            JSONObject().put("camera_keys", track?.keys?.size ?: 0).put("follows", p.camFollow.size)
        } },

        McpTool(
            "update_path", "Edit path motion",
            "Change an applied path (get_project_summary → paths) like its block: start " +
                "frame, frames (length) or seconds, gait, pace, ease smooth|linear, turn, " +
                "loop, end_scale; the motion is regenerated (feet do not slide). New shape: " +
                "delete_element the path, then add_path.",
            S.obj(
                "id" to S.str("path id"),
                "start" to S.int("first frame", 0), "frames" to S.int("length", 2),
                "seconds" to S.num(""),
                "gait" to S.str("", PathGait.entries.map { it.name.lowercase() }),
                "pace" to S.str("", PathPace.entries.map { it.name.lowercase() }),
                "ease" to S.str("", listOf("smooth", "linear")),
                "turn" to S.str("", PathTurn.entries.map { it.key }),
                "loop" to S.bool(""), "end_scale" to S.num(""),
                required = listOf("id")
            )
        ) { s, a -> edit(s, tr("Hareket yolu")) { st ->
            val p = st.project; val r = McpEd.path(p, A.str(a, "id"))
            // The id is kept because retiming and applyPathRec can replace the record, so the path
            // is looked up again by id further down.
            val id = r.id
            // retiming: start alone keeps the length; frames alone keeps the
            // start frame (r.from); seconds converts to frames;
            // start + frames together place the range exactly
            if (a.has("start") || a.has("frames") || a.has("seconds")) {
                val ok = when {
                    // Seconds given alone are passed to setPathSeconds, and this branch does not
                    // apply the 2–600 frame check.
                    a.has("seconds") && !a.has("start") && !a.has("frames") -> {
                        val secs = A.num(a, "seconds")!!
                        if (secs <= 0f) throw OpsError("seconds must be > 0")
                        st.setPathSeconds(id, secs)
                    }
                    else -> {
                        // A negative start is rejected; without a start, the current start r.from
                        // is kept.
                        val from = A.int(a, "start")?.let {
                            if (it < 0) throw OpsError("start must be ≥ 0"); it
                        } ?: r.from
                        // frames takes priority over seconds. Seconds are converted at the project
                        // rate, with at least 2 frames, plus one frame when r.app is set. For
                        // example, 2.5 s at 24 fps gives 60, or 61 with r.app.
                        val len = A.int(a, "frames") ?: A.num(a, "seconds")?.let {
                            Math.round(it * p.fps).coerceAtLeast(2) + if (r.app) 1 else 0
                        } ?: r.len
                        // This limit covers explicit frames and frames converted from seconds that
                        // come with start or frames.
                        if (len !in 2..600) throw OpsError("frames must be 2–600")
                        st.retimePath(id, from, len)
                    }
                }
                // The retime is always closed, even when it failed, before the failure is
                // reported.
                st.endPathRetime()
                if (!ok) McpEd.fail(st, "could not retime the path")
            }
            // The path is fetched again after retiming, and the copy nr is edited so that
            // applyPathRec can compare it with the unchanged cur.
            val cur = McpEd.path(p, id)
            val nr = cur.copyPath()
            A.str(a, "gait")?.let {
                // The !! is sound because a non-null string is passed in, and enumOf either
                // returns a match or throws.
                nr.gait = A.enumOf(PathGait.entries.toTypedArray(), it, "gait") { po -> listOf(po.name.lowercase()) }!!
            }
            A.str(a, "pace")?.let {
                nr.pace = A.enumOf(PathPace.entries.toTypedArray(), it, "pace") { po -> listOf(po.name.lowercase()) }!!
            }
            A.str(a, "ease")?.let {
                if (it != "smooth" && it != "linear") throw OpsError("ease must be smooth or linear")
                nr.smooth = it == "smooth"
            }
            A.str(a, "turn")?.let {
                nr.turn = A.enumOf(PathTurn.entries.toTypedArray(), it, "turn") { po -> listOf(po.key) }!!
            }
            // A loop can only be on for a closed shape; loop:true on an open path stores false.
            A.bool(a, "loop")?.let { nr.loop = it && nr.shape.closed }
            A.num(a, "end_scale")?.let { nr.scale = it.coerceIn(0.05f, 20f) }
            // This tests for the presence of a key rather than a change in value, so sending the
            // current values still re-applies the path.
            val changed = listOf("gait", "pace", "ease", "turn", "loop", "end_scale").any { a.has(it) }
            if (changed && !st.applyPathRec(nr, cur)) McpEd.fail(st, "the path could not be applied")
            // The path is read back by id for the reply; frame_count is the total number of frames
            // in the project after the regeneration.
            val n = McpEd.path(p, id)
            JSONObject().put("path_id", n.id).put("from", n.from).put("frames", n.len)
                .put("gait", n.gait.name.lowercase()).put("pace", n.pace.name.lowercase())
                .put("ease", if (n.smooth) "smooth" else "linear").put("turn", n.turn.key)
                .put("loop", n.loop).put("frame_count", p.frames.size)
        } },

        McpTool(
            "search_templates", "Search templates",
            "Animated project templates filtered like the Templates page: query text, " +
                "purpose (${TemplateCatalog.purposes.joinToString("|") { it.id }}), " +
                "aspect (square|portrait|landscape) and duration (short ≤ 5 s, mid 6–10 s, " +
                "long 11–15 s). Use the id with create_from_template.",
            S.obj(
                "query" to S.str(""),
                "purpose" to S.str("", TemplateCatalog.purposes.map { it.id }),
                "aspect" to S.str("", listOf("square", "portrait", "landscape")),
                "duration" to S.str("", listOf("short", "mid", "long"))
            ),
            true
        ) { _, a ->
            // unknown filter values are errors, not ignored
            val purpose = A.str(a, "purpose")
            // A purpose must match a catalog id exactly, and the error message lists the valid
            // ids.
            if (purpose != null && TemplateCatalog.purposes.none { it.id == purpose })
                throw OpsError("unknown purpose '$purpose' (valid: ${TemplateCatalog.purposes.joinToString { it.id }})")
            // The aspect is matched against each Aspect's mcpName, and unknown values throw
            // instead of being ignored.
            val aspect = A.str(a, "aspect")?.let { v ->
                Aspect.entries.firstOrNull { it.mcpName == v }
                    ?: throw OpsError("aspect must be square, portrait or landscape")
            }
            // The duration is matched against the DurBucket names in lower case.
            val dur = A.str(a, "duration")?.let { v ->
                A.enumOf(DurBucket.entries.toTypedArray(), v, "duration") { listOf(it.name.lowercase()) }
            }
            // A missing query is passed as an empty string together with the other filters, which
            // may be null.
            val hits = TemplateCatalog.filter(
                TemplateFilter(purpose, aspect, dur, A.str(a, "query") ?: "")
            )
            McpResult.json(
                JSONObject().put("count", hits.size).put(
                    "templates",
                    JSONArray().apply {
                        // Each hit is reported with its id, which is the value
                        // create_from_template takes, and with its duration in seconds as a
                        // double.
                        hits.forEach {
                            put(
                                JSONObject().put("id", it.id).put("name", it.label)
                                    .put("purpose", it.purpose).put("aspect", it.aspect.mcpName)
                                    .put("seconds", it.dur.toDouble())
                            )
                        }
                    }
                )
            )
        },

        undoTool("editor_undo", "Editor undo",
            "Undo the last change in the Jointo editor window (any change, also the user's), " +
                "like Ctrl/Cmd+Z. Needs the project open in the editor; the undo tool reverts " +
                "only this session's AI changes.", false),
        undoTool("editor_redo", "Editor redo",
            "Redo the last undone change in the Jointo editor window, like Ctrl/Cmd+Shift+Z. " +
                "Needs the project open in the editor.", true)
    )

    /**
     * Builds both editor tools; redo selects which availability check, action and error message
     * are used.
     */
    private fun undoTool(name: String, title: String, desc: String, redo: Boolean) = McpTool(
        name, title, desc, S.obj()
    ) { _, _ ->
        McpResult.json(
            OpsHub.onUi {
                // A missing editor and a frozen editor are both treated as "no project open".
                val e = OpsHub.editor?.takeUnless { it.frozen }
                    ?: throw OpsError("no project is open in the Jointo editor (open_project with the app window open)")
                // The action is checked before calling it, so an empty history gives an OpsError
                // instead of a no-op.
                if (if (redo) !e.canRedo else !e.canUndo)
                    throw OpsError(if (redo) "nothing to redo" else "nothing to undo")
                if (redo) e.redo() else e.undo()
                // The editor saves straight after undo or redo, so the reverted state is written
                // out.
                e.saveNow()
                // The reply includes the new can_undo and can_redo flags, so a caller can tell
                // whether another step is possible.
                JSONObject().put("ok", true).put("project_id", e.project.id)
                    .put("can_undo", e.canUndo).put("can_redo", e.canRedo)
            }!!
        )
    }
}

/*
 * Builds a multi-beat scene in one undoable edit. The tool handler first runs resolveFiles, which
 * checks every nested key and resolves audio paths before anything changes, and then runs storyIn
 * inside OpsHub.macro. storyIn adds the cast and lays the beats end to end from a start frame.
 * Each puppet holds the root offset left by the previous beat, then the beat's actions and idle
 * motions are applied. After that comes one camera pass over all beats, then dialogue, sound,
 * music and effects, then fade transitions. Beat objects carry the frame ranges and the walker,
 * actor and speaker lists from the first pass, which the camera pass needs, so the camera must run
 * after every action.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.RectF
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * `storyboard`: a whole scene from BEATS in one call.  Each beat gets frames
 * (from seconds or frames), actions, lines, sfx, music, effects, a camera setup
 * and a transition, and the call returns the frame ranges.  Camera keys and
 * follows inside the storyboard's span are replaced.  One undo step for the
 * whole call.
 */
object McpStory {
    // Camera modes a beat may ask for.
    private val CAMERA_MODES = listOf("auto", "follow", "hold", "wide", "close", "pan_to")

    // Keys accepted in each sub-object, checked with did-you-mean hints before
    // anything is changed.
    private val SAY_KEYS = setOf("text", "speaker", "style", "voice", "delay", "seconds")
    private val CAM_KEYS = setOf("mode", "target", "zoom", "x", "y", "smooth")
    private val FX_KEYS = setOf("kind", "screen_space", "x", "y", "width", "height", "rate", "size", "speed", "tint")
    private val CAST_KEYS = setOf("kind", "character", "name", "x", "y", "height", "flip")
    private val ACTION_KEYS = setOf("puppet", "walk_to", "walk_by", "gait", "turn", "motion", "cycles", "face", "frames")
    private val SFX_KEYS = setOf("sfx", "path", "at", "volume")
    private val MUSIC_KEYS = setOf("track", "path", "volume")
    private val XY_KEYS = setOf("x", "y")

    /**
     * Builds a JSON-schema "anyOf" that accepts either a string or an object; the description is
     * attached only when it is non-empty.
     */
    private fun strOrObj(d: String) = JSONObject().put("anyOf", JSONArray()
        .put(JSONObject().put("type", "string"))
        .put(JSONObject().put("type", "object")))
        .apply { if (d.isNotEmpty()) put("description", d) }

    /**
     * A getter, so the schema is rebuilt on every access; only "beats" is required.
     */
    private val schema: JSONObject get() = S.obj(arrayOf(
        "start" to S.int("default: after the last frame", 0),
        "camera" to S.str("none = leave the camera", listOf("auto", "none")),
        "cast" to S.arr(S.anyObj(""), "add_puppet fields"),
        "beats" to S.arr(S.obj(arrayOf(
            "seconds" to S.num(""),
            "frames" to S.int("", 1),
            "actions" to S.arr(S.anyObj(""),
                "{puppet, walk_to|walk_by {x,y}, gait, motion, cycles, face left|right}"),
            "say" to S.anyObj("{text, speaker, voice, delay} or list"),
            "sfx" to S.arr(S.anyObj(""), "{sfx|path, at s, volume}"),
            "music" to S.anyObj("{track|path, volume}"),
            "camera" to strOrObj("follow|hold|wide|close|{mode,…}"),
            "transition" to S.str("", listOf("cut", "smooth", "fade")),
            "effect" to strOrObj(""))), "")),
        listOf("beats"))

    /**
     * The handler calls resolveFiles outside the macro, so a bad key or a bad path fails before
     * any edit starts; the resolved file map is then handed into storyIn.
     */
    fun tools(): List<McpTool> = listOf(
        McpTool("storyboard", "Storyboard",
            "Beats in one call / one undo step; frames, camera keys and follows managed. Per beat: " +
            "seconds, actions, say, sfx, music, effect, camera (default: follow when walking, else " +
            "hold), transition. Returns frame ranges; format: jointo://guide.", schema
        ) { s, a -> val files = resolveFiles(a)
            val r = OpsHub.macro(McpTools.projectOf(s), tr("Senaryo")) { st -> storyIn(st, a, files) }
            McpTools.done(s, r.first, r.second) }
    )

    /** Accepts an object or a list of objects uniformly. */
    private fun objs(v: Any?): List<JSONObject> = when (v) {
        // A missing key and an explicit JSON null both give an empty list, so callers treat them
        // the same.
        null, JSONObject.NULL -> emptyList()
        is JSONObject -> listOf(v)
        is JSONArray -> List(v.length()) {
            // A single non-object element in a list fails the whole call.
            v.optJSONObject(it) ?: throw OpsError("expected objects in a list")
        }
        else -> throw OpsError("expected an object or a list of objects")
    }

    /** Unknown keys fail with did-you-mean guidance, naming the full dotted path.
     *  Checked before anything mutates, so a mistyped field late in a long
     *  storyboard rejects before the first write. */
    private fun known(o: JSONObject, keys: Set<String>, where: String) {
        // Only the first unknown key found is reported, even if there are several.
        val unk = o.keySet().firstOrNull { it !in keys }
        if (unk != null) {
            // When suggest finds no close match, the message carries no hint, only the list of
            // valid keys.
            val hint = McpArgs.suggest(unk, keys)?.let { " Did you mean '$it'?" } ?: ""
            throw OpsError("unknown argument '$where.$unk' for storyboard.$hint " +
                "Valid in '$where': ${keys.sorted().joinToString()}")
        }
    }

    /**
     * Returns the checked File for every voice, sfx path and music path, keyed by the path string
     * exactly as written; sfxSource, say and music later look these up with getValue, so every
     * path they read must pass through here.
     */
    private fun resolveFiles(a: JSONObject): Map<String, File> {
        val out = HashMap<String, File>()
        objs(a.opt("cast")).forEachIndexed { i, c -> known(c, CAST_KEYS, "cast[$i]") }
        // optJSONArray also gives null when "beats" is present but is not an array, so that case
        // reports it as missing.
        val beats = a.optJSONArray("beats") ?: throw OpsError("'beats' is missing")
        if (beats.length() == 0) throw OpsError("'beats' is empty")
        for (i in 0 until beats.length()) {
            val b = beats.optJSONObject(i) ?: throw OpsError("beats[$i] must be an object")
            objs(b.opt("actions")).forEachIndexed { j, ac ->
                val w = "beats[$i].actions[$j]"
                known(ac, ACTION_KEYS, w)
                listOf("walk_to", "walk_by").forEach { k ->
                    ac.optJSONObject(k)?.let { known(it, XY_KEYS, "$w.$k") }
                }
            }
            // Resolve the audio sources now, under their beat path, and keep them
            // for the placement pass.
            objs(b.opt("say")).forEach { say ->
                known(say, SAY_KEYS, "beats[$i].say")
                // Repeated uses of one path collapse into a single map entry.
                A.str(say, "voice")?.let { out[it] = McpPaths.check(it, false) }
            }
            objs(b.opt("sfx")).forEachIndexed { j, fx ->
                known(fx, SFX_KEYS, "beats[$i].sfx[$j]")
                A.str(fx, "path")?.let { out[it] = McpPaths.check(it, false) }
            }
            b.optJSONObject("music")?.let { m ->
                known(m, MUSIC_KEYS, "beats[$i].music")
                A.str(m, "path")?.let { out[it] = McpPaths.check(it, false) }
            }
            // Shape checks for the object forms of camera and effect.
            b.optJSONObject("camera")?.let { known(it, CAM_KEYS, "beats[$i].camera") }
            (b.opt("effect") as? JSONObject)?.let { known(it, FX_KEYS, "beats[$i].effect") }
        }
        return out
    }

    /**
     * f0 is the first frame and n the length, so f1 is inclusive; for example f0 = 48 and n = 24
     * give f1 = 71.
     */
    private class Beat(val index: Int, val src: JSONObject, val f0: Int, val n: Int) {
        val f1 get() = f0 + n - 1
        /**
         * Filled by action() only for walk_to or walk_by actions; the camera uses it for auto and
         * follow.
         */
        val walkers = ArrayList<Int>()      // puppets walking during the beat
        /**
         * Any puppet named by an action lands here, even when the action only sets face; storyIn
         * gives idle to everyone not in it.
         */
        val actors = LinkedHashSet<Int>()   // puppets with an action in the beat
        /**
         * Filled in storyIn's first pass from each say's speaker and may repeat an index; the
         * close and follow camera modes use it.
         */
        val speakers = ArrayList<Int>()
        /**
         * Per-beat result object; the later passes add camera, follow, say, audio and effect
         * entries, and the final index and frames are added at the end.
         */
        val out = JSONObject()
    }

    internal fun storyIn(st: EditorState, a: JSONObject, files: Map<String, File>): JSONObject {
        val p = st.project
        if (p.keyMode) throw OpsError("storyboard works on frame-by-frame projects " +
            "(this one is in key mode)")
        // A zero or negative fps is raised to 1, so conversions from seconds still give frame
        // counts.
        val fps = p.fps.coerceAtLeast(1)
        val res = JSONObject()

        // — cast ———————————————————————————————————————————————————————————————
        val cast = JSONArray()
        // The cast is added before any beat, so beats can name puppets created in this same call.
        objs(a.opt("cast")).forEach {
            cast.put(McpContent.addPuppetIn(st, it).getString("puppet_id"))
        }
        if (cast.length() > 0) res.put("cast", cast)

        // — beats: frames, actions and the held rest positions ————————————————
        val start = A.int(a, "start") ?: if (p.frames.size > 1) p.frames.size else 0
        if (start < 0) throw OpsError("start must be ≥ 0")
        // Makes frames[start] exist so the rest offsets below can be read from it.
        McpTools.ensureFrames(p, start + 1)
        val beatsJ = a.getJSONArray("beats")
        val beats = ArrayList<Beat>()
        var cursor = start
        // The root offset of each puppet at the start frame, copied so that later writes to the
        // pose cannot change the stored value.
        val rest = HashMap<Int, FloatArray>()
        for (g in 0 until p.rig.puppets.size)
            rest[g] = p.frames[start].pose.offsetOf(p.rig.puppets[g].root).copyOf()
        for (i in 0 until beatsJ.length()) {
            val bj = beatsJ.getJSONObject(i)
            // "frames" wins over "seconds"; for example 1.5 s at 24 fps rounds to 36 frames.
            val n = A.int(bj, "frames")
                ?: (A.num(bj, "seconds")?.let { (it * fps).roundToInt() }
                    ?: throw OpsError("beats[$i] needs 'seconds' or 'frames'"))
            // Catches negative frames and short seconds that round to 0, such as 0.01 s at 24 fps.
            if (n < 1) throw OpsError("beats[$i] is shorter than one frame")
            val b = Beat(i, bj, cursor, n)
            McpTools.ensureFrames(p, b.f1 + 1)
            // Before the actions run, every puppet is pinned to its carried rest offset on every
            // frame of the beat, so those that do not walk stay where the last beat left them.
            for ((g, o) in rest) for (f in b.f0..b.f1) {
                p.frames[f].pose.setOffset(p.rig.puppets[g].root, o[0], o[1]); p.frames[f].rev++
            }
            objs(bj.opt("actions")).forEachIndexed { j, ac -> action(st, b, ac, "beats[$i].actions[$j]") }
            // Walkers carry their arrival offset from the beat's last frame into the next beat.
            for (g in b.walkers) rest[g] = p.frames[b.f1].pose.offsetOf(p.rig.puppets[g].root).copyOf()
            // Speakers are gathered here, in the first pass, because the camera pass runs before
            // the dialogue pass.
            objs(bj.opt("say")).forEach { s -> A.str(s, "speaker")?.let { b.speakers.add(McpTools.puppetIdx(p, it)) } }
            // Everyone else stands idle for the whole beat.
            for (g in 0 until p.rig.puppets.size) if (g !in b.actors)
                // Idle is applied after the actions, and only to puppets that no action named.
                McpContent.applyMotionIn(st, JSONObject().put("puppet", p.rig.puppets[g].id)
                    .put("motion", "idle").put("start", b.f0).put("length", b.n))
            // Beats are contiguous: each one starts on the frame after the previous one ends.
            beats.add(b); cursor += n
        }

        // — camera: ONE plan, then the rest ————————————————————————————————————
        val camMode = A.str(a, "camera") ?: "auto"
        // Only "none" skips the camera pass and leaves existing camera keys and follows untouched;
        // any other value runs it.
        if (camMode != "none") camera(st, beats)

        // — per-beat dialogue, sound and effects ———————————————————————————————
        val bubbles = BubbleLayer()
        for (b in beats) {
            val bj = b.src
            // The dialogue pass runs after the camera pass, so bubbles do not affect camera
            // choices.
            val says = JSONArray()
            objs(bj.opt("say")).forEach { says.put(say(st, b, it, files, bubbles)) }
            if (says.length() > 0) b.out.put("say", says)

            val clips = JSONArray()
            objs(bj.opt("sfx")).forEach { fx ->
                val src = sfxSource(JSONObject().apply {
                    A.str(fx, "sfx")?.let { put("sfx", it) }
                    A.str(fx, "path")?.let { put("path", it) }
                }, files)
                // A negative "at" counts as 0, and the start frame is capped at the beat's last
                // frame; for example f0 = 48, f1 = 71, 24 fps and at 2 give 48 + 48 = 96, which is
                // capped to 71.
                val at = (A.num(fx, "at") ?: 0f).coerceAtLeast(0f)
                val sub = JSONObject()
                    .put("frame", min(b.f1, b.f0 + (at * fps).roundToInt()))
                    .apply { A.num(fx, "volume")?.let { put("volume", it) } }
                clips.put(McpStudio.sfxIn(st, sub, src).getString("clip_id"))
            }
            // music() returns either a clip id or the literal "music" when the beat starts at
            // frame 0.
            bj.optJSONObject("music")?.let { clips.put(music(st, b, it, files)) }
            if (clips.length() > 0) b.out.put("audio_clips", clips)

            // A string is taken as the effect kind; an object gives its own fields; both get the
            // beat's frame range.
            bj.opt("effect")?.takeIf { it != JSONObject.NULL }?.let { e ->
                val id = when (e) {
                    is String -> McpContent.addEffectIn(st,
                        JSONObject().put("kind", e).put("start_frame", b.f0).put("end_frame", b.f1))
                    // Copied so the caller's JSON is not modified.
                    is JSONObject -> McpContent.addEffectIn(st,
                        JSONObject(e.toString()).put("start_frame", b.f0).put("end_frame", b.f1))
                    else -> throw OpsError("beats[${b.index}].effect must be a kind or an object")
                }
                b.out.put("effect_id", id.getString("effect_id"))
            }
        }

        // — transitions (a fade may add a layer to every frame) ————————————————
        for (b in beats) when (A.str(b.src, "transition") ?: "cut") {
            "cut", "smooth" -> Unit   // smooth is handled by the camera pass
            "fade" -> fade(p, b.f0)
            else -> throw OpsError("beats[${b.index}].transition must be cut, smooth or fade")
        }

        // Runs once, after every frame, track and clip edit of the call.
        McpTools.syncKeyMode(p)
        res.put("beats", JSONArray().apply { beats.forEach {
            // "frames" is the inclusive [f0, f1] pair; "seconds" is measured from f0 to the frame
            // after f1, so it covers the whole last frame.
            put(it.out.put("index", it.index).put("frames", JSONArray().put(it.f0).put(it.f1))
                .put("start_s", McpTools.r1(p.timeOf(it.f0)))
                .put("seconds", McpTools.r1(p.timeOf(it.f1 + 1) - p.timeOf(it.f0)))) } })
        // The frame count can exceed the storyboard's end when the project already had later
        // frames.
        res.put("frame_count", p.frames.size)
        res.put("seconds", McpTools.r1(p.totalSeconds))
        return res
    }

    /**
     * For the path form, the pre-resolved file is decoded only to get its length, and a file that
     * does not decode fails; named sound effects go to McpStudio.sfxSource.
     */
    private fun sfxSource(q: JSONObject, files: Map<String, File>): McpStudio.SfxSrc =
        A.str(q, "path")?.let { McpStudio.SfxSrc(null, files.getValue(it),
            Audio.decode(files.getValue(it).absolutePath)?.seconds
                ?: throw OpsError("not a readable audio file: ${files.getValue(it).name}")) }
            ?: McpStudio.sfxSource(q)

    // — actions inside the beat ————————————————————————————————————————————————

    private fun action(st: EditorState, b: Beat, ac: JSONObject, where: String) {
        // Applies one action to one puppet inside the beat; the frame writes here come after
        // storyIn has pinned rest offsets, so they override them.
        val p = st.project
        val g = McpTools.puppetIdx(p, A.str(ac, "puppet"))
        val pid = p.rig.puppets[g].id
        // The puppet is registered as an actor before any checks, so even a face-only action keeps
        // it out of idle.
        b.actors.add(g)
        // Length is clamped to the beat; for example frames = 100 in a 24-frame beat gives 24, and
        // 0 gives 1.
        val len = (A.int(ac, "frames") ?: b.n).coerceIn(1, b.n)
        A.str(ac, "face")?.let { d ->
            if (d != "left" && d != "right") throw OpsError("$where.face must be left or right")
            val r = p.rig.puppets[g].root
            val v = if (d == "left") -1f else 1f
            // The flip sits on the root part for every frame of the beat, -1 for left and 1 for
            // right.
            for (f in b.f0..b.f1) { p.frames[f].pose.sx[r] = v; p.frames[f].rev++ }
        }
        val to = ac.optJSONObject("walk_to"); val by = ac.optJSONObject("walk_by")
        if (to != null || by != null) {
            // A path over one frame has no start and end to move between.
            if (len < 2) throw OpsError("$where: a walk needs at least 2 frames")
            // Read at the beat's first frame, which already holds the carried rest offset.
            val from = McpTools.puppetFeet(st, g, b.f0)
                ?: throw OpsError("$where: puppet has no position")
            val dx: Float; val dy: Float
            // walk_to is absolute, and a missing axis keeps the current coordinate, so its delta
            // is 0; walk_by is relative, and a missing axis is 0. For example, from (100, 300),
            // walk_to {x: 400} gives dx 300 and dy 0.
            if (to != null) { dx = (A.num(to, "x") ?: from[0]) - from[0]; dy = (A.num(to, "y") ?: from[1]) - from[1] }
            else { dx = A.num(by!!, "x") ?: 0f; dy = A.num(by, "y") ?: 0f }
            // Every walk is sent as a relative straight line over len frames from the beat's first
            // frame.
            val path = JSONObject().put("target", pid).put("start", b.f0).put("frames", len)
                .put("shape", JSONObject().put("type", "line")
                    .put("to", JSONObject().put("x", dx).put("y", dy))
                    .put("relative", true))
            A.str(ac, "gait")?.let { path.put("gait", it) }
            A.str(ac, "turn")?.let { path.put("turn", it) }
            McpContent.pathIn(st, path)
            // Marking the walker here lets storyIn update its rest offset and lets auto camera
            // pick follow.
            b.walkers.add(g)
            // Arrival holds: the rest of the beat copies the walk's last pose.
            for (f in b.f0 + len..b.f1) copyPuppet(p, g, b.f0 + len - 1, f)
        }
        // A motion in the same action as a walk is rejected, because both would drive the same
        // frames.
        A.str(ac, "motion")?.let { name ->
            if (to != null || by != null) throw OpsError(
                "$where: use either a walk or a motion in one action (add a second action)")
            val m = JSONObject().put("puppet", pid).put("motion", name).put("start", b.f0)
            // When "cycles" is given, "length" is left out, so the motion's own length decides the
            // span.
            A.int(ac, "cycles")?.let { m.put("cycles", it) } ?: m.put("length", len)
            McpContent.applyMotionIn(st, m)
        }
    }

    /** Overwrite frame[to]'s angles, flips and root offset of puppet g with
     *  frame[from]'s; parts without a value in frame[from] are cleared. */
    private fun copyPuppet(p: Project, g: Int, from: Int, to: Int) {
        // Copying a frame onto itself would only bump rev.
        if (from == to) return
        val puppet = p.rig.puppets[g]
        val src = p.frames[from].pose
        // A copy is edited and then swapped in whole, so other puppets' values in frame[to] are
        // kept and src is never aliased.
        val dst = p.frames[to].pose.copyPose()
        // Covers the puppet's part index range from start to start + count - 1.
        for (i in puppet.start until puppet.start + puppet.count) {
            // Removing first means a part with no angle or flip in frame[from] ends with none in
            // frame[to], rather than keeping its old value.
            dst.angles.remove(i); dst.sx.remove(i)
            src.angles[i]?.let { dst.angles[i] = it }
            src.sx[i]?.let { dst.sx[i] = it }
        }
        val off = src.offsetOf(puppet.root)
        dst.setOffset(puppet.root, off[0], off[1])
        p.frames[to].pose = dst; p.frames[to].rev++
    }

    // — the camera pass ————————————————————————————————————————————————————————

    private fun clampView(p: Project, v: FloatArray): FloatArray {
        // v holds the x offset, y offset, zoom and a fourth value, with offsets relative to the
        // scene centre. A view larger than the world on an axis is centred on the world; otherwise
        // its centre is clamped so the view's edges stay inside. For example, width 1920 and zoom
        // 2 give vw 960; in a world spanning 0..3000, a centre of 100 clamps to 480, giving an
        // offset of -480.
        val wr = SceneWorld.rect(p)
        // Zoom is limited to 0.1..8 before the visible size is computed.
        val z = v[2].coerceIn(0.1f, 8f)
        val vw = p.width / z; val vh = p.height / z
        val cx = p.width / 2f + v[0]; val cy = p.height / 2f + v[1]
        return floatArrayOf(
            (if (vw >= wr.w) (wr.l + wr.r) / 2f
             else cx.coerceIn(wr.l + vw / 2f, wr.r - vw / 2f)) - p.width / 2f,
            (if (vh >= wr.h) (wr.t + wr.b) / 2f
             else cy.coerceIn(wr.t + vh / 2f, wr.b - vh / 2f)) - p.height / 2f,
            z, if (3 < v.size) v[3] else 0f)
    }

    private fun bounds(st: EditorState, g: Int, frame: Int): RectF? {
        // Moves the editor's current frame as a side effect, so the editor is left at the last
        // frame measured.
        st.frameIndex = frame
        return st.puppetBounds(g)
    }

    /**
     * Plans the camera once for all beats. cur is the view the camera holds at the end of each
     * beat and becomes the next beat's starting view.
     */
    private fun camera(st: EditorState, beats: List<Beat>) {
        val p = st.project
        val t0 = p.timeOf(beats.first().f0)
        val t1 = p.timeOf(beats.last().f1 + 1)
        // Camera keys and follows inside the storyboard's span are replaced, so
        // re-doing a beat does not stack keys.
        val eps = 0.25f / p.fps
        p.tracks.filter { it.isCamera }.forEach { tr -> tr.keys.removeAll {
            it.t >= t0 - eps && it.t < t1 - eps } }
        // Camera tracks left empty by the removal are dropped entirely.
        p.tracks.removeAll { it.isCamera && it.keys.isEmpty() }
        // Any follow that overlaps the span at all is removed, even one reaching past it.
        p.camFollow.removeAll { it.st < t1 && it.en > t0 }

        // The evaluated view just before the plan starts is the first anchor.
        var cur = clampView(p, (CameraFollow.cameraAt(p, t0) ?: Track.CAMERA_IDENTITY).copyOf())
        for (b in beats) {
            val cj = b.src.opt("camera")
            // A string is treated as the mode; a missing value or any other type becomes "auto".
            val spec = cj as? JSONObject ?: JSONObject().put("mode", cj as? String ?: "auto")
            val rawMode = A.str(spec, "mode") ?: "auto"
            if (rawMode !in CAMERA_MODES) throw OpsError(
                "beats[${b.index}].camera must be one of ${CAMERA_MODES.joinToString()}")
            // Auto means follow when any puppet walks in the beat, and hold otherwise.
            val mode = if (rawMode == "auto") if (b.walkers.isNotEmpty()) "follow" else "hold"
                       else rawMode
            val bt0 = p.timeOf(b.f0); val bt1 = p.timeOf(b.f1 + 1)
            // The beat's "smooth" transition and the camera's own smooth flag both lead to an
            // eased move.
            val smooth = A.str(b.src, "transition") == "smooth" || A.bool(spec, "smooth") == true
            val targetIdx = A.str(spec, "target")?.let { McpTools.puppetIdx(p, it) }
            val zoom = A.num(spec, "zoom")
            when (mode) {
                "hold" -> { cur = arrive(bt1, bt0, smooth, p, cur, cur) }
                "pan_to" -> {
                    // pan_to keys an eased move from the current view to the given centre, ending
                    // on the beat's last frame.
                    val x = A.num(spec, "x"); val y = A.num(spec, "y")
                    if (x == null && y == null) throw OpsError(
                        "beats[${b.index}].camera pan_to needs x and/or y (view centre)")
                    // A missing axis keeps the current view centre on that axis; a missing zoom
                    // keeps the current zoom.
                    val v = clampView(p, floatArrayOf(
                        (x ?: (p.width / 2f + cur[0])) - p.width / 2f,
                        (y ?: (p.height / 2f + cur[1])) - p.height / 2f,
                        zoom ?: cur[2], cur[3]))
                    // Eases from the current view to the target by the beat's last frame.
                    McpContent.putCameraKey(p, bt0, cur, Ease.SMOOTH)
                    // Keyed at the last frame's time, not at the beat's end, so the move completes
                    // on the last visible frame.
                    McpContent.putCameraKey(p, p.timeOf(b.f1), v, Ease.STEP)
                    cur = v
                }
                "wide" -> {
                    // The horizontal span covers every puppet with bounds at the first frame. If
                    // none has bounds, l stays above r and the current x is kept; y is reset to 0
                    // and zoom defaults to 1.
                    var l = Float.MAX_VALUE; var r = -Float.MAX_VALUE
                    for (g in 0 until p.rig.puppets.size)
                        bounds(st, g, b.f0)?.let { l = min(l, it.left); r = max(r, it.right) }
                    val cx = if (l <= r) (l + r) / 2f else p.width / 2f + cur[0]
                    cur = arrive(bt1, bt0, smooth, p, cur,
                        clampView(p, floatArrayOf(cx - p.width / 2f, 0f, zoom ?: 1f, 0f)))
                }
                "close" -> {
                    // Target priority is the explicit target, then the first speaker, then the
                    // first actor, then puppet 0.
                    val g = targetIdx ?: b.speakers.firstOrNull() ?: b.actors.firstOrNull() ?: 0
                    val bb = bounds(st, g, b.f0) ?: throw OpsError(
                        "beats[${b.index}].camera close needs a puppet")
                    // With no zoom given, close uses 1.6, while follow keeps the current zoom.
                    val z = zoom ?: 1.6f
                    // View centre 38% down the puppet's box, at its upper body.
                    val cy = bb.top + bb.height() * 0.38f
                    cur = arrive(bt1, bt0, smooth, p, cur,
                        clampView(p, floatArrayOf(bb.centerX() - p.width / 2f,
                            cy - p.height / 2f, z, 0f)))
                }
                "follow" -> {
                    // Target priority is the explicit target, then the first walker, then the
                    // first speaker, then 0; the index check rejects the 0 fallback when there are
                    // no puppets.
                    val g = targetIdx ?: b.walkers.firstOrNull() ?: b.speakers.firstOrNull() ?: 0
                    if (g !in p.rig.puppets.indices) throw OpsError(
                        "beats[${b.index}].camera follow needs a puppet")
                    // A linear key at the beat start keeps the incoming position but takes the new
                    // zoom.
                    val z = zoom ?: cur[2]
                    val end = floatArrayOf(cur[0], cur[1], z, cur[3])
                    McpContent.putCameraKey(p, bt0, end, Ease.LINEAR)
                    // The stored follow gets NaN for zoom when the beat gives none, unlike the key
                    // above, which uses the current zoom.
                    val f = CamFollow(g, bt0, bt1, z = zoom ?: Float.NaN)
                    p.camFollow.add(f)
                    // The follow's view at the end of the beat.
                    val q = CameraFollow.apply(p, CamFollow(g, bt0, bt1, z = f.z, sm = 0f), bt1 - 0.001f, end)
                    cur = clampView(p, floatArrayOf(q[0], q[1], q[2], q[3]))
                    McpContent.putCameraKey(p, p.timeOf(b.f1), cur, Ease.STEP)
                    b.out.put("follow", p.rig.puppets[g].id)
                }
                else -> {}  // unreachable: rawMode was validated against CAMERA_MODES
            }
            // Reports the resolved mode, so "auto" comes back as follow or hold.
            b.out.put("camera", mode)
        }
        // The LAST beat's view holds: anchor it at its end so neither a follow nor
        // a trailing smooth move carries into what comes after.  Not when the film
        // has nothing after.
        if (beats.last().f1 + 1 < p.frames.size)
            // Keyed at t1, the time of the first frame after the storyboard.
            McpContent.putCameraKey(p, t1, cur, Ease.STEP)
    }

    private fun arrive(bt1: Float, bt0: Float, smooth: Boolean, p: Project,
                       cur: FloatArray, v: FloatArray): FloatArray {
        // The move lasts half the beat, at most 0.6 s; for example a 1 s beat gives 0.5 s and a 2
        // s beat gives 0.6 s.
        val d = min(0.6f, (bt1 - bt0) / 2f)
        // A move shorter than half a frame cannot be seen, so it falls back to one step key, a cut
        // at the beat start.
        if (smooth && d > 0.5f / p.fps) {
            McpContent.putCameraKey(p, bt0, cur, Ease.SMOOTH)
            McpContent.putCameraKey(p, bt0 + d, v, Ease.STEP)
        } else McpContent.putCameraKey(p, bt0, v, Ease.STEP)
        return v
    }

    // — dialogue ———————————————————————————————————————————————————————————————

    /** One bubbles layer shared across a storyboard. */
    class BubbleLayer { var id: String? = null }

    /**
     * Places one line of dialogue in the beat and returns its result entry; a voice goes through
     * Voice, text through a speech bubble.
     */
    private fun say(st: EditorState, b: Beat, say: JSONObject,
                    files: Map<String, File>, layer: BubbleLayer): JSONObject {
        val p = st.project
        val fps = p.fps.coerceAtLeast(1)
        // No speaker gives -1, which selects the narrator form below.
        val g = A.str(say, "speaker")?.let { McpTools.puppetIdx(p, it) } ?: -1
        val text = A.str(say, "text")
        // The delay is clamped so the line starts inside the beat; for example 0.5 s at 24 fps
        // gives 12 frames.
        val delay = ((A.num(say, "delay") ?: 0f) * fps).roundToInt().coerceIn(0, b.n - 1)
        val f0 = b.f0 + delay
        val voice = A.str(say, "voice")
        // A voice takes precedence; its text and style go to Voice.place, and "seconds" is not
        // used.
        if (voice != null) {
            val c = Voice.clipFrom(files.getValue(voice), p.id, g, p.timeOf(f0))
            return Voice.place(st, c, text, A.str(say, "style"), true, false, layer)
        }
        if (text == null) throw OpsError("beats[${b.index}].say needs 'text' (or 'voice')")
        // Clamped so the line always fits the beat.
        val dur = A.num(say, "seconds")?.let { (it * fps).roundToInt() }
        // The end is clamped to [f0, b.f1]; seconds = 0 gives a one-frame line, and no seconds
        // runs to the beat end.
        val f1 = if (dur != null) (f0 + dur - 1).coerceIn(f0, b.f1) else b.f1
        // A speaker gets a speaker-anchored bubble. Without one, the line is a narrator bubble at
        // 86% of the scene height; an explicit style is applied afterwards and overrides either.
        val q = JSONObject().put("text", text).put("width", "auto")
            .put("frames", JSONObject().put("from", f0).put("to", f1))
            .also { if (g >= 0) it.put("speaker", p.rig.puppets[g].id).put("anchor", "speaker")
                    else it.put("style", "narrator").put("y", p.height * 0.86f) }
            .apply { A.str(say, "style")?.let { put("style", it) } }
            .apply { layer.id?.let { put("layer", it) }
                     ?: put("layer_name", tr("Balonlar")) }
        val text0 = McpContent.textIn(st, q, Bubble.SPEECH)
        // Stores the layer id so every later bubble in this storyboard uses the same layer.
        layer.id = text0.getString("layer_id")
        return JSONObject().put("bubble_id", text0.getString("element_id"))
            .put("frames", JSONArray().put(f0).put(f1))
    }

    /**
     * Adds a beat's music and returns the clip id; a beat at frame 0 uses setMusicIn and returns
     * "music".
     */
    private fun music(st: EditorState, b: Beat, m: JSONObject, files: Map<String, File>): String {
        val p = st.project
        val file = A.str(m, "path")?.let { files.getValue(it) }
        // frame 0 → set_music.
        if (b.f0 == 0) {
            McpContent.setMusicIn(st, m, file)
            return "music"
        }
        // The resolved path wins over "track"; a track name is matched as its lowercase name or
        // its res value.
        val source = file?.absolutePath
            ?: (A.str(m, "track") ?: throw OpsError("beats[${b.index}].music needs 'track' or 'path'"))
                .let { want ->
                    val mt = A.enumOf(MusicTrack.entries.toTypedArray(), want, "track") {
                        listOf(it.name.lowercase(Locale.ROOT), it.res) }!!
                    // A pro track is refused unless Pro.active is set.
                    if (mt.pro && !Pro.active)
                        throw OpsError("'${mt.name.lowercase(Locale.ROOT)}' needs Jointo Pro")
                    mt.res
                }
        val pcm = Audio.decode(source) ?: throw OpsError("not a readable audio file: $source")
        // The label comes from the file name, then the track's label, then "music"; volume is
        // clamped to 0..2.
        val c = AudioClip(source, file?.nameWithoutExtension
            ?: (MusicTrack.of(source)?.label ?: "music"), p.timeOf(b.f0),
            (A.num(m, "volume") ?: 1f).coerceIn(0f, 2f), -1, pcm.seconds)
        p.clips.add(c)
        return c.id
    }

    /** A fade is built: one scene-sized static black fill on its own layer, its
     *  opacity keyed 0→1→0 around the beat's first frame (no lead-in at time 0),
     *  linear both sides. */
    private fun fade(p: Project, f0: Int) {
        // Reuses a static layer found by this name, so repeated fades share one layer and one
        // track.
        val name = tr("Geçiş")
        var li = p.layers.indexOfFirst { it.name == name && it.isStatic }
        if (li < 0) {
            p.layers.add(Layer(name).apply { isStatic = true })
            // Every frame gets an empty part list for the new layer, so layer indices stay aligned
            // across frames.
            for (f in p.frames) f.layers.add(ArrayList())
            li = p.layers.size - 1
            val r = SceneWorld.layerBounds(p)
            // The black fill is placed only in frame 0, covering the bounds from
            // SceneWorld.layerBounds.
            p.frames[0].layers[li].add(Part(PartKind.RRECT,
                floatArrayOf(r.left, r.top, r.right, r.bottom, 0f), 0xFF000000.toInt(), shadow = false))
            p.relinkStatic()
        }
        val lid = p.layers[li].id
        // The opacity track is bound to the layer by id and created when none exists.
        val tr0 = p.tracks.firstOrNull { it.layer == lid } ?: Track(0, layer = lid).also { p.tracks.add(it) }
        val t = p.timeOf(f0)
        val d = 0.35f
        // Keys sit at t - 0.35, t and t + 0.35 with alpha 0, 1 and 0; a beat at 2.0 s gives 1.65,
        // 2.0 and 2.35, and at t = 0 the first key is left out.
        if (t > 0f) fadeKey(tr0, p, (t - d).coerceAtLeast(0f), 0f)
        fadeKey(tr0, p, t, 1f)
        fadeKey(tr0, p, t + d, 0f)
        // Keys may be added out of order, so the track is sorted after adding them.
        tr0.sort()
    }

    private fun fadeKey(tr: Track, p: Project, t: Float, alpha: Float) {
        // An existing key within half a frame is overwritten rather than duplicated, so fades at
        // the same time do not stack; alpha is the fifth value in the key.
        val k = tr.keyNear(t, 0.5f / p.fps)
        val v = floatArrayOf(0f, 0f, 1f, 0f, alpha)
        if (k != null) { k.v = v; k.ease = Ease.LINEAR }
        else tr.keys.add(Key(t, v, Ease.LINEAR))
    }
}

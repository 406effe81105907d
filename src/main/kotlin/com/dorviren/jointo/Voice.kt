package com.dorviren.jointo

import java.io.File
import kotlin.math.atan2
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice-overs: audio clips spoken by a puppet, with lip sync driven by the
 * clip's loudness envelope and an optional speech bubble for the clip's
 * length. Also provides the MCP tools `add_voice` and `speak_text`.
 */
object Voice {
    /** Envelope level above which the mouth counts as open. */
    const val OPEN = 0.06f

    /** Imports an audio file into the project and makes a clip of it. */
    fun clipFrom(file: File, projectId: String, puppet: Int, start: Float, name: String? = null): AudioClip {
        val (path, nm) = Audio.import(file, projectId) ?: throw IllegalArgumentException("not a readable audio file: ${file.name}")
        val pcm = Audio.decode(path) ?: throw IllegalArgumentException("not a readable audio file: ${file.name}")
        // A negative start is clamped to 0, and volume starts at 1.
        return AudioClip(path, name ?: nm, start.coerceAtLeast(0f), 1f, puppet,
            pcm.seconds, Audio.envelope(pcm))
    }

    /** The mouth parts tagged for one puppet (frame one decides). */
    fun mouthParts(p: Project, g: Int): Int {
        // An unknown puppet or a project with no frames counts as no mouth.
        val grp = p.rig.puppets.getOrNull(g) ?: return 0
        val frame = p.frames.firstOrNull() ?: return 0
        var n = 0
        for (layer in frame.layers) for (e in layer) {
            if (!grp.contains(e.bone)) continue
            if ((e as? Part)?.role == "mouth" || (e as? ImageEl)?.role == "mouth") n++
        }
        return n
    }

    /** Adds a smile mouth on the puppet's second bone when the puppet has
     *  none, one copy on every frame. */
    fun addMouth(p: Project, g: Int): Boolean {
        val grp = p.rig.puppets.getOrNull(g) ?: return false
        // The mouth goes on the second bone, so a puppet with fewer than two bones gets none. An
        // existing mouth also blocks the add.
        if (mouthParts(p, g) > 0 || grp.count < 2) return false
        val head = p.rig.bones[grp.start + 1]
        // The mouth sits 35% of the way from head to tail, sized at 0.32 of the bone length,
        // turned 90° from the bone. A 100-unit bone gives size 32.
        val len = hypot((head.tx - head.hx).toDouble(), (head.ty - head.hy).toDouble()).toFloat()
        val fx = head.hx + (head.tx - head.hx) * 0.35f
        val fy = head.hy + (head.ty - head.hy) * 0.35f
        val rot = Math.toDegrees(atan2((head.ty - head.hy).toDouble(),
            (head.tx - head.hx).toDouble())).toFloat() + 90f
        val mouth = Skins.smile(fx, fy, len * 0.32f, rot, grp.start + 1)
        // Right after the last element on that bone; otherwise at the end of
        // the first layer holding any of the puppet's elements.
        for (f in p.frames) {
            var placed = false
            for (layer in f.layers) {
                // When the layer has nothing on that bone, indexOfLast gives -1, so at is 0 and
                // this layer is skipped.
                val at = layer.indexOfLast { it.bone == grp.start + 1 } + 1
                // Each frame gets its own copy, so frames never share one mouth instance.
                if (at > 0) { layer.add(at, mouth.copyElement()); placed = true; break }
            }
            if (!placed) f.layers.firstOrNull { l -> l.any { grp.contains(it.bone) } }?.add(mouth.copyElement())
            // The revision is bumped on every frame, even one where no layer held the puppet and
            // nothing was added.
            f.rev++
        }
        return true
    }

    /** Envelope level at each frame the clip covers (0 outside the clip). */
    fun mouthKeys(p: Project, c: AudioClip): List<Pair<Int, Float>> {
        val f0 = McpTools.frameOf(p, c.start)
        val f1 = McpTools.lastFrameOf(p, c.start + c.duration)
        return (f0..f1).map { fi ->
            val t = p.timeOf(fi) - c.start
            // The envelope is read as 30 values per second. At t = 1.5 s the index is 45, and the
            // index is clamped to the last value. Frames before or after the clip read 0.
            val env = when {
                t < 0f || t >= c.duration -> 0f
                c.env.isEmpty() -> 0f
                else -> c.env[(t * 30f).toInt().coerceIn(0, c.env.size - 1)]
            }
            fi to env
        }
    }

    /**
     * Places a clip on the timeline: frames extended to cover it when asked,
     * lip sync on the speaker's mouth, and an optional bubble timed to the clip.
     * Returns the clip id, frame range, mouth info and bubble id.
     */
    fun place(st: EditorState, clip: AudioClip, text: String?, style: String?,
              mouth: Boolean, extend: Boolean, layer: McpStory.BubbleLayer? = null): JSONObject {
        val p = st.project
        val g = clip.puppet
        p.clips.add(clip)
        if (extend) {
            val endT = clip.start + clip.duration
            // The 1e-4 slack keeps float rounding from adding one extra frame when the total
            // already equals the clip end. The 2000-frame cap bounds the loop for very long clips.
            while (p.totalSeconds < endT - 1e-4f && p.frames.size < 2000) {
                // Each new frame copies the last one with a hold of 1.
                p.frames.add(p.frames.last().deepCopy().also { it.hold = 1 })
            }
            p.relinkStatic()
        }
        val out = JSONObject().put("clip_id", clip.id).put("seconds", McpTools.r1(clip.duration))
        val f0 = McpTools.frameOf(p, clip.start)
        val f1 = McpTools.lastFrameOf(p, clip.start + clip.duration)
        out.put("frames", JSONArray().put(f0).put(f1))
        if (g >= 0) {
            // Because of short-circuiting, addMouth runs only when mouth is true.
            val added = mouth && addMouth(p, g)
            out.put("mouth_parts", mouthParts(p, g)).put("mouth_added", added)
            val keys = mouthKeys(p, clip)
            // Lip motion summary: open-frame count and the first open/closed changes.
            out.put("mouth_open_frames", keys.count { it.second > OPEN })
            var last = false
            val ch = JSONArray()
            for ((fi, env) in keys) {
                val open = env > OPEN
                // A key is kept for the first frame and wherever the open state flips. Levels are
                // rounded to two places, so 0.4567 is reported as 0.46.
                if (open != last || ch.length() == 0) ch.put(JSONArray().put(fi).put(Math.round(env * 100) / 100.0))
                last = open
                // At most 24 change keys are returned.
                if (ch.length() >= 24) break
            }
            out.put("mouth_keys", ch)
            // This counts again after any add, so the warning appears only when the speaker still
            // has no mouth.
            if (mouthParts(p, g) == 0)
                out.put("warning", "the speaker has no mouth part (role \"mouth\"); pass mouth:true to add one")
        }
        if (!text.isNullOrBlank()) {
            val a = JSONObject().put("text", text)
                .put("anchor", if (g >= 0) "speaker" else "fixed")
                .put("width", "auto").put("frames", JSONObject().put("from", f0).put("to", f1))
            if (g >= 0) a.put("speaker", p.rig.puppets[g].id)
            if (style != null) a.put("style", style)
            // Narrator line: low in the frame.
            if (g < 0) a.put("style", style ?: "narrator").put("y", p.height * 0.86f)
            // Shared bubble layer: reuse its id when known, else name a new
            // one; the id of the layer used is written back.
            if (layer != null) layer.id?.let { a.put("layer", it) } ?: a.put("layer_name", tr("Balonlar"))
            val b = McpContent.textIn(st, a, Bubble.SPEECH)
            // The layer id is written back so later bubbles land on the same layer.
            layer?.let { it.id = b.getString("layer_id") }
            out.put("bubble_id", b.getString("element_id"))
        }
        McpTools.syncKeyMode(p)
        return out
    }

    fun tools(): List<McpTool> = listOf(McpTool("add_voice",
        "Add voice-over",
        "Voice file spoken by puppet from frame: lip sync (a mouth is added if missing), optional bubble text for its length; adds frames.",
        S.obj("path" to S.str("audio file or asset:<id>"),
            "puppet" to S.str("speaker (omit: narrator)"), "frame" to S.int("", 0),
            "text" to S.str("bubble text"), "style" to S.str(""),
            "volume" to S.num(""), "mouth" to S.bool(""),
            required = listOf("path")
        ),
    ) { s, a ->
        val file = McpPaths.check(A.str(a, "path")!!, false)
        val r = OpsHub.macro(McpTools.projectOf(s), tr("Seslendirme ekle")) { st -> voiceIn(st, a, file) }
        McpTools.done(s, r.first, r.second)
    },
        McpTool("speak_text", "Speak Turkish text",
            "On-device Turkish text-to-speech (numbers, money, dates read aloud; pronunciation dictionary). Returns a 48 kHz WAV and word times. With add:true it is placed in the open project like add_voice (puppet speaks, mouth follows the words, optional bubble).",
            S.obj("text" to S.str(""),
                "voice" to S.str("kadin (female, default), erkek (male), kadin2, erkek2; non-default voices download a converter once", TtsVoice.offered.map { it.key }),
                "speed" to S.num("0.5–2, default 1"),
                "seed" to S.int("same seed, same audio", 0), "path" to S.str("output .wav (default: app audio folder)"),
                "add" to S.bool("place in the open project"), "puppet" to S.str("speaker when add (omit: narrator)"),
                "frame" to S.int("", 0), "bubble" to S.bool("show the text in a bubble"),
                required = listOf("text")),
        ) { s, a ->
            if (!Tts.available) throw OpsError("text-to-speech model is not packaged in this build")
            val text = A.str(a, "text")!!.trim()
            if (text.isEmpty()) throw OpsError("text is empty")
            if (text.length > 5000) throw OpsError("text is too long (max 5000 characters)")
            val voice = A.str(a, "voice")?.let {
                TtsVoice.of(it) ?: throw OpsError("voice must be one of " + TtsVoice.offered.joinToString { v -> v.key })
            } ?: TtsVoice.KADIN
            // Only non-default voices need the converter, so it is fetched before conversion.
            if (voice != TtsVoice.KADIN) VoiceConvert.download()
            // Out-of-range speeds are clamped, so 3 becomes 2.
            val speed = (A.num(a, "speed") ?: 1f).coerceIn(0.5f, 2f)
            val seed = A.int(a, "seed") ?: 0
            val sp = VoiceConvert.voiced(Tts.say(text, speed, seed.toLong()), voice)
            // With a path the WAV is written there; without one it is saved by TtsAudio.
            val file = A.str(a, "path")?.let { McpPaths.check(it, true).also { f -> sp.writeWav(f) } }
                ?: TtsAudio.save(sp, "mcp")
            val out = JSONObject().put("path", file.absolutePath).put("seconds", McpTools.r1(sp.duration))
                .put("spoken", sp.text)
            val w = JSONArray()
            for (x in sp.words) w.put(JSONObject().put("text", x.text).put("start", x.start).put("end", x.end))
            out.put("words", w)
            if (A.bool(a, "add") == true) {
                val r = OpsHub.macro(McpTools.projectOf(s), tr("Seslendirme ekle")) { st ->
                    val p = st.project
                    // A missing puppet means -1, the narrator.
                    val g = A.str(a, "puppet")?.let { McpTools.puppetIdx(p, it) } ?: -1
                    val f = A.int(a, "frame") ?: 0
                    if (f < 0) throw OpsError("frame must be ≥ 0")
                    // Frame f must exist before its time is read.
                    McpTools.ensureFrames(p, f + 1)
                    val c = AudioClip(file.absolutePath, TtsAudio.name(text),
                        p.timeOf(f), 1f, g, sp.duration, TtsAudio.envelope(sp))
                    place(st, c, if (A.bool(a, "bubble") == true) text else null,
                        null, mouth = true, extend = true)
                }
                out.put("placed", r.second)
                McpTools.done(s, r.first, out)
            } else McpResult.json(out)
        })

    /** The add_voice macro body: clip from the file at the given frame,
     *  then placed with frames extended. */
    internal fun voiceIn(st: EditorState, a: JSONObject, file: File): JSONObject {
        val p = st.project
        val g = A.str(a, "puppet")?.let { McpTools.puppetIdx(p, it) } ?: -1
        val f = A.int(a, "frame") ?: 0
        if (f < 0) throw OpsError("frame must be ≥ 0")
        // Frame f must exist before its time is read. The negative check above runs first.
        McpTools.ensureFrames(p, f + 1)
        val c = clipFrom(file, p.id, g, p.timeOf(f))
        // Volume is clamped to 0–2.
        A.num(a, "volume")?.let { c.volume = it.coerceIn(0f, 2f) }
        // The mouth is added unless explicitly turned off.
        return place(st, c, A.str(a, "text"), A.str(a, "style"), A.bool(a, "mouth") ?: true, true)
    }
}

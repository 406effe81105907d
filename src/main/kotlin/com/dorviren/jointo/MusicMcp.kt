/*
 * Exposes the music editor's operations as MCP tools, each built in tools() with a name, title,
 * description, argument schema and a handler that receives the MCP session and the JSON arguments.
 * Most handlers first pick a project with projectOf: the explicit "project" argument, then the
 * session's remembered selection in current, then the project open in the editor. They then read
 * it with read or change it with edit, and both run through OpsHub.onUi. edit sends a change to
 * the live editor when the editor holds that id, and otherwise loads, changes and saves the stored
 * copy. summary turns a project into the JSON that the create, open, get and import tools return.
 */
package com.dorviren.jointo

import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Music MCP tools; edits target the editor's open project when the id matches, else the store. */
object MusicMcp {
    // Selected project per MCP session.
    private val current = ConcurrentHashMap<String, String>()

    /**
     * Records id as this session's selection, which projectOf uses when a call has no "project"
     * argument; the id is not checked against the store here.
     */
    internal fun select(s: McpSession, id: String) { current[s.id] = id }

    /**
     * Pairs of fx parameter key and help text; the music_set_fx description and its schema both
     * read this list, so one pair added here appears in both places.
     */
    private val FX = listOf(
        "reverb" to "0..1 wet", "delay" to "0..1 wet",
        "delay_beats" to "echo time in beats (0.125–4)", "feedback" to "0..0.95",
        "lowpass" to "1 = open, 0 ≈ 200 Hz", "highpass" to "0 = off, 1 ≈ 5 kHz",
        "compressor" to "amount 0..1 (0 off)"
    )

    /**
     * An explicit id is returned as is; read and edit throw when no project has it. The editor
     * fallback applies only when the session has made no selection.
     */
    internal fun projectOf(s: McpSession, a: JSONObject): String =
        A.str(a, "project") ?: current[s.id]
            ?: MusicNav.editor?.project?.id
            ?: throw OpsError("no music project selected: call music_create or music_open first (music_list_projects)")

    /**
     * Runs block on the UI side through OpsHub.onUi and returns whatever block returns, so callers
     * can take out an id, a clip or a copy of the project.
     */
    internal fun <T> edit(id: String, label: String, block: (MusicProject) -> T): T =
        OpsHub.onUi {
            // Only an editor whose open project has this exact id counts; an editor showing a
            // different project is left alone and the store copy is edited instead.
            val live = MusicNav.editor?.takeIf { it.project.id == id }
            // The change goes through the editor's change call with label, and then the editor
            // saves, so a live edit also reaches disk.
            if (live != null) { val r = live.change(label, block); live.save(); r }
            else {
                // A missing project fails with OpsError before block runs, so nothing is changed
                // or saved.
                val p = MusicStore.load(id) ?: throw OpsError("music project '$id' not found")
                // block changes the loaded object in place and then the whole project is written
                // back. If block throws, save is never reached.
                val r = block(p); MusicStore.save(p); r
            }
        }

    /**
     * Returns copy() of the editor's project when the editor holds this id, otherwise the stored
     * version; a null from both ends in OpsError outside the UI hop.
     */
    internal fun read(id: String): MusicProject =
        OpsHub.onUi { (MusicNav.editor?.takeIf { it.project.id == id })?.project?.copy() ?: MusicStore.load(id) }
            ?: throw OpsError("music project '$id' not found")

    /**
     * Tracks get n starting at 1, which matches the tools' 1-based track numbers. Clip start and
     * end seconds come from startSecAt and endSecAt with the project. Note clips add a note count.
     * Gains go through j before they are written.
     */
    fun summary(p: MusicProject): JSONObject {
        val o = JSONObject()
            .put("id", p.id).put("name", p.name).put("bpm", p.bpm)
            .put("time_sig", "${p.tsNum}/${p.tsDen}").put("bars", p.bars)
            .put("length_s", p.lengthSec()).put("metronome", p.metronome)
            .put("loop", JSONObject().put("on", p.loopOn).put("start_bar", p.loopStartBar).put("end_bar", p.loopEndBar))
            .put("master", p.master.toJson().put("gain", j(p.masterGain)))
            .put("source_session", p.sourceSession ?: JSONObject.NULL)
            .put("tracks", JSONArray(p.tracks.mapIndexed { i, t ->
                JSONObject()
                    .put("n", i + 1).put("id", t.id).put("name", t.name)
                    .put("gain", j(t.gain)).put("pan", j(t.pan))
                    .put("mute", t.mute).put("solo", t.solo)
                    .put("fx", t.fx.toJson()).put("instrument", t.instrument ?: JSONObject.NULL)
                    .put("eq", t.eq.toJson())
                    .put("send_a", j(t.sendA)).put("send_b", j(t.sendB))
                    .put("sidechain", if (t.sidechain.active) t.sidechain.toJson() else JSONObject.NULL)
                    .put("automation", JSONArray(t.auto.map { it.target }))
                    .put("clips", JSONArray(t.clips.map { c ->
                        JSONObject().put("id", c.id).put("name", c.name).put("kind", c.kind.name.lowercase())
                            .put("start_s", c.startSecAt(p)).put("end_s", c.endSecAt(p))
                            .put("gain", j(c.gain)).put("pitch", c.pitch).put("mute", c.mute)
                            .also { if (c.kind == ClipKind.NOTES) it.put("notes", c.notes.size) }
                            .also {
                                // bar-locked clips report their bar fields, takes their offset and repeat
                                if (c.barBased) it.put("start_bar", c.startBar).put("length_bars", c.lengthBars)
                                    .put("loop_bars", c.loopBars).put("stretch", c.stretch)
                                else it.put("offset_s", c.offsetSec).put("repeat", c.repeat)
                            }
                    }))
            }))
            // music theory + arrangement
            .put("key", MusicTheory.keyName(p.key, p.scale)).put("scale_lock", p.scaleLock)
            .put("sections", JSONArray(p.sections.map { JSONObject().put("bar", it.bar).put("kind", it.kind.key).put("title", it.title) }))
            .put("bus_a", p.busA.toJson()).put("bus_b", p.busB.toJson())
            .put("master_automation", JSONArray(p.masterAuto.map { it.target }))
            .put("lufs_target", p.lufsTarget ?: JSONObject.NULL)
            // sample-pad bank; only assigned pads listed
            .put("pads", JSONArray(p.pads.filter { it.file != null }.map { m ->
                JSONObject().put("index", m.index).put("name", m.name).put("mode", m.mode.key)
                    .put("gain", j(m.gain)).put("pitch", m.pitch)
                    .put("trim", JSONArray().put(j(m.trimStart)).put(j(m.trimEnd)))
                    .put("choke", m.choke ?: JSONObject.NULL)
            }))
        // The object is returned unfrozen, so callers such as music_create add keys like
        // opened_in_editor to it.
        return o
    }
    /**
     * put changes extra itself, so the caller's object comes back with "ok": true added; with no
     * argument the reply is just {"ok": true}.
     */
    private fun ok(extra: JSONObject = JSONObject()) = McpResult.json(extra.put("ok", true))

    /** Open [p] in the editor when a UI is up; false when headless or without a window. */
    private fun openUi(p: MusicProject): Boolean = runCatching {
        // A headless JVM or a null AppWindow.window gives false without calling MusicNav.open;
        // runCatching turns any exception from the UI hop or the open into false, so the calling
        // tool still succeeds.
        OpsHub.onUi { if (GraphicsEnvironment.isHeadless() || AppWindow.window == null) false
            else { MusicNav.open(p); true } }
    }.getOrDefault(false)

    /**
     * Read-only tools are flagged readOnly = true. The list ends with the tools of MusicMcpPro and
     * MusicMcpModes appended.
     */
    fun tools(): List<McpTool> = listOf(
        // Library + selection
        McpTool(
            "music_list_projects", "List music projects",
            "Music projects (newest first): id, name, bpm, tracks, length, phone session id.",
            S.obj("query" to S.str("")), readOnly = true
        ) { s, a ->
            val q = A.str(a, "query")
            // The query matches names with contains ignoring case, and no query keeps every
            // project; the order is whatever MusicStore.list() returns. The reply also reports
            // this session's selection and the editor's open project id.
            McpResult.json(JSONObject().put("selected", current[s.id] ?: JSONObject.NULL)
                .put("open_in_editor", MusicNav.editor?.project?.id ?: JSONObject.NULL)
                .put("projects", JSONArray(MusicStore.list()
                    .filter { q == null || it.name.contains(q, true) }
                    .map { JSONObject().put("id", it.id).put("name", it.name).put("bpm", it.bpm)
                        .put("tracks", it.tracks.size).put("length_s", it.lengthSec())
                        .put("source_session", it.sourceSession ?: JSONObject.NULL) })))
        },
        McpTool(
            "music_create", "Create music project", "New music project (one empty track), selected for later music_* calls and opened in the editor when the window is open.",
            S.obj("name" to S.str("user's language"),
                "bpm" to S.num("30–300 (default 120)"), "time_sig" to S.str("e.g. 4/4, 3/4, 6/8"), required = listOf("name"))
        ) { s, a ->
            val (n, d) = (A.str(a, "time_sig") ?: "4/4").split('/')
                .map { it.trim().toIntOrNull() ?: throw OpsError("time_sig like 4/4") }
                .let { it[0] to it.getOrElse(1) { 4 } }
            // time_sig parses as numerator to denominator: "6/8" gives 6 and 8, "3" gives 3 and 4
            // through getOrElse, "x/4" throws OpsError. The name is a required schema field and !!
            // relies on that.
            val p = MusicProject(name = A.str(a, "name")!!)
            // bpm defaults to 120.0 when absent, and setTempo gets it together with the parsed
            // time signature.
            MusicOps.setTempo(p, A.num(a, "bpm")?.toDouble() ?: 120.0, n, d)
            // One empty track is added and the project is saved before it becomes the session's
            // selection, so later calls find it in the store.
            MusicOps.addTrack(p); MusicStore.save(p); current[s.id] = p.id
            // Opening in the editor is best effort; the outcome is only reported in
            // opened_in_editor.
            val opened = openUi(p)
            McpResult.json(summary(p).put("opened_in_editor", opened))
        },
        McpTool(
            "music_open", "Open music project", "Select a music project (and open it in the editor when the window is open).",
            S.obj("project" to S.str("id"),
                "show" to S.bool("open in editor (default true)"), required = listOf("project"))
        ) { s, a ->
            val p = MusicStore.load(A.str(a, "project")!!) ?: throw OpsError("music project not found (music_list_projects)")
            // The selection changes even when show is false and nothing opens.
            current[s.id] = p.id
            // Only an explicit show=false skips opening; absent or true tries openUi.
            val shown = if (A.bool(a, "show") != false) openUi(p) else false
            McpResult.json(summary(p).put("opened_in_editor", shown))
        },
        McpTool(
            "music_get", "Get music project", "Full summary: tempo, loop region, tracks with clips (times in s and bars), pads, mixer and fx values.",
            S.obj("project" to S.str("id")), readOnly = true
        ) { s, a -> McpResult.json(summary(read(projectOf(s, a)))) },

        // Transport / tempo
        McpTool(
            "music_set_tempo", "Set tempo", "Tempo, time signature, metronome and loop (cycle) region. Loop clips stay bar-locked.",
            S.obj(
                "bpm" to S.num("30–300"), "time_sig" to S.str("e.g. 4/4, 7/8"),
                "metronome" to S.bool(""), "loop" to S.bool("cycle playback"),
                "loop_start_bar" to S.num("0-based"), "loop_end_bar" to S.num(""),
                "project" to S.str("id"))
        ) { s, a ->
            val ts = A.str(a, "time_sig")?.split('/')?.map { it.trim().toIntOrNull() ?: throw OpsError("time_sig like 4/4") }
            // time_sig is split before edit, so a malformed value fails before anything changes.
            // Unlike music_create, a missing part here reaches setTempo as null.
            val p = edit(projectOf(s, a), td("Tempo")) { p ->
                MusicOps.setTempo(p, A.num(a, "bpm")?.toDouble(), ts?.getOrNull(0), ts?.getOrNull(1))
                // Each setting below changes only when its argument is present; absent keys keep
                // the project's values.
                A.bool(a, "metronome")?.let { p.metronome = it }
                A.bool(a, "loop")?.let { p.loopOn = it }
                // Negative loop starts are raised to bar 0.
                A.num(a, "loop_start_bar")?.let { p.loopStartBar = it.toDouble().coerceAtLeast(0.0) }
                // The end is kept at least a quarter bar after the start, using the start just set
                // when both are given: start 4, end 3 gives an end of 4.25.
                A.num(a, "loop_end_bar")?.let { p.loopEndBar = it.toDouble().coerceAtLeast(p.loopStartBar + 0.25) }
                // The copy is what edit returns, so the reply below reads the values after the
                // change without touching the live object.
                p.copy()
            }
            // bar_s reports the bar length that comes from the new tempo and signature.
            McpResult.json(JSONObject().put("ok", true).put("bpm", p.bpm).put("time_sig", "${p.tsNum}/${p.tsDen}").put("bar_s", p.barSec))
        },

        // Tracks
        McpTool(
            "music_add_track", "Add track", "Empty track (optionally at 1-based position).",
            S.obj("name" to S.str(""),
                "at" to S.int("1-based", 1), "project" to S.str("id"))
        ) { s, a ->
            val t = edit(projectOf(s, a), td("Kanal ekle")) { p ->
                MusicOps.addTrack(p, A.str(a, "name"), A.int(a, "at")?.minus(1) ?: p.tracks.size)
            }
            // "at" was turned from 1-based into a 0-based index with tracks.size as the default,
            // so at=1 inserts first and no "at" appends. The new track's id is returned.
            ok(JSONObject().put("track", t.id))
        },
        McpTool(
            "music_delete_track", "Delete track", "Removes a track with its clips.",
            S.obj("track" to S.str("id or 1-based number"),
                "project" to S.str("id"), required = listOf("track"))
        ) { s, a -> edit(projectOf(s, a), td("Kanalı sil")) { MusicOps.deleteTrack(it, A.str(a, "track")!!) }; ok() },
        McpTool(
            "music_set_track", "Set track mixer",
            "Track mixer: name, gain 0..4 (1 = 0 dB, 4 = +12 dB; a gain automation lane multiplies it), pan -1..1, mute, solo, colour.",
            S.obj("track" to S.str("id or 1-based number"),
                "name" to S.str(""), "gain" to S.num(""), "pan" to S.num(""),
                "mute" to S.bool(""), "solo" to S.bool(""),
                "color" to S.color(""), "project" to S.str("id"), required = listOf("track"))
        ) { s, a -> edit(projectOf(s, a), td("Karıştırıcı")) { p -> MusicOps.setTrack(MusicOps.track(p, A.str(a, "track")), a) }; ok() },

        // Clips
        McpTool(
            "music_add_clip", "Add clip",
            "Put audio on a track: path (wav/mp3/m4a or asset:<id>) or pad (its sample). loop=true: bar-locked loop at start_bar, loop_bars = one repetition (default: file length rounded to bars), length_bars = total span. loop=false: free take at start_s.",
            S.obj("track" to S.str("id or 1-based number"),
                "path" to S.str("audio file"), "pad" to S.int("0–15", 0),
                "loop" to S.bool(""), "start_bar" to S.num("0-based"),
                "start_s" to S.num(""), "length_bars" to S.num(""),
                "loop_bars" to S.num(""), "name" to S.str(""),
                "project" to S.str("id"))
        ) { s, a ->
            val pid = projectOf(s, a)
            // path wins over pad. A path is checked with McpPaths.check and imported before edit.
            // A pad index is looked up with getOrNull on a separate read, so an out-of-range index
            // gives the same "no sample" error as an empty pad.
            val file = A.str(a, "path")?.let {
                // A null from importAudio means the file could not be decoded, and it becomes an
                // OpsError.
                MusicStore.importAudio(McpPaths.check(it, false)) ?: throw OpsError("audio file could not be decoded")
            } ?: A.int(a, "pad")?.let { read(pid).pads.getOrNull(it)?.file ?: throw OpsError("pad $it has no sample") }
                ?: throw OpsError("give 'path' or 'pad'")
            // Only loop=true makes a bar-locked loop. start_bar serves loops and start_s serves
            // takes, and each defaults to 0.0.
            val c = edit(pid, td("Ses ekle")) { p ->
                MusicOps.addClip(p, A.str(a, "track"), file, A.bool(a, "loop") == true,
                    A.num(a, "start_bar")?.toDouble() ?: 0.0, A.num(a, "start_s")?.toDouble() ?: 0.0,
                    A.num(a, "length_bars")?.toDouble(), A.num(a, "loop_bars")?.toDouble(),
                    A.str(a, "name"))
            }
            // kind is the enum name in lower case, the same form summary uses.
            ok(JSONObject().put("clip", c.id).put("kind", c.kind.name.lowercase()))
        },
        McpTool(
            "music_edit_clip", "Edit clip",
            "Move (start: bars for loops, seconds for takes; track), resize (length: bars / seconds), trim_start (new start, content stays), gain 0..2, pitch semitones, mute, stretch (loop fits tempo), repeat (take loops), loop_bars, name.",
            S.obj("clip" to S.str("id"),
                "start" to S.num(""), "track" to S.str(""),
                "length" to S.num(""), "trim_start" to S.num(""),
                "gain" to S.num(""), "pitch" to S.int(""),
                "mute" to S.bool(""), "stretch" to S.bool(""),
                "repeat" to S.bool(""), "loop_bars" to S.num(""),
                "name" to S.str(""), "project" to S.str("id"), required = listOf("clip"))
        ) { s, a ->
            val cid = A.str(a, "clip")!!
            // Steps run in a fixed order: trim_start first, then the move, then the length, then
            // setClip with the remaining fields, so the JSON returned reflects all of them.
            val c = edit(projectOf(s, a), td("Klibi düzenle")) { p ->
                A.num(a, "trim_start")?.let { MusicOps.trimStart(p, cid, j(it)) }
                // Either key starts a move, so passing only "track" moves the clip to that track
                // and keeps its current start.
                if (a.has("start") || a.has("track")) {
                    // `start` is bars for loop clips, seconds for takes; without it
                    // the clip keeps its current start in its own unit.
                    val sv = A.num(a, "start")?.toDouble()
                        ?: MusicOps.clip(p, cid).second.let { cur ->
                            if (cur.barBased) cur.startBar else cur.startSec
                        }
                    // sv is in the clip's own unit, bars for barBased clips and seconds for takes;
                    // a loop clip given start=2 goes to bar 2, not to 2 seconds.
                    MusicOps.moveClip(p, cid, sv, A.str(a, "track"))
                }
                // The length is applied after the move, so it counts from the clip's new start.
                A.num(a, "length")?.let { MusicOps.setLength(p, cid, j(it)) }
                // setClip receives the raw arguments and reads the remaining fields from them
                // itself.
                MusicOps.setClip(p, cid, a)
                // The clip is looked up again after the changes, and the second element of the
                // returned pair is the clip, whose JSON is returned.
                MusicOps.clip(p, cid).second.toJson()
            }
            // The reply carries the edited clip's full JSON rather than just its id.
            ok(JSONObject().put("clip", c))
        },
        McpTool(
            "music_split_clip", "Split clip", "Split at at_s (seconds); loops continue seamlessly. Returns the new right-hand clip id.",
            S.obj("clip" to S.str("id"), "at_s" to S.num(""),
                "project" to S.str("id"), required = listOf("clip", "at_s"))
        ) { s, a ->
            val id = edit(projectOf(s, a), td("Böl")) { MusicOps.split(it, A.str(a, "clip")!!, j(A.num(a, "at_s")!!)) }
            // split's result is returned as the id of the new right-hand clip; at_s is required
            // and passes through j before split.
            ok(JSONObject().put("clip", id))
        },
        McpTool(
            "music_duplicate_clip", "Duplicate clip", "Copy placed right after the clip. Returns the new id.",
            S.obj("clip" to S.str("id"), "project" to S.str("id"), required = listOf("clip"))
        ) { s, a -> val id = edit(projectOf(s, a), td("Çoğalt")) { MusicOps.duplicate(it, A.str(a, "clip")!!) }; ok(JSONObject().put("clip", id)) },
        McpTool(
            "music_delete_clip", "Delete clip", "Removes a clip from its track.",
            S.obj("clip" to S.str("id"), "project" to S.str("id"), required = listOf("clip"))
        ) { s, a -> edit(projectOf(s, a), td("Klibi sil")) { MusicOps.deleteClip(it, A.str(a, "clip")!!) }; ok() },

        // Pads
        McpTool(
            "music_set_pad", "Set pad",
            "Pad 0–15: sample path, name, gain, pitch, mode (oneshot|loop|gate), trim_start/trim_end 0..1, choke group, colour; clear=true empties it.",
            S.obj("index" to S.int("0–15", 0),
                "path" to S.str("audio file"), "name" to S.str(""),
                "gain" to S.num(""), "pitch" to S.int(""),
                "mode" to S.str("", PadMode.entries.map { it.key }),
                "trim_start" to S.num(""), "trim_end" to S.num(""),
                "choke" to S.int("group"), "color" to S.color(""),
                "clear" to S.bool(""), "project" to S.str("id"), required = listOf("index"))
        ) { s, a ->
            val preImported = A.str(a, "path")?.let {
                // The sample is decoded and imported before edit, so a bad file fails before the
                // pad changes; the imported result is passed on to setPad.
                MusicStore.importAudio(McpPaths.check(it, false)) ?: throw OpsError("audio file could not be decoded")
            }
            // After setPad, the pad at the same index is read back and its JSON is returned under
            // "pad".
            edit(projectOf(s, a), td("Pad")) { p -> MusicOps.setPad(p, A.int(a, "index")!!, a, preImported); p.pads[A.int(a, "index")!!].toJson() }
                .let { ok(JSONObject().put("pad", it)) }
        },
        McpTool(
            "music_play_pad", "Play pad",
            "Audition a pad on this computer's speakers (as the phone's live pad does). Returns whether the sample played.",
            S.obj("index" to S.int("0–15", 0),
                "velocity" to S.num("0..1"), "project" to S.str("id"), required = listOf("index"))
        ) { s, a ->
            val p = read(projectOf(s, a))
            // The player is given this read copy when it holds another project or when the editor
            // is not showing this one.
            if (MusicPlayer.project?.id != p.id || MusicNav.editor?.project?.id != p.id) MusicPlayer.setProject(p)
            // The index is clamped into 0..15: 20 becomes 15 and -1 becomes 0.
            val i = A.int(a, "index")!!.coerceIn(0, 15)
            // This lookup only feeds the reply; padOn below is called whether or not a sample was
            // found.
            val play = p.pads[i].file?.let { MusicSamples.get(it) }
            // Velocity defaults to 1f when absent.
            MusicPlayer.padOn(i, A.num(a, "velocity") ?: 1f)
            // played is true only when the pad has a file that MusicSamples.get returned; seconds
            // then comes from that sample, otherwise 0.0.
            ok(JSONObject().put("played", play != null).put("seconds", play?.seconds ?: 0.0)
                .put("device", MusicPlayer.deviceOk))
        },

        // Effects / mixer bus
        McpTool(
            "music_set_fx", "Set mixer / fx",
            "Effects of a track, the master bus (target \"master\") or a send bus (\"bus_a\" reverb, \"bus_b\" echo; wet only): " +
                FX.joinToString { "${it.first} (${it.second})" } +
                ", comp_threshold (dBFS; switches the compressor to soft-knee with comp_ratio and comp_makeup dB, no auto make-up), " +
                "limiter. Master only: master_gain 0..2, input_gain (dB into the look-ahead limiter), " +
                "ceiling_db (limiter ceiling, default -1 dBTP; Pro), " +
                "target_lufs (sets input_gain so the mix hits it; Pro; null = off).",
            S.obj(*buildList {
                // The schema is built as a list and spread into S.obj: target, one number per FX
                // key, the compressor and limiter keys, the master-only keys, then project; only
                // target is required.
                add("target" to S.str("master, bus_a, bus_b or track id / 1-based number"))
                FX.forEach { (k, _) -> add(k to S.num("")) }
                add("comp_threshold" to S.num(""))
                add("comp_ratio" to S.num(""))
                add("comp_makeup" to S.num(""))
                add("limiter" to S.bool(""))
                add("master_gain" to S.num(""))
                add("input_gain" to S.num("dB"))
                add("ceiling_db" to S.num(""))
                add("target_lufs" to S.num(""))
                add("project" to S.str("id"))
            }.toTypedArray(), required = listOf("target"))
        ) { s, a ->
            val fx = edit(projectOf(s, a), td("Efektler")) { p ->
                val t = A.str(a, "target")!!
                // "master", "bus_a" and "bus_b" pick the shared fx objects; any other string
                // resolves through MusicOps.track as a track id or 1-based number.
                val fxp = when (t) {
                    "master" -> p.master; "bus_a" -> p.busA; "bus_b" -> p.busB
                    else -> MusicOps.track(p, t).fx
                }
                // The shared fx keys apply to whichever object was picked; the master-only keys
                // below are read only when the target is "master".
                MusicOps.setFx(fxp, a)
                if (t == "master") {
                    // Master gain is clamped to 0..2: 3 becomes 2.
                    A.num(a, "master_gain")?.let { p.masterGain = it.coerceIn(0f, 2f) }
                    // input_gain is in dB and clamped to -24..24 before it is stored as
                    // loudGainDb.
                    A.num(a, "input_gain")?.let { p.loudGainDb = it.toDouble().coerceIn(-24.0, 24.0) }
                    A.num(a, "ceiling_db")?.let {
                        // MusicPro.require for mastering is called before the ceiling changes; the
                        // ceiling is clamped to -12..0 dB.
                        MusicPro.require(MusicFeature.MASTERING); p.ceilingDb = it.toDouble().coerceIn(-12.0, 0.0)
                    }
                    // has and isNull tell apart an absent key, which changes nothing, from an
                    // explicit null, which clears the loudness target.
                    if (a.has("target_lufs")) {
                        if (a.isNull("target_lufs")) p.lufsTarget = null
                        else {
                            val tgt = A.num(a, "target_lufs")!!.toDouble()
                            // Kotlin's require throws IllegalArgumentException outside -30..-5:
                            // -14 passes and -3 fails.
                            require(tgt in -30.0..-5.0) { "target_lufs -30..-5" }
                            MusicLoudness.normalize(p, tgt)
                        }
                    }
                }
                // input_gain, ceiling_db and target_lufs come from the project, so they appear
                // even when the target is a track or a bus.
                fxp.toJson().put("input_gain", p.loudGainDb).put("ceiling_db", p.ceilingDb)
                    .put("target_lufs", p.lufsTarget ?: JSONObject.NULL)
            }
            // The fx JSON built inside edit is wrapped under "fx" next to ok.
            ok(JSONObject().put("fx", fx))
        },

        // Export
        McpTool(
            "music_export", "Export music",
            "Render the mixdown (all tracks, fx tails) to wav (48 kHz, bits 16 or 24), m4a (AAC) or mp3 (Windows / ffmpeg / lame). Overwrites. Returns integrated LUFS and true peak of the exported mix. Free plan: mp3 (m4a where no mp3 encoder) up to 3 minutes and 8 tracks; wav needs Pro.",
            S.obj(
                "path" to S.str("absolute output path"),
                "format" to S.str("", MusicMix.Format.entries.map { it.ext }),
                "bits" to S.int("wav: 16 or 24 (default 16)"),
                "project" to S.str("id"), required = listOf("path"))
        ) { s, a -> val p = read(projectOf(s, a))
            // The output path is checked with the second argument true, unlike the input paths
            // elsewhere, which pass false.
            val out = McpPaths.check(A.str(a, "path")!!, true)
            // The format comes from the argument, else from the path's extension, else WAV:
            // "song.mp3" with no format gives mp3, and "song.xyz" gives WAV.
            val format = MusicMix.Format.entries.firstOrNull { it.ext == (A.str(a, "format") ?: out.extension.lowercase()) }
                ?: MusicMix.Format.WAV
            // The comparison ignores case; a mismatched extension is replaced, so "/out/mix.txt"
            // with format wav writes "/out/mix.wav".
            val target = if (out.extension.equals(format.ext, true)) out
                         else File(out.parentFile, out.nameWithoutExtension + "." + format.ext)
            // report is filled by the callback that receives the rendered mix, and it stays null
            // if export never calls it.
            var report: MusicLoudness.Result? = null
            // Only 24 selects 24-bit; any other value or no value gives 16.
            val bits = if (A.int(a, "bits") == 24) 24 else 16
            // Any exception from export is rethrown as OpsError carrying its message, or "export
            // failed" when there is none.
            runCatching {
                // Progress is forwarded to McpServer.progress for this session while the render
                // runs.
                MusicMix.export(p, target, format, { McpServer.progress(s, it) }, bits) { m ->
                    report = MusicLoudness.measure(m.l, m.r)
                }
            }.getOrElse { throw OpsError(it.message ?: "export failed") }
            // Copying the var into a val lets the lambdas below use it without smart-cast trouble.
            val r = report
            // seconds is the project length plus 1.5, computed rather than measured from the file.
            // Loudness values are rounded to one decimal: -14.237 becomes -14.2.
            val o = JSONObject().put("path", target.absolutePath).put("bytes", target.length())
                .put("seconds", p.lengthSec() + 1.5).put("format", format.ext)
                .put("bits", if (format == MusicMix.Format.WAV) bits else JSONObject.NULL)
                .put("integrated_lufs", r?.let { Math.round(it.integrated * 10) / 10.0 } ?: JSONObject.NULL)
                .put("true_peak_dbfs", r?.let { Math.round(it.truePeakDb * 10) / 10.0 } ?: JSONObject.NULL)
                .put("lra_lu", r?.let { Math.round(it.lra * 10) / 10.0 } ?: JSONObject.NULL)
            // bits is present only for WAV, and the loudness fields are null when no report was
            // produced.
            ok(o)
        },
        McpTool(
            "music_add_to", "Use as film / animation music",
            "Mixdown becomes the music of a film (kind film) or animation project (kind project), same as the film/animation music tools.",
            S.obj("kind" to S.str("", listOf("film", "project")),
                "id" to S.str("film or project id"),
                "volume" to S.num("0..1"), "project" to S.str("music project id"), required = listOf("kind", "id"))
        ) { s, a ->
            val f = MusicActions.addTo(read(projectOf(s, a)), A.str(a, "kind")!!, A.str(a, "id")!!, A.num(a, "volume"))
            // The reply gives the absolute path of the file that MusicActions.addTo returned for
            // the target.
            ok(JSONObject().put("music", f.absolutePath))
        },

        // Phone bridge
        McpTool(
            "music_phone_sessions", "List phone sessions",
            "Sessions sent from the Jointo phone app: received over Wi-Fi (already imported, project id) and in the cloud (Jointo account; import with music_import_session).",
            S.obj("source" to S.str("", listOf("all", "lan", "cloud"))), readOnly = true
        ) { _, a ->
            val src = A.str(a, "source") ?: "all"; val o = JSONObject()
            // Any source other than "cloud" includes the LAN list, so an unknown value lists both.
            // LAN sessions are stored projects whose sourceSession is set.
            if (src != "cloud") o.put("lan", JSONArray(MusicStore.list().filter { it.sourceSession != null }.map {
                // Each entry links the phone session id to the local project made from it.
                JSONObject().put("session", it.sourceSession).put("project", it.id).put("name", it.name)
                    .put("device", it.device ?: JSONObject.NULL)
            }))
            // Any source other than "lan" asks the cloud.
            if (src != "lan") {
                // refresh returns a Result, so a failure does not abort the tool; the cloud list
                // falls back to empty below.
                val r = MusicCloud.refresh(false)
                // cloud_available comes from MusicCloud.available, read after the refresh call.
                o.put("cloud_available", MusicCloud.available)
                // "imported" links a cloud session to a local project through
                // MusicStore.bySession, or null when it has not been imported.
                o.put("cloud", JSONArray(r.getOrDefault(emptyList()).map {
                    JSONObject().put("id", it.id).put("name", it.name).put("device", it.device ?: JSONObject.NULL)
                        .put("bpm", it.bpm).put("files", it.fileCount).put("bytes", it.sizeBytes)
                        .put("updated", it.updatedAt).put("imported", MusicStore.bySession(it.id)?.id ?: JSONObject.NULL)
                }))
                // The failure message is reported next to the empty list instead of being thrown.
                r.exceptionOrNull()?.let { o.put("cloud_error", it.message) }
            }
            // Keys appear only for the sources that were queried.
            McpResult.json(o)
        },
        McpTool(
            "music_import_session", "Import phone session",
            "Download a cloud session (id from music_phone_sessions) into a music project (re-import updates the same project) and select it.",
            S.obj("id" to S.str("cloud session id"), required = listOf("id"))
        ) { s, a -> val p = runCatching { MusicCloud.import(A.str(a, "id")!!) }.getOrElse { throw OpsError(it.message ?: "import failed") }
            // The imported project becomes this session's selection; import failures were rethrown
            // above as OpsError.
            current[s.id] = p.id; McpResult.json(summary(p))
        },
        McpTool(
            "music_bridge", "Phone bridge",
            "Wi-Fi bridge to the phone app: status | start | stop | pair (new pairing token; returns the jointo://audio-pair URL shown as QR) | remove_pairings.",
            S.obj("action" to S.str("", listOf("status", "start", "stop", "pair", "remove_pairings")),
                required = listOf("action"))
        ) { _, a -> when (A.str(a, "action")) {
                "start" -> if (!MusicBridge.start()) throw OpsError(MusicBridge.lastError ?: "could not start")
                "stop" -> MusicBridge.stop()
                "pair" -> { if (!MusicBridge.running) MusicBridge.start(); MusicBridge.newToken() }
                "remove_pairings" -> MusicBridge.removeAll()
                "status" -> {}
                else -> throw OpsError("action: status, start, stop, pair, remove_pairings")
            }
            // "pair" starts the bridge when it is not running, and pair_url is filled only for
            // that action. latency_ms is null until Latency has at least one measurement.
            McpResult.json(JSONObject().put("running", MusicBridge.running).put("port", MusicBridge.port)
                .put("hosts", JSONArray(MusicBridge.hosts)).put("pairings", MusicBridge.pairings.size)
                .put("live_device", MusicBridge.liveDevice ?: JSONObject.NULL)
                .put("rtt_ms", MusicBridge.rttMs)
                .put("pair_url", if (A.str(a, "action") == "pair") MusicBridge.pairUrl() ?: JSONObject.NULL else JSONObject.NULL)
                .put("latency_ms", if (MusicPlayer.Latency.count > 0) MusicPlayer.Latency.avg else JSONObject.NULL))
        },
        // --- Undo ---
        McpTool(
            "music_undo", "Undo music edit", "Undo (or redo=true) the last edit of the music project open in the editor.",
            S.obj("redo" to S.bool(""))
        ) { _, a ->
            val msg = OpsHub.onUi {
                // Undo works only on the editor's open project and ignores the session's selection
                // and any "project" argument.
                val ed = MusicNav.editor ?: throw OpsError("no music project open in the editor")
                // Only an explicit redo=true redoes; the editor is saved after either step and its
                // message is returned from the UI hop.
                if (A.bool(a, "redo") == true) ed.redo() else ed.undo(); ed.save(); ed.message
            }
            // A null editor message becomes JSON null in the reply.
            ok(JSONObject().put("message", msg ?: JSONObject.NULL))
        }
    ) + MusicMcpPro.tools() + MusicMcpModes.tools()

}

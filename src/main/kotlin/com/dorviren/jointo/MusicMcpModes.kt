/*
 * Exposes the tool handlers for the quick song generator, the General MIDI sound bank, live
 * recording and the four-deck DJ. Each handler reads its JSON arguments through A, clamps or
 * validates them, acts on a shared singleton (MusicQuick, Sf2Library, MusicRec.engine, Dj.engine
 * or Dj.library) and answers with a JSON result. User-facing failures are thrown as OpsError. DJ
 * commands that need engine confirmation go through djDo, which blocks until the engine calls
 * back. deckIdx turns a 1-based deck argument into a gated index, and deckJson builds the deck
 * snapshot returned by both the deck and status tools. Recording calls share one engine whose
 * configuration, metronome and arm state persist between calls.
 */
package com.dorviren.jointo

import com.dorviren.jointo.instruments.Sf2Library
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP tools for the quick song generator, musician recording and the
 * four-deck DJ.
 *
 * DJ actions run through the engine's callback API. Auto mix, set recording
 * and decks 3–4 are gated through [DjGate]; clean errors explain it.
 */
object MusicMcpModes {
    /** Tools of this set that are treated as destructive. */
    val DESTRUCTIVE = setOf("music_recording", "music_dj_deck", "music_dj_mixer")

    /**
     * Puts "ok": true into the given object and wraps it as a JSON result. org.json's put returns
     * the same object, so the caller's object is changed in place; with no argument the result is
     * just {"ok": true}.
     */
    private fun ok(o: JSONObject = JSONObject()) = McpResult.json(o.put("ok", true))

    /** Posts an engine action, waits up to 5 s for its callback and reports failure as an [OpsError]. */
    private fun djDo(label: String, post: ((Boolean) -> Unit) -> Unit) {
        // Runs before every posted action, so each DJ command sent through djDo first brings up
        // audio for Dj.engine.
        DjAudio.start(Dj.engine)
        // The latch counts down once, from inside the engine callback. Because countDown
        // happens-before a successful await, the write to r is visible after the wait.
        val l = CountDownLatch(1)
        var r = false
        post { ok -> r = ok; l.countDown() }
        // On timeout the error is thrown at once. A late callback only writes the discarded local
        // r and counts down a latch nobody waits on.
        if (!l.await(5, TimeUnit.SECONDS)) throw OpsError("$label: audio engine did not respond")
        // The engine reports only success or failure, so the message lists the likely causes
        // rather than the specific one.
        if (!r) throw OpsError("$label failed (deck empty, not playing, or a Pro feature)")
    }

    /**
     * The argument is 1-based. For example deck 3 becomes index 2, passes the range check, then
     * the gate. Deck 0 becomes -1, and a missing or non-integer deck becomes null; both raise the
     * same "deck 1–4" error.
     */
    private fun deckIdx(a: JSONObject): Int {
        val d = A.int(a, "deck")?.minus(1) ?: throw OpsError("deck 1–4")
        if (d !in 0..3) throw OpsError("deck 1–4")
        if (!DjGate.deckAllowed(d)) throw OpsError("decks 3–4 need Jointo Pro")
        return d
    }

    /**
     * Every track-dependent field is JSON null when the deck is empty. bpm is rounded to two
     * decimals, so 127.996 gives round(12799.6) = 12800, which is 128.0. position_s divides the
     * frame position by 44100 and is 0.0 with no track.
     */
    private fun deckJson(i: Int): JSONObject {
        val k = Dj.engine.decks[i]
        val t = k.track
        val o = JSONObject()
            .put("deck", i + 1).put("loaded", t != null)
            .put("title", t?.title ?: JSONObject.NULL)
            .put("artist", t?.artist ?: JSONObject.NULL)
            .put("track_bpm", t?.info?.bpm ?: JSONObject.NULL)
            .put("bpm", t?.let { Math.round(k.bpm * 100) / 100.0 } ?: JSONObject.NULL)
            .put("key", t?.info?.let { DjAnalysis.keyName(it.key) } ?: JSONObject.NULL)
            .put("camelot", t?.info?.let { DjAnalysis.camelot(it.key) } ?: JSONObject.NULL)
            .put("playing", k.playing)
            .put("position_s", if (t != null) k.pos / 44100 else 0.0)
            .put("beat", Math.round(k.beat * 100) / 100.0)
            .put("synced", k.synced)
            .put("pitch", k.pitch)
            .put("keylock", k.keylock)
            .put("loop_beats", if (k.loopOn) k.loopBeats else JSONObject.NULL)
            .put("eq", JSONObject().put("low", j(k.eqLow)).put("mid", j(k.eqMid)).put("high", j(k.eqHigh)))
            .put("filter", j(k.filter)).put("fader", j(k.fader)).put("gain_db", j(k.gainDb))
        val fx = JSONObject()
        // Writes one entry per DjFx value, keyed by its lowercase name. fxOn and fxAmount are
        // indexed by the effect's ordinal, so both arrays must be at least as long as
        // DjFx.entries.
        DjFx.entries.forEach { f -> fx.put(f.name.lowercase(), JSONObject().put("on", k.fxOn[f.ordinal]).put("amount", j(k.fxAmount[f.ordinal]))) }
        o.put("fx", fx)
        // A NaN slot is reported as null. Any other cue is a frame position, divided by 44100 like
        // position_s.
        o.put("hot_cues", JSONArray(k.hotCues.map { if (it.isNaN()) JSONObject.NULL else it / 44100 }))
        return o
    }

    /**
     * Each McpTool takes a name, title, description, argument schema and a handler receiving the
     * session s and the argument object a. The list is rebuilt on every call.
     */
    fun tools(): List<McpTool> = listOf(

        // ── Quick song generator ─────────────────────────────────────
        McpTool(
            "music_quick_song",
            "Quick song from a mood",
            "Beginner mode: builds a complete song from mood (${MusicQuick.MOODS.joinToString { it.key }}), style (${MusicQuick.STYLES.joinToString { it.key }}), length in seconds and optional bpm — sections (intro/build/drop/break/outro), drums, bass, chords, melody, sidechain, sends, automation, −14 LUFS. Same seed = same song. The new project is selected (and opened in the composer when the window is open); every note stays editable.",
            S.obj(
                *arrayOf(
                    "mood" to S.str("", MusicQuick.MOODS.map { it.key }),
                    "style" to S.str("", MusicQuick.STYLES.map { it.key }),
                    "seconds" to S.int("10–600 (default 60)"),
                    "bpm" to S.num("60–180"),
                    "seed" to S.int(""),
                    "name" to S.str("user's language"),
                ),
                required = listOf("mood", "style"),
            ),
        ) { s, a ->
            val secs = (A.int(a, "seconds") ?: 60).coerceIn(10, 600)
            // Length defaults to 60 s and is clamped, so 5 becomes 10 and 900 becomes 600. mood
            // and style are required by the schema and read with !!. Without a seed,
            // System.nanoTime is used, so unseeded calls give different songs. Build progress is
            // streamed to the calling session.
            val p = MusicQuick.build(
                A.str(a, "name") ?: "",
                A.str(a, "mood")!!,
                A.str(a, "style")!!,
                secs,
                A.num(a, "bpm")?.toDouble(),
                A.int(a, "seed")?.toLong() ?: System.nanoTime(),
            ) { frac -> McpServer.progress(s, frac) }
            // Makes the new project the session's current selection before the optional editor
            // step, so the selection holds even when no window is available.
            MusicMcp.select(s, p.id)
            // Open in the composer when the window is up.
            val opened = runCatching {
                // The UI work runs through OpsHub.onUi, and its Boolean result becomes opened.
                // runCatching turns any exception there into false, so a failure to open the
                // editor never fails the tool.
                OpsHub.onUi {
                    // Opens the editor only when the JVM has a display and the main window exists;
                    // otherwise the result is false.
                    if (!java.awt.GraphicsEnvironment.isHeadless() && AppWindow.window != null) {
                        MusicNav.open(p)
                        // Switches to composer mode only if MusicNav.open left an editor to apply
                        // it to.
                        MusicNav.editor?.let { MusicModes.applyMode(it, MusicMode.COMPOSER) }
                        true
                    } else false
                }
            }.getOrDefault(false)
            // The project summary gains opened_in_editor and ok, so callers learn whether the
            // composer now shows the song.
            McpResult.json(MusicMcp.summary(p).put("opened_in_editor", opened).put("ok", true))
        },

        // ── SoundFont ────────────────────────────────────────────────
        McpTool(
            "music_soundfont",
            "General MIDI sound bank",
            "Status or download (32 MB, once) of the built-in General MIDI SoundFont (GeneralUser GS) used by sf2 instruments; until it is installed sf2 tracks play a similar synth.",
            S.obj("action" to S.str("", listOf("status", "download"))),
        ) { s, a ->
            val lib = Sf2Library
            // Any action other than "download", including a missing one, only reports status.
            if (A.str(a, "action") == "download") {
                // Any download exception is rethrown as OpsError with its message. The throw
                // leaves the handler, so instruments are reset only after a successful download.
                runCatching { lib.download(progress = { p -> McpServer.progress(s, p) }) }
                    .onFailure { e -> throw OpsError("download failed: ${e.message}") }
                MusicPlayer.resetInstruments()
            }
            // Only installed is read from the library. The file name, version, size and licence
            // fields are fixed values written by this handler.
            ok(
                JSONObject()
                    .put("installed", lib.installed)
                    .put("file", "GeneralUser-GS.sf2")
                    .put("version", "2.0.3")
                    .put("bytes", 32319396L)
                    .put("license", "GeneralUser GS License v2.0 (Jane Example) — https://soundfonts.example/generaluser.php"),
            )
        },

        // ── Recording ────────────────────────────────────────────────
        McpTool(
            "music_recording",
            "Musician recording",
            "Audio-interface recording into the music project: devices (audio inputs + MIDI keyboards) | setup (device, channels 0-based list, bpm, count_in bars, click, punch_in_bar/punch_out_bar 1-based, punch, latency_ms, midi device name) | start (track to record onto, from the editor playhead or at_s) | stop (finishes the take and places it on the track; MIDI notes become a note clip) | status (state, input levels, tuner) | takes | choose (take id = best take) | place (take onto track at at_s) | import (audio file as a take, e.g. a take recorded elsewhere) | measure_latency.",
            S.obj(
                *arrayOf(
                    "action" to S.str(
                        "", listOf("devices", "setup", "start", "stop", "status", "takes", "choose", "place", "import", "measure_latency"),
                    ),
                    "device" to S.str("audio input id"),
                    "channels" to S.arr(S.int(""), "input channels, 0-based"),
                    "bpm" to S.num(""),
                    "count_in" to S.int("bars"),
                    "click" to S.bool("metronome while recording"),
                    "punch" to S.bool(""),
                    "punch_in_bar" to S.int(""),
                    "punch_out_bar" to S.int(""),
                    "latency_ms" to S.num("manual latency compensation"),
                    "midi" to S.str("MIDI input name"),
                    "track" to S.str("target track id / number"),
                    "at_s" to S.num(""),
                    "take" to S.str("take id"),
                    "path" to S.str("audio file (import)"),
                    "name" to S.str(""),
                    "project" to S.str("id"),
                ),
                required = listOf("action"),
            ),
        ) { s, a ->
            val e = MusicRec.engine
            // A take is marked best when its id equals the lane's bestId. seconds comes from the
            // take's duration.
            fun takeJson(t: Take) = t.toJson().put("best", e.lane.bestId == t.id).put("seconds", t.durationSec)
            // A missing or unknown action falls to the else branch, which lists the valid actions.
            when (A.str(a, "action")) {
                "devices" -> McpResult.json(
                    JSONObject()
                        .put("inputs", JSONArray(AudioInputs.devices().map {
                            // rates lists every sample rate the input reports. channels is its
                            // maximum channel count.
                            JSONObject().put("id", it.id).put("name", it.name).put("channels", it.maxChannels).put("rates", JSONArray(it.sampleRates))
                        }))
                        .put("midi", JSONArray(MidiInput.devices().map { JSONObject().put("id", it.id).put("name", it.name) })),
                )
                "setup" -> {
                    val c = e.config
                    // channels are read with getInt, so a non-integer entry throws JSONException
                    // rather than OpsError.
                    val channels = a.optJSONArray("channels")?.let { arr -> (0 until arr.length()).map { arr.getInt(it) } }
                    // Device and channel changes apply only while the engine is IDLE or MONITOR.
                    // In any other state this part is skipped silently, and the remaining settings
                    // below still apply.
                    if (e.state == RecordEngine.State.IDLE || e.state == RecordEngine.State.MONITOR) {
                        // The channel count grows to cover the highest selected channel. With
                        // channels [0, 3] and 2 configured it becomes 4. With no channels given it
                        // becomes max(configured, 1), and the previous selection stays.
                        e.configure(
                            c.copy(
                                deviceId = A.str(a, "device") ?: c.deviceId,
                                deviceChannels = maxOf(c.deviceChannels, (channels?.maxOrNull() ?: 0) + 1),
                                selected = channels ?: c.selected,
                            ),
                        )
                    }
                    // bpm is applied before the punch range below, so a bpm sent in the same call
                    // shapes that range. Values are clamped, so 20 becomes 30.
                    A.num(a, "bpm")?.let { e.metronome.bpm = it.toDouble().coerceIn(30.0, 300.0) }
                    // Count-in is clamped to 0–4 bars.
                    A.int(a, "count_in")?.let { e.countInBars = it.coerceIn(0, 4) }
                    A.bool(a, "click")?.let { e.clickWhileRecording = it }
                    // Manual latency is clamped to ±500 ms and is added to the auto-measured
                    // latency in reports.
                    A.num(a, "latency_ms")?.let { e.manualLatencyMs = it.toDouble().coerceIn(-500.0, 500.0) }
                    A.bool(a, "punch")?.let { e.punchEnabled = it }
                    // A punch range is set only when both bars are given; a single bar is ignored.
                    // For example, in 5 and out 9 is accepted, while out 5 with in 5 fails
                    // require, which throws IllegalArgumentException rather than OpsError.
                    val pin = A.int(a, "punch_in_bar"); val pout = A.int(a, "punch_out_bar")
                    if (pin != null && pout != null) {
                        require(pout > pin) { "punch_out_bar must be after punch_in_bar" }
                        e.punch = PunchRange.bars(pin, pout, e.metronome, e.config.sampleRate)
                    }
                    // The first device whose name contains the argument (case-insensitive) or
                    // whose id matches exactly is used.
                    A.str(a, "midi")?.let { name ->
                        val dev = MidiInput.devices().firstOrNull { it.name.contains(name, true) || it.id == name }
                            ?: throw OpsError("MIDI input '$name' not found")
                        // The lambda is evaluated each time it is called rather than once here. It
                        // yields the recording target track, otherwise the editor's selected
                        // track.
                        MusicRec.connectMidi(dev) { MusicRec.targetTrack ?: MusicNav.editor?.selTrack }
                    }
                    // latency_ms reports the sum of measured and manual latency.
                    ok(
                        JSONObject()
                            .put("bpm", e.metronome.bpm)
                            .put("count_in", e.countInBars)
                            .put("click", e.clickWhileRecording)
                            .put("punch", e.punchEnabled)
                            .put("latency_ms", e.autoLatencyMs + e.manualLatencyMs)
                            .put("channels", JSONArray(e.config.selected)),
                    )
                }
                "start" -> {
                    // The track argument is resolved against this project, so an unknown track
                    // fails before anything is armed.
                    val pid = MusicMcp.projectOf(s, a)
                    val p = MusicMcp.read(pid)
                    MusicRec.targetTrack = A.str(a, "track")?.let { MusicOps.track(p, it).id }
                    // The start position is at_s if given. Otherwise it is the editor playhead,
                    // but only when the editor shows this same project. Otherwise it is 0.
                    MusicRec.startSec = A.num(a, "at_s")?.toDouble()
                        ?: MusicNav.editor?.takeIf { it.project.id == pid }?.playhead?.toDouble()
                        ?: 0.0
                    // MIDI is armed before record() is called.
                    e.midi.armed = true
                    // The exception message is preferred. When it has none, the engine's lastError
                    // is used.
                    runCatching { e.record() }.onFailure { x ->
                        throw OpsError("could not start recording: ${x.message ?: e.lastError}")
                    }
                    ok(JSONObject().put("state", e.state.name.lowercase()).put("start_s", MusicRec.startSec).put("count_in_bars", e.countInBars))
                }
                "stop" -> {
                    // stopRecording may return no take, which is why the reply uses take?.let. The
                    // MIDI notes are read before MIDI is disarmed, and both are placed in one
                    // project edit that returns the new clip ids.
                    val take = e.stopRecording()
                    val midi = e.midiNotes()
                    e.midi.armed = false
                    val ids = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Kayıt")) { p ->
                        MusicRec.place(p, take, midi)
                    }
                    ok(JSONObject().put("take", take?.let { takeJson(it) } ?: JSONObject.NULL).put("clips", JSONArray(ids)).put("midi_notes", midi.size))
                }
                "place" -> {
                    // An unknown take id also falls back to the best take. The error is raised
                    // only when neither exists.
                    val take = A.str(a, "take")?.let { e.lane.take(it) } ?: e.lane.best()
                        ?: throw OpsError("no take (record or import one first)")
                    val ids = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Kayıt")) { p ->
                        val at = (A.num(a, "at_s")?.toDouble() ?: 0.0) - take.startFrame.toDouble() / take.sampleRate
                        // Placing a stored take passes no MIDI notes. With no track argument,
                        // track resolution is left to MusicRec.place.
                        MusicRec.place(p, take, emptyList(), A.str(a, "track")?.let { MusicOps.track(p, it).id }, at)
                    }
                    ok(JSONObject().put("clips", JSONArray(ids)))
                }
                "status" -> {
                    // position_s divides the engine's frame position by the configured sample
                    // rate. levels has one peak value per meter channel.
                    val m = e.meter
                    McpResult.json(
                        JSONObject()
                            .put("state", e.state.name.lowercase())
                            .put("position_s", e.position.toDouble() / e.config.sampleRate)
                            .put("levels", JSONArray(m.peak.map { it.toDouble() }))
                            .put("clipped", JSONArray(m.clip.toList()))
                            .put("tuner", e.tuner.latest?.let { t -> JSONObject().put("note", t.label).put("hz", t.hz).put("cents", t.cents).put("in_tune", t.inTune) } ?: JSONObject.NULL)
                            .put("latency_ms", e.autoLatencyMs + e.manualLatencyMs)
                            .put("error", e.lastError ?: JSONObject.NULL),
                    )
                }
                "takes" -> McpResult.json(JSONObject().put("takes", JSONArray(e.lane.takes.map(::takeJson))).put("best", e.lane.bestId ?: JSONObject.NULL))
                "choose" -> {
                    // Choosing requires a take id. The reply reads bestId back from the lane after
                    // the choice.
                    e.lane.chooseBest(A.str(a, "take") ?: throw OpsError("take id"))
                    ok(JSONObject().put("best", e.lane.bestId))
                }
                "import" -> {
                    val f = McpPaths.check(A.str(a, "path") ?: throw OpsError("path"), false)
                    val t = MusicRec.importTake(f, A.str(a, "name"), A.num(a, "at_s")?.toDouble() ?: 0.0)
                    ok(JSONObject().put("take", takeJson(t)))
                }
                "measure_latency" -> {
                    // A null estimate means no measurement was possible. The message suggests a
                    // loopback connection or a manual latency_ms.
                    val est = e.measureLatency() ?: throw OpsError("latency could not be measured (connect output to input, or set latency_ms)")
                    ok(JSONObject().put("latency_ms", est.ms).put("confidence", est.confidence))
                }
                else -> throw OpsError("action: devices, setup, start, stop, status, takes, choose, place, import, measure_latency")
            }
        },

        // ── DJ ───────────────────────────────────────────────────────
        McpTool(
            "music_dj_library",
            "DJ library",
            "Local music folder for the DJ decks: scan (folder; analyses BPM and key), search (query; sort title|artist|bpm|key), compatible (tracks that mix well with path: tempo ±6 % and Camelot-adjacent key).",
            S.obj(
                *arrayOf(
                    "action" to S.str("", listOf("scan", "search", "compatible")),
                    "folder" to S.str(""),
                    "query" to S.str(""),
                    "path" to S.str(""),
                    "limit" to S.int(""),
                ),
            ),
        ) { _, a ->
            val lib = Dj.library
            // The result limit defaults to 50 and is clamped, so 0 becomes 1 and 1000 becomes 500.
            val limit = (A.int(a, "limit") ?: 50).coerceIn(1, 500)
            // A missing action searches.
            when (A.str(a, "action") ?: "search") {
                "scan" -> {
                    // An explicit folder must pass the path check and be a directory. Without one,
                    // the library's own folder is rescanned.
                    val dir = A.str(a, "folder")?.let { f ->
                        McpPaths.check(f, true).takeIf { it.isDirectory } ?: throw OpsError("folder not found: $f")
                    } ?: lib.folder
                    // The reply reports the count returned by scan. Analysis of tracks still
                    // lacking BPM and key runs right after, within the same call.
                    val n = lib.scan(dir)
                    lib.analyzeMissing()
                    ok(JSONObject().put("tracks", n).put("folder", dir.absolutePath))
                }
                "compatible" -> {
                    val path = A.str(a, "path")
                    // Matching is by exact path string, so the path must equal the stored one. A
                    // missing path matches nothing and gives the same error.
                    val e = lib.entries.firstOrNull { it.path == path } ?: throw OpsError("track not in library (scan first)")
                    McpResult.json(JSONObject().put("tracks", JSONArray(lib.compatible(e).take(limit).map { it.toJson() })))
                }
                // Any other action searches.
                else -> {
                    // An empty query is passed as "", and total always counts the whole library,
                    // not the matches.
                    val q = A.str(a, "query").orEmpty()
                    McpResult.json(
                        JSONObject().put("tracks", JSONArray(lib.search(q).take(limit).map { it.toJson() })).put("total", lib.entries.size),
                    )
                }
            }
        },
        McpTool(
            "music_dj_deck",
            "DJ deck",
            "Control deck 1–4 (3–4 need Pro): load (path; BPM, key and beat grid are analysed), play, pause, cue, seek_beat, sync (tempo + phase to the leader) / unsync, loop (beats) / loop_off, hot_cue (1–8: set or jump), beat_jump; and settings in the same call: pitch (-0.5..0.5), keylock, gain_db, eq_low/eq_mid/eq_high (0..1, 0.5 = flat, 0 = kill), filter (-1 low-pass .. 1 high-pass), fader 0..1, fx (echo|reverb|flanger|roll) with fx_on and fx_amount.",
            S.obj(
                *arrayOf(
                    "deck" to S.int("1–4"),
                    "action" to S.str("", listOf("load", "play", "pause", "cue", "seek_beat", "sync", "unsync", "loop", "loop_off", "hot_cue", "beat_jump", "set")),
                    "path" to S.str("audio file (load)"),
                    "beat" to S.num(""),
                    "beats" to S.num(""),
                    "index" to S.int("hot cue 1–8"),
                    "pitch" to S.num(""),
                    "keylock" to S.bool(""),
                    "gain_db" to S.num(""),
                    "eq_low" to S.num(""),
                    "eq_mid" to S.num(""),
                    "eq_high" to S.num(""),
                    "filter" to S.num(""),
                    "fader" to S.num(""),
                    "fx" to S.str("", DjFx.entries.map { it.name.lowercase() }),
                    "fx_on" to S.bool(""),
                    "fx_amount" to S.num(""),
                ),
                required = listOf("deck"),
            ),
        ) { _, a ->
            val d = deckIdx(a)
            // The action defaults to "set", so a call with only settings changes the deck without
            // any transport command.
            val e = Dj.engine
            val k = e.decks[d]
            when (A.str(a, "action") ?: "set") {
                "load" -> {
                    // The path is checked and made absolute before use, and the same absolute path
                    // keys the library's cached analysis.
                    val path = McpPaths.check(A.str(a, "path") ?: throw OpsError("path"), false).absolutePath
                    // A cached analysis is passed in when the library has one. A null track means
                    // the file could not be decoded.
                    val track = DjTrack.load(path, Dj.library.cached(path)) ?: throw OpsError("could not decode the track")
                    // The track is remembered in the library before the engine is asked to load
                    // it.
                    Dj.library.remember(track)
                    djDo("load") { e.load(d, track, it) }
                }
                "play" -> djDo("play") { e.play(d, true, it) }
                "pause" -> djDo("pause") { e.play(d, false, it) }
                "cue" -> djDo("cue") { e.cue(d, it) }
                "seek_beat" -> {
                    // Seeking needs a loaded track, because the beat is converted to a frame
                    // through that track's beat grid. Beat defaults to 0.
                    val t = k.track ?: throw OpsError("deck empty")
                    val beat = A.num(a, "beat")?.toDouble() ?: 0.0
                    djDo("seek") { e.seek(d, t.frameOfBeat(beat), it) }
                }
                "sync" -> djDo("sync") { e.sync(d, true, it) }
                "unsync" -> djDo("sync") { e.sync(d, false, it) }
                "loop" -> djDo("loop") { e.loop(d, A.num(a, "beats")?.toDouble() ?: 4.0, it) }
                "loop_off" -> djDo("loop") { e.loopOff(d, it) }
                "hot_cue" -> djDo("hot cue") { e.hotCue(d, (A.int(a, "index") ?: 1).minus(1).coerceIn(0, 7), it) }
                "beat_jump" -> djDo("beat jump") { e.beatJump(d, A.num(a, "beats")?.toDouble() ?: 4.0, it) }
                "set" -> {}
                else -> throw OpsError("unknown action")
            }
            // Settings run after the action, so pitch sent with load applies to the new track.
            // Only pitch waits for an engine callback; the rest are direct writes on the deck. An
            // error here comes after the action has already taken effect.
            A.num(a, "pitch")?.let { p -> djDo("pitch") { e.setPitch(d, p.toDouble(), it) } }
            A.bool(a, "keylock")?.let { k.keylock = it }
            // Gain is clamped to −24..12 dB, so 20 becomes 12.
            A.num(a, "gain_db")?.let { k.gainDb = it.coerceIn(-24f, 12f) }
            A.num(a, "eq_low")?.let { k.eqLow = it.coerceIn(0f, 1f) }
            A.num(a, "eq_mid")?.let { k.eqMid = it.coerceIn(0f, 1f) }
            A.num(a, "eq_high")?.let { k.eqHigh = it.coerceIn(0f, 1f) }
            A.num(a, "filter")?.let { k.filter = it.coerceIn(-1f, 1f) }
            A.num(a, "fader")?.let { k.fader = it.coerceIn(0f, 1f) }
            // fx_on and fx_amount are read only when fx names an effect, matched
            // case-insensitively. Without fx, both are ignored.
            A.str(a, "fx")?.let { name ->
                val f = DjFx.entries.firstOrNull { it.name.equals(name, true) } ?: throw OpsError("fx: echo, reverb, flanger, roll")
                A.bool(a, "fx_on")?.let { k.fxOn[f.ordinal] = it }
                A.num(a, "fx_amount")?.let { k.fxAmount[f.ordinal] = it.coerceIn(0f, 1f) }
            }
            // The snapshot is built after all changes, so it reflects this call's settings.
            ok(deckJson(d))
        },
        McpTool(
            "music_dj_mixer",
            "DJ mixer and transitions",
            "Crossfader 0 (A) .. 1 (B) with curve (smooth|power|cut|linear), master 0..1, limiter; auto_mix from deck → to deck over beats (Pro: phrase-aligned blend with tempo sync and EQ swap), cancel_mix; record_start (path; Pro) / record_stop writes the set as WAV.",
            S.obj(
                "crossfader" to S.num(""),
                "curve" to S.str("", DjCurve.entries.map { it.name.lowercase() }),
                "master" to S.num(""),
                "limiter" to S.bool(""),
                "auto_mix" to S.obj(
                    "from" to S.int("deck"), "to" to S.int("deck"),
                    "beats" to S.int(""), "eq_swap" to S.bool(""),
                    required = listOf("from", "to"),
                ),
                "cancel_mix" to S.bool(""),
                "record_start" to S.str("absolute .wav path"),
                "record_stop" to S.bool(""),
            ),
        ) { _, a ->
            val e = Dj.engine
            // The crossfader is clamped to 0..1, so 1.4 becomes 1.
            A.num(a, "crossfader")?.let { e.crossfader = it.coerceIn(0f, 1f) }
            A.str(a, "curve")?.let { c ->
                e.curve = DjCurve.entries.firstOrNull { it.name.equals(c, true) } ?: throw OpsError("curve: smooth, power, cut, linear")
            }
            A.num(a, "master")?.let { e.master = it.coerceIn(0f, 1f) }
            A.bool(a, "limiter")?.let { e.limiterOn = it }
            // from and to are read with getInt, so a missing deck throws JSONException. Both decks
            // pass the deck gate before the auto-mix feature gate is checked.
            a.optJSONObject("auto_mix")?.let { m ->
                val from = deckIdx(JSONObject().put("deck", m.getInt("from")))
                val to = deckIdx(JSONObject().put("deck", m.getInt("to")))
                if (!DjGate.allowed(DjFeature.AUTO_MIX)) throw OpsError("automatic transitions need Jointo Pro")
                // The transition defaults to 16 beats, clamped to 4..64, and EQ swap defaults to
                // true.
                djDo("auto mix") { e.autoMix(from, to, m.optInt("beats", 16).coerceIn(4, 64), m.optBoolean("eq_swap", true), it) }
            }
            // Cancelling runs after any auto_mix in the same call, so sending both cancels the new
            // transition.
            if (A.bool(a, "cancel_mix") == true) e.cancelAutoMix()
            var recorded: File? = null
            // record_start runs before record_stop, so both in one call start and then stop a
            // recording.
            A.str(a, "record_start")?.let { p ->
                if (!DjGate.allowed(DjFeature.SET_RECORDING)) throw OpsError("set recording needs Jointo Pro")
                val f = McpPaths.check(p, true)
                djDo("record") { cb -> e.startRecording(f, cb) }
            }
            // recorded is set only by a stop in this call and holds the file the engine returns.
            if (A.bool(a, "record_stop") == true) recorded = e.stopRecording()
            ok(
                JSONObject()
                    .put("crossfader", j(e.crossfader)).put("curve", e.curve.name.lowercase())
                    .put("master", j(e.master)).put("limiter", e.limiterOn)
                    .put("transition", e.transition?.let { JSONObject().put("from", it.from + 1).put("to", it.to + 1).put("beats", it.beats) } ?: JSONObject.NULL)
                    .put("recording", e.recorder != null).put("recorded", recorded?.absolutePath ?: JSONObject.NULL),
            )
        },
        McpTool(
            "music_dj_status",
            "DJ status",
            "Decks (track, BPM, key / Camelot, position, beat, sync, loop, EQ, filter, fader, fx, hot cues), crossfader, master loudness (momentary LUFS), limiter, transition, recording, CPU load.",
            S.obj(),
            true,
        ) { _, _ ->
            val e = Dj.engine
            // All four decks are reported whatever the gate allows. pro reflects the four-deck
            // gate. Loudness is rounded to one decimal, so −9.87 gives round(−98.7) = −99, which
            // is −9.9. The leader index is reported 1-based.
            McpResult.json(
                JSONObject()
                    .put("decks", JSONArray((0 until 4).map(::deckJson)))
                    .put("crossfader", j(e.crossfader)).put("curve", e.curve.name.lowercase())
                    .put("momentary_lufs", Math.round(e.momentaryLufs * 10) / 10.0)
                    .put("limiter_db", j(e.limiterDb)).put("leader", e.leader + 1)
                    .put("transition", e.transition?.let { JSONObject().put("from", it.from + 1).put("to", it.to + 1) } ?: JSONObject.NULL)
                    .put("recording", e.recorder != null)
                    .put("cpu", Math.round(DjAudio.cpu * 100) / 100.0)
                    .put("pro", DjGate.allowed(DjFeature.FOUR_DECKS)),
            )
        },
    )
}

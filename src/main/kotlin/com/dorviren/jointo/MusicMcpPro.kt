/*
 * Defines the music editor's MCP tools as a list of McpTool entries, each pairing a JSON schema
 * with a handler that receives the session s and the argument object a. Handlers first turn
 * arguments into values, for example with notes() and instrumentOf(), so malformed input throws
 * OpsError before any project change. Changes then run inside a MusicMcp.edit block, whose return
 * value becomes the handler's result; read-only paths use MusicMcp.read instead. Most replies go
 * through ok(), which adds "ok": true. The schema fragments NOTE, SEL and INST are shared by
 * several tools, while DESTRUCTIVE and DRUM_NAMES are exposed for use elsewhere.
 */
package com.dorviren.jointo

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** MCP tools for the music editor: instruments, note clips, drum patterns, chords,
 * automation, transition FX sounds, mix, sections, key/scale, loudness, stems,
 * MIDI import/export and project packages. */
object MusicMcpPro {

    // ───── shared schema helpers ─────

    private val NOTE = S.obj(
        "pitch" to JSONObject()
            .put("description", "MIDI number (60 = C4) or name like \"C4\", \"F#3\"")
            .put(
                "anyOf",
                JSONArray().put(JSONObject().put("type", "integer")).put(JSONObject().put("type", "string")),
            ),
        "start_q" to S.num("start in quarter notes from the clip start"),
        "len_q" to S.num("length in quarter notes (default 1)"),
        "vel" to S.num("velocity 0..1 (default 0.8)"),
        required = listOf("pitch", "start_q"),
    )

    /**
     * Note-selection fields spliced into the delete and edit note schemas; the handlers pass the
     * whole argument object to NoteSel.from rather than reading these keys themselves.
     */
    private val SEL = listOf(
        "indices" to S.arr(S.int(""), "note indices (music_get_notes order)"),
        "pitch_min" to S.int(""),
        "pitch_max" to S.int(""),
        "from_q" to S.num(""),
        "to_q" to S.num(""),
    )

    /**
     * JSONObject.put mutates its receiver, so the caller's object itself gains "ok": true before
     * being wrapped; calling with no argument yields just {"ok": true}.
     */
    private fun ok(o: JSONObject = JSONObject()) = McpResult.json(o.put("ok", true))

    /** Note array from a JSON array of {pitch, start_q, len_q?, vel?}. */
    private fun notes(a: JSONObject, k: String = "notes"): List<MNote> {
        // A missing array yields an empty list rather than an error; tools that need notes rely on
        // their schema's required list for that.
        val arr = a.optJSONArray(k) ?: return emptyList()
        // Errors name the key and index, such as "notes[2].pitch", so a caller can find the bad
        // element in its own array.
        return (0 until arr.length()).map {
            // Null or non-object elements are rejected outright instead of being skipped.
            val o = arr.optJSONObject(it) ?: throw OpsError("$k[$it] must be an object")
            // A numeric pitch is truncated by toInt (60.7 becomes 60); a string goes through
            // MusicTheory.parsePitch; any other type, or a name it cannot parse, falls through to
            // null and the error.
            val p = when (val v = o.opt("pitch")) {
                is Number -> v.toInt()
                is String -> MusicTheory.parsePitch(v)
                else -> null
            } ?: throw OpsError("$k[$it].pitch: MIDI number or name like C4")
            // Values are clamped, not rejected: pitch 130 becomes 127, a negative start becomes 0,
            // length defaults to 1 quarter with a floor of 1/64, and velocity defaults to 0.8
            // within 0.01..1, so vel 0 is stored as 0.01.
            MNote(
                p.coerceIn(0, 127),
                (A.num(o, "start_q") ?: throw OpsError("$k[$it].start_q missing")).toDouble().coerceAtLeast(0.0),
                (A.num(o, "len_q") ?: 1f).toDouble().coerceAtLeast(1.0 / 64),
                (A.num(o, "vel") ?: 0.8f).coerceIn(0.01f, 1f),
            )
        }
    }

    /**
     * The index i is the note's position in the clip's list, the same numbering that the "indices"
     * selection field refers to.
     */
    private fun noteJson(n: MNote, i: Int) = JSONObject()
        .put("i", i).put("pitch", n.pitch).put("name", MusicTheory.noteName(n.pitch))
        .put("start_q", n.start).put("len_q", n.len).put("vel", j(n.vel))

    /** The instrument object for a {instrument, preset, model, program, bank,
     * path, root} argument set (music_add_instrument_track / set_instrument). */
    private fun instrumentOf(a: JSONObject): JSONObject? = when (A.str(a, "instrument") ?: return null) {
        "synth" -> MusicInstrumentSpec.synth(A.str(a, "preset") ?: "supersaw_lead").also { p ->
            if (A.str(a, "preset") != null && MusicInstrumentSpec.SYNTH_PRESETS.none { it.first == p.optString("preset") }) {
                // Only an explicitly given preset is checked; the preset stored in the built
                // object is compared against SYNTH_PRESETS keys, and the error lists every valid
                // key.
                throw OpsError("preset: ${MusicInstrumentSpec.SYNTH_PRESETS.joinToString { it.first }}")
            }
        }
        "drums" -> MusicInstrumentSpec.drums(A.str(a, "model") ?: "909")
        "sf2" -> MusicInstrumentSpec.sf2(A.int(a, "program") ?: 0, A.int(a, "bank") ?: 0)
        "sampler" -> {
            // A sampler cannot be built without a source file, so a missing path fails here,
            // before any import.
            val path = A.str(a, "path") ?: throw OpsError("sampler needs 'path' (audio file)")
            // The path passes McpPaths.check with false before import; a null from importAudio is
            // turned into an OpsError.
            val f = MusicStore.importAudio(McpPaths.check(path, false))
                ?: throw OpsError("audio file could not be decoded")
            // Without "root" the sample is mapped with 60 as its root note.
            MusicInstrumentSpec.sampler(f, A.int(a, "root") ?: 60)
        }
        else -> throw OpsError("instrument: synth, drums, sampler, sf2")
    }

    /**
     * Instrument arguments shared by add_instrument_track and set_instrument; the preset and model
     * enums come from the same tables that instrumentOf checks against.
     */
    private val INST = listOf(
        "instrument" to S.str("", listOf("synth", "drums", "sampler", "sf2")),
        "preset" to S.str("synth preset", MusicInstrumentSpec.SYNTH_PRESETS.map { it.first }),
        "model" to S.str("drum model", MusicInstrumentSpec.DRUM_MODELS.map { it.first }),
        "program" to S.int("GM program 0–127 (sf2)"),
        "bank" to S.int("sf2 bank (128 = drum kits)"),
        "path" to S.str("sampler: audio file"),
        "root" to S.int("sampler root note (default 60)"),
    )

    /** Rounds to one decimal place. */
    private fun r1(v: Double) = Math.round(v * 10) / 10.0

    /**
     * A new list of tool objects is built on every call; each handler either returns an McpResult
     * or throws, with OpsError carrying the message for the caller.
     */
    fun tools(): List<McpTool> = listOf(
        // ── instruments ──
        McpTool(
            "music_list_instruments", "List instruments",
            "Built-in instruments: synth presets, drum machine models, GM program names (sf2) and the drum map (pitch per drum sound for drum clips).",
            S.obj(), readOnly = true,
        ) { _, _ ->
            val dm = JSONObject().also { o -> MusicInstrumentSpec.DRUM_MAP.forEach { (k, v) -> o.put(v, k) } }
            // DRUM_MAP is inverted for output: each entry's value becomes the JSON key and its key
            // becomes the JSON value.
            McpResult.json(
                JSONObject()
                    .put("synth_presets", JSONArray(MusicInstrumentSpec.SYNTH_PRESETS.map { JSONObject().put("key", it.first).put("name", td(it.second)) }))
                    .put("drum_models", JSONArray(MusicInstrumentSpec.DRUM_MODELS.map { it.first }))
                    .put("drum_map", dm)
                    .put("gm_programs", JSONArray(MusicInstrumentSpec.GM)),
            )
        },
        McpTool(
            "music_add_instrument_track", "Add instrument track",
            "Track that plays note clips with a built-in instrument: synth (preset), drums (909/808 drum machine), sampler (sample spread across pitches), sf2 (General MIDI SoundFont program: piano 0, strings 48, guitar 24, flute 73…).",
            S.obj(
                *(INST + listOf(
                    "name" to S.str(""),
                    "at" to S.int("1-based position", 1),
                    "project" to S.str("id"),
                )).toTypedArray(),
            ),
        ) { s, a ->
            val inst = instrumentOf(a) ?: MusicInstrumentSpec.synth()
            // The 1-based "at" is shifted down by one, so at=1 inserts at index 0; without it the
            // track is appended at index tracks.size.
            val t = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Çalgı kanalı")) {
                MusicOps.addInstrumentTrack(it, inst, A.str(a, "name"), A.int(a, "at")?.minus(1) ?: it.tracks.size)
            }
            // The reply reports the track id and the instrument object read from the track
            // returned by the edit.
            ok(JSONObject().put("track", t.id).put("instrument", t.instrument))
        },
        McpTool(
            "music_set_instrument", "Set instrument",
            "Change a track's instrument (instrument + preset/model/program/path) and/or tweak its parameters: params is merged into the instrument JSON (synth: osc1/osc2 {wave saw|square|sine|triangle, semi, fine}, filter {type, cutoff Hz, resonance 0..1, envAmount}, ampEnv/filterEnv {a,d,s,r}, lfo {rate, pitch, cutoff, amp}, unison, unisonDetune, glide, mono, drive, gain). remove=true makes it an audio track.",
            S.obj(
                *(listOf("track" to S.str("id or 1-based number")) + INST + listOf(
                    "params" to S.anyObj("partial instrument JSON to merge"),
                    "remove" to S.bool(""),
                    "project" to S.str("id"),
                )).toTypedArray(),
                required = listOf("track"),
            ),
        ) { s, a ->
            val inst = instrumentOf(a)
            // instrumentOf runs before the edit, so an invalid instrument argument throws before
            // the project is opened for editing.
            val t = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Çalgı")) {
                // remove=true takes precedence: a null instrument is passed, and any instrument or
                // params arguments are ignored.
                if (A.bool(a, "remove") == true) {
                    MusicOps.setInstrument(it, A.str(a, "track"), null)
                } else {
                    val track = A.str(a, "track")
                    val params = a.optJSONObject("params")
                    // At least one of instrument or params is required; params alone tweaks the
                    // current instrument through MusicOps.setInstrument.
                    if (params == null && inst == null) throw OpsError("give instrument or params (or remove=true)")
                    // Both may be given together, in which case the new instrument and the params
                    // are passed in the same call.
                    MusicOps.setInstrument(it, track, inst, params)
                }
            }
            // After remove=true the instrument is null, so JSONObject.NULL keeps the key present
            // in the reply.
            ok(JSONObject().put("track", t.id).put("instrument", t.instrument ?: JSONObject.NULL))
        },

        // ── note clips ──
        McpTool(
            "music_add_note_clip", "Add note clip",
            "MIDI note clip on a track at start_bar (0-based), length_bars long; the pattern repeats every loop_bars (default = length). Optional notes (start_q/len_q in quarter notes from the clip start). The track should be an instrument track.",
            S.obj(
                "track" to S.str("id or 1-based number"),
                "start_bar" to S.num(""),
                "length_bars" to S.num("default 1"),
                "loop_bars" to S.num(""),
                "name" to S.str(""),
                "notes" to S.arr(NOTE, ""),
                "project" to S.str("id"),
                required = listOf("track"),
            ),
        ) { s, a ->
            val ns = notes(a)
            // The notes were parsed before this edit, so a bad note rejects the whole call before
            // the clip is created. Defaults here are start_bar 0 and length 1 bar, and a null
            // loop_bars is passed when it is absent.
            val c = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Nota klibi")) { p ->
                val c = MusicOps.addNotesClip(
                    p, A.str(a, "track"), (A.num(a, "start_bar") ?: 0f).toDouble(),
                    (A.num(a, "length_bars") ?: 1f).toDouble(),
                    A.num(a, "loop_bars")?.toDouble(), A.str(a, "name"),
                )
                // Notes are added by clip id only when any were given, so an empty or missing
                // array leaves an empty clip.
                if (ns.isNotEmpty()) MusicOps.addNotes(p, c.id, ns)
                // The block returns the clip object, and the reply reads its note count after
                // addNotes has run.
                c
            }
            ok(JSONObject().put("clip", c.id).put("notes", c.notes.size))
        },
        McpTool(
            "music_write_notes", "Write notes",
            "Add notes to a note clip (replace=true clears it first). Scale lock (music_set_key) snaps pitches into the key.",
            S.obj(
                "clip" to S.str("id"),
                "notes" to S.arr(NOTE, ""),
                "replace" to S.bool(""),
                "project" to S.str("id"),
                required = listOf("clip", "notes"),
            ),
        ) { s, a ->
            val ns = notes(a)
            // With replace=true the clip's note list is cleared inside the same edit before the
            // new notes are added; the !! relies on "clip" being required by the schema.
            val n = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Notalar")) { p ->
                if (A.bool(a, "replace") == true) MusicOps.notesClip(p, A.str(a, "clip")!!).second.notes.clear()
                // Scale lock applies inside MusicOps.addNotes, as the tool description states, so
                // written pitches may differ from the requested ones.
                MusicOps.addNotes(p, A.str(a, "clip")!!, ns)
                // The count is the clip's total notes after the write, not the number just added.
                MusicOps.clip(p, A.str(a, "clip")!!).second.notes.size
            }
            // Reported as "notes"; with replace=false this includes notes that were already in the
            // clip.
            ok(JSONObject().put("notes", n))
        },
        McpTool(
            "music_get_notes", "Get notes",
            "Notes of a note clip (index, pitch, name, start_q, len_q, vel) with the clip's bars and the project key.",
            S.obj("clip" to S.str("id"), "project" to S.str("id"), required = listOf("clip")),
            readOnly = true,
        ) { s, a ->
            val p = MusicMcp.read(MusicMcp.projectOf(s, a))
            // notesClip returns a (track, clip) pair, so the reply can name the owning track too.
            val (t, c) = MusicOps.notesClip(p, A.str(a, "clip")!!)
            // q_per_bar is included so a caller can convert start_q values into bars for the
            // project's time signature.
            McpResult.json(
                JSONObject().put("clip", c.id).put("track", t.id)
                    .put("start_bar", c.startBar).put("length_bars", c.lengthBars).put("loop_bars", c.loopBars)
                    .put("q_per_bar", MusicNotes.qPerBar(p))
                    .put("key", MusicTheory.keyName(p.key, p.scale))
                    .put("notes", JSONArray(c.notes.mapIndexed { i, n -> noteJson(n, i) })),
            )
        },
        McpTool(
            "music_delete_notes", "Delete notes",
            "Delete notes of a clip matching the selection (indices / pitch range / time range in quarters); all=true deletes every note.",
            S.obj(
                *(listOf("clip" to S.str("id"), "all" to S.bool("")) + SEL +
                    listOf("project" to S.str("id"))).toTypedArray(),
                required = listOf("clip"),
            ),
        ) { s, a ->
            val n = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Notaları sil")) { p ->
                MusicOps.deleteNotes(p, A.str(a, "clip")!!, if (A.bool(a, "all") == true) NoteSel() else NoteSel.from(a))
            }
            // With all=true an empty NoteSel() is passed instead of one built from the arguments;
            // "deleted" is the count returned by MusicOps.deleteNotes.
            ok(JSONObject().put("deleted", n))
        },
        McpTool(
            "music_edit_notes", "Edit notes",
            "Edit selected notes (no selection = all): transpose (semitones), shift_q, set_len / scale_len, velocity / vel_scale, quantize (grid \"1/16\", strength 0..1), swing (0..1 on swing_grid), humanize (0..1), legato, to_scale (snap into the key), repeat (times, every repeat_every_q quarters).",
            S.obj(
                *(listOf("clip" to S.str("id")) + SEL +
                    listOf(
                        "transpose" to S.int(""),
                        "shift_q" to S.num(""),
                        "set_len" to S.num(""),
                        "scale_len" to S.num(""),
                        "velocity" to S.num(""),
                        "vel_scale" to S.num(""),
                        "quantize" to S.str("grid e.g. 1/8, 1/16, 1/8T"),
                        "strength" to S.num(""),
                        "quantize_ends" to S.bool(""),
                        "swing" to S.num(""),
                        "swing_grid" to S.str(""),
                        "humanize" to S.num(""),
                        "seed" to S.int(""),
                        "legato" to S.bool(""),
                        "to_scale" to S.bool(""),
                        "repeat" to S.int(""),
                        "repeat_every_q" to S.num(""),
                        "project" to S.str("id"),
                    )).toTypedArray(),
                required = listOf("clip"),
            ),
        ) { s, a ->
            val n = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Notaları düzenle")) {
                // The full argument object goes to editNotes together with the selection, so all
                // edit options such as transpose, quantize and repeat are read there.
                MusicOps.editNotes(it, A.str(a, "clip")!!, NoteSel.from(a), a)
            }
            // "edited" is whatever count MusicOps.editNotes returns.
            ok(JSONObject().put("edited", n))
        },

        // ── drum pattern ──
        McpTool(
            "music_drum_pattern", "Write drum pattern",
            "Step-sequencer pattern into a note clip (or a new clip on 'track' when clip is omitted): rows maps a drum name (kick, snare, clap, hat, open_hat, rim, tom_low, tom_mid, tom_high, crash, ride, cowbell) or MIDI pitch to a step string: x = hit, X = accent, 1–9 = velocity, . = rest. step is the step length (default 1/16).",
            S.obj(
                "clip" to S.str("id"),
                "track" to S.str("for a new clip"),
                "start_bar" to S.num(""),
                "bars" to S.num("new clip length (default: steps)"),
                "rows" to S.anyObj("e.g. {\"kick\":\"x...x...x...x...\",\"hat\":\"..x...x...x...x.\"}"),
                "step" to S.str("default 1/16"),
                "replace" to S.bool("default true"),
                "project" to S.str("id"),
                required = listOf("rows"),
            ),
        ) { s, a ->
            val step = MusicNotes.parseGrid(A.str(a, "step") ?: "1/16") ?: throw OpsError("step like 1/16")
            // Rows must be a JSON object mapping each drum to its step string; any other type is
            // rejected here.
            val rows = a.optJSONObject("rows") ?: throw OpsError("rows must be an object")
            // A LinkedHashMap keeps the rows in argument order; two keys that resolve to the same
            // pitch, such as "kick" and "bd", leave only the later string.
            val map = LinkedHashMap<Int, String>()
            // Keys are resolved first through DRUM_NAMES (lowercased, so "BD" gives 36), then as
            // an integer ("40" gives 40), then as a note name through parsePitch.
            rows.keys().forEach { k ->
                val pitch = DRUM_NAMES[k.lowercase()] ?: k.toIntOrNull() ?: MusicTheory.parsePitch(k)
                    ?: throw OpsError("unknown drum '$k' (${DRUM_NAMES.keys.joinToString()})")
                // The step string is stored unparsed; its characters are interpreted by
                // MusicOps.drumPattern.
                map[pitch] = rows.getString(k)
            }
            // A new clip is created only when "clip" is absent, so its length can come from the
            // step strings.
            val r = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Davul deseni")) { p ->
                val cid = A.str(a, "clip") ?: run {
                    // Bar separators '|' and whitespace are excluded, so "x...|x..." counts as 8
                    // steps; the longest row sets the length.
                    val maxSteps = map.values.maxOf { v -> v.count { it != '|' && !it.isWhitespace() } }
                    // Bars default to ceil(steps × step ÷ qPerBar), at least 1; with a step of
                    // 0.25 quarters and 4 quarters per bar, 16 steps give exactly 1 bar and 17
                    // give 2. The −1e-9 keeps exact multiples from rounding up.
                    val bars = A.num(a, "bars")?.toDouble()
                        ?: kotlin.math.ceil(maxSteps * step / MusicNotes.qPerBar(p) - 1e-9).coerceAtLeast(1.0)
                    // The new clip starts at start_bar (default 0) on "track" and is named with
                    // the same label as the edit.
                    MusicOps.addNotesClip(
                        p, A.str(a, "track"), (A.num(a, "start_bar") ?: 0f).toDouble(),
                        bars, name = td("Davul deseni"),
                    ).id
                }
                // replace is true unless explicitly false; the block returns the clip id paired
                // with the hit count from drumPattern.
                cid to MusicOps.drumPattern(p, cid, map, step, A.bool(a, "replace") != false)
            }
            // The reply carries the clip id (new or given) and the hit count.
            ok(JSONObject().put("clip", r.first).put("hits", r.second))
        },

        // ── chords + progressions ──
        McpTool(
            "music_chords", "Chords and chord helper",
            "Without clip: chord helper — diatonic chords of the key (roman numerals, names, pitches) and progression suggestions. With clip: writes chords (names like Am, F#m7, Cmaj7 or numerals like vi, V7), each bars_each bars, optional arpeggio (up, down, updown, random, chord) at rate (e.g. 1/16).",
            S.obj(
                "clip" to S.str("id"),
                "chords" to S.arr(S.str(""), ""),
                "progression" to S.str("suggestion key instead of chords", MusicTheory.PROGRESSIONS.map { it.key }),
                "bars_each" to S.num("default 1"),
                "octave" to S.int("default 4"),
                "arp" to S.str("", MusicTheory.ArpMode.entries.map { it.key }),
                "rate" to S.str("arp step, default 1/16"),
                "sevenths" to S.bool("helper: 7th chords"),
                "project" to S.str("id"),
            ),
        ) { s, a ->
            val id = MusicMcp.projectOf(s, a)
            // The presence of "clip" switches between the read-only helper and writing chords.
            val clipId = A.str(a, "clip")
            // Without a clip nothing is edited; the project is only read to get its key and scale.
            if (clipId == null) {
                // The helper reads the project and edits nothing, so no edit is recorded for this
                // branch.
                val p = MusicMcp.read(id)
                // sevenths=true asks MusicTheory.diatonic for seventh chords instead of triads.
                val dia = MusicTheory.diatonic(p.key, p.scale, A.bool(a, "sevenths") == true)
                // Each suggestion is a (progression, chords) pair: the label and degrees come from
                // the progression, the chord names from the resolved chords.
                McpResult.json(
                    JSONObject()
                        .put("key", MusicTheory.keyName(p.key, p.scale))
                        .put("diatonic", JSONArray(dia.map { c ->
                            JSONObject().put("roman", c.getRoman()).put("name", c.getName()).put("pitches", JSONArray(c.pitches()))
                        }))
                        .put("progressions", JSONArray(MusicTheory.suggest(p.key, p.scale).map { (pr, cs) ->
                            JSONObject().put("key", pr.key).put("label", td(pr.label))
                                .put("chords", JSONArray(cs.map { it.getName() })).put("roman", JSONArray(pr.degrees))
                        })),
                )
            } else {
                // An absent arp yields null and is passed on as such; an unknown key is rejected
                // rather than ignored.
                val arp = A.str(a, "arp")?.let { k ->
                    MusicTheory.ArpMode.entries.find { it.key == k }
                        ?: throw OpsError("arp: up, down, updown, random, chord")
                }
                // An unparseable rate quietly falls back to 0.25, unlike the drum pattern tool,
                // which throws for a bad step.
                val rate = MusicNotes.parseGrid(A.str(a, "rate") ?: "1/16") ?: 0.25
                // Chord names are resolved inside the edit so that a progression uses the
                // project's current key and scale.
                val n = MusicMcp.edit(id, td("Akorlar")) { p ->
                    val names = a.optJSONArray("chords")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                        ?: run {
                            // Explicit chords win; a progression is used only when "chords" is
                            // absent, and one of the two is required.
                            val k = A.str(a, "progression") ?: throw OpsError("give chords or progression")
                            (MusicTheory.suggest(p.key, p.scale).find { it.first.key == k }?.second
                                ?: throw OpsError("unknown progression")).map { c -> c.getName() }
                        }
                    // Defaults are 1 bar per chord and octave 4; arp and rate are passed on
                    // unchanged.
                    MusicOps.addProgression(
                        p, clipId, names, (A.num(a, "bars_each") ?: 1f).toDouble(),
                        A.int(a, "octave") ?: 4, arp, rate,
                    )
                }
                // "notes_added" is the count returned by MusicOps.addProgression.
                ok(JSONObject().put("notes_added", n))
            }
        },

        // ── automation ──
        McpTool(
            "music_add_automation", "Add automation",
            "Automation on a track (or target \"master\"): points [{bar, value, curve linear|step|smooth|exp}] for param gain (0..2), pan (-1..1), fx.lowpass/fx.highpass/fx.reverb/fx.delay/fx.comp (0..1), fx.feedback, eq.low/eq.mid/eq.high (dB), send.a/send.b (0..1), synth inst.cutoff (Hz) / inst.resonance / inst.drive; or a ready shape from from_bar to to_bar: riser, filter_sweep_down, fade_in, fade_out, bass_cut (lows cut until to_bar), gap (silence for 'beats' beats before to_bar; works on master too). Gain automation multiplies the track / master gain (1 = unchanged).",
            S.obj(
                "track" to S.str("id, 1-based number or master"),
                "param" to S.str(""),
                "points" to S.arr(
                    S.obj(
                        "bar" to S.num(""),
                        "value" to S.num(""),
                        "curve" to S.str("", AutoCurve.entries.map { it.key }),
                        required = listOf("bar", "value"),
                    ), "",
                ),
                "shape" to S.str("", listOf("riser", "filter_sweep_down", "fade_in", "fade_out", "bass_cut", "gap")),
                "from_bar" to S.num(""),
                "to_bar" to S.num(""),
                "beats" to S.num("gap length (default 2)"),
                "project" to S.str("id"),
                required = listOf("track"),
            ),
        ) { s, a ->
            val tid = A.str(a, "track")!!.let { if (it == "master") null else it }
            // A null track id means the master; a track given by number is resolved to its id
            // inside the edit through MusicOps.track.
            val r = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Otomasyon")) { p ->
                val id = tid?.let { MusicOps.track(p, it).id }
                // A shape takes precedence over param and points, and the labeled return makes
                // autoShape's result the edit's result. Without from_bar it defaults to to_bar − 1
                // (to_bar 16 gives 15); to_bar is required, and beats defaults to 2.
                A.str(a, "shape")?.let { shape ->
                    return@edit MusicOps.autoShape(
                        p, id, shape,
                        (A.num(a, "from_bar") ?: A.num(a, "to_bar")?.minus(1f)
                            ?: throw OpsError("from_bar")).toDouble(),
                        A.num(a, "to_bar")?.toDouble() ?: throw OpsError("to_bar"),
                        A.num(a, "beats")?.toDouble() ?: 2.0,
                    )
                }
                // The points path needs both param and points; this is checked only when no shape
                // was given.
                val param = A.str(a, "param") ?: throw OpsError("give param + points, or shape")
                // Points must be a JSON array; a missing one is reported with its own message.
                val arr = a.optJSONArray("points") ?: throw OpsError("points missing")
                // getJSONObject and getDouble throw for non-object elements or a missing bar or
                // value, so a malformed point fails the whole edit.
                val pts = (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    // A missing curve reaches AutoCurve.of as an empty string, which picks
                    // whatever curve that function returns for unknown input.
                    MAutoPoint(o.getDouble("bar"), o.getDouble("value").toFloat(), AutoCurve.of(o.optString("curve")))
                }
                // All points go to a single lane named by param, on the track or, for a null id,
                // on the master.
                MusicOps.addAutoPoints(p, id, param, pts)
                // Returns a one-element list so that both branches give the same shape of result
                // for the reply.
                listOf(param)
            }
            // "params" lists the parameter lanes touched: the list from autoShape, or the single
            // param given.
            ok(JSONObject().put("params", JSONArray(r)))
        },
        McpTool(
            "music_delete_automation", "Delete automation",
            "Delete automation points of a param between from_bar and to_bar (both omitted: removes the whole lane). list=true only lists the lanes.",
            S.obj(
                "track" to S.str("id, 1-based number or master"),
                "param" to S.str(""),
                "from_bar" to S.num(""),
                "to_bar" to S.num(""),
                "list" to S.bool(""),
                "project" to S.str("id"),
                required = listOf("track"),
            ),
        ) { s, a ->
            val tid = A.str(a, "track")!!.let { if (it == "master") null else it }
            // list=true is a read-only branch that returns early from the handler without opening
            // an edit.
            if (A.bool(a, "list") == true) {
                val p = MusicMcp.read(MusicMcp.projectOf(s, a))
                // The master's lanes live on the project (masterAuto), while a track's lanes live
                // on the track itself.
                val lanes = if (tid == null) p.masterAuto else MusicOps.track(p, tid).auto
                // Each lane is serialised with its own toJson.
                return@McpTool McpResult.json(JSONObject().put("lanes", JSONArray(lanes.map { it.toJson() })))
            }
            // param is required only for deletion; null from_bar and to_bar are passed through,
            // and per the description that removes the whole lane.
            val n = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Otomasyonu sil")) { p ->
                MusicOps.deleteAutoPoints(
                    p, tid?.let { MusicOps.track(p, it).id },
                    A.str(a, "param") ?: throw OpsError("param missing"),
                    A.num(a, "from_bar")?.toDouble(), A.num(a, "to_bar")?.toDouble(),
                )
            }
            // "deleted" is the count returned by MusicOps.deleteAutoPoints.
            ok(JSONObject().put("deleted", n))
        },

        // ── transition FX sounds ──
        McpTool(
            "music_add_fx_sound", "Add transition FX sound",
            "Synthesised transition sound placed as an audio clip: riser, noise_up and reverse_cymbal END at at_bar (the drop), impact and downlifter START at at_bar; bars = length (impact ≈ 2.5 s). Default track: an \"Efektler\" track (created if missing).",
            S.obj(
                "type" to S.str("", MusicFxSounds.Kind.entries.map { it.key }),
                "at_bar" to S.num("0-based"),
                "bars" to S.num("default 4"),
                "track" to S.str("id or 1-based number"),
                "seed" to S.int(""),
                "project" to S.str("id"),
                required = listOf("type", "at_bar"),
            ),
        ) { s, a ->
            val kind = MusicFxSounds.Kind.of(A.str(a, "type"))
                ?: throw OpsError("type: " + MusicFxSounds.Kind.entries.joinToString { it.key })
            // at_bar is required by the schema, which the !! relies on; bars defaults to 4 and
            // seed to 11, and a null track is passed on to MusicFxSounds.add.
            val c = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Efekt sesi")) { p ->
                MusicFxSounds.add(
                    p, A.str(a, "track"), kind, A.num(a, "at_bar")!!.toDouble(),
                    (A.num(a, "bars") ?: 4f).toDouble(), A.int(a, "seed")?.toLong() ?: 11L,
                )
            }
            // The clip's position and length are reported in seconds rather than bars.
            ok(JSONObject().put("clip", c.id).put("start_s", c.startSec).put("length_s", c.lengthSec))
        },

        // ── mix ──
        McpTool(
            "music_set_mix", "Set EQ / sidechain / sends",
            "Per-track mix: 3-band EQ (eq_low at 200 Hz, eq_mid at eq_mid_hz, eq_high at 5 kHz; dB −24..+12), sends to the shared reverb (send_a) and echo (send_b) buses 0..1, sidechain ducking from another track (sidechain_source id/number or null, amount 0..1, release s). Bus effects: music_set_fx target bus_a / bus_b.",
            S.obj(
                "track" to S.str("id or 1-based number"),
                "eq_low" to S.num(""),
                "eq_mid" to S.num(""),
                "eq_high" to S.num(""),
                "eq_mid_hz" to S.num(""),
                "send_a" to S.num(""),
                "send_b" to S.num(""),
                "sidechain_source" to S.str(""),
                "sidechain_amount" to S.num(""),
                "sidechain_release" to S.num(""),
                "project" to S.str("id"),
                required = listOf("track"),
            ),
        ) { s, a ->
            val t = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Miks")) {
                // The track is resolved first, and setMix then reads every mix field from the
                // argument object; also hands the track back as the edit result.
                MusicOps.track(it, A.str(a, "track")).also { t -> MusicOps.setMix(it, t, a) }
            }
            // The reply shows the track's EQ, sends and sidechain after the change.
            ok(JSONObject().put("eq", t.eq.toJson()).put("send_a", j(t.sendA))
                .put("send_b", j(t.sendB)).put("sidechain", t.sidechain.toJson()))
        },

        // ── sections / markers ──
        McpTool(
            "music_set_sections", "Set sections",
            "Structure markers: sections [{bar, kind intro|verse|build|drop|chorus|break|outro|custom, name}] (same bar replaces); delete_bars removes markers.",
            S.obj(
                "sections" to S.arr(
                    S.obj(
                        "bar" to S.num(""),
                        "kind" to S.str("", SectionKind.entries.map { it.key }),
                        "name" to S.str(""),
                        required = listOf("bar"),
                    ), "",
                ),
                "delete_bars" to S.arr(S.num(""), ""),
                "project" to S.str("id"),
            ),
        ) { s, a ->
            val r = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Bölümler")) { p ->
                a.optJSONArray("delete_bars")?.let { arr ->
                    for (i in 0 until arr.length()) MusicOps.deleteSection(p, arr.getDouble(i))
                }
                // Deletions run before additions, so a bar that is both deleted and set ends up
                // with the new marker.
                a.optJSONArray("sections")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // getJSONObject and getDouble throw if an entry is not an object or lacks
                        // "bar".
                        val o = arr.getJSONObject(i)
                        // A missing kind or name arrives as an empty string from optString;
                        // SectionKind.of maps the kind.
                        MusicOps.setSection(p, o.getDouble("bar"), SectionKind.of(o.optString("kind")), o.optString("name"))
                    }
                }
                // The result is built inside the edit from the project's sections after both
                // steps, adding each section's title.
                JSONArray(p.sections.map { it.toJson().put("title", it.title) })
            }
            ok(JSONObject().put("sections", r))
        },

        // ── key / scale ──
        McpTool(
            "music_set_key", "Set key and scale",
            "Key (C, F#, Bb…), scale (${MusicTheory.SCALES.joinToString { it.key }}) and scale_lock (wrong notes cannot be written or played).",
            S.obj(
                "key" to S.str(""),
                "scale" to S.str("", MusicTheory.SCALES.map { it.key }),
                "scale_lock" to S.bool(""),
                "project" to S.str("id"),
            ),
        ) { s, a ->
            val k = A.str(a, "key")?.let { MusicTheory.parseKey(it) ?: throw OpsError("key like C, F#, Bb") }
            // The key is parsed before the edit, so a bad key fails first; absent arguments reach
            // setKey as null.
            val p = MusicMcp.edit(MusicMcp.projectOf(s, a), td("Ton ve dizi")) {
                // Scale and scale_lock are passed as given; nulls go to setKey with the rest.
                MusicOps.setKey(it, k, A.str(a, "scale"), A.bool(a, "scale_lock"))
                // The block returns it.copy(), and the reply reads key, scale and scaleLock from
                // that returned project.
                it.copy()
            }
            // keyName combines key and scale into one string for the reply.
            ok(JSONObject().put("key", MusicTheory.keyName(p.key, p.scale)).put("scale_lock", p.scaleLock))
        },

        // ── loudness ──
        McpTool(
            "music_loudness", "Measure / normalize loudness",
            "Render the mixdown and measure ITU-R BS.1770 loudness: integrated LUFS, short-term and momentary max, LRA, sample and true peak (dBFS). target (e.g. -14 streaming, -9 club) or preset sets the master gain so the mix hits it, with a look-ahead limiter at −1 dBTP. off=true disables loudness mode.",
            S.obj(
                "target" to S.num("LUFS"),
                "preset" to S.str("", listOf("streaming", "club", "podcast", "broadcast")),
                "off" to S.bool(""),
                "project" to S.str("id"),
            ),
        ) { s, a ->
            val id = MusicMcp.projectOf(s, a)
            // An explicit target wins over a preset; preset names map to fixed values, for example
            // "club" gives −9 and "broadcast" −23.
            val target = A.num(a, "target")?.toDouble() ?: A.str(a, "preset")?.let {
                mapOf("streaming" to -14.0, "club" to -9.0, "podcast" to -16.0, "broadcast" to -23.0)[it]
                    ?: throw OpsError("preset: streaming, club, podcast, broadcast")
            }
            // Only one branch runs: off=true wins over any target, and with neither the mix is
            // only measured.
            val r = when {
                // lufsTarget is cleared in an edit, then the freshly read project is measured.
                A.bool(a, "off") == true -> MusicMcp.edit(id, td("Ses yüksekliği")) { it.lufsTarget = null }
                    .let { MusicLoudness.measure(MusicMcp.read(id)) }
                // Only a target taken from "target" or "preset" reaches this branch.
                target != null -> {
                    // The range check uses require, so a value such as −3 fails with
                    // IllegalArgumentException rather than OpsError; every preset value lies
                    // inside the range.
                    require(target in -30.0..-5.0) { "target −30..−5 LUFS" }
                    // The measurement returned by normalize becomes r.
                    MusicMcp.edit(id, td("Hedefe sınırla")) { MusicLoudness.normalize(it, target) }
                }
                else -> MusicLoudness.measure(MusicMcp.read(id))
            }
            // Re-read after any edit so that target and loudness gain reflect the stored state in
            // every branch.
            val p = MusicMcp.read(id)
            // Each figure is rounded by r1, so −14.04 is reported as −14.0.
            ok(
                JSONObject()
                    .put("integrated_lufs", r1(r.integrated))
                    .put("short_term_max_lufs", r1(r.shortTermMax))
                    .put("momentary_max_lufs", r1(r.momentaryMax))
                    .put("lra_lu", r1(r.lra))
                    .put("peak_dbfs", r1(r.peakDb))
                    .put("true_peak_dbfs", r1(r.truePeakDb))
                    .put("target", p.lufsTarget ?: JSONObject.NULL)
                    .put("loudness_gain_db", r1(p.loudGainDb)),
            )
        },

        // ── stems ──
        McpTool(
            "music_export_stems", "Export stems",
            "One WAV per track (48 kHz 16-bit, with its own effects and send share, no master processing) into a folder; returns the files.",
            S.obj(
                "dir" to S.str("absolute output folder"),
                "project" to S.str("id"),
                required = listOf("dir"),
            ),
        ) { s, a ->
            val p = MusicMcp.read(MusicMcp.projectOf(s, a))
            // The folder passes McpPaths.check with true, unlike the input-file checks, which pass
            // false.
            val dir = McpPaths.check(A.str(a, "dir")!!, true)
            // The progress callback forwards each report from MusicStems.export to
            // McpServer.progress for this session.
            val st = MusicStems.export(p, dir) { done -> McpServer.progress(s, done) }
            // One entry is returned per stem that MusicStems.export produced.
            ok(
                JSONObject().put("stems", JSONArray(st.map {
                    // Each entry gives the stem's track, name, absolute path and peak.
                    JSONObject().put("track", it.track).put("name", it.name)
                        .put("path", it.file.absolutePath).put("peak", j(it.peak))
                })),
            )
        },

        // ── MIDI import / export ──
        McpTool(
            "music_import_midi", "Import MIDI",
            "Standard MIDI file → one instrument track per MIDI track/channel (channel 10 = drum machine, program change = GM SoundFont instrument) with a note clip at at_bar. Adopts tempo, time signature and key when the project is empty.",
            S.obj(
                "path" to S.str(".mid file"),
                "at_bar" to S.num(""),
                "project" to S.str("id"),
                required = listOf("path"),
            ),
        ) { s, a ->
            val f = McpPaths.check(A.str(a, "path")!!, false)
            // The file is checked before the edit; at_bar defaults to 0, and the edit returns the
            // tracks the import created.
            val ts = MusicMcp.edit(MusicMcp.projectOf(s, a), td("MIDI içe aktar")) {
                MusicMidi.importInto(it, f, A.num(a, "at_bar")?.toDouble() ?: 0.0)
            }
            // Each created track is reported with its note count summed over all its clips.
            ok(
                JSONObject().put("tracks", JSONArray(ts.map { t ->
                    JSONObject().put("id", t.id).put("name", t.name)
                        .put("notes", t.clips.sumOf { it.notes.size }).put("instrument", t.instrument)
                })),
            )
        },
        McpTool(
            "music_export_midi", "Export MIDI",
            "Note clips → Standard MIDI file (type 1, tempo, time signature, key, section markers; drum tracks on channel 10). track limits it to one track.",
            S.obj(
                "path" to S.str("absolute .mid path"),
                "track" to S.str(""),
                "project" to S.str("id"),
                required = listOf("path"),
            ),
        ) { s, a ->
            val p = MusicMcp.read(MusicMcp.projectOf(s, a))
            // The path is checked with true, the same flag used for output paths elsewhere.
            val src = McpPaths.check(A.str(a, "path")!!, true)
            // The extension check ignores case; any other path gets ".mid" appended, so "song"
            // becomes "song.mid" and "song.txt" becomes "song.txt.mid".
            val f = if (src.extension.equals("mid", true) || src.extension.equals("midi", true)) src
            else File(src.parentFile, src.name + ".mid")
            // An optional track is resolved to its id so that only its clips are written; n is the
            // note count MusicMidi.export returns.
            val n = MusicMidi.export(p, f, A.str(a, "track")?.let { MusicOps.track(p, it).id })
            // "bytes" is the file's length read after the export call.
            ok(JSONObject().put("path", f.absolutePath).put("notes", n).put("bytes", f.length()))
        },

        // ── package ──
        McpTool(
            "music_package", "Music project package",
            "export: project + all its audio into one .jointomusic file (overwrites). import: open such a package as a new project (selected afterwards).",
            S.obj(
                "action" to S.str("", listOf("export", "import")),
                "path" to S.str("absolute path"),
                "project" to S.str("id"),
                required = listOf("action", "path"),
            ),
        ) { s, a ->
            when (A.str(a, "action")) {
                "export" -> {
                    // Export reads the project without editing it.
                    val p = MusicMcp.read(MusicMcp.projectOf(s, a))
                    // The output path is checked with true before the extension is adjusted.
                    val src = McpPaths.check(A.str(a, "path")!!, true)
                    // As with MIDI export, a path without the ".jointomusic" extension (case
                    // ignored) gets it appended.
                    val f = if (src.extension.equals("jointomusic", true)) src
                    else File(src.parentFile, src.name + ".jointomusic")
                    // Per the tool description the package holds the project and all its audio and
                    // overwrites an existing file.
                    MusicPackage.export(p, f)
                    // "files" counts the entries of p.files() after the export.
                    ok(JSONObject().put("path", f.absolutePath).put("bytes", f.length()).put("files", p.files().size))
                }
                "import" -> {
                    // Any exception from the import, not only OpsError, is rethrown as OpsError
                    // with its message, or "import failed" if it has none.
                    val p = runCatching { MusicPackage.`import`(McpPaths.check(A.str(a, "path")!!, false)) }
                        .getOrElse { throw OpsError(it.message ?: "import failed") }
                    // The imported project becomes this session's selected project, so later calls
                    // without "project" act on it.
                    MusicMcp.select(s, p.id)
                    // The reply is the project summary from MusicMcp.summary rather than a path.
                    ok(MusicMcp.summary(p))
                }
                else -> throw OpsError("action: export or import")
            }
        },
    )

    /** Tools of this file that are gated as destructive. */
    val DESTRUCTIVE = setOf(
        "music_set_instrument", "music_write_notes", "music_delete_notes",
        "music_edit_notes", "music_drum_pattern", "music_delete_automation",
        "music_loudness", "music_export_stems", "music_export_midi",
        "music_package",
    )

    /** Drum names accepted by music_drum_pattern (plus raw MIDI pitch). */
    val DRUM_NAMES = mapOf(
        "kick" to 36, "bd" to 36, "snare" to 38, "sd" to 38, "clap" to 39,
        "hat" to 42, "hh" to 42, "closed_hat" to 42, "open_hat" to 46, "oh" to 46,
        "rim" to 37, "tom_low" to 41, "tom_mid" to 45, "tom_high" to 48,
        "crash" to 49, "ride" to 51, "cowbell" to 56, "maraca" to 70,
        "clave" to 75, "perc" to 75,
    )
}

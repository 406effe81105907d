/*
 * Edits a MusicProject in place: track instruments, note clips and their notes, automation lanes,
 * each track's EQ, sends and sidechain, section markers, and the project key and scale. Most
 * functions first look up a track or clip by id through track, clip or notesClip, which throw on a
 * bad id. They then change the lists the project holds and sort them again. addNotes and editNotes
 * pass pitches through lockPitch, so scale lock applies there, but drum patterns and chords keep
 * their pitches as written. Bad input raises MusicOps.OpError, or for a few argument checks the
 * IllegalArgumentException from require.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Scale-lock pitch filter for a track (drums are exempt). */
internal fun MusicOps.lockPitch(p: MusicProject, t: MTrack?, pitch: Int): Int =
    if (p.scaleLock && !MusicInstrumentSpec.isDrums(t?.instrument)) MusicTheory.snapToScale(pitch, p.key, p.scale)
    else pitch

// ── Instruments ───────────────────────────────────────────────────
internal fun MusicOps.addInstrumentTrack(
    p: MusicProject, instrument: org.json.JSONObject = MusicInstrumentSpec.synth(),
    name: String? = null, at: Int = p.tracks.size): MTrack {
    // The instrument is checked before the track is created, so if this throws, no empty track is
    // left behind.
    MusicPro.requireInstrument(instrument)
    // A null or blank name falls back to the instrument's label, and at defaults to appending at
    // the end of the track list.
    val t = addTrack(p, if (!name.isNullOrBlank()) name else MusicInstrumentSpec.label(instrument), at)
    // The caller's JSONObject is stored by reference here, while setInstrument stores a parsed
    // copy.
    t.instrument = instrument
    return t
}

/** Replace and/or adjust a track's instrument ([params] deep-merge into it);
 *  with neither given the instrument is cleared. */
internal fun MusicOps.setInstrument(
    p: MusicProject, trackId: String?, instrument: org.json.JSONObject?,
    params: org.json.JSONObject? = null): MTrack {
    val t = track(p, trackId)
    MusicPro.requireInstrument(instrument)
    // The toString round trip makes a separate copy, so a later deepMerge never changes the
    // caller's object.
    if (instrument != null) t.instrument = org.json.JSONObject(instrument.toString())
    if (params != null) {
        // params needs an instrument to merge into, either the track's existing one or the copy
        // just stored from instrument.
        val cur = t.instrument ?: throw MusicOps.OpError("track '${t.name}' has no instrument")
        deepMerge(cur, params)
    }
    // The instrument is cleared only when both instrument and params are null.
    if (instrument == null && params == null) t.instrument = null
    return t
}

/**
 * Merges src into dst recursively: when both sides hold an object, the merge goes down key by key,
 * and any other value overwrites. For example, dst {"osc":{"wave":"saw","det":0.1}} merged with
 * {"osc":{"det":0.2}} gives {"osc":{"wave":"saw","det":0.2}}.
 */
private fun deepMerge(dst: org.json.JSONObject, src: org.json.JSONObject) {
    val it = src.keys()
    while (it.hasNext()) {
        val k = it.next()
        val v = src.get(k)
        val d = dst.opt(k)
        if (v is org.json.JSONObject && d is org.json.JSONObject) deepMerge(d, v)
        else dst.put(k, v)
    }
}

// ── Notes ─────────────────────────────────────────────────────────
internal fun MusicOps.addNotesClip(
    p: MusicProject, trackId: String?, startBar: Double = 0.0, lengthBars: Double = 1.0,
    loopBars: Double? = null, name: String? = null, notes: List<MNote> = emptyList()): MClip {
    val t = track(p, trackId)
    // Length is clamped to 0.0625..999 bars. With no loopBars the loop takes this clamped length,
    // so the whole clip loops.
    val len = lengthBars.coerceIn(0.0625, 999.0)
    val c = MClip(MusicNames.newId(), if (!name.isNullOrBlank()) name else td("Nota klibi"), "",
        ClipKind.NOTES, startBar.coerceAtLeast(0.0), len,
        (loopBars ?: len).coerceIn(0.0625, 999.0))
    // Notes are copied but not clamped or scale-locked, unlike in addNotes.
    c.notes.addAll(notes.map { it.copy() })
    MusicNotes.sort(c.notes)
    t.clips.add(c)
    grow(p)
    return c
}

/**
 * Returns the owning track together with the clip, and throws if the clip exists but holds a kind
 * other than NOTES.
 */
internal fun MusicOps.notesClip(p: MusicProject, id: String): Pair<MTrack, MClip> {
    val r = clip(p, id)
    if (r.second.kind != ClipKind.NOTES) throw MusicOps.OpError("clip '$id' is not a note clip")
    return r
}

internal fun MusicOps.addNotes(p: MusicProject, clipId: String, notes: List<MNote>): List<MNote> {
    val (t, c) = notesClip(p, clipId)
    val add = notes.map {
        it.copy().apply {
            // Pitch is clamped to the MIDI range 0..127 before snapping, length to at least 1/64
            // quarter, and start to at least zero.
            pitch = lockPitch(p, t, pitch.coerceIn(0, 127))
            len = len.coerceAtLeast(1.0 / 64); start = start.coerceAtLeast(0.0)
        }
    }
    c.notes.addAll(add)
    MusicNotes.sort(c.notes)
    // When the loop spans the whole clip, notes reaching past the loop end grow it.
    val end = c.notes.maxOfOrNull { it.end } ?: 0.0
    val qpb = MusicNotes.qPerBar(p)
    // Only a loop that spans the whole clip grows. Note ends are in quarters, so they are compared
    // with loopBars times quarters per bar.
    if (c.loopBars >= c.lengthBars - 1e-9 && end > c.loopBars * qpb + 1e-9) {
        // Example: with 4 quarters per bar and a 2-bar clip, a note ending at 9.5 quarters gives
        // ceil(2.375) = 3 bars. The -1e-9 keeps an end of exactly 12.0 at 3 bars instead of 4.
        c.loopBars = Math.ceil(end / qpb - 1e-9)
        c.lengthBars = maxOf(c.lengthBars, c.loopBars)
    }
    grow(p)
    return add
}

internal fun MusicOps.deleteNotes(p: MusicProject, clipId: String, sel: NoteSel): Int {
    val (_, c) = notesClip(p, clipId)
    // The count returned is the size of the picked set.
    val del = sel.pick(c.notes).toSet()
    c.notes.removeAll { it in del }
    return del.size
}

/** Rich note transforms on a selection. Recognized keys (any subset):
 *  transpose, shift_q, set_len, scale_len, velocity, vel_scale,
 *  legato, to_scale, quantize[,quantize_ends,strength], swing[,swing_grid],
 *  humanize, seed, repeat (+repeat_every_q). */
internal fun MusicOps.editNotes(
    p: MusicProject, clipId: String, sel: NoteSel, o: org.json.JSONObject): Int {
    val (t, c) = notesClip(p, clipId)
    // An empty selection returns 0 before any transform runs.
    val ns = sel.pick(c.notes); if (ns.isEmpty()) return 0
    // Transforms run in this fixed order whatever the key order in o: shifts and lengths, then
    // velocity, quantize, swing, humanize, legato, scale, repeat, and scale lock last.
    if (o.has("transpose")) MusicNotes.transpose(ns, o.optInt("transpose"))
    if (o.has("shift_q")) {
        // A negative shift clamps at zero, so notes pushed left stack at the clip start.
        val d = o.optDouble("shift_q"); ns.forEach { it.start = (it.start + d).coerceAtLeast(0.0) }
    }
    if (o.has("set_len")) {
        val l = o.optDouble("set_len").coerceAtLeast(1.0 / 64); ns.forEach { it.len = l }
    }
    if (o.has("scale_len")) {
        // The factor is clamped to 0.01..100, and each resulting length to at least 1/64.
        val k = o.optDouble("scale_len").coerceIn(0.01, 100.0)
        ns.forEach { it.len = (it.len * k).coerceAtLeast(1.0 / 64) }
    }
    if (o.has("velocity")) MusicNotes.velocity(ns, v = o.optDouble("velocity").toFloat())
    if (o.has("vel_scale")) MusicNotes.velocity(ns, scale = o.optDouble("vel_scale").toFloat())
    if (o.has("quantize")) {
        // Earlier transforms in this call have already been applied when a bad grid throws here.
        val g = MusicNotes.parseGrid(o.optString("quantize")) ?: throw MusicOps.OpError("quantize grid like 1/16")
        MusicNotes.quantize(ns, g, o.optDouble("strength", 1.0), o.optBoolean("quantize_ends"))
    }
    if (o.has("swing")) {
        // An unparsable swing_grid falls back to 0.25 quarter instead of throwing.
        MusicNotes.swing(ns, MusicNotes.parseGrid(o.optString("swing_grid", "1/16")) ?: 0.25,
            o.optDouble("swing"))
    }
    // One humanize value gives two amounts, scaled by 0.05 and 0.15, so humanize 2 yields 0.1 and
    // 0.3. The seed defaults to 7.
    if (o.has("humanize")) MusicNotes.humanize(ns, o.optDouble("humanize") * 0.05,
        (o.optDouble("humanize") * 0.15).toFloat(), o.optLong("seed", 7))
    // legato and to_scale are read with optBoolean, so only a true value triggers them.
    if (o.optBoolean("legato")) MusicNotes.legato(ns.toMutableList())
    if (o.optBoolean("to_scale")) MusicNotes.toScale(ns, p.key, p.scale)
    // repeat takes c.notes, so the repeated copies land in the clip. The interval defaults to
    // patternQ for this clip.
    if (o.has("repeat")) MusicNotes.repeat(c.notes, ns, o.optDouble("repeat_every_q", MusicNotes.patternQ(p, c)),
        o.optInt("repeat"))
    // Scale lock runs after every transform, so pitches that were transposed or repeated end up in
    // key, while drum tracks are exempt through lockPitch.
    if (p.scaleLock) ns.forEach { n -> n.pitch = lockPitch(p, t, n.pitch) }
    MusicNotes.sort(c.notes)
    return ns.size
}

/** Write a step-grid drum pattern: `rows` maps a drum pitch to a pattern string
 *  ('x' hit, 'X' accent, 'o' ghost, '1'..'9' velocity, anything else rest; whitespace
 *  and '|' are ignored). [stepQ] is the grid in quarters (0.25 = 16ths); [replace] clears
 *  those pitches first. Pitches stay literal (no scale lock). */
internal fun MusicOps.drumPattern(
    p: MusicProject, clipId: String, rows: Map<Int, String>, stepQ: Double = 0.25,
    replace: Boolean = true): Int {
    val (_, c) = notesClip(p, clipId)
    // With replace, every note at a listed pitch is removed from the whole clip, not just the span
    // the pattern covers.
    if (replace) c.notes.removeAll { it.pitch in rows.keys }
    var n = 0
    // Example: "x..X|o" with stepQ 0.25 becomes "x..Xo" and gives hits at 0, 0.75 and 1.0 with
    // velocities 0.85, 1.0 and 0.5. '5' gives 5/9, about 0.56, and '0' is a rest.
    rows.forEach { (key, pat) ->
        pat.filterNot { it.isWhitespace() || it == '|' }.forEachIndexed { i, ch ->
            val vel = when (ch) { 'x' -> 0.85f; 'X' -> 1.0f; 'o' -> 0.5f
                in '1'..'9' -> (ch - '0') / 9f; else -> 0f }
            // Each hit lasts 0.9 of a step. Pitch is clamped but not scale-locked, and the clip is
            // neither grown nor lengthened.
            if (vel > 0f) { c.notes.add(MNote(key.coerceIn(0, 127), i * stepQ, stepQ * 0.9, vel)); n++ }
        }
    }
    MusicNotes.sort(c.notes)
    return n
}

/** Add a chord (or arpeggiate it) at quarter [atQ]: an arpeggio writes notes over
 *  [lenQ], a block chord holds each for [lenQ]. */
internal fun MusicOps.addChord(
    p: MusicProject, clipId: String, chord: String, atQ: Double, lenQ: Double,
    octave: Int = 4, inversion: Int = 0, vel: Float = 0.75f,
    arp: MusicTheory.ArpMode? = null, rate: Double = 0.25): List<MNote> {
    // The chord is parsed against the project key and scale, and a null result becomes an OpError.
    val ch = MusicTheory.parseChord(chord, p.key, p.scale)
        ?: throw MusicOps.OpError("unknown chord '$chord' (e.g. Am, F#m7, Cmaj7, vi, V7)")
    val ps = ch.pitches(octave, inversion)
    // Chord notes skip lockPitch and grow(p).
    val notes = if (arp != null)
        MusicTheory.arpeggiate(ps, atQ, lenQ, rate, arp, 1, 0.85, vel)
    else ps.map { MNote(it, atQ, lenQ, vel) }
    // The clip is resolved after the chord is parsed, so an unknown chord name is reported even
    // when the clip id is also bad.
    val (_, c) = notesClip(p, clipId)
    c.notes.addAll(notes); MusicNotes.sort(c.notes)
    return notes
}

/** Write a chord progression (["Am","F","C","G"]) one chord per [barsEach], block or
 *  arpeggiated. Returns the note count. */
internal fun MusicOps.addProgression(
    p: MusicProject, clipId: String, chords: List<String>, barsEach: Double = 1.0,
    octave: Int = 4, arp: MusicTheory.ArpMode? = null, rate: Double = 0.25): Int {
    // Chord i starts at i × barsEach × qpb quarters. For example, in 4/4 with barsEach 1 the third
    // chord starts at quarter 8 and lasts 4, with inversion 0 and velocity 0.72.
    val qpb = MusicNotes.qPerBar(p); var n = 0
    chords.forEachIndexed { i, ch ->
        n += addChord(p, clipId, ch, i * barsEach * qpb, barsEach * qpb, octave, 0, 0.72f, arp, rate).size
    }
    // Make sure the clip is long enough to play the progression once.
    val (_, c) = notesClip(p, clipId)
    val need = chords.size * barsEach
    // The clip only grows, never shrinks, and the loop is reset to cover the whole progression: 4
    // chords of 2 bars gives 8.
    if (c.lengthBars < need) { c.lengthBars = need; c.loopBars = need }
    grow(p)
    return n
}

// ── Automation ────────────────────────────────────────────────────
internal fun MusicOps.autoLane(
    p: MusicProject, trackId: String?, target: String, create: Boolean = true): MAutoLane? {
    // A null id or "master" selects the master lanes, whose valid targets differ from a track's,
    // as the error text lists.
    val master = trackId == null || trackId == "master"
    val tg = MusicAuto.target(target, master) ?: throw MusicOps.OpError(
        "unknown automation target '$target' (${(if (master) MusicAuto.MASTER else MusicAuto.TRACK).joinToString { it.key }})")
    val lanes = if (master) p.masterAuto else track(p, trackId).auto
    // A lane list holds at most one lane per target key, and an existing lane is reused.
    val hit = lanes.firstOrNull { it.target == tg.key }
    if (hit != null) return hit
    if (!create) return null
    val lane = MAutoLane(tg.key); lanes.add(lane); return lane
}

/** Add/overwrite points at exact bars (curves kept as given). Values are clamped
 *  to the target's range. */
internal fun MusicOps.addAutoPoints(
    p: MusicProject, trackId: String?, target: String, points: List<MAutoPoint>): MAutoLane {
    val lane = autoLane(p, trackId, target, true)!!
    // The target is looked up again from the lane's key to get the min and max for clamping.
    val tg = MusicAuto.target(lane.target, trackId == null || trackId == "master")!!
    points.forEach { pt ->
        lane.points.removeAll { kotlin.math.abs(it.bar - pt.bar) < 1e-6 }
        lane.points.add(MAutoPoint(pt.bar.coerceAtLeast(0.0), pt.v.coerceIn(tg.min, tg.max), pt.curve))
    }
    lane.sort(); return lane
}

internal fun MusicOps.deleteAutoPoints(
    p: MusicProject, trackId: String?, target: String, fromBar: Double? = null, toBar: Double? = null): Int {
    val master = trackId == null || trackId == "master"
    val lanes = if (master) p.masterAuto else track(p, trackId).auto
    // target is matched raw against stored keys, not resolved through MusicAuto.target. An unknown
    // lane gives 0.
    val lane = lanes.firstOrNull { it.target == target } ?: return 0
    // With no range the whole lane is dropped, and the count is its points.
    if (fromBar == null && toBar == null) { lanes.remove(lane); return lane.points.size }
    val before = lane.points.size
    // Open ends default to 0 and 1e9 bars, and both bounds are inclusive within 1e-9.
    lane.points.removeAll { it.bar >= (fromBar ?: 0.0) - 1e-9 && it.bar <= (toBar ?: 1e9) + 1e-9 }
    if (lane.points.isEmpty()) lanes.remove(lane)
    return before - lane.points.size
}

/** One-shot automation builders (bar ranges). Shapes:
 *   riser            — filter sweep open + reverb up over the range
 *   filter_sweep_down — lowpass closes over the range
 *   fade_in / fade_out — gain 0→1 / 1→0 over the range
 *   bass_cut (drop_cut) — track low-EQ kills the bass until the range end
 *   gap              — silence for the last [beats] beats before the range end
 * Returns the target keys written. */
internal fun MusicOps.autoShape(
    p: MusicProject, trackId: String?, shape: String, fromBar: Double, toBar: Double,
    beats: Double = 2.0): List<String> {
    // This throws IllegalArgumentException from require, not OpError.
    require(toBar > fromBar) { "to_bar must be after from_bar" }
    // The shape's curve goes on the start point, and the end point is always LINEAR.
    fun pts(a: Float, b: Float, c: AutoCurve) = listOf(
        MAutoPoint(fromBar, a, c), MAutoPoint(toBar, b, AutoCurve.LINEAR))
    return when (shape) {
        "riser" -> {
            addAutoPoints(p, trackId, "fx.lowpass", pts(0.15f, 1f, AutoCurve.EXP))
            addAutoPoints(p, trackId, "fx.reverb", pts(0.05f, 0.45f, AutoCurve.LINEAR))
            listOf("fx.lowpass", "fx.reverb")
        }
        "filter_sweep_down" -> { addAutoPoints(p, trackId, "fx.lowpass", pts(1f, 0.2f, AutoCurve.SMOOTH)); listOf("fx.lowpass") }
        "fade_in" -> { addAutoPoints(p, trackId, "gain", pts(0f, 1f, AutoCurve.SMOOTH)); listOf("gain") }
        "fade_out" -> { addAutoPoints(p, trackId, "gain", pts(1f, 0f, AutoCurve.SMOOTH)); listOf("gain") }
        "bass_cut", "drop_cut" -> {
            if (trackId == null || trackId == "master")
                throw MusicOps.OpError("bass_cut needs a track (on the master use eq on a track or gap)")
            // Three STEP points hold -24 until just before toBar, then jump back to 0 at toBar.
            addAutoPoints(p, trackId, "eq.low", listOf(
                MAutoPoint(fromBar, -24f, AutoCurve.STEP),
                MAutoPoint(toBar - 0.001, -24f, AutoCurve.STEP),
                MAutoPoint(toBar, 0f, AutoCurve.STEP)))
            listOf("eq.low")
        }
        "gap" -> {
            // beats are turned into bars using tsNum. With tsNum 4, beats 2 and toBar 9, gs is
            // 8.5, giving points 8.499→1, 8.5→0 and 9→1. beats below 0.25 count as 0.25.
            val gs = (toBar - beats.coerceAtLeast(0.25) / p.tsNum).coerceAtLeast(0.0)
            addAutoPoints(p, trackId, "gain", listOf(
                MAutoPoint((gs - 0.001).coerceAtLeast(0.0), 1f, AutoCurve.STEP), MAutoPoint(gs, 0f, AutoCurve.STEP),
                MAutoPoint(toBar, 1f, AutoCurve.STEP)))
            listOf("gain")
        }
        else -> throw MusicOps.OpError("shape: riser, filter_sweep_down, fade_in, fade_out, bass_cut, gap")
    }
}

// ── 3-band mix (EQ + sends) ───────────────────────────────────────
internal fun MusicOps.setMix(
    p: MusicProject, t: MTrack, o: org.json.JSONObject) {
    // Only keys that are present and not null are applied, each clamped. Absent keys keep their
    // current value, so eq_low 30 stores 12.
    fun f(k: String, lo: Float, hi: Float, set: (Float)->Unit) {
        if (o.has(k) && !o.isNull(k)) set(o.optDouble(k).toFloat().coerceIn(lo, hi))
    }
    f("eq_low", -24f, 12f) { t.eq.low = it }
    f("eq_mid", -24f, 12f) { t.eq.mid = it }
    f("eq_high", -24f, 12f) { t.eq.high = it }
    f("eq_mid_hz", 200f, 5000f) { t.eq.midHz = it }
    f("send_a", 0f, 1f) { t.sendA = it }
    f("send_b", 0f, 1f) { t.sendB = it }
    // Sidechain: a null "sidechain_source" clears it.
    if (o.has("sidechain_source")) {
        // The source id is resolved through track(), so an unknown id throws. A track naming
        // itself is rejected, and a JSON null clears the source.
        t.sidechain.source = if (o.isNull("sidechain_source")) null else {
            val src = track(p, o.optString("sidechain_source"))
            if (src.id == t.id) throw MusicOps.OpError("a track cannot duck itself")
            src.id
        }
    }
    // Amount and release apply even when the source was just cleared.
    f("sidechain_amount", 0f, 1f) { t.sidechain.amount = it }
    f("sidechain_release", 0.02f, 1.5f) { t.sidechain.release = it }
}

// ── Section markers ───────────────────────────────────────────────
internal fun MusicOps.setSection(
    p: MusicProject, bar: Double, kind: SectionKind, name: String = ""): MSection {
    // A marker within 1e-6 bar is replaced, so each bar holds at most one marker. The name is cut
    // to 40 characters.
    p.sections.removeAll { kotlin.math.abs(it.bar - bar) < 1e-6 }
    val s = MSection(bar.coerceAtLeast(0.0), kind, name.take(40))
    p.sections.add(s); if (p.sections.size > 1) p.sections.sortBy { it.bar }
    return s
}

/**
 * Returns true if any marker at that bar was removed.
 */
internal fun MusicOps.deleteSection(p: MusicProject, bar: Double): Boolean =
    p.sections.removeAll { kotlin.math.abs(it.bar - bar) < 1e-6 }

fun MusicOps.setKey(
    p: MusicProject, key: Int? = null, scale: String? = null, lock: Boolean? = null) {
    // The key wraps into 0..11, so -1 becomes 11 and 14 becomes 2. A null argument leaves that
    // setting unchanged.
    key?.let { p.key = Math.floorMod(it, 12) }
    // An unknown scale throws before p.scale changes, and the message lists the valid scale keys.
    scale?.let { require(MusicTheory.SCALES.any { s -> s.key == it }) {
        "scale: ${MusicTheory.SCALES.joinToString { it.key }}" }; p.scale = it }
    // Turning the lock on does not snap notes already in clips; it only affects later addNotes and
    // editNotes calls.
    lock?.let { p.scaleLock = it }
}

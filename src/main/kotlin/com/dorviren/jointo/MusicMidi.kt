package com.dorviren.jointo

import java.io.File
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiEvent
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.ShortMessage
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * MIDI import / export.
 *
 * Export writes a Standard MIDI File (Type 1) AT THE PROJECT TEMPO: every track
 * becomes an MTrk with a GM program change, CC7 volume, CC10 pan and note
 * events; section names are written as marker meta events so DAWs show the
 * arrangement. Drum-kit tracks go to channel 10 (GM drums).
 *
 * Import takes the raw note-on/note-off stream per source track and channel
 * and turns each of those into one track with a single clip.
 */
object MusicMidi {

    /** Ticks per quarter note written on export. */
    const val PPQ = 480

    // ----------------------------------------------------------- export

    /**
     * Export the whole arrangement, or a single track when [onlyTrack] is set.
     * Returns the number of notes written. Tracks without any unmuted note
     * occurrences are skipped.
     */
    fun export(p: MusicProject, f: File, onlyTrack: String? = null): Int {
        MusicPro.require(MusicFeature.MIDI_EXPORT)
        val seq = Sequence(Sequence.PPQ, PPQ)

        // Meta track: tempo + time signature + key + section markers.
        val meta = seq.createTrack()
        val name = p.name.ifBlank { "Jointo" }
        meta.add(MidiEvent(metaMsg(0x03, name.toByteArray()), 0))
        // One quarter lasts 60,000,000 / bpm microseconds, written as 3 big-endian bytes: 120 bpm
        // gives 500000.
        val usPerQ = (60_000_000.0 / p.bpm).roundToLong().toInt()
        meta.add(MidiEvent(metaMsg(0x51, byteArrayOf(
            (usPerQ shr 16).toByte(), (usPerQ shr 8).toByte(), usPerQ.toByte())), 0))
        // The time signature stores the denominator as a power of two: 4 gives 2, 8 gives 3.
        val dLog = Integer.numberOfTrailingZeros(p.tsDen)
        meta.add(MidiEvent(metaMsg(0x58, byteArrayOf(
            p.tsNum.toByte(), dLog.toByte(), 24, 8)), 0))
        meta.add(MidiEvent(metaMsg(0x59, keySig(p.key, p.scale)), 0))
        p.sections.sortedBy { it.bar }.forEach { s ->
            meta.add(MidiEvent(
                metaMsg(0x06, s.title.toByteArray()), tick(s.bar * MusicNotes.qPerBar(p))))
        }

        var written = 0
        var nextCh = 0
        p.tracks.forEach { t ->
            if (onlyTrack != null && t.id != onlyTrack) return@forEach
            val occs = t.clips.filter { !it.mute }.flatMap { MusicNotes.occurrences(p, it) }
            if (occs.isEmpty()) return@forEach
            val drums = MusicInstrumentSpec.isDrums(t.instrument)
            val ch = if (drums) 9
            else { val c = nextCh; nextCh = if (nextCh + 1 == 9) 10 else (nextCh + 1).coerceAtMost(15); c }
            val tr = seq.createTrack()
            tr.add(MidiEvent(metaMsg(0x03, t.name.toByteArray()), 0))
            if (!drums) tr.add(MidiEvent(ShortMessage(
                ShortMessage.PROGRAM_CHANGE, ch, MusicInstrumentSpec.gmProgram(t.instrument), 0), 0))
            tr.add(MidiEvent(ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 7,
                (t.gain / 2f * 127 * 1.6f).toInt().coerceIn(0, 127)), 0))   // mix gain → CC7
            tr.add(MidiEvent(ShortMessage(ShortMessage.CONTROL_CHANGE, ch, 10,
                ((t.pan + 1f) * 63.5f).toInt().coerceIn(0, 127)), 0))       // pan → CC10
            occs.forEach { o ->
                val pitch = o.pitch.coerceIn(0, 127)
                tr.add(MidiEvent(ShortMessage(ShortMessage.NOTE_ON, ch, pitch,
                    (o.vel * 127).toInt().coerceIn(1, 127)), tick(o.on)))
                tr.add(MidiEvent(ShortMessage(ShortMessage.NOTE_OFF, ch, pitch, 0),
                    max(tick(o.on) + 1, tick(o.off))))
                written++
            }
        }
        f.parentFile?.mkdirs()
        MidiSystem.write(seq, 1, f)            // Type 1: a real multi-track file
        return written
    }

    /**
     * Quarters become ticks: 1.5 gives 720. Negative positions clamp to tick 0.
     */
    private fun tick(q: Double): Long = (q * PPQ).roundToLong().coerceAtLeast(0)

    private fun keySig(key: Int, scale: String): ByteArray {
        val minor = scale.contains("minor") || scale in setOf("dorian", "phrygian",
            "pentatonic_minor", "blues", "hijaz")
        // A minor key is written through its relative major: key 9 minor gives tonic 0 and 0
        // sharps.
        val tonic = if (minor) Math.floorMod(key + 3, 12) else key   // tonic → relative major
        val sharps = mapOf(0 to 0, 7 to 1, 2 to 2, 9 to 3, 4 to 4, 11 to 5, 6 to 6,
            1 to -5, 8 to -4, 3 to -3, 10 to -2, 5 to -1)
        val sf = (sharps[tonic] ?: 0).toByte()
        return byteArrayOf(sf, if (minor) 1 else 0)
    }

    private fun metaMsg(type: Int, data: ByteArray): MetaMessage = MetaMessage(type, data, data.size)

    // ----------------------------------------------------------- import

    /** What an import produced, so the caller can report faithfully. */
    class ImportResult(
        val tracks: List<MTrack>,
        val bpm: Double?,
        val tsNum: Int?,
        val tsDen: Int?,
        val key: Int?,
        val minor: Boolean?,
        val notes: Int,
    )

    private class Acc {
        val notes = ArrayList<MNote>()
        var name = ""
        var program = 0
        var channel = 0
    }

    /**
     * Parse [f] and return tracks ready to build. No project is touched (use
     * [importInto] to append); [p], when given, supplies the time signature
     * used to size the clips.
     */
    fun read(f: File, p: MusicProject? = null): ImportResult {
        val seq = try { MidiSystem.getSequence(f) }
                  catch (e: Throwable) { throw MusicOps.OpError("not a MIDI file: ${e.message}") }
        require(seq.divisionType == Sequence.PPQ) { "SMPTE-timed MIDI files are not supported" }
        val res = seq.resolution.toDouble()

        var bpm: Double? = null
        var tsN: Int? = null
        var tsD: Int? = null
        var key: Int? = null
        var minor: Boolean? = null

        // channel(ish) buckets keyed by (srcTrack, midiChannel)
        val acc = LinkedHashMap<Pair<Int, Int>, Acc>()
        val trackNames = HashMap<Int, String>()

        seq.tracks.forEachIndexed { ti, tr ->
            val open = HashMap<Int, Pair<Long, Int>>()      // channel<<8|pitch → (startTick, vel)
            val programs = HashMap<Int, Int>()
            for (i in 0 until tr.size()) {
                val e = tr[i]
                val m = e.message
                when (m) {
                    is MetaMessage -> when (m.type) {
                        // Only the first tempo, meter and key found are kept; later changes are
                        // ignored.
                        0x51 -> if (bpm == null && m.data.size >= 3) {
                            val us = ((m.data[0].toInt() and 0xFF) shl 16) or
                                     ((m.data[1].toInt() and 0xFF) shl 8) or
                                     (m.data[2].toInt() and 0xFF)
                            bpm = 60_000_000.0 / us
                        }
                        0x58 -> if (tsN == null && m.data.size >= 2) {
                            tsN = m.data[0].toInt() and 0xFF
                            tsD = 1 shl (m.data[1].toInt() and 0xFF)
                        }
                        0x59 -> if (key == null && m.data.size >= 2) {
                            // The byte keeps its sign, so -2 means two flats.
                            val sf = m.data[0].toInt()             // signed −7..7
                            minor = m.data[1].toInt() == 1
                            // major-key tonic from the circle of fifths, then →minor.
                            val maj = Math.floorMod(sf * 7, 12)
                            key = if (minor == true) Math.floorMod(maj - 3, 12) else maj
                        }
                        0x03 -> trackNames[ti] = String(m.data).trim()
                    }
                    is ShortMessage -> {
                        val ch = m.channel
                        when (m.command) {
                            ShortMessage.NOTE_ON, ShortMessage.NOTE_OFF -> {
                                // Pitch fits in the low 8 bits, so channel and pitch share one
                                // key.
                                val ptr = (ch shl 8) or m.data1
                                // A note-on with velocity 0 counts as a note-off.
                                val on = m.command == ShortMessage.NOTE_ON && m.data2 > 0
                                // any event on an open pitch ends the note sounding there
                                val st = open.remove(ptr)
                                if (st != null) {
                                    val g = acc.getOrPut(Pair(ti, ch)) { Acc().apply { channel = ch } }
                                    g.program = programs[ch] ?: g.program
                                    g.notes.add(MNote(m.data1, st.first / res,
                                        ((e.tick - st.first) / res).coerceAtLeast(1 / 64.0),
                                        (st.second / 127f).coerceIn(0.01f, 1f)))
                                }
                                if (on) open[ptr] = Pair(e.tick, m.data2)
                            }
                            ShortMessage.PROGRAM_CHANGE -> programs[ch] = m.data1
                        }
                    }
                }
            }
            // close dangling notes
            open.forEach { (ptr, st) ->
                val ch = ptr shr 8
                val g = acc.getOrPut(Pair(ti, ch)) { Acc().apply { channel = ch } }
                // A note with no end in its track gets one quarter of length.
                g.notes.add(MNote(ptr and 0xFF, st.first / res, 1.0, st.second / 127f))
            }
            // The last program change seen in this track sets each bucket's program.
            acc.filterKeys { it.first == ti }.values.forEach { g ->
                g.program = programs[g.channel] ?: g.program
            }
        }

        // Quarters per bar take the project meter first, then the file's, then 4/4: 6/8 gives 3.0.
        val qpb = (p?.tsNum ?: tsN ?: 4) * 4.0 / (p?.tsDen ?: tsD ?: 4)

        var total = 0
        val tracks = acc.entries.filter { it.value.notes.isNotEmpty() }.mapIndexed { idx, (k, g) ->
            val drums = g.channel == 9
            val nm = trackNames[k.first]?.ifBlank { null }
                ?: if (drums) td("Davul") else MusicInstrumentSpec.gmName(g.program)
            val built = MTrack(
                id = MusicNames.newId(),
                name = nm,
                color = MusicColors.track(idx),
                instrument = if (drums) MusicInstrumentSpec.drums() else MusicInstrumentSpec.sf2(g.program),
            )
            MusicNotes.sort(g.notes)
            // The epsilon keeps an exact bar boundary from rounding up: notes ending at 8.0
            // quarters in 4/4 give 2 bars, not 3. There is always at least 1 bar.
            val bars = ceil((g.notes.maxOf { it.end } / qpb) - 1e-9).coerceAtLeast(1.0)
            built.clips.add(MClip(MusicNames.newId(), nm, "", ClipKind.NOTES,
                0.0, bars, bars, notes = g.notes))
            total += g.notes.size
            built
        }
        return ImportResult(tracks, bpm, tsN, tsD, key, minor, total)
    }

    /**
     * Append a MIDI file to [p]. Tracks build at [atBar] on new track slots.
     * With [adoptTempo], the file's tempo, meter and key are applied to the
     * project first; by default that happens only when no track has clips yet.
     */
    fun importInto(p: MusicProject, f: File, atBar: Double = 0.0,
                   adoptTempo: Boolean = p.tracks.all { it.clips.isEmpty() }): List<MTrack> {
        // The file is read twice: first for its tempo, meter and key, then again after those may
        // be adopted, so clips are sized in the project's final meter.
        val r0 = read(f, null)
        if (adoptTempo) {
            // Tempo is accepted only within 30..300 and rounded to two decimals.
            r0.bpm?.let { if (it in 30.0..300.0) p.bpm = Math.round(it * 100) / 100.0 }
            r0.tsNum?.let { if (it in 1..16) p.tsNum = it }
            r0.tsDen?.let { if (it in setOf(2, 4, 8, 16)) p.tsDen = it }
            r0.key?.let { p.key = it; p.scale = if (r0.minor == true) "minor" else "major" }
        }
        val r = read(f, p)
        // A lone empty track without an instrument is dropped so it does not
        // sit as a silent lane beside the imported tracks.
        if (p.tracks.size == 1 && p.tracks[0].clips.isEmpty() &&
            p.tracks[0].instrument == null) p.tracks.clear()
        // The slot check runs after the empty lane is dropped, so that lane is not counted.
        MusicPro.requireTrackSlot(p, r.tracks.size)
        r.tracks.forEach { t ->
            t.instrument?.let { t.instrument = MusicPro.freeSubstitute(it) }
        }
        r.tracks.forEach { t ->
            t.color = MusicColors.track(p.tracks.size)
            t.clips.forEach { it.startBar = atBar }
            p.tracks.add(t)
        }
        MusicOps.grow(p)
        return r.tracks
    }
}

package com.dorviren.jointo.instruments

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * A drum pattern: a grid of per-step velocities for each drum voice (identified by MIDI `note`),
 * with optional swing and per-step accents. [schedule] turns the grid into note events for any
 * [Instrument].
 *
 * Doc JSON:
 * ```
 * { "name": "four_on_floor", "steps": 16, "swing": 0.0, "accentAmount": 0.25,
 *   "tracks": [ { "note": 36, "vel": [1,0,0.5,0, ...16...], "accent": [true,false,...] } ] }
 * ```
 * Readers use `opt*` with defaults and keep a copy of the source object (see [extra]/[Track.extra]),
 * so keys this class does not know survive a round-trip.
 */
class DrumPattern(var steps: Int = 16) {

    class Track(var note: Int, steps: Int) {
        var vel = FloatArray(steps)         // 0..1 per step (0 = silent)
        var accent = BooleanArray(steps)
        var extra: JSONObject = JSONObject()   // keys read from the doc, written back by toJson

        /** Resize the grid, keeping existing values (new steps are silent). */
        fun resize(n: Int) { vel = vel.copyOf(n); accent = accent.copyOf(n) }
    }

    var name = ""
    var swing = 0f              // 0..0.5: delays every odd step's onset within its 16th
    var accentAmount = 0.25f    // velocity boost for accented steps
    val tracks = ArrayList<Track>()
    var extra: JSONObject = JSONObject()   // top-level keys read from the doc, written back by toJson

    fun track(note: Int): Track {
        // Returns the first track with this note. A new track is sized to the current step count.
        tracks.find { it.note == note }?.let { return it }
        return Track(note, steps).also { tracks += it }
    }

    /** Write a track from note characters: 'X' accent hit, 'x' normal hit, 'o' ghost, anything else rest. */
    fun set(note: Int, pattern: String) {
        val t = track(note)
        if (t.vel.size < steps || t.accent.size < steps) t.resize(steps)
        for (i in 0 until steps) {
            // A short pattern pads with rests; characters past steps are ignored.
            val c = pattern.getOrElse(i) { '.' }
            t.vel[i] = when (c) { 'X' -> 1f; 'x' -> 0.8f; 'o' -> 0.5f; else -> 0f }
            t.accent[i] = (c == 'X')
        }
    }

    /**
     * Sample offset of grid [step] within a bar, rounded to the nearest sample, with swing applied
     * to odd steps.
     */
    fun stepSample(step: Int, bpm: Float, sampleRate: Int): Long {
        // A step is a 16th note. At 120 bpm and 48000 Hz: 60/120/4*48000 = 6000 samples.
        val stepLen = 60.0 / bpm / 4.0 * sampleRate
        // Swing 0.5 moves step 1 from 6000 to 9000 samples. Even steps stay on the grid.
        val sw = if (step % 2 == 1) swing.coerceIn(0f, 0.5f) * stepLen else 0.0
        return (step * stepLen + sw).roundToLong()
    }

    /**
     * Schedule every hit over [bars] bars starting at [startSample]. Returns the number of notes
     * scheduled. [gate] is the note length in steps.
     */
    fun schedule(
        inst: Instrument, bpm: Float, sampleRate: Int, startSample: Long,
        bars: Int = 1, gate: Float = 0.5f,
    ): Int {
        val stepLen = 60.0 / bpm / 4.0 * sampleRate
        // Kept fractional and rounded once per bar, so rounding error does not build up across
        // bars.
        val barLen = stepLen * steps
        var count = 0
        for (b in 0 until bars) {
            for (s in 0 until steps) {
                for (t in tracks) {
                    // steps can change without a resize, so indexes past a track's arrays read as
                    // silent.
                    val v = t.vel.getOrElse(s) { 0f }
                    if (v <= 0f) continue
                    val at = startSample + (b * barLen).roundToLong() + stepSample(s, bpm, sampleRate)
                    // The accent boost is capped at 1. For example, 0.8 + 0.25 = 1.05 becomes 1.
                    val vel = (v + if (t.accent.getOrElse(s) { false }) accentAmount else 0f).coerceAtMost(1f)
                    inst.noteOn(t.note, vel, at)
                    // A gate of at least one sample keeps noteOff after noteOn. A gate of 0.5 of
                    // 6000 gives 3000.
                    inst.noteOff(t.note, at + (stepLen * gate).roundToLong().coerceAtLeast(1))
                    count++
                }
            }
        }
        return count
    }

    // ── Doc serialization ──

    fun toJson(): JSONObject {
        // Known keys are put after the extra keys, so current fields replace values read from the
        // doc.
        val o = copyJson(extra).put("name", name).put("steps", steps)
            .put("swing", jf(swing))
            .put("accentAmount", jf(accentAmount))
        val arr = JSONArray()
        for (t in tracks) {
            val to = copyJson(t.extra).put("note", t.note)
            val velArr = JSONArray()
            for (v in t.vel) velArr.put(jf(v))
            val accArr = JSONArray()
            for (a in t.accent) accArr.put(a)
            arr.put(to.put("vel", velArr).put("accent", accArr))
        }
        o.put("tracks", arr)
        return o
    }

    companion object {
        fun fromJson(o: JSONObject): DrumPattern {
            // A missing steps value defaults to 16; any value is clamped to 1..64.
            val p = DrumPattern(o.optInt("steps", 16).coerceIn(1, 64))
            p.extra = copyJson(o)
            p.name = o.optString("name")
            // Swing is stored as read. stepSample clamps it to 0..0.5 when used.
            p.swing = f(o, "swing", 0f)
            p.accentAmount = f(o, "accentAmount", p.accentAmount)
            val arr = o.optJSONArray("tracks") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val to = arr.optJSONObject(i) ?: continue
                val t = Track(to.optInt("note", 36).coerceIn(0, 127), p.steps)
                t.extra = copyJson(to)
                val velArr = to.optJSONArray("vel")
                val accArr = to.optJSONArray("accent")
                for (s in 0 until p.steps) {
                    // Missing or short arrays give silent steps. Longer arrays are cut to steps,
                    // and velocities are clamped to 0..1.
                    t.vel[s] = (velArr?.optDouble(s, 0.0) ?: 0.0).toFloat().coerceIn(0f, 1f)
                    t.accent[s] = accArr?.optBoolean(s, false) ?: false
                }
                p.tracks += t
            }
            return p
        }

        /** A ready-built four-on-the-floor groove to start from. */
        fun fourOnFloor(): DrumPattern = DrumPattern().apply {
            name = "four_on_floor"
            set(36, "X...x...X...x...")   // kick
            set(39, "....x.......x...")   // clap
            set(42, "x.x.x.x.x.x.x.x.")   // closed hat
            set(46, "..o...o...o...o.")   // open hat
        }
    }
}

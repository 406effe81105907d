/*
 * Synthesizes eleven one-shot drum parts into an interleaved stereo buffer, and saves and restores
 * their settings as JSON. startNote maps a MIDI note to a part, resets that part's only voice, and
 * sets its envelope multipliers and filters from the part's PartParams and the current model.
 * renderChunk then advances every active voice sample by sample, adding each one into the output
 * until its envelopes fall below 1e-4. parts holds the editable settings and voices holds the
 * running state; both are indexed by Part ordinal. loadJson resets every part to the model
 * defaults before reading per-part values, and toJson writes back the keys of the last loaded
 * object.
 */
package com.dorviren.jointo.instruments

import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Analog‑style drum machine. Each of 11 parts has its own synthesis recipe,
 * tone/decay/hardness/level/pan controls and a 909 ↔ 808 model switch.
 * Parts are triggered by MIDI note; [startNote] ignores unmapped notes.
 */
class DrumMachine : EventInstrument() {

    /**
     * Written under the "type" key by toJson.
     */
    override val type = "drums"

    /**
     * key names the part's object under "parts" in JSON, and note is its main trigger note. Entry
     * order sets each ordinal, and the ordinal indexes both parts and voices.
     */
    enum class Part(val key: String, val note: Int) {
        KICK("kick", 36), RIM("rim", 37), SNARE("snare", 38), CLAP("clap", 39),
        CHAT("closed_hat", 42), OHAT("open_hat", 46),
        TOM_LO("tom_low", 41), TOM_MID("tom_mid", 45), TOM_HI("tom_high", 48),
        COWBELL("cowbell", 56), CLAVE("clave", 75),
    }

    /**
     * Only "808" picks the 808 recipes. applyModel turns any other string into "909", but
     * assigning this field directly skips that step.
     */
    var model: String = "909"

    /**
     * Multiplies every part in renderChunk, on top of the part's level and the note's velocity.
     */
    var gain: Float = 0.8f

    /**
     * Holds the last object given to loadJson, so toJson can write back keys this class never
     * reads.
     */
    private var extra = JSONObject()

    /** 0..1 sound character, decay in seconds (0.01..8), 0..1 attack/punch, 0..2 trim, -1..1 pan. */
    class PartParams(
        var tone: Float = 0.5f, var decay: Float = 0.4f,
        var hardness: Float = 0.5f, var level: Float = 0.8f, var pan: Float = 0f
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("tone", jf(tone)).put("decay", jf(decay)).put("hardness", jf(hardness))
            .put("level", jf(level)).put("pan", jf(pan))

        // A null object leaves all five fields unchanged. Any value that is read is clamped to the
        // range in the class comment.
        fun load(o: JSONObject?) {
            if (o == null) return
            tone = f(o, "tone", tone).coerceIn(0f, 1f)
            decay = f(o, "decay", decay).coerceIn(0.01f, 8f)
            hardness = f(o, "hardness", hardness).coerceIn(0f, 1f)
            level = f(o, "level", level).coerceIn(0f, 2f)
            pan = f(o, "pan", pan).coerceIn(-1f, 1f)
        }
    }

    /**
     * Filled with the default model's recipes. model is declared above, so it already holds "909"
     * here.
     */
    val parts: Array<PartParams> = Array(Part.entries.size) { i -> defaults(model, Part.entries[i]) }

    fun part(p: Part) = parts[p.ordinal]

    /**
     * Copies the defaults into the existing PartParams instead of replacing them, so objects
     * returned by part() stay valid. Every part's tone, decay, hardness, level and pan is
     * overwritten, so earlier edits are lost.
     */
    fun applyModel(m: String) {
        model = if (m == "808") "808" else "909"
        for (p in Part.entries) {
            val d = defaults(model, p)
            val t = parts[p.ordinal]
            t.tone = d.tone; t.decay = d.decay; t.hardness = d.hardness; t.level = d.level; t.pan = d.pan
        }
    }

    /**
     * Arguments run tone, decay, hardness, level, pan, and pan is 0 when only four are given. Only
     * kick, snare, clap and open hat differ by model; for example, the 808 kick decays over 0.90 s
     * and the 909 kick over 0.45 s.
     */
    private fun defaults(m: String, p: Part): PartParams {
        val e = m == "808"
        return when (p) {
            Part.KICK -> if (e) PartParams(0.35f, 0.90f, 0.15f, 1.0f) else PartParams(0.50f, 0.45f, 0.65f, 1.0f)
            Part.SNARE -> if (e) PartParams(0.45f, 0.18f, 0.30f, 0.7f) else PartParams(0.55f, 0.22f, 0.6f, 0.75f)
            Part.CLAP -> PartParams(0.5f, if (e) 0.25f else 0.30f, 0.5f, 0.7f)
            Part.CHAT -> PartParams(0.6f, 0.05f, 0.5f, 0.45f, 0.15f)
            Part.OHAT -> PartParams(0.6f, if (e) 0.45f else 0.35f, 0.5f, 0.45f, 0.15f)
            Part.TOM_LO -> PartParams(0.20f, 0.5f, 0.3f, 0.75f, -0.3f)
            Part.TOM_MID -> PartParams(0.45f, 0.45f, 0.3f, 0.75f, 0f)
            Part.TOM_HI -> PartParams(0.70f, 0.40f, 0.3f, 0.75f, 0.3f)
            Part.RIM -> PartParams(0.50f, 0.04f, 0.7f, 0.6f)
            Part.COWBELL -> PartParams(0.5f, 0.3f, 0.4f, 0.5f, -0.2f)
            Part.CLAVE -> PartParams(0.5f, 0.08f, 0.6f, 0.55f, 0.2f)
        }
    }

    /**
     * One voice per part, so a retrigger restarts that part's sound and cuts its tail instead of
     * layering.
     */
    private class Voice {
        var on = false
        /**
         * Counts samples rendered since the trigger; the clap derives its burst timing from it.
         */
        var t = 0
        var vel = 0f
        // phase accumulators
        var ph = 0f
        var ph2 = 0f
        val ph6 = FloatArray(6)   // hat metal bank
        // envelopes
        var amp = 0f; var ampK = 0f      // one-pole decay multipliers
        var amp2 = 0f; var amp2K = 0f    // secondary envelope (click/noise)
        var pitchEnv = 0f; var pitchK = 0f
        val f1 = Svf(); val f2 = Svf()   // tonal / noise shaping filters
        val noise = Noise()              // preallocated, never shared
    }

    private val voices = Array(Part.entries.size) { Voice() }
    // fast note → part lookup (128 entries) with alternate mappings
    private val byNote = IntArray(128) { -1 }.also { m ->
        for (p in Part.entries) m[p.note] = p.ordinal
        // These aliases are written after the loop, and none of them matches a Part note, so no
        // main mapping is replaced.
        m[35] = Part.KICK.ordinal          // acoustic bass drum
        m[40] = Part.SNARE.ordinal         // electric snare
        m[44] = Part.CHAT.ordinal          // pedal hat
        m[43] = Part.TOM_LO.ordinal; m[47] = Part.TOM_MID.ordinal; m[50] = Part.TOM_HI.ordinal
    }
    /**
     * Fixed hat frequencies, scaled at render time by tone and by 1.73.
     */
    private val metal = floatArrayOf(205.3f, 304.4f, 369.6f, 522.7f, 540.0f, 800.0f)

    /**
     * Gives a per-sample multiplier that reaches 0.001 after t01 seconds. For example, 0.01 s at
     * 48000 Hz is 480 samples, so the result is exp(-6.9078/480) ≈ 0.98571, and 0.98571^480 ≈
     * 0.001. max(1, …) keeps very short times from dividing by less than one sample.
     */
    private fun k(t01: Float, sr: Int): Float =
        Math.exp((-6.9078f / max(1f, t01 * sr)).toDouble()).toFloat() // 0.1% level after t01 seconds

    /**
     * The note indexes a 128-entry table, and unmapped notes return silently.
     */
    override fun startNote(pitch: Int, vel: Float, sampleRate: Int) {
        val idx = byNote[pitch]
        if (idx < 0) return
        val part = Part.entries[idx]
        val pp = parts[idx]
        val v = voices[idx]

        // closed hat chokes open hat
        if (part == Part.CHAT) { val oh = voices[Part.OHAT.ordinal]; if (oh.on) oh.ampK = k(0.01f, sampleRate) }

        // The choke above only shortens the open hat's decay to about 10 ms; that voice stays on
        // and fades out. Everything in this voice is then reset, so a retrigger starts from zero
        // phase, full amp and cleared filter state.
        v.on = true; v.t = 0; v.vel = vel
        v.ph = 0f; v.ph2 = 0f; for (i in 0 until 6) v.ph6[i] = 0f
        // The body decay comes from the part's decay setting; the snare overrides it below.
        v.amp = 1f; v.ampK = k(pp.decay, sampleRate)
        v.amp2 = 0f; v.amp2K = 0f; v.pitchEnv = 0f; v.pitchK = 0f
        v.f1.clear(); v.f2.clear()

        when (part) {
            Part.KICK -> {
                // With model "808" the pitch sweep falls to 0.1% in 60 ms, otherwise in 35 ms. The
                // click starts at the hardness value, so hardness 0 gives no click.
                v.pitchEnv = 1f; v.pitchK = k(if (model == "808") 0.06f else 0.035f, sampleRate)
                v.amp2 = pp.hardness; v.amp2K = k(0.004f, sampleRate)          // beater click
                v.f1.mode = 0; v.f1.set(3000f + pp.hardness * 5000f, 0.1f, sampleRate)
            }
            Part.SNARE -> {
                v.pitchEnv = 1f; v.pitchK = k(0.02f, sampleRate)
                // With 909 defaults (decay 0.22, hardness 0.6), the rattle lasts 0.22 × 1.06 ≈
                // 0.233 s and the body 0.132 s.
                v.amp2 = 1f; v.amp2K = k(pp.decay * (0.7f + pp.hardness * 0.6f), sampleRate) // snare rattle
                v.ampK = k(pp.decay * 0.6f, sampleRate)
                v.f1.mode = 1; v.f1.set(1200f + pp.tone * 1800f, 0.2f, sampleRate)
                v.f2.mode = 0; v.f2.set(6000f + pp.hardness * 8000f, 0.1f, sampleRate)
            }
            Part.CLAP -> {
                // The clap keeps the ampK set from its decay above, and renderChunk applies it
                // only from 20 ms on.
                v.f1.mode = 2; v.f1.set(900f + pp.tone * 900f, 0.45f, sampleRate)
                v.amp2 = 1f; v.amp2K = k(0.009f, sampleRate) // bursts 10ms apart, separate decay
            }
            Part.CHAT, Part.OHAT -> {
                // Both hats share this setup; they differ only in decay defaults and in the choke.
                v.f1.mode = 2; v.f1.set(7000f + pp.tone * 4000f, 0.35f, sampleRate)
                v.f2.mode = 1; v.f2.set(6000f + pp.tone * 2500f, 0.1f, sampleRate)
            }
            Part.TOM_LO, Part.TOM_MID, Part.TOM_HI -> {
                v.pitchEnv = 1f; v.pitchK = k(0.08f, sampleRate)
                // The click level is 40% of hardness.
                v.amp2 = 0.4f * pp.hardness; v.amp2K = k(0.006f, sampleRate)
                v.f1.mode = 0; v.f1.set(4000f, 0.1f, sampleRate)
            }
            Part.RIM -> {
                v.f1.mode = 2; v.f1.set(1700f + pp.tone * 1500f, 0.6f, sampleRate)
            }
            Part.COWBELL -> {
                v.f1.mode = 2; v.f1.set(2600f, 0.3f, sampleRate)
                // At the default decay of 0.3, the bump falls to 0.1% in 0.036 s.
                v.amp2 = 1f; v.amp2K = k(pp.decay * 0.12f, sampleRate) // two-tone attack bump
            }
            Part.CLAVE -> {
                v.f1.mode = 2; v.f1.set(2500f, 0.5f, sampleRate)
            }
        }
    }

    /**
     * Release is ignored; a part sounds until its envelopes die away or stopAll runs.
     */
    override fun stopNote(pitch: Int, sampleRate: Int) {} // one-shots ring out

    override fun stopAll(hard: Boolean) {
        // A soft stop lowers ampK to at most 0.995 and never slows a faster decay. At 48 kHz, amp
        // then drops below 1e-4 after about 1840 samples (38 ms). amp2 keeps its own decay.
        for (v in voices) if (hard) v.on = false else v.ampK = min(v.ampK, 0.995f) // fast fade-out
    }

    override fun renderChunk(out: FloatArray, offset: Int, n: Int, sampleRate: Int) {
        // out holds interleaved stereo frames, so frames offset to offset+n-1 sit at indices
        // 2*offset up to 2*(offset+n). That range is cleared, then each voice adds into it.
        for (i in offset * 2 until (offset + n) * 2) out[i] = 0f
        val invSr = 1f / sampleRate

        for ((idx, v) in voices.withIndex()) {
            if (!v.on) continue
            val part = Part.entries[idx]
            val pp = parts[idx]
            // Velocity maps to a factor from 0.3 to 1. For example, level 0.8, gain 0.8 and vel
            // 0.5 give 0.64 × 0.65 = 0.416.
            val g = pp.level * gain * (0.3f + 0.7f * v.vel)
            val gl = g * panL(pp.pan) * 1.4142f
            val gr = g * panR(pp.pan) * 1.4142f

            var i = 0
            while (i < n) {
                var s = 0f
                when (part) {
                    Part.KICK -> {
                        // For 909 with tone 0.5 and hardness 0.65, base is 60 and sweep is 7.6, so
                        // the kick starts near 516 Hz and falls toward 60 Hz.
                        val base = if (model == "808") 38f + pp.tone * 30f else 45f + pp.tone * 30f
                        val sweep = if (model == "808") 3f else 5f + pp.hardness * 4f // 909: punchier
                        val f = base * (1f + sweep * v.pitchEnv)
                        v.ph += f * invSr; if (v.ph >= 1f) v.ph -= 1f
                        v.pitchEnv *= v.pitchK
                        s = fastSin(v.ph) * v.amp
                        s += v.f1.process(v.noise.next()) * v.amp2 * 0.6f // beater click
                        v.amp2 *= v.amp2K
                        val drive = 1f + pp.hardness * 2.5f
                        // The divisor uses the same drive and is kept at or above 0.3.
                        s = softClip(s * drive) / softClip(drive).coerceAtLeast(0.3f)
                    }
                    Part.SNARE -> {
                        val f = (150f + pp.tone * 90f) * (1f + 0.5f * v.pitchEnv)
                        v.ph += f * invSr; if (v.ph >= 1f) v.ph -= 1f
                        // The second partial runs at 1.62 times the first; tone 0.55 gives 199.5
                        // Hz and about 323 Hz once the pitch envelope has gone.
                        v.ph2 += f * 1.62f * invSr; if (v.ph2 >= 1f) v.ph2 -= 1f
                        v.pitchEnv *= v.pitchK
                        val tone = (fastSin(v.ph) + 0.5f * fastSin(v.ph2)) * v.amp * (1.1f - pp.hardness * 0.5f)
                        val noise = v.f2.process(v.f1.process(v.noise.next())) * v.amp2 * (0.6f + pp.hardness * 0.8f)
                        v.amp2 *= v.amp2K
                        s = tone * 0.6f + noise
                    }
                    Part.CLAP -> {
                        // Time since the trigger in ms; at 48 kHz, 480 samples equal 10 ms. At ms
                        // = 15 the burst is exp(-5/2.2) ≈ 0.103.
                        val ms = v.t * invSr * 1000f
                        // three bursts 10ms apart, the body tail joining from 20ms
                        val burst = if (ms < 30f) kotlin.math.exp(-(ms % 10f) / 2.2f) else 0f
                        // The body amp is added from 20 ms, and its decay starts then too, so the
                        // tail length counts from 20 ms, not from the trigger.
                        val env = burst * (0.8f + pp.hardness * 0.6f) + (if (ms >= 20f) v.amp else 0f)
                        if (ms >= 20f) v.amp *= v.ampK
                        s = v.f1.process(v.noise.next()) * env * 1.8f
                    }
                    Part.CHAT, Part.OHAT -> {
                        // six inharmonic square phasors → metallic bank
                        var sq = 0f
                        val mul = 0.75f + pp.tone * 0.6f
                        for (j in 0 until 6) {
                            // With tone 0.6, mul is 1.11, so the first square wave runs at 205.3 ×
                            // 1.11 × 1.73 ≈ 394 Hz.
                            v.ph6[j] += metal[j] * mul * 1.73f * invSr
                            if (v.ph6[j] >= 1f) v.ph6[j] -= 1f
                            sq += if (v.ph6[j] < 0.5f) 1f else -1f
                        }
                        val noiseMix = if (model == "909") 0.6f else 0.25f
                        // The square sum spans -6..6 and is scaled to -1..1, then blended with
                        // noise: 60% noise for "909" and 25% for "808".
                        val bank = (sq * 0.16666667f) * (1f - noiseMix) + v.noise.next() * noiseMix
                        s = v.f2.process(v.f1.process(bank)) * v.amp * (1f + pp.hardness)
                        // Hats and clap decay amp inside their own branches, so the shared decay
                        // below skips them; otherwise amp would decay twice per sample.
                        v.amp *= v.ampK
                        s *= 1.6f
                    }
                    Part.TOM_LO, Part.TOM_MID, Part.TOM_HI -> {
                        val base = when (part) { Part.TOM_LO -> 80f; Part.TOM_MID -> 115f; else -> 160f }
                        // TOM_LO with tone 0.2 rests at 80 × 0.82 = 65.6 Hz and starts at 65.6 ×
                        // 1.6 ≈ 105 Hz.
                        val f = base * (0.7f + pp.tone * 0.6f) * (1f + 0.6f * v.pitchEnv)
                        v.ph += f * invSr; if (v.ph >= 1f) v.ph -= 1f
                        v.pitchEnv *= v.pitchK
                        s = fastSin(v.ph) * v.amp + v.f1.process(v.noise.next()) * v.amp2
                        v.amp2 *= v.amp2K
                    }
                    Part.RIM -> {
                        val f = 1700f + pp.tone * 1500f
                        v.ph += f * invSr; if (v.ph >= 1f) v.ph -= 1f
                        // Hardness scales only the noise, and amp shapes the whole hit.
                        s = (fastSin(v.ph) * 0.7f + v.f1.process(v.noise.next()) * pp.hardness) * v.amp
                    }
                    Part.COWBELL -> {
                        val mul = 0.8f + pp.tone * 0.4f
                        v.ph += 540f * mul * invSr; if (v.ph >= 1f) v.ph -= 1f
                        v.ph2 += 800f * mul * invSr; if (v.ph2 >= 1f) v.ph2 -= 1f
                        // The two square waves are averaged. mul spans 0.8 to 1.2, and tone 0.5
                        // gives exactly 540 and 800.
                        val bank = ((if (v.ph < 0.5f) 1f else -1f) + (if (v.ph2 < 0.5f) 1f else -1f)) * 0.5f
                        // The short amp2 bump carries 60% of the level and the main decay carries
                        // 40%.
                        val env = 0.6f * v.amp2 + 0.4f * v.amp
                        v.amp2 *= v.amp2K
                        s = v.f1.process(bank) * env * 1.5f
                    }
                    Part.CLAVE -> {
                        val f = 2200f + pp.tone * 800f
                        v.ph += f * invSr; if (v.ph >= 1f) v.ph -= 1f
                        s = fastSin(v.ph) * v.amp
                    }
                }
                // The other parts decay their body envelope here, once per sample.
                if (part != Part.CHAT && part != Part.OHAT && part != Part.CLAP) v.amp *= v.ampK

                // Interleaved position of this frame, left then right.
                val o = (offset + i) * 2
                out[o] += s * gl
                out[o + 1] += s * gr
                v.t++

                val ampOff = v.amp < 1e-4f
                // A voice turns off only when both envelopes are below 1e-4, and a clap also needs
                // its 30 ms burst window to have passed. The break skips the rest of the chunk for
                // that voice.
                if (ampOff && (part != Part.CLAP || v.t * invSr > 0.03f) && v.amp2 < 1e-4f) { v.on = false; break }
                i++
            }
        }
    }

    // --- persistence -------------------------------------------------------

    override fun toJson(): JSONObject {
        // Starts from the stored object, so keys this class does not handle are written out again.
        val o = copyJson(extra)
        o.put("type", type).put("model", model).put("gain", jf(gain))
        // Keys in an existing part object stay, and this class's five fields replace any entries
        // with the same names.
        val ps = o.optJSONObject("parts")?.let { copyJson(it) } ?: JSONObject()
        for (p in Part.entries) {
            val existing = ps.optJSONObject(p.key)?.let { copyJson(it) } ?: JSONObject()
            val mine = parts[p.ordinal].toJson()
            for (k in mine.keys()) existing.put(k, mine.get(k))
            ps.put(p.key, existing)
        }
        return o.put("parts", ps)
    }

    override fun loadJson(o: JSONObject) {
        // Stored before anything is applied, so a later toJson returns these keys.
        extra = copyJson(o)
        // applyModel runs first and resets every part to its defaults; calling it after the
        // per-part loads would discard them.
        applyModel(o.optString("model", model))
        gain = f(o, "gain", gain)
        val ps = o.optJSONObject("parts")
        // A part with no object in "parts" keeps the model defaults set above.
        for (p in Part.entries) parts[p.ordinal].load(ps?.optJSONObject(p.key))
    }
}

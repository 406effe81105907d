/*
 * Turns note start and stop events into stereo audio. startNote and stopNote assign pitches to a
 * fixed pool of voices, and renderChunk clears its span of an interleaved left/right buffer and
 * then adds every active voice into it. Assigning new params only sets a dirty flag, and refresh,
 * called first in both startNote and renderChunk, rebuilds the cached unison ratios and pans and
 * pushes envelope and filter settings into each voice. In mono mode only voice 0 sounds, and a
 * held-note stack decides which pitch it falls back to on release. Pitch, cutoff and gain are
 * recomputed once every CTRL samples per voice, while oscillators, filters and envelopes advance
 * every sample.
 */
package com.dorviren.jointo.instruments

import org.json.JSONObject
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/** A small but capable polyphonic subtractive synth. */
class Synth(params: SynthParams = SynthParams()) : EventInstrument() {
    override val type = "synth"

    /**
     * Only assigning a new object marks the caches stale, so refresh picks up the change on the
     * next note or render.
     */
    var params: SynthParams = params
        set(v) { field = v; dirty = true }

    private var dirty = true

    /**
     * cur is the sounding pitch in note numbers that glides toward target, ph/dt hold per-unison
     * phases and per-sample increments, ctr counts samples left until the next control update, and
     * age records trigger order for stealing.
     */
    private class Voice {
        var on = false; var pitch = 0; var vel = 0f; var age = 0L
        var cur = 60f; var target = 60f
        val amp = Adsr(); val flt = Adsr()
        val fl = Svf(); val fr = Svf()
        val ph1 = FloatArray(MAX_UNI); val ph2 = FloatArray(MAX_UNI)
        val dt1 = FloatArray(MAX_UNI); val dt2 = FloatArray(MAX_UNI)
        var ctr = 0; var gainL = 0f; var gainR = 0f
    }
    private val voices = Array(MAX_VOICES) { Voice() }
    private val noise = Noise(49721763)
    private val seedNoise = Noise(5350345)
    private var ageCtr = 0L
    private var lastPitch = -1f
    private var lfoPh = 0f

    // mono/legato held-note stack
    private val held = IntArray(32); private var heldN = 0

    // cached detune ratios / pans
    private val ratio = FloatArray(MAX_UNI)
    private val uniPanL = FloatArray(MAX_UNI)
    private val uniPanR = FloatArray(MAX_UNI)
    private var uniN = 1; private var uniNorm = 1f

    /**
     * Example: unison 3 with 20 cents detune gives s = -1, 0, 1, ratios of about 0.9885, 1 and
     * 1.0116, and uniNorm of about 0.577 so that stacked copies do not sum up in level.
     */
    private fun refresh() {
        if (!dirty) return
        dirty = false
        val p = params
        uniN = p.unison.coerceIn(1, MAX_UNI)
        uniNorm = 1f / sqrt(uniN.toFloat())
        for (u in 0 until uniN) {
            val s = if (uniN == 1) 0f else (u.toFloat() / (uniN - 1)) * 2f - 1f
            ratio[u] = 2.0.pow((s * p.unisonDetune / 1200.0)).toFloat()
            val pan = s * p.unisonSpread
            uniPanL[u] = panL(pan) * 1.4142f
            uniPanR[u] = panR(pan) * 1.4142f
        }
        for (v in voices) {
            v.amp.set(p.ampEnv.attack, p.ampEnv.decay, p.ampEnv.sustain, p.ampEnv.release)
            v.flt.set(p.filterEnv.attack, p.filterEnv.decay, p.filterEnv.sustain, p.filterEnv.release)
            v.fl.mode = p.filterType; v.fr.mode = p.filterType
        }
    }

    /**
     * A polyphony of 1 or less also forces the mono path, even when mono is false.
     */
    private val mono: Boolean get() = params.mono || params.polyphony <= 1

    override fun startNote(pitch: Int, vel: Float, sampleRate: Int) {
        refresh()
        val p = params
        if (mono) {
            val wasHeld = heldN > 0
            pushHeld(pitch)
            val v = voices[0]
            // Legato applies only when another note was already held and voice 0 is still in
            // envelope stages 1 to 3; the envelopes are then not retriggered and only the target
            // pitch moves.
            val legato = p.legato && wasHeld && v.on && v.amp.stage in 1..3
            v.target = pitch.toFloat()
            if (!legato) {
                // Without glideAlways every non-legato note jumps straight to its pitch; with it,
                // a sounding voice keeps cur and glides, and a silent voice glides from lastPitch.
                if (!v.on || !(p.glide > 0f) || !p.glideAlways) v.cur = v.target
                if (!v.on && p.glide > 0f && lastPitch >= 0f && p.glideAlways) v.cur = lastPitch
            }
            v.pitch = pitch
            if (!legato) { v.vel = vel; v.amp.trigger(sampleRate); v.flt.trigger(sampleRate); if (!v.on) initPhases(v) }
            // ctr = 0 forces fresh control values on the first sample rendered.
            v.on = true; ageCtr++; v.age = ageCtr; v.ctr = 0
            lastPitch = pitch.toFloat()
            return
        }
        // poly
        val v = pickVoice(pitch)
        val fresh = !v.on
        v.on = true; v.pitch = pitch; v.vel = vel; ageCtr++; v.age = ageCtr; v.ctr = 0
        v.target = pitch.toFloat()
        // Poly glide starts from the last note played on any voice, not from this voice's own
        // pitch.
        v.cur = if (p.glide > 0f && lastPitch >= 0f) lastPitch else v.target
        // Only a voice that was silent gets new phases and cleared filters; a retriggered or
        // stolen voice continues from its current oscillator and filter state.
        if (fresh) { initPhases(v); v.fl.clear(); v.fr.clear() }
        v.amp.trigger(sampleRate); v.flt.trigger(sampleRate)
        lastPitch = pitch.toFloat()
    }

    private fun initPhases(v: Voice) {
        for (u in 0 until MAX_UNI) {
            // With a single unison copy every phase starts at 0, so onsets repeat exactly.
            v.ph1[u] = if (uniN > 1) seedNoise.next() * 0.5f + 0.5f else 0f
            v.ph2[u] = if (uniN > 1) seedNoise.next() * 0.5f + 0.5f else 0f
        }
    }

    /**
     * Search order is same pitch, then a free voice, then a steal. Example: ages 5 held, 3
     * released, 7 released picks the age-3 voice.
     */
    private fun pickVoice(pitch: Int): Voice {
        val n = params.polyphony.coerceIn(1, MAX_VOICES)
        for (i in 0 until n) { val v = voices[i]; if (v.on && v.pitch == pitch) return v }   // retrigger same pitch
        for (i in 0 until n) if (!voices[i].on) return voices[i]                              // free
        var best = voices[0]
        for (i in 0 until n) {                                                                // steal: released first, then oldest
            val v = voices[i]
            // Released voices (stage 4) always win over held ones.
            // Within a group, the lower age (older) wins, and the amp level breaks ties.
            val rv = v.amp.stage == 4; val rb = best.amp.stage == 4
            val better = if (rv != rb) rv else if (v.age != best.age) v.age < best.age else v.amp.value < best.amp.value
            if (better) best = v
        }
        return best
    }

    /**
     * Moves the pitch to the top of the stack; when all 32 slots are full the oldest entry is
     * dropped by shifting left.
     */
    private fun pushHeld(p: Int) { removeHeld(p); if (heldN == held.size) { System.arraycopy(held, 1, held, 0, heldN - 1); heldN-- }; held[heldN++] = p }
    /**
     * Removes every copy of the pitch while keeping the order of the rest.
     */
    private fun removeHeld(p: Int) { var j = 0; for (i in 0 until heldN) if (held[i] != p) held[j++] = held[i]; heldN = j }

    override fun stopNote(pitch: Int, sampleRate: Int) {
        if (mono) {
            removeHeld(pitch)
            val v = voices[0]
            if (!v.on) return
            // Releasing the sounding note while others are held returns to the newest held pitch
            // without retriggering, gliding there if glide is set; releasing a non-sounding pitch
            // changes nothing.
            if (heldN > 0) {
                val back = held[heldN - 1]
                if (v.pitch == pitch) { v.pitch = back; v.target = back.toFloat(); if (params.glide <= 0f) v.cur = v.target }
            } else if (v.pitch == pitch) { v.amp.releaseNow(sampleRate); v.flt.releaseNow(sampleRate) }
            return
        }
        // Every voice holding this pitch is released, skipping voices already in stage 4.
        for (v in voices) if (v.on && v.pitch == pitch && v.amp.stage != 4) { v.amp.releaseNow(sampleRate); v.flt.releaseNow(sampleRate) }
    }

    override fun stopAll(hard: Boolean) {
        heldN = 0
        // A soft stop has no rate argument, so it uses the last render rate, kept at least 1.
        for (v in voices) { if (hard) { v.on = false; v.amp.kill(); v.flt.kill() } else { v.amp.releaseNow(lastRate.coerceAtLeast(1)); v.flt.releaseNow(lastRate.coerceAtLeast(1)) } }
    }

    override fun onReset() { lastPitch = -1f; lfoPh = 0f; heldN = 0 }

    private var lastRate = 48000

    override fun renderChunk(out: FloatArray, offset: Int, n: Int, sampleRate: Int) {
        refresh()
        lastRate = sampleRate
        val p = params
        val end = (offset + n) * 2
        for (i in offset * 2 until end) out[i] = 0f

        val lfoInc = p.lfoRate / sampleRate
        // The fraction of pitch distance kept per control step. Example: glide 0.1 at 48000 gives
        // exp(-16/4800) of about 0.9967, leaving about 37% of the distance after 0.1 s; glide 0
        // jumps.
        val glideCoef = if (p.glide > 0f) exp(-CTRL / (p.glide * sampleRate)) else 0f
        val mix2 = p.oscMix.coerceIn(0f, 1f); val mix1 = 1f - mix2
        val w1 = p.osc1Wave; val w2 = p.osc2Wave
        val noiseLvl = p.noise
        // Example: drive 0.5 gives 5, and outGain is divided by about 2.24 to offset the louder
        // clipped signal.
        val drive = 1f + p.drive * 8f
        val outGain = p.gain * uniNorm / sqrt(drive)
        // Caps each phase increment at 0.45 cycles per sample, which also keeps the single wrap
        // subtraction enough.
        val nyq = 0.45f

        for (v in voices) {
            if (!v.on) continue
            var ctrL = v.ctr
            var i = 0
            // Each voice advances its own copy of the shared LFO phase, so all voices see the same
            // LFO; the shared phase moves once per call at the end.
            var lfoLocal = lfoPh
            // control values are recomputed every CTRL samples
            while (i < n) {
                // ctrL carries over through v.ctr, so control periods run across call boundaries.
                if (ctrL <= 0) {
                    // compute control values
                    val lfoVal = lfoValue(p.lfoWave, lfoLocal)
                    // glide towards target (per control step)
                    v.cur = v.target + (v.cur - v.target) * glideCoef
                    val pitch = v.cur + lfoVal * p.lfoToPitch / 100f
                    val f1 = midiHz(pitch + p.osc1Semi + p.osc1Fine / 100f)
                    val f2 = midiHz(pitch + p.osc2Semi + p.osc2Fine / 100f)
                    for (u in 0 until uniN) {
                        v.dt1[u] = (f1 * ratio[u] / sampleRate).coerceAtMost(nyq)
                        v.dt2[u] = (f2 * ratio[u] / sampleRate).coerceAtMost(nyq)
                    }
                    // cutoff (in octaves)
                    val oct = p.filterEnvAmount * v.flt.value +
                        p.lfoToCutoff * lfoVal +
                        p.keyTrack * (v.cur - 60f) / 12f +
                        p.velToCutoff * (v.vel - 0.5f) * 2f
                    val cutoffHz = p.cutoff * 2.0f.pow(oct)
                    v.fl.set(cutoffHz, p.resonance, sampleRate)
                    v.fr.set(cutoffHz, p.resonance, sampleRate)
                    // velocity + tremolo gain
                    val amp = 1f - p.lfoToAmp * (0.5f - 0.5f * lfoVal)
                    // Velocity 0 still plays at a quarter of the level.
                    val g = (0.25f + 0.75f * v.vel) * amp * outGain
                    v.gainL = g; v.gainR = g
                    ctrL = CTRL
                }
                val chunk = min(ctrL, n - i)
                // render chunk
                for (k in 0 until chunk) {
                    var sl = 0f; var sr = 0f
                    for (u in 0 until uniN) {
                        var ph1 = v.ph1[u]; val d1 = v.dt1[u]
                        var s = oscSample(w1, ph1, d1) * mix1
                        ph1 += d1; if (ph1 >= 1f) ph1 -= 1f; v.ph1[u] = ph1
                        // When mix2 is 0, osc2 phases stay frozen.
                        if (mix2 > 0f) {
                            var ph2 = v.ph2[u]; val d2 = v.dt2[u]
                            s += oscSample(w2, ph2, d2) * mix2
                            ph2 += d2; if (ph2 >= 1f) ph2 -= 1f; v.ph2[u] = ph2
                        }
                        sl += s * uniPanL[u]; sr += s * uniPanR[u]
                    }
                    // One noise value per sample goes to both channels before the filter and is
                    // not scaled by the unison pans.
                    if (noiseLvl > 0f) { val ns = noise.next() * noiseLvl; sl += ns; sr += ns }
                    var fl = v.fl.process(sl); var fr = v.fr.process(sr)
                    if (drive > 1f) { fl = softClip(fl * drive); fr = softClip(fr * drive) }
                    // The filter envelope advances every sample even though its value is read only
                    // at control steps.
                    val env = v.amp.next(); v.flt.next()
                    val o = (offset + i + k) * 2
                    out[o] += fl * env * v.gainL
                    out[o + 1] += fr * env * v.gainR
                }
                i += chunk; ctrL -= chunk
                lfoLocal += lfoInc * chunk; if (lfoLocal >= 1f) lfoLocal -= lfoLocal.toInt().toFloat()
                // Envelope end is checked only after each chunk, and the rest of the call is
                // skipped for that voice.
                if (!v.amp.active) { v.on = false; break }
            }
            v.ctr = ctrL
        }
        lfoPh += lfoInc * n; if (lfoPh >= 1f) lfoPh -= lfoPh.toInt().toFloat()
    }

    /**
     * 1 is a triangle from -1 at phase 0 to 1 at phase 0.5, 2 a square, 3 a rising saw, and any
     * other value a sine.
     */
    private fun lfoValue(w: Int, ph: Float): Float = when (w) {
        1 -> if (ph < 0.5f) 4f * ph - 1f else 3f - 4f * ph
        2 -> if (ph < 0.5f) 1f else -1f
        3 -> 2f * ph - 1f
        else -> fastSin(ph)
    }

    val activeVoices: Int get() = voices.count { it.on }

    override fun toJson(): JSONObject = params.toJson().put("type", type)
    /**
     * Goes through the params setter, so the loaded values are applied on the next refresh.
     */
    override fun loadJson(o: JSONObject) { params = SynthParams.fromJson(o) }

    private companion object {
        const val MAX_VOICES = 16
        const val MAX_UNI = 7
        /**
         * Length of one control period in samples.
         */
        const val CTRL = 16
    }
}

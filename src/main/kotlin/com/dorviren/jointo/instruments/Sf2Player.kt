/*
 * Plays SoundFont samples as an event-driven instrument. select turns a bank/program into regions.
 * startNote starts one voice for each region whose key and velocity ranges contain the note.
 * renderChunk mixes every active voice into an interleaved stereo buffer. A fixed pool of voices
 * is reused, and each voice holds its own sample window, pitch step, pan gains, envelope state and
 * two filters. toJson and loadJson round-trip the bank reference, preset and gain/pan, and carry
 * any other JSON fields through unchanged.
 */
package com.dorviren.jointo.instruments

import org.json.JSONObject
import kotlin.math.max
import kotlin.math.pow

/**
 * SoundFont instrument. The bank is held by reference, so the JSON only stores
 * the *file name*; the bank itself is not embedded.
 *
 * Up to [MAX] voices; a new note in an exclusive class cuts the earlier notes of
 * that class.
 */
class Sf2Player(bank: Sf2Bank? = null) : EventInstrument() {
    override val type = "sf2"

    var bankFile: String = ""   // bank file reference; the bank itself is not embedded in JSON
    var bankNum: Int = 0; private set
    var program: Int = 0; private set
    /** Per-player conditioning applied on top of the preset's own levels/pan. */
    var gain: Float = 1f
    var pan: Float = 0f

    /** Fields of the loaded JSON, kept verbatim by [loadJson] so [toJson]
     *  doesn't erase them. */
    private var extra: JSONObject = JSONObject()

    /** Borrowed bank (never closed here). */
    var bank: Sf2Bank? = bank
        set(v) { field = v; select(bankNum, program) }

    /**
     * select replaces this array as a whole, and startNote reads it once into a local, so one note
     * always sees a single consistent region list.
     */
    @Volatile private var regions: Array<Sf2Bank.Region> = emptyArray()
    private val voices = Array(MAX) { Voice() }
    /**
     * Increases by one for each started voice; voiceFor uses it to find the oldest voice, and
     * startNote uses it to tell this note's voices apart from earlier ones.
     */
    private var ageCtr = 0L

    init { if (bank != null) select(bankNum, program) }

    /** (Re)select a preset, fetching its zones. Missing presets fall back to
     *  bank 0 (same program), or to 128/0 when bank 128 was asked for. */
    fun select(bank: Int, program: Int): Boolean {
        // The requested numbers are stored even when a fallback supplies the regions, so
        // presetName looks up the numbers that were asked for.
        bankNum = bank; this.program = program
        val b = this.bank ?: run { regions = emptyArray(); return false }
        var r = b.regions(bank, program)
        // Example: bank 8 program 5 with no zones tries 0/5; bank 128 program 5 with no zones
        // tries 128/0.
        if (r.isEmpty() && bank != 128) r = b.regions(0, program)
        if (r.isEmpty() && bank == 128) r = b.regions(128, 0)
        regions = r
        return r.isNotEmpty()
    }

    val presetName: String
        get() = bank?.presetHeaders
            ?.firstOrNull { it.bank == bankNum && it.program == program }?.name ?: ""

    override fun startNote(pitch: Int, vel: Float, sampleRate: Int) {
        val b = bank ?: return
        val rs = regions
        // Velocity 0.0 maps to 1, not 0, so it can still match a region whose lowest velocity is
        // 1.
        val v127 = (vel * 127f).toInt().coerceIn(1, 127)
        // Voices started by this same call get ages above this value, so a note that matches
        // several regions of one exclusive class does not cut its own layers.
        val before = ageCtr
        for (r in rs) {
            if (pitch !in r.keyLo..r.keyHi || v127 !in r.velLo..r.velHi) continue
            val g = r.gen
            val excl = g[57]
            if (excl != 0) voices.forEach { o ->
                if (o.on && o.excl == excl && o.age <= before) { o.st = ST_REL; o.rK = 0.995f }
            }
            start(voiceFor(), b, r, pitch, vel, sampleRate)
        }
    }

    private fun voiceFor(): Voice {
        // Returns the first idle voice. Otherwise it prefers a releasing voice with the lowest
        // amplitude, and if no voice is releasing, the one with the smallest age.
        voices.forEach { if (!it.on) return it }
        var best = voices[0]
        for (v in voices) {
            if (v.st == ST_REL && (best.st != ST_REL || v.amp < best.amp)) best = v
            else if (best.st != ST_REL && v.age < best.age) best = v
        }
        return best
    }

    /**
     * Example: 1200 gives 2 s, 0 gives 1 s, and -12000 or less gives 0.
     */
    private fun tcSec(tc: Int) =
        if (tc <= -12000) 0f else 2.0.pow(tc / 1200.0).toFloat()   // ~seconds from timecents

    private fun start(v: Voice, b: Sf2Bank, r: Sf2Bank.Region, key: Int, vel: Float, sr: Int) {
        val g = r.gen; val s = b.shdr[r.sample]; val n = b.samples.size
        // Offsets are added to the sample header's points, with one generator counting in units of
        // 32768. The clamps keep start < end, start ≤ loop start < loop end ≤ end, and every index
        // inside the sample data.
        v.start = (s.start + g[0] + g[4] * 32768).coerceIn(0, n - 1)
        v.end = (s.end + g[1] + g[12] * 32768).coerceIn(v.start + 1, n)
        v.ls = (s.loopStart + g[2] + g[45] * 32768).coerceIn(v.start, v.end - 1)
        v.le = (s.loopEnd + g[3] + g[50] * 32768).coerceIn(v.ls + 1, v.end)
        v.mode = g[54] and 3
        // A loop shorter than two frames is played as one-shot.
        if (v.le - v.ls < 2) v.mode = 0

        val root = if (g[58] in 0..127) g[58]
                   else s.pitch.coerceIn(0, 127)
        val useKey = if (g[46] in 0..127) g[46] else key
        val cents = (useKey - root) * g[56] +
                g[51] * 100 + g[52] + s.correction
        // Example: key 72, root 60, scale 100 gives 1200 cents, so the ratio is 2. With a 44100 Hz
        // sample at 48000 Hz output, the step is 2 × 0.91875 = 1.8375 frames per output sample.
        v.inc = 2.0.pow(cents / 1200.0) * s.rate / sr

        v.pos = v.start.toDouble()
        // squared velocity + initial attenuation (cB)
        val atten = g[48].coerceIn(0, 1440) * 0.4f
        // Example: an attenuation of 200 becomes 80, giving 10^-0.4 ≈ 0.398. Velocity 0.5 then
        // scales this by 0.25.
        val ag = 10f.pow(-atten / 200f) * vel * vel * gain
        // The preset pan (±500 mapped to ±1) is added to the player pan. Example: 250 with player
        // pan 0 gives 0.5.
        val p = (g[17].coerceIn(-500, 500) / 500f + pan).coerceIn(-1f, 1f)
        v.gL = ag * panL(p) * 1.4142f
        v.gR = ag * panR(p) * 1.4142f

        v.delayN = (tcSec(g[33]) * sr).toInt()
        val att = tcSec(g[34])
        // The attack ramp rises linearly from 0 to 1 over att × sr samples; a zero attack reaches
        // 1 on the first sample.
        v.aInc = if (att <= 0f) 1f else 1f / max(1f, att * sr)            // linear → 1
        v.holdN = (tcSec(g[35]) * sr).toInt()
        val susCb = g[37].coerceIn(0, 1440)
        v.sus = 10f.pow(-susCb / 200f)
        // dB/sample decay ⇒ multiplicative factor (skip to floor if instant)
        val dec = tcSec(g[36])
        // The per-sample factor is chosen so that its product over dec × sr samples is 10^-5,
        // which is a 100 dB drop. A zero decay jumps straight to the sustain floor.
        v.dK = if (dec <= 0f) 0f else 10f.pow(-(1000f / max(1f, dec * sr)) / 200f)
        // The release time is at least 6 ms, so a zero release still fades out rather than
        // clicking off.
        val rel = tcSec(g[38]).coerceAtLeast(0.006f)
        v.rK = 10f.pow(-(1000f / max(1f, rel * sr)) / 200f)

        v.amp = 0f; v.cnt = 0; v.released = false
        // The envelope starts at zero and begins in delay only when the delay lasts at least one
        // sample.
        v.st = if (v.delayN > 0) ST_DELAY else ST_ATTACK

        v.filt = g[8] < 13500
        if (v.filt) {
            // Example: 6900 cents gives 8.176 × 2^5.75 ≈ 440 Hz.
            val hz = 8.176f * 2f.pow(g[8].coerceIn(1500, 13500) / 1200f)
            val qDb = g[9].coerceIn(0, 960) / 10f
            val q = 10f.pow(qDb / 20f).coerceAtLeast(0.7071f)
            // Svf uses k = 2 − 2·res, which equals 1/q here. The clamps limit q to the range
            // 0.7071 to 10.
            val res = ((2f - 1f / q) / 2f).coerceIn(0f, 0.95f)
            v.f.mode = 0; v.f.clear(); v.f.set(hz, res, sr)
            // Two identical low-pass stages are cascaded for a steeper slope, and both are cleared
            // so that no state carries over from the voice's previous note.
            v.f2.mode = 0; v.f2.clear(); v.f2.set(hz, res, sr)
        }
        v.on = true; v.key = key; ageCtr++; v.age = ageCtr; v.excl = g[57]
    }

    /**
     * Release affects only voices that have not already been released, so a repeated note-off does
     * not restart their release.
     */
    override fun stopNote(pitch: Int, sampleRate: Int) {
        voices.forEach { v ->
            if (v.on && v.key == pitch && !v.released) { v.released = true; v.st = ST_REL }
        }
    }

    /**
     * A hard stop silences at once. A soft stop lets every voice fade through its release factor.
     */
    override fun stopAll(hard: Boolean) = voices.forEach {
        if (hard) { it.on = false; it.st = ST_OFF } else { it.released = true; it.st = ST_REL }
    }

    override fun renderChunk(out: FloatArray, offset: Int, n: Int, sampleRate: Int) {
        // The output is interleaved stereo, so frame i occupies slots 2i and 2i+1. The range is
        // cleared before mixing because voices are added into it.
        java.util.Arrays.fill(out, offset * 2, (offset + n) * 2, 0f)
        val b = bank ?: return
        val smp = b.samples ?: return
        for (v in voices) {
            if (!v.on) continue
            var i = 0
            while (i < n) {
                when (v.st) {
                    ST_DELAY -> { if (++v.cnt >= v.delayN) { v.st = ST_ATTACK; v.cnt = 0 } }
                    ST_ATTACK -> { v.amp += v.aInc; if (v.amp >= 1f) { v.amp = 1f; v.st = ST_HOLD; v.cnt = 0 } }
                    ST_HOLD -> { if (++v.cnt >= v.holdN) v.st = ST_DECAY }
                    ST_DECAY -> { v.amp *= v.dK; if (v.amp <= v.sus) { v.amp = v.sus; v.st = ST_SUSTAIN } }
                    // A voice ends once its released amplitude falls below 1e-5, which is about
                    // −100 dB.
                    ST_REL -> { v.amp *= v.rK; if (v.amp < 1e-5f) { v.on = false; v.st = ST_OFF; break } }
                }
                // A zero sustain would hold silence forever, so the voice is freed instead.
                if (v.st == ST_SUSTAIN && v.sus <= 1e-5f) { v.on = false; break }
                val p = v.pos; val ip = p.toInt(); val fr = (p - ip).toFloat()
                val a = smp[ip].toFloat()
                val loop = v.mode == 1 || (v.mode == 3 && !v.released)
                // While looping, the sample after the loop end is the loop start, so interpolation
                // wraps without a click. Past the end of a one-shot, the last sample is repeated.
                val nx = if (loop && ip + 1 >= v.le) smp[v.ls].toFloat()
                         else if (ip + 1 < v.end) smp[ip + 1].toFloat() else a
                var x = (a + (nx - a) * fr) * (1f / 32768f) * v.amp
                if (v.filt) x = v.f2.process(v.f.process(x))
                val o = (offset + i) * 2
                out[o] += x * v.gL; out[o + 1] += x * v.gR
                var np = p + v.inc
                // Wrapping by the loop length keeps the fractional position even when the step
                // exceeds the loop length.
                if (loop) while (np >= v.le) np -= (v.le - v.ls)
                v.pos = np
                // A one-shot voice stops one frame before its end, so ip + 1 stays valid for
                // interpolation.
                if (!loop && np >= v.end - 1) { v.on = false; v.st = ST_OFF; break }
                i++
            }
        }
    }

    val activeVoices: Int get() = voices.count { it.on }

    // ── JSON: file reference + preset, gain/pan and the preset name.
    //    Other fields of the loaded JSON are preserved verbatim via `extra`.
    override fun toJson(): JSONObject = copyJson(extra).apply {
        // These keys overwrite their copies in extra, while any other loaded key is kept.
        put("type", type)
        put("bankFile", bankFile)
        put("bank", bankNum)
        put("program", program)
        put("gain", jf(gain))
        put("pan", jf(pan))
        presetName.takeIf { it.isNotEmpty() }?.let { put("presetName", it) }
    }

    override fun loadJson(o: JSONObject) {
        // The whole object is stored, so unknown fields reappear in toJson.
        extra = copyJson(o)
        bankFile = o.optString("bankFile", bankFile)
        gain = f(o, "gain", gain)
        pan = f(o, "pan", pan).coerceIn(-1f, 1f)
        // The values are clamped to bank 0–128 and program 0–127 before selecting; a missing key
        // keeps the current value.
        select(o.optInt("bank", bankNum).coerceIn(0, 128), o.optInt("program", program).coerceIn(0, 127))
    }

    private class Voice {
        var on = false; var key = 0; var age = 0L; var excl = 0
        var pos = 0.0; var inc = 0.0; var start = 0; var end = 0; var ls = 0; var le = 0; var mode = 0
        var gL = 0f; var gR = 0f
        var st = ST_OFF; var cnt = 0; var amp = 0f; var aInc = 0f; var dK = 1f; var sus = 1f; var rK = 1f
        var delayN = 0; var holdN = 0; var released = false
        var filt = false; val f = Svf(); val f2 = Svf()
    }

    private companion object {
        const val MAX = 64
        const val CTRL = 16
        private const val ST_OFF = 0; private const val ST_DELAY = 1; private const val ST_ATTACK = 2
        private const val ST_HOLD = 3; private const val ST_DECAY = 4; private const val ST_SUSTAIN = 5
        private const val ST_REL = 6
    }
}

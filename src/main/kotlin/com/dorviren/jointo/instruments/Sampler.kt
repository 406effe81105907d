/*
 * Plays a single loaded WAV chromatically from a pool of voices; startNote claims a free voice, or
 * steals the oldest one, and sets its playback increment and gain. renderChunk mixes every active
 * voice into interleaved stereo output, reading with Hermite interpolation, advancing each
 * position and applying forward or ping-pong looping. loadJson restores the settings and reloads
 * the WAV, and toJson writes them back together with any unknown fields. stopAll uses the sample
 * rate saved by the last startNote for soft release.
 */
package com.dorviren.jointo.instruments

import java.io.File
import kotlin.math.pow
import org.json.JSONObject

/**
 * Sample çalar: herhangi bir WAV'ı kromatik çalar. 32 sesli çalma havuzu
 * (boş voice yoksa en eskisi çalınır), nota→hız oranıyla Hermite resample.
 * Döngü: off/forward/pingpong.
 * [oneShot]: notayı serbest bırakma sesi durdurmaz (davul vuruşu).
 */
class Sampler(var sample: SampleData? = null) : EventInstrument() {
    override val type = "sampler"

    var file: String = ""              // göreli WAV yolu (kaydetmek için)
    var rootNote: Int = 60             // kökü çalınan nota
    var tune: Float = 0f               // ±cent
    var loopMode: Int = 0              // LOOPS içindeki sıra
    var loopStart: Int = 0             // sample kare
    var loopEnd: Int = -1              // -1 = bitiş
    var oneShot: Boolean = false
    var velocitySens: Float = 0.8f
    var gain: Float = 0.8f
    var pan: Float = 0f
    var polyphony: Int = 16
    val env = Adsr().apply { set(0.002f, 0.1f, 1f, 0.15f) }
    private var extra = JSONObject()           // bilinmeyen forward-compat alanları

    private val voices = Array(MAX) { Voice() }
    private var ageCtr = 0L
    private var lastRate = 48000               // son startNote örnekleme hızı

    private class Voice {
        var on = false
        var pitch = 0
        var pos = 0.0
        var inc = 0.0      // hedef_hız / kaynak_hız
        var dir = 1        // ping-pong için
        var g = 0f
        var age = 0L
        val env = Adsr()
    }

    private companion object {
        const val MAX = 32
        val LOOPS = listOf("off", "forward", "pingpong")
    }

    override fun startNote(pitch: Int, vel: Float, sampleRate: Int) {
        val s = sample ?: return
        lastRate = sampleRate
        // Boş voice yoksa en eskisini çal
        val lim = polyphony.coerceIn(1, MAX)
        var v: Voice? = null
        for (i in 0 until lim) if (!voices[i].on) { v = voices[i]; break }
        if (v == null) {
            v = voices[0]
            // Starting from voices[0] is valid because lim is at least 1; the smallest age is the
            // voice started earliest.
            for (i in 0 until lim) if (voices[i].age < v!!.age) v = voices[i]
        }
        v!!.on = true
        v.pitch = pitch
        v.pos = 0.0
        v.dir = 1
        v.age = ++ageCtr
        // Playback step per output frame: pitch 72, rootNote 60, tune 0, a 44100 Hz sample and
        // 48000 Hz output give 2 × 44100 / 48000 = 1.8375 frames.
        v.inc = 2.0.pow((pitch - rootNote) / 12.0 + tune / 1200.0) * s.rate / sampleRate
        // Sensitivity blends a fixed level with velocity: gain 0.8, velocitySens 0.8 and vel 0.5
        // give 0.8 × (0.2 + 0.4) = 0.48.
        v.g = gain * (1f - velocitySens + velocitySens * vel)
        // Copies the instrument envelope at each trigger, so edits to env reach only notes started
        // afterwards.
        v.env.set(env.attack, env.decay, env.sustain, env.release)
        v.env.trigger(sampleRate)
    }

    override fun stopNote(pitch: Int, sampleRate: Int) {
        // With oneShot, a voice ends only when the sample or its envelope ends.
        if (oneShot) return
        for (v in voices) if (v.on && v.pitch == pitch) v.env.releaseNow(sampleRate)
    }

    override fun stopAll(hard: Boolean) {
        for (v in voices) {
            // Soft release uses lastRate because this method receives no sample rate.
            if (hard) { v.on = false; v.env.kill() } else v.env.releaseNow(lastRate)
        }
    }

    override fun renderChunk(out: FloatArray, offset: Int, n: Int, sampleRate: Int) {
        // The output holds two floats per frame, and this range is cleared first so voices can add
        // into it.
        for (k in offset * 2 until (offset + n) * 2) out[k] = 0f
        val s = sample ?: return
        val len = s.frames
        if (len < 2) return
        // A loopEnd outside 1..len means the end of the sample, so -1 with 1000 frames gives le =
        // 1000.
        val le = if (loopEnd in 1..len) loopEnd else len
        // Keeps the loop start at least two frames before le.
        val ls = loopStart.coerceIn(0, (le - 2).coerceAtLeast(0))
        // Loop regions shorter than two frames play as if looping were off.
        val looping = loopMode != 0 && le - ls >= 2
        val l = s.left
        val r = s.right
        // Pan gains are scaled by about √2.
        val gl = panL(pan) * 1.4142f
        val gr = panR(pan) * 1.4142f   // pan'i sample kanallarında devam ettir
        for (v in voices) {
            if (!v.on) continue
            for (i in 0 until n) {
                var p = v.pos
                val ip = p.toInt()
                val t = (p - ip).toFloat()
                val a = hermite(l, ip, t, len)
                val b = if (r != null) hermite(r, ip, t, len) else a
                val e = v.env.next() * v.g
                val o = (offset + i) * 2
                out[o] += a * e * gl
                out[o + 1] += b * e * gr
                // ilerle
                var np = p + v.inc * v.dir
                if (looping) {
                    if (loopMode == 1) {
                        // Wraps the overshoot into the loop: ls 100, le 200, np 201.5 gives 100 +
                        // 1.5 % 100 = 101.5.
                        if (np >= le) np = ls + (np - le) % (le - ls)
                    } else { // pingpong
                        // Reflects off the loop end and reverses; the branch below reflects off ls
                        // and turns forward again.
                        if (np >= le) { np = le - (np - le); v.dir = -1 }
                        else if (v.dir < 0 && np < ls) { np = ls + (ls - np); v.dir = 1 }
                    }
                }
                v.pos = np
                // Without looping, the voice is freed once it reaches the last frame.
                if (!looping && np >= len - 1) { v.on = false; break }
                // A voice is also freed when its envelope finishes, which ends released notes.
                if (!v.env.active) { v.on = false; break }
            }
        }
    }

    /** Hermite (Catmull-Rom) yeniden örnekleme. */
    private fun hermite(x: FloatArray, i: Int, t: Float, len: Int): Float {
        // Neighbours past either edge repeat the first or last frame, so reads stay inside the
        // array.
        val xm1 = x[if (i > 0) i - 1 else 0]
        val x0 = x[i]
        val x1 = x[if (i + 1 < len) i + 1 else len - 1]
        val x2 = x[if (i + 2 < len) i + 2 else len - 1]
        val c1 = 0.5f * (x1 - xm1)
        val c2 = xm1 - 2.5f * x0 + 2f * x1 - 0.5f * x2
        val c3 = 0.5f * (x2 - xm1) + 1.5f * (x0 - x1)
        return ((c3 * t + c2) * t + c1) * t + x0
    }

    /** Şu an çalan voice sayısı (havuz gösterimi için). */
    val activeVoices: Int
        get() = voices.count { it.on }

    override fun toJson(): JSONObject = copyJson(extra).apply {
        put("type", type)
        put("file", file)
        put("rootNote", rootNote)
        put("tune", jf(tune))
        put("loop", JSONObject()
            .put("mode", LOOPS[loopMode]).put("start", loopStart).put("end", loopEnd))
        put("oneShot", oneShot)
        put("velocitySens", jf(velocitySens))
        put("gain", jf(gain))
        put("pan", jf(pan))
        put("polyphony", polyphony)
        put("env", env.toJson())
    }

    override fun loadJson(o: JSONObject) = loadJson(o, null)

    /** [baseDir]: göreli WAV yolu için temel dizin (set çalışma dizini). */
    fun loadJson(o: JSONObject, baseDir: File?) {
        // Keeps the whole object so toJson writes unknown fields back; known keys are overwritten
        // there.
        extra = copyJson(o)
        file = o.optString("file", file)
        rootNote = o.optInt("rootNote", rootNote).coerceIn(0, 127)
        tune = f(o, "tune", tune)
        o.optJSONObject("loop")?.let { lp ->
            val m = LOOPS.indexOf(lp.optString("mode"))
            // An unrecognized mode name leaves the current loop mode unchanged.
            if (m >= 0) loopMode = m
            loopStart = lp.optInt("start", loopStart).coerceAtLeast(0)
            loopEnd = lp.optInt("end", loopEnd)
        }
        oneShot = o.optBoolean("oneShot", oneShot)
        velocitySens = f(o, "velocitySens", velocitySens).coerceIn(0f, 1f)
        gain = f(o, "gain", gain)
        pan = f(o, "pan", pan).coerceIn(-1f, 1f)
        polyphony = o.optInt("polyphony", polyphony).coerceIn(1, MAX)
        env.load(o.optJSONObject("env"))
        if (file.isNotEmpty()) {
            val f = File(file)
            // Relative paths are resolved against baseDir when one is given.
            val path = if (f.isAbsolute || baseDir == null) f else File(baseDir, file)
            // A missing file or a failed read keeps the previously loaded sample.
            if (path.isFile) runCatching { sample = SampleData.readWav(path) }
        }
    }
}

/*
 * Synthesizes stereo effect sounds one sample at a time, then places them in a project as clips.
 * synth mixes seeded white noise, swept through state-variable filters, with a sine or sawtooth
 * phase accumulator; it fades both ends and normalizes the peak. add works out a duration, calls
 * synth, writes the audio to a new file, picks or creates a track and places a clip. It also
 * records kind, bars and seed on the clip, so the same call can rebuild identical audio.
 */
package com.dorviren.jointo

import java.util.Random
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

import org.json.JSONObject

/** FX ekici — riser / downlifter / impact / ters zil / gürültü taramaları.
 *  Tamamen sentez: render'da ses yeniden üretilebilir (seed + parametre JSON'a
 *  dökülür). Tüm filtreler TPT/ZDF SVF ile. Stereo gürültü ayrı seed'lerle. */
object MusicFxSounds {

    /**
     * key is the string stored under "type" in a clip's source; label becomes the clip name
     * through td.
     */
    enum class Kind(val key: String, val label: String) {
        RISER("riser", "Riser (yükselen)"),
        DOWNLIFTER("downlifter", "Downlifter (alçalan)"),
        IMPACT("impact", "Impact (vuruş)"),
        REVERSE_CYMBAL("reverse_cymbal", "Ters zil"),
        NOISE_UP("noise_up", "Gürültü taraması (yukarı)"),
        NOISE_DOWN("noise_down", "Gürültü taraması (aşağı)");

        companion object {
            /**
             * Gives null for a null or unmatched key.
             */
            fun of(k: String?) = entries.firstOrNull { it.key == k }
        }
    }

    /** TPT durum-değişken filtresi (48 kHz). */
    private class Svf(val mode: Int /* 0 LP 1 HP 2 BP */) {
        /**
         * Integrator states carried between calls, so each instance must process a single
         * continuous stream in sample order.
         */
        private var ic1 = 0.0
        private var ic2 = 0.0
        fun run(x: Double, cutoff: Double, q: Double): Double {
            // Prewarped gain at 48 kHz. The clamp keeps the tan argument below π/2; for example,
            // cutoff 12000 gives g = tan(π/4) = 1.
            val g = tan(Math.PI * cutoff.coerceIn(20.0, 21600.0) / 48000)
            // Damping is the inverse of q, so q must be nonzero.
            val k = 1.0 / q
            val a1 = 1.0 / (1.0 + g * (g + k))
            val a2 = g * a1
            val a3 = g * a2
            val v3 = x - ic2
            val v1 = a1 * ic1 + a2 * v3
            val v2 = ic2 + a2 * ic1 + a3 * v3
            ic1 = 2.0 * v1 - ic1
            ic2 = 2.0 * v2 - ic2
            // High-pass is the input minus the damped band-pass and the low-pass.
            return when (mode) {
                1 -> x - k * v1 - v2
                2 -> v1
                else -> v2
            }
        }
    }

    /** @param sec süre, saniye. */
    fun synth(kind: Kind, sec: Double, seed: Long = 11L): MSample {
        // Never shorter than 4800 samples (0.1 s); 2.5 s gives 120000.
        val n = (sec * 48000).toInt().coerceAtLeast(4800)
        val l = FloatArray(n)
        val r = FloatArray(n)
        val noiseL = Random(seed)
        // A derived seed decorrelates the channels, while the same seed reproduces both streams
        // exactly.
        val noiseR = Random(seed * 31 + 7)
        // One filter per channel and role, because each keeps its own state.
        val fl = Svf(2) // BP
        val fr = Svf(2)
        val ll = Svf(0) // LP
        val lr = Svf(0)
        val hl = Svf(1) // HP
        val hr = Svf(1)
        // riser/downlifter/impact artan fazı
        var phase = 0.0
        for (i in 0 until n) {
            // t runs from 0 up to just below 1 over the sound; tsec is absolute time.
            val t = i.toDouble() / n
            val tsec = i / 48000.0
            val nl = noiseL.nextDouble() * 2.0 - 1.0
            val nr = noiseR.nextDouble() * 2.0 - 1.0
            var outL = 0.0
            var outR = 0.0
            when (kind) {
                Kind.RISER -> {
                    // BP süpürmesi 300 Hz → ~8 kHz, sarmal amplitüd artar; altında
                    // artan testere eklenir (gerilim).
                    val fc = 300 * (8000.0 / 300.0).pow(t * t)
                    val env = t.pow(1.6)
                    // Saw pitch rises exponentially from 110 to 880 Hz, three octaves.
                    val f = 110 * (880.0 / 110.0).pow(t)
                    phase += f / 48000
                    val saw = 2.0 * (phase - floor(phase)) - 1.0
                    outL = fl.run(nl, fc, 2.2) * 0.9 * env + saw * 0.12 * env
                    // The right cutoff sits 2% higher for stereo width.
                    outR = fr.run(nr, fc * 1.02, 2.2) * 0.9 * env + saw * 0.12 * env
                }
                Kind.DOWNLIFTER -> {
                    // Exponential fall from 8000 to 200 Hz; at t = 0.5, fc is about 1265 Hz.
                    val fc = 8000 * (200.0 / 8000.0).pow(t)
                    val env = (1.0 - t).pow(1.3)
                    val f = 800 * (60.0 / 800.0).pow(t)
                    phase += f / 48000
                    outL = ll.run(nl, fc, 1.0) * 0.7 * env +
                        sin(2 * Math.PI * phase) * 0.25 * env
                    outR = lr.run(nr, fc, 1.0) * 0.7 * env +
                        sin(2 * Math.PI * phase) * 0.25 * env
                }
                Kind.IMPACT -> {
                    // hızlı pitch-drop sine + gürültü kuyruğu; hızlı attack, uzun tail
                    val f = 35 + 30 * exp(-tsec / 0.08)
                    phase += f / 48000
                    val boom = sin(2 * Math.PI * phase) * exp(-tsec / 0.9)
                    // Noise cutoff starts at 3200 Hz and decays toward 200 Hz.
                    val fc = 3000 * exp(-tsec / 0.6) + 200
                    val n2l = ll.run(nl, fc, 0.8) *
                        (0.6 * exp(-tsec / 0.12) + 0.15 * exp(-tsec / 0.7))
                    val n2r = lr.run(nr, fc, 0.8) *
                        (0.6 * exp(-tsec / 0.12) + 0.15 * exp(-tsec / 0.7))
                    outL = boom * 0.8 + n2l
                    outR = boom * 0.8 + n2r
                }
                Kind.REVERSE_CYMBAL -> {
                    // Time left until the end, so the envelope grows toward 1 at the last sample;
                    // at the start it is exp(-1/0.35), about 0.057.
                    val tr = (1.0 - t) * sec
                    val env = exp(-tr / (sec * 0.35))
                    outL = hl.run(nl, 6000.0, 0.7) * env * 0.8
                    outR = hr.run(nr, 6000.0, 0.7) * env * 0.8
                }
                Kind.NOISE_UP, Kind.NOISE_DOWN -> {
                    val u = if (kind == Kind.NOISE_UP) t else 1.0 - t
                    val fc = 200 * (16000.0 / 200.0).pow(u)
                    // Rising sweep goes from 0.3 to 1.0 in level, falling sweep from 1.0 to 0.3.
                    val env = (if (kind == Kind.NOISE_UP) 0.3 + 0.7 * t else 1.0 - 0.7 * t)
                    outL = ll.run(nl, fc, 0.9) * 0.6 * env
                    outR = lr.run(nr, fc, 0.9) * 0.6 * env
                }
            }
            // klik'siz kenarlar (5 ms fade)
            val e = minOf(1.0, i / 240.0, (n - 1 - i) / 240.0)
            l[i] = (outL * e).toFloat()
            r[i] = (outR * e).toFloat()
        }
        var pk = 0f
        for (i in 0 until n) pk = maxOf(pk, abs(l[i]), abs(r[i]))
        if (pk > 0f) {
            // Scales the loudest sample to 0.708, about -3 dBFS; skipped for silence to avoid
            // dividing by zero.
            val g = 0.708f / pk
            for (i in 0 until n) {
                l[i] *= g
                r[i] *= g
            }
        }
        return MSample(l, r)
    }

    fun add(
        p: MusicProject,
        trackId: String?,
        kind: Kind,
        atBar: Double,
        bars: Double = 4.0,
        seed: Long = 11L
    ): MClip {
        // Other kinds last the clamped bar count times barSec; e.g. 4 bars at 2 s each give 8 s.
        val durSec = when (kind) {
            // impact tanımı sabit kısa: bar parametresini görmezden gel
            Kind.IMPACT -> 2.5
            else -> bars.coerceIn(0.25, 64.0) * p.barSec
        }
        val s = synth(kind, durSec, seed)
        val file = MusicNames.newFile()
        MusicWav.write(MusicStore.audio(file), s.l, s.r)
        MusicSamples.forget(file)
        // Uses the given track id if it resolves, then the first track named td("Efektler"), else
        // a new one.
        val tr = (trackId?.let { MusicOps.track(p, it) })
            ?: p.tracks.firstOrNull { it.name == td("Efektler") }
            ?: MusicOps.addTrack(p, td("Efektler"))
        // riser/reverse arkadan gelir: biter anda ata; diğerleri ataka
        val startSec = when (kind) {
            // These end on atBar. The start is floored at 0, so near the project start the clip
            // runs past atBar.
            Kind.RISER, Kind.NOISE_UP, Kind.REVERSE_CYMBAL ->
                maxOf(0.0, atBar * p.barSec - durSec)
            else -> atBar * p.barSec
        }
        val clip = MusicOps.addClip(
            p, tr.id, file, loop = false,
            startSec = startSec, name = td(kind.label)
        )
        // render'da deterministik yeniden üretim
        clip.source = JSONObject()
            .put("kind", "fx")
            .put("type", kind.key)
            .put("bars", bars)
            .put("seed", seed)
        // The source keeps the requested bars before clamping, and impact ignores them.
        return clip
    }
}

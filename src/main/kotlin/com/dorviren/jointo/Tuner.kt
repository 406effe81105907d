package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pure pitch detection and tuning math — no Android, no Compose. Kept as a
 * plain object so it stays trivially testable.
 *
 * Detector: a cumulative-mean-normalised squared difference function with
 * first-dip picking and parabolic refinement of the chosen lag.
 */
object Tuner {

    /** A detected fundamental, with a confidence in 0..1 (1 - normalised dip depth). */
    data class Pitch(val hz: Double, val clarity: Double)

    /** A full reading: the raw pitch plus its note name and cents deviation. */
    data class Reading(
        val hz: Double,
        val midi: Int,
        val name: String,   // e.g. "A"
        val octave: Int,    // scientific octave, A4 -> 4
        val cents: Double,  // deviation from the nearest equal-tempered note
        val clarity: Double,
    ) {
        val label: String get() = "$name$octave"
        /**
         * The bound is inclusive, so exactly ±5 cents counts as in tune.
         */
        val inTune: Boolean get() = abs(cents) <= 5.0
    }

    val NAMES = arrayOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

    /** Solfège syllable per pitch class. */
    val SOLFEGE = arrayOf(
        "Do", "Do♯", "Re", "Re♯", "Mi", "Fa", "Fa♯", "Sol", "Sol♯", "La", "La♯", "Si"
    )

    /**
     * Estimate the fundamental of [x]. Returns null for silence / unvoiced
     * frames or when no reliable tone is found within [minHz]..[maxHz].
     */
    fun detect(
        x: FloatArray,
        sampleRate: Double,
        minHz: Double = 50.0,
        maxHz: Double = 1600.0,
        threshold: Double = 0.12,
        offset: Int = 0,
        length: Int = x.size - offset,
    ): Pitch? {
        // Capping at length / 2 keeps at least half the span compared at every lag.
        val tauMax = minOf((sampleRate / minHz).toInt(), length / 2)
        val tauMin = maxOf(2, (sampleRate / maxHz).toInt())
        if (tauMax <= tauMin + 2) return null
        // Lags run up to tauMax + 1, so at most w samples fit: the last read index is (w - 1) +
        // tauMax + 1 = length - 1. For example, at 48000 Hz with length 4096: tauMax = 960 and w =
        // 3135.
        val w = length - tauMax - 1   // samples compared at each lag

        // Early out on near-silence: mean square energy over the whole span.
        var energy = 0.0
        for (i in 0 until length) {
            val v = x[offset + i].toDouble(); energy += v * v
        }
        if (energy / length < 1e-8) return null

        // Squared-difference function over lags 1..tauMax + 1 (lag 0 is unused).
        val sd = DoubleArray(tauMax + 2)
        // This also fills lag tauMax + 1 so that refining a pick at tauMax can read sd[pick + 1].
        for (tau in 1..tauMax + 1) {
            var s = 0.0
            for (i in 0 until w) {
                val delta = (x[offset + i] - x[offset + i + tau]).toDouble()
                s += delta * delta
            }
            sd[tau] = s
        }

        // Cumulative-mean normalised difference:  d' = lag * sd / cumsum(sd).
        // Lag 0 is defined as 1.
        val nsdf = DoubleArray(tauMax + 2)
        nsdf[0] = 1.0
        var cum = 0.0
        for (tau in 1..tauMax + 1) {
            cum += sd[tau]
            // cum stays 0 only while every shifted copy matched exactly, which is treated as no
            // dip.
            nsdf[tau] = if (cum <= 0.0) 1.0 else (tau * sd[tau]) / cum
        }

        // Pick the FIRST dip below the threshold within the lag range, then
        // follow it down to its local minimum.
        var pick = -1
        for (t in tauMin..tauMax) {
            if (nsdf[t] < threshold) {
                var l = t
                // Walks down the valley but never past tauMax.
                while (l + 1 <= tauMax && nsdf[l + 1] < nsdf[l]) l++
                pick = l
                break
            }
        }
        // No valley met the threshold: take the global minimum only if it is
        // still reasonably deep.
        if (pick < 0) {
            var bStar = -1
            for (t in tauMin..tauMax) {
                if (bStar == -1 || nsdf[t] < nsdf[bStar]) bStar = t
            }
            // This fallback accepts only a minimum at or below 0.35.
            if (nsdf[bStar] > 0.35) return null
            pick = bStar
        }

        var period = pick.toDouble()
        if (pick in 1..tauMax) {
            // pick always lies in tauMin..tauMax with tauMin >= 2, so both neighbours exist. The
            // fit uses the raw sd. For example, a=4, b=1, c=2 gives den=4 and a period of pick +
            // 0.25.
            val a = sd[pick - 1]; val b = sd[pick]; val c = sd[pick + 1]
            val den = a - 2.0 * b + c
            if (abs(den) > 1e-12) {
                period = pick + (0.5 * (a - c) / den).coerceIn(-1.0, 1.0)
            }
        }
        val hz = sampleRate / period
        // Reject a refined estimate that strayed outside the band.
        if (hz < minHz * 0.95 || hz > maxHz * 1.05) return null
        // Dip depth -> clarity, so ~1 = clean tone, ~0 = noise.
        return Pitch(hz, (1.0 - nsdf[pick]).coerceIn(0.0, 1.0))
    }

    /** Turn a detected frequency into a note + cents reading. */
    fun reading(hz: Double, a4: Double = 440.0, clarity: Double = 1.0): Reading {
        // Fractional MIDI: 440 Hz gives 69.0 and 466.16 Hz gives about 70.0. hz must be positive,
        // because otherwise this is NaN and roundToInt throws.
        val mf = 69.0 + 12.0 * ln(hz / a4) / ln(2.0)
        val midi = mf.roundToInt()
        // The double modulo keeps the pitch class in 0..11 even for a negative midi.
        val pc = ((midi % 12) + 12) % 12
        return Reading(
            hz = hz,
            midi = midi,
            name = NAMES[pc],
            octave = midi / 12 - 1,   // MIDI 69 (A4) -> 4
            cents = (mf - midi) * 100.0,
            clarity = clarity,
        )
    }

    /** Reference frequency for a MIDI note at the given A4. */
    fun noteHz(midi: Int, a4: Double = 440.0): Double = a4 * 2.0.pow((midi - 69) / 12.0)

    /**
     * Parse a note like "A4", "C#3", "Db2" (unicode ♯/♭ allowed) to its MIDI
     * number, or null if it isn't a valid note.
     */
    fun parseNote(s: String): Int? {
        // Only a single-digit octave, optionally negative, is accepted, so "C10" returns null.
        val m = Regex("""^([A-Ga-g])([#♯b♭]?)(-?\d)$""").find(s.trim()) ?: return null
        val base = when (m.groupValues[1].uppercase()) {
            "A" -> 9
            "C" -> 0
            "D" -> 2
            "E" -> 4
            "F" -> 5
            "G" -> 7
            else -> 11
        }
        val acc = when (m.groupValues[2]) {
            "#", "♯" -> 1
            "b", "♭" -> -1
            else -> 0
        }
        val octave = m.groupValues[3].toInt()
        // Accidentals may cross an octave: "Cb4" gives 59, the same as B3.
        return (octave + 1) * 12 + base + acc
    }

    /** Solfège syllable for a reading's pitch class. */
    fun solfege(r: Reading): String = SOLFEGE[((r.midi % 12) + 12) % 12]
}

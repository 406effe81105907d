/*
 * Estimates tempo, beat grid, bar phase and musical key from a stereo 16-bit buffer and converts
 * key indices to names and Camelot codes. analyze folds the buffer to mono and passes it to tempo
 * and key, which run independently on the same samples. tempo builds an onset envelope, picks a
 * coarse BPM by autocorrelation, sharpens it with a comb-filter phase search, then lets refine
 * replace the grid with a least-squares fit to sample-level energy rises when that fit is
 * consistent. key sums spectral peaks into a 12-bin chroma and correlates it against 24 rotated
 * major and minor profiles.
 */
package com.dorviren.jointo

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * On-device DJ analysis.
 *
 * Beat detection: spectral-flux onset envelope, autocorrelation tempo scan,
 * comb-filter phase search and an onset-fitted grid refinement.
 * Key detection: chroma via DjFft + Krumhansl-Schmuckler profile correlation.
 */
object DjAnalysis {
    /** Analysis window (first N seconds of the buffer). */
    const val MAX_SEC = 240

    class Info(
        val bpm: Double,
        val firstBeat: Double,
        val key: Int,      // 0-11 major = C..B, +12 minor; -1 unknown
        val bpmConf: Double = 0.0,
        val keyConf: Double = 0.0,
        val barPhase: Int = 0, // beat offset (0-3) of bar downbeats
    ) {
        /**
         * Field names match those read by of, so an Info survives a JSON round trip unchanged.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("bpm", bpm).put("firstBeat", firstBeat).put("key", key)
            .put("bpmConf", bpmConf).put("keyConf", keyConf).put("barPhase", barPhase)

        companion object {
            val NONE = Info(0.0, 0.0, -1)

            // Missing fields fall back to the same defaults as the constructor, so an empty object
            // yields the equivalent of NONE.
            fun of(j: JSONObject): Info = Info(j.optDouble("bpm", 0.0),
                j.optDouble("firstBeat", 0.0), j.optInt("key", -1),
                j.optDouble("bpmConf", 0.0), j.optDouble("keyConf", 0.0),
                j.optInt("barPhase", 0))
        }
    }

    /** Interleaved 16-bit stereo @44100 → mono in [-1,1]. */
    fun analyze(st: ShortArray): Info {
        // An odd trailing sample is dropped, and anything past MAX_SEC seconds at DJ_SR is
        // ignored.
        val n = min(st.size / 2, DJ_SR * MAX_SEC)
        // The two Shorts add as Int, so the sum cannot overflow; dividing by 65536 averages the
        // channels and scales them to [-1, 1).
        val mono = FloatArray(n) { i ->
            ((st[2 * i]) + (st[2 * i + 1])) / 65536f
        }
        val t = tempo(mono, DJ_SR)
        val k = key(mono, DJ_SR)
        return Info(t.bpm, t.firstBeat, k.first, t.conf, k.second, t.barPhase)
    }

    // ---- beat ----
    private fun hann(n: Int) = DoubleArray(n) { 0.5 - 0.5 * cos(2 * Math.PI * it / n) }

    /** Decimation to about 11025 Hz by window-averaging. */
    private fun decimate(x: FloatArray, sr: Int): Pair<FloatArray, Double> {
        // At 44100 Hz dec is 4, giving exactly 11025 Hz; any rate below 22050 gives dec 1 and
        // passes the signal through unchanged.
        val dec = max(1, sr / 11025)
        val y = FloatArray(x.size / dec) { i ->
            var s = 0f
            for (k in 0 until dec) s += x[i * dec + k]
            s / dec
        }
        return y to sr.toDouble() / dec
    }

    /** Positive spectral-flux onset envelope (FFT 512 / hop 64). */
    internal fun onsetEnvelope(x: FloatArray, sr: Int): Pair<DoubleArray, Double> {
        val (y, dsr) = decimate(x, sr)
        val n = 512; val hop = 64; val half = n / 2
        // At 11025 Hz this is about 172.3 envelope frames per second.
        val fps = dsr / hop
        val frames = max(0, (y.size - n) / hop + 1)
        val win = hann(n)
        val re = DoubleArray(n); val im = DoubleArray(n)
        val prev = DoubleArray(half)
        val env = DoubleArray(frames)
        for (f in 0 until frames) {
            val o = f * hop
            for (k in 0 until n) { re[k] = y[o + k] * win[k]; im[k] = 0.0 }
            DjFft.fft(re, im)
            var flux = 0.0
            for (k in 1 until half) {
                // Log compression keeps loud bins from swamping the flux of quiet ones; bin 0 (DC)
                // is skipped.
                val m = ln(1 + 100.0 * sqrt(re[k] * re[k] + im[k] * im[k]))
                val d = m - prev[k]
                if (d > 0) flux += d
                prev[k] = m
            }
            // Frame 0 is forced to zero because prev starts at zero, so its flux would be the
            // whole spectrum rather than a change.
            env[f] = if (f == 0) 0.0 else flux
        }
        // running-mean 0.25s baseline (prefix sums)
        val w = max(1, (fps * 0.25).toInt())
        val pre = DoubleArray(frames + 1)
        for (i in 0 until frames) pre[i + 1] = pre[i] + env[i]
        val hp = DoubleArray(frames) { i ->
            val a = max(0, i - w); val b = min(frames, i + w + 1)
            max(0.0, env[i] - (pre[b] - pre[a]) / (b - a))
        }
        // 3-tap [.25, .5, .25] smoothing, edges clamped
        val sm = DoubleArray(frames) { i ->
            .25 * hp[max(0, i - 1)] + .5 * hp[i] + .25 * hp[min(frames - 1, i + 1)]
        }
        return sm to fps
    }

    private fun interp(e: DoubleArray, t: Double): Double {
        // Positions outside the last interpolation interval contribute zero instead of throwing.
        if (t < 0 || t >= e.size - 1) return 0.0
        val i = t.toInt(); val f = t - i
        return e[i] + (e[i + 1] - e[i]) * f
    }

    /**
     * For every phase in half-frame steps below one period, averages the envelope on the pulse
     * train p, p+lag, … and returns the best mean with its phase; ties keep the earliest phase.
     */
    private fun comb(e: DoubleArray, lag: Double, phaseStep: Double = 0.5): Pair<Double, Double> {
        var best = -1.0; var bestP = 0.0
        var p = 0.0
        while (p < lag) {
            var s = 0.0; var c = 0
            var t = p
            while (t < e.size - 1) { s += interp(e, t); c++; t += lag }
            val v = if (c > 0) s / c else 0.0
            if (v > best) { best = v; bestP = p }
            p += phaseStep
        }
        return best to bestP
    }

    class Tempo(val bpm: Double, val firstBeat: Double, val conf: Double, val barPhase: Int)

    fun tempo(x: FloatArray, sr: Int): Tempo {
        /**
         * Clips shorter than four seconds, or envelopes under 64 frames, report zero BPM and zero
         * confidence.
         */
        if (x.size < sr * 4) return Tempo(0.0, 0.0, 0.0, 0)
        val (e, fps) = onsetEnvelope(x, sr)
        if (e.size < 64) return Tempo(0.0, 0.0, 0.0, 0)
        /**
         * Enough lag for four beats at 50 BPM plus interpolation margin: at 172.3 fps, 206.7 × 4
         * gives 826, plus 2 is 828.
         */
        val maxLag = min(e.size - 2, (60 * fps / 50 * 4).toInt() + 2)
        // direct autocorrelation, normalised by overlap length
        val acf = DoubleArray(maxLag + 1) { l ->
            var s = 0.0
            for (j in 0 until e.size - l) s += e[j] * e[j + l]
            s / (e.size - l)
        }
        var bestS = -1.0; var coarse = 0.0; var secondS = -1.0
        val sc = ArrayList<Double>(); var bestI = -1
        var b = 50.0
        while (b <= 220.0) {
            val lag = 60 * fps / b
            var s = 0.0
            // Each candidate is scored on its first four beat multiples; multiples beyond maxLag
            // add nothing.
            for (k in 1..4) s += tempoAcfAt(maxLag, acf, lag * k)
            // Log-Gaussian preference around 120 BPM with 0.6-octave width: 60 BPM is one octave
            // down, giving weight exp(-0.5 × 2.78) ≈ 0.25.
            s *= exp(-0.5 * ((log2(b / 120.0)) / 0.6).pow(2))
            if (s > bestS) { bestS = s; coarse = b; bestI = sc.size }
            sc.add(s)
            b += 0.05
        }
        // Runner-up is the highest local peak of the scan other than the winning one.
        for (i in sc.indices) {
            val l = if (i > 0) sc[i - 1] else Double.NEGATIVE_INFINITY
            val r = if (i < sc.size - 1) sc[i + 1] else Double.NEGATIVE_INFINITY
            if (i != bestI && sc[i] >= l && sc[i] > r && sc[i] > secondS) secondS = sc[i]
        }
        /**
         * Folds the estimate into [78, 178) by octaves, e.g. 60 becomes 120 and 190 becomes 95.
         */
        while (coarse < 78) coarse *= 2
        while (coarse >= 178) coarse /= 2
        var bc = coarse; var bs = -1.0; var bp = 0.0
        /**
         * Fine search within ±1.5 % in 0.01 BPM steps, scored by the comb filter instead of the
         * autocorrelation.
         */
        var c = coarse * 0.985
        while (c <= coarse * 1.015) {
            val (s, p) = comb(e, 60 * fps / c)
            if (s > bs) { bs = s; bc = c; bp = p }
            c += 0.01
        }
        var period = 60.0 / bc
        /**
         * The 4-frame offset added here is subtracted again when beats are mapped back onto the
         * envelope in the bar loop.
         */
        var firstBeat = (bp + 4) / fps
        refine(x, sr, firstBeat, period)?.let { (f, p) -> firstBeat = f; period = p }
        /**
         * Wraps the first beat into [0, period) even when refine returns a negative or later
         * start.
         */
        firstBeat = ((firstBeat % period) + period) % period
        val bpm = 60.0 / period
        val bar = DoubleArray(4)
        var k = 0
        /**
         * Sums envelope strength at every beat into four bins by beat index mod 4; the strongest
         * bin becomes barPhase.
         */
        while (true) {
            val t = (firstBeat + k * period) * fps - 4
            if (t >= e.size - 1) break
            bar[k % 4] += interp(e, t); k++
        }
        val barPhase = bar.indices.maxByOrNull { bar[it] } ?: 0
        /**
         * Confidence is the relative margin of the winning scan peak over the runner-up, clamped
         * to [0, 1].
         */
        val conf = if (bestS > 0) ((bestS - max(0.0, secondS)) / bestS).coerceIn(0.0, 1.0) else 0.0
        return Tempo(bpm, firstBeat, conf, barPhase)
    }

    private fun tempoAcfAt(maxLag: Int, acf: DoubleArray, t: Double): Double =
        if (t >= maxLag) 0.0 else interp(acf, t)

    /** Least-squares beat grid fitted to energy-rise onsets near the predicted beats;
     *  null if too few onsets remain or the fitted period drifts more than 1 %. */
    private fun refine(x: FloatArray, sr: Int, first: Double, period: Double): Pair<Double, Double>? {
        // One-millisecond hop (44 samples at 44100 Hz) with a two-hop RMS window; ne leaves room
        // for the last window.
        val h = sr / 1000
        val ne = x.size / h - 2
        if (ne < 100) return null
        val en = DoubleArray(ne) { i ->
            var s = 0.0
            for (k in i * h until i * h + 2 * h) s += (x[k] * x[k]).toDouble()
            sqrt(s / (2 * h))
        }
        val ks = ArrayList<Double>(); val ts = ArrayList<Double>(); val rs = ArrayList<Double>()
        var k = -1
        while (true) {
            k++
            val tk = first + k * period
            // Frames within 25 of frame 1 are skipped; the loop ends once the ±25 ms search window
            // would pass the end.
            val c = ((tk * sr) / h).roundToInt()
            if (c - 25 < 1) continue
            if (c + 25 >= ne) break
            var bj = -1; var br = 0.0
            for (j in (c - 25)..(c + 25)) {
                val r = en[j] - en[j - 1]
                if (r > br) { br = r; bj = j }
            }
            // The rise at j is stamped at (j + 1) ms, the centre of window j; beats with no
            // positive rise are dropped.
            if (bj > 0) { ks.add(k.toDouble()); ts.add((bj + 1.0) * h / sr); rs.add(br) }
        }
        if (ks.size < 8) return null
        // Keeps only onsets rising at least a quarter of the 90th-percentile rise, discarding weak
        // matches.
        val thr = 0.25 * rs.sorted()[((rs.size) * 0.9).toInt().coerceAtMost(rs.size - 1)]
        var idx = ks.indices.filter { rs[it] >= thr }
        if (idx.size < 8) return null
        // Ordinary least squares of onset time on beat index: the intercept is the first-beat
        // time, the slope the period; with no spread in beat index the input period is kept.
        fun fit(): Pair<Double, Double> {
            val mk = idx.sumOf { ks[it] } / idx.size; val mt = idx.sumOf { ts[it] } / idx.size
            var sxy = 0.0; var sxx = 0.0
            for (i in idx) { sxy += (ks[i] - mk) * (ts[i] - mt); sxx += (ks[i] - mk) * (ks[i] - mk) }
            val bb = if (sxx > 0) sxy / sxx else period
            return (mt - bb * mk) to bb
        }
        var (a, bb) = fit()
        // Up to two trimming passes keep onsets within 12 ms of the line; a pass leaving fewer
        // than 8 stops early.
        for (pass in 0 until 2) {
            val keep = idx.filter { abs(ts[it] - (a + bb * ks[it])) < 0.012 }
            if (keep.size < 8) break
            idx = keep; val r = fit(); a = r.first; bb = r.second
        }
        if (abs(bb - period) / period > 0.010) return null
        return a to bb
    }

    // ---- key ----
    fun chroma(x: FloatArray, sr: Int): DoubleArray {
        val (y, dsr) = decimate(x, sr)
        // At 11025 Hz each 4096-point frame spans about 0.37 s with 50 % overlap and 2.69 Hz bins.
        val n = 4096; val hop = n / 2
        val win = hann(n)
        val re = DoubleArray(n); val im = DoubleArray(n)
        val mag = DoubleArray(n / 2)
        val ch = DoubleArray(12)
        // Limits analysis to roughly 60–2100 Hz, bins 22 to 780 at 11025 Hz; the margins of 2 keep
        // k-1 and k+1 in range.
        val kLo = max(2, (60.0 * n / dsr).toInt())
        val kHi = min(n / 2 - 2, (2100.0 * n / dsr).toInt())
        var o = 0
        while (o + n <= y.size) {
            for (k in 0 until n) { re[k] = y[o + k] * win[k]; im[k] = 0.0 }
            DjFft.fft(re, im)
            var mx = 0.0
            for (k in 0 until n / 2) {
                mag[k] = sqrt(re[k] * re[k] + im[k] * im[k])
                if (k in kLo..kHi && mag[k] > mx) mx = mag[k]
            }
            // Near-silent frames are skipped entirely.
            if (mx > 1e-3) {
                for (k in kLo..kHi) {
                    // Keeps only local maxima at least 5 % of the frame's loudest bin.
                    if (mag[k] < mx * 0.05 || mag[k] <= mag[k - 1] || mag[k] < mag[k + 1]) continue
                    val den = mag[k - 1] - 2 * mag[k] + mag[k + 1]
                    // Parabolic interpolation of the peak position, limited to half a bin.
                    val p = if (den != 0.0) (0.5 * (mag[k - 1] - mag[k + 1]) / den).coerceIn(-0.5, 0.5) else 0.0
                    val f = (k + p) * dsr / n
                    val midi = 69 + 12 * log2(f / 440.0)
                    // Example: bin 40 is 107.7 Hz, MIDI 44.6, rounded to 45, pitch class 9 (A).
                    ch[((midi.roundToInt() % 12) + 12) % 12] += mag[k]  // spectral peaks only, folded to pitch class
                }
            }
            o += hop
        }
        return ch
    }

    private val MAJOR = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val MINOR = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)
    private val NAMES = arrayOf("C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")
    private val MINOR_NAMES = arrayOf("Cm", "C#m", "Dm", "Ebm", "Em", "Fm", "F#m", "Gm", "G#m", "Am", "Bbm", "Bm")

    private fun pearson(a: DoubleArray, prof: DoubleArray, rot: Int): Double {
        val ma = a.average(); val mp = prof.average()
        var sab = 0.0; var saa = 0.0; var sbb = 0.0
        for (i in 0 until 12) {
            val x = a[i] - ma
            // Rotating by rot moves the profile's tonic to pitch class rot; zero variance in
            // either input yields 0.
            val y = prof[((i - rot) % 12 + 12) % 12] - mp
            sab += x * y; saa += x * x; sbb += y * y
        }
        return if (saa > 0 && sbb > 0) sab / sqrt(saa * sbb) else 0.0
    }

    fun key(x: FloatArray, sr: Int): Pair<Int, Double> {
        val ch = chroma(x, sr)
        if (ch.sum() <= 0) return -1 to 0.0
        // Indices follow Info.key: 0–11 major tonics, 12–23 minor tonics.
        val scores = DoubleArray(24) { i ->
            if (i < 12) pearson(ch, MAJOR, i) else pearson(ch, MINOR, i - 12)
        }
        val order = scores.indices.sortedByDescending { scores[it] }
        // Confidence is the correlation gap between the best and second-best keys; an all-zero
        // chroma gives -1.
        return order[0] to (scores[order[0]] - scores[order[1]])
    }

    /** Camelot wheel code such as "8B"; "—" for an unknown key. */
    fun camelot(k: Int): String = camelotOf(k)?.let { "${it.first}${it.second}" } ?: "—"

    /**
     * Each semitone of tonic moves seven Camelot steps: C major gives (0 + 7) % 12 + 1 = 8B, C
     * minor gives 3 × 7 + 7 = 28 → 4 + 1 = 5A.
     */
    fun camelotOf(k: Int): Pair<Int, Char>? = when (k) {
        in 0..11 -> ((k * 7 + 7) % 12 + 1) to 'B'
        in 12..23 -> (((k - 12 + 3) % 12) * 7 + 7) % 12 + 1 to 'A'
        else -> null
    }

    fun keyName(k: Int): String = when (k) {
        in 0..11 -> NAMES[k]
        in 12..23 -> MINOR_NAMES[k - 12]
        else -> "—"
    }

    /** Harmonically compatible: same number, or same letter one step away. */
    fun compatible(a: Int, b: Int): Boolean {
        val (na, la) = camelotOf(a) ?: return false
        val (nb, lb) = camelotOf(b) ?: return false
        if (na == nb && la == lb) return true
        // Equal numbers match regardless of letter, covering relative major/minor pairs.
        if (na == nb) return true
        if (la != lb) return false
        // Distance is taken mod 12 so 12 and 1 count as neighbours.
        val d = ((na - nb) % 12 + 12) % 12
        return d == 1 || d == 11
    }
}

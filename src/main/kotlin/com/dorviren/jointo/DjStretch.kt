package com.dorviren.jointo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sqrt

/**
 * Pitch-preserving time stretch — one instance per deck.
 *
 * The output stream runs at the original sample rate while the source is read at `rate`
 * frames per output frame, so pitch is untouched. Hann-windowed grains overlap by 50% (a
 * partition of unity), and each grain's start is refined within ±[TOL] frames to the offset
 * whose normalized cross-correlation best continues the previous grain.
 */
internal class DjStretch {
    /**
     * Periodic Hann (divided by N, not N − 1), so two windows one hop apart sum to exactly 1.
     */
    private val win = FloatArray(N) { (0.5 - 0.5 * cos(2.0 * PI * it / N)).toFloat() } // Hann window
    private val tailL = FloatArray(HS); private val tailR = FloatArray(HS)
    /**
     * fc ends below n + HS, so a block of n ≤ 7168 frames always fits.
     */
    private val fifoL = FloatArray(8 * 1024); private val fifoR = FloatArray(8 * 1024)
    private var fc = 0
    private var prev = Double.NaN                 // start of the last committed grain
    private val fl = FloatArray(N); private val fr = FloatArray(N)
    /**
     * reg needs 2·TOL + 4·255 + 1 = 1461 frames; the last read is reg[1460].
     */
    private val nat = FloatArray(256); private val reg = FloatArray(1472)

    /** Call on transport jump so the next grain starts at its analysis position instead of
     *  continuing the previous one. Does NOT flush the FIFO. */
    fun jump() { prev = Double.NaN }

    fun clear() {
        // fc = 0 discards buffered output without zeroing the FIFO arrays.
        tailL.fill(0f); tailR.fill(0f); fc = 0; prev = Double.NaN
    }

    /** Fill [outL]/[outR][0,n). [vposStart] = the source frame of output 0;
     *  [rate] = source-frames per output frame. */
    fun process(d: DjDeck, t: DjTrack, outL: FloatArray, outR: FloatArray, n: Int, vposStart: Double, rate: Double) {
        // A grain appended at FIFO index fc becomes output frame fc; rate 1.5, fc 300 reads from
        // vposStart + 450.
        while (fc < n) step(d, t, vposStart + fc * rate)
        System.arraycopy(fifoL, 0, outL, 0, n); System.arraycopy(fifoR, 0, outR, 0, n)
        // The leftover, always fewer than HS frames, moves to the front for the next call.
        System.arraycopy(fifoL, n, fifoL, 0, fc - n); System.arraycopy(fifoR, n, fifoR, 0, fc - n)
        fc -= n
    }

    /** Commit one grain, adding [HS] output frames. Its start is the rounded analysis position,
     *  refined by the lag that maximizes normalized cross-correlation against the natural
     *  continuation of the previous grain. */
    private fun step(d: DjDeck, t: DjTrack, ana: Double) {
        var start = round(ana).toLong()
        // After jump or clear, the grain starts unrefined at the rounded position.
        if (!prev.isNaN()) {
            // where the previous grain would naturally continue (downsampled 4×)
            val nextExact = prev.toLong() + HS
            for (i in nat.indices) nat[i] = d.mono(t, nextExact + i * 4)
            val base = start - TOL
            for (i in reg.indices) reg[i] = d.mono(t, base + i)
            var bestS = Double.NEGATIVE_INFINITY; var bestC = TOL
            var c = 0
            while (c <= 2 * TOL) {                       // every second lag only
                var cross = 0.0; var energy = 0.0
                for (i in nat.indices) { val r = reg[c + i * 4]; cross += r * nat[i]; energy += r * r }
                // Normalized by candidate energy only; on silence every score is 0, and lag 0
                // (start − TOL) wins.
                val s = cross / sqrt(energy + 1e-9)
                if (s > bestS) { bestS = s; bestC = c }
                c += 2
            }
            start = base + bestC
        }
        // Overlap-add: the previous grain's second half plus this grain's first half.
        for (j in 0 until N) { val sp = start + j; fl[j] = d.sampleL(t, sp) * win[j]; fr[j] = d.sampleR(t, sp) * win[j] }
        for (j in 0 until HS) {
            fifoL[fc + j] = tailL[j] + fl[j]; fifoR[fc + j] = tailR[j] + fr[j]
            tailL[j] = fl[HS + j]; tailR[j] = fr[HS + j]
        }
        fc += HS
        prev = start.toDouble()
    }

    companion object {
        const val N = 2048               // grain length
        const val HS = 1024              // hop: 50% overlap
        const val TOL = 220              // alignment search span (±frames)
    }
}

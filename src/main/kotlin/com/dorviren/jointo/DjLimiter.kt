/*
 * Limits a stereo block in place to ceiling. Each sample's required gain, ceiling divided by the
 * louder channel, enters a sliding-window minimum over the last lookahead samples. That minimum is
 * averaged over another lookahead samples into a target. The output is the input delayed by
 * lookahead samples, times a gain that drops at once and recovers by release. State carries across
 * calls, so blocks must arrive in order.
 */
package com.dorviren.jointo

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max

/**
 * Enstantane (sample-exact) tavan sınırlayıcı + önsezi (lookahead).
 *
 * [ceiling] kanal başına. process stereo in-place üretir. [reductionDb]
 * son bloktaki en büyük kazanç azaltımıdır (dB).
 */
class DjLimiter(var ceiling: Float = 0.891f) {

    private val lookahead = 220 // ~5 ms
    private val delayL = FloatArray(lookahead)
    private val delayR = FloatArray(lookahead)
    private var delayIndex = 0
    private val peakQueue = FloatArray(lookahead)
    private val indexQueue = IntArray(lookahead)
    private var queueHead = 0
    private var queueCount = 0
    /**
     * Every slot starts at 1 and bsum starts at lookahead, so the first average is exactly 1 and
     * nothing is reduced before audio arrives.
     */
    private val box = FloatArray(lookahead) { 1f }
    private var windowIndex = 0
    private var bsum = lookahead.toDouble()
    private var time = 0
    private var gain = 1f
    private val release = (1.0 - exp(-0.0002834467120181406)).toFloat() // ~80 ms

    var reductionDb = 0f
        private set

    /** n enstantane işler; l/r yerinde güncellenir. */
    fun process(l: FloatArray, r: FloatArray, n: Int) {
        var minG = 1f
        for (i in 0 until n) {
            val a = max(kotlin.math.abs(l[i]), kotlin.math.abs(r[i]))
            val req = if (a > ceiling) ceiling / a else 1f
            while (queueCount > 0 &&
                indexQueue[queueHead] <= time - lookahead
            ) {
                queueHead = (queueHead + 1) % lookahead
                queueCount--
            }
            // Dropping tail entries that are not below req keeps the queue increasing from head,
            // so head holds the window minimum; queue 0.5, 0.8 plus req 0.6 becomes 0.5, 0.6.
            while (queueCount > 0 &&
                peakQueue[(queueHead + queueCount - 1) % lookahead] >= req
            ) {
                queueCount--
            }
            peakQueue[(queueHead + queueCount) % lookahead] = req
            indexQueue[(queueHead + queueCount) % lookahead] = time
            queueCount++
            val newPeak = peakQueue[queueHead]
            bsum += newPeak - box[windowIndex]
            box[windowIndex] = newPeak
            windowIndex = (windowIndex + 1) % lookahead
            val target = (bsum / lookahead).toFloat()
            gain = if (target < gain) target
            else gain + (target - gain) * release
            val ol = delayL[delayIndex]
            val or = delayR[delayIndex]
            delayL[delayIndex] = l[i]
            delayR[delayIndex] = r[i]
            delayIndex = (delayIndex + 1) % lookahead
            l[i] = (ol * gain).coerceIn(-ceiling, ceiling)
            r[i] = (or * gain).coerceIn(-ceiling, ceiling)
            if (gain < minG) minG = gain
            time++
        }
        // minG 0.5 gives about 6.02 dB.
        reductionDb = -20f * log10(minG.coerceAtLeast(1e-6f))
    }
}

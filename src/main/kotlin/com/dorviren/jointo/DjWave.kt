package com.dorviren.jointo

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

/**
 * Onda pre-reducida para el scroll del deck: 150 bins/s, calculada al cargar
 * con un filtro paso bajo one-pole. Por bin guarda el pico y la fracción de
 * energía graves (0..1).
 */
class DjWave(
    val peak: FloatArray,     // 0..1
    val low: FloatArray,      // fracción de energía bajo ~180 Hz
) {
    companion object {
        const val RATE = 150

        fun of(pcm: ShortArray): DjWave {
            val frames = pcm.size / 2
            // 44100/150 = 294 frames per bin. bins rounds up so a trailing partial bin is kept.
            val binSize = DJ_SR / RATE
            val bins = (frames + binSize - 1) / binSize
            val peak = FloatArray(bins)
            val low = FloatArray(bins)
            // coeficiente one-pole para ~180 Hz a 44.1 kHz
            val lpA = (1.0 - exp(-0.02564565431501872)).toFloat()
            // lp is not reset per bin, so the filter state runs continuously across bin borders.
            var lp = 0f
            for (b in 0 until bins) {
                var m = 0f; var eAll = 0f; var eLow = 0f
                val end = minOf(frames, (b + 1) * binSize)
                for (i in b * binSize until end) {
                    val l = pcm[i * 2] / 32768f
                    val r = pcm[i * 2 + 1] / 32768f
                    val x = (l + r) * 0.5f
                    lp += (x - lp) * lpA
                    m = max(m, max(abs(l), abs(r)))
                    eAll += abs(x)
                    eLow += abs(lp)
                }
                peak[b] = m
                // Near-silent bins get 0 to avoid dividing by almost zero.
                low[b] = if (eAll > 1e-6f) (eLow / eAll).coerceIn(0f, 1f) else 0f
            }
            return DjWave(peak, low)
        }
    }
}

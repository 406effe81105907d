/*
 * Measures the project's loudness on Dispatchers.Default and formats integrated LUFS and true
 * peak, each to one decimal, into the result text.
 */
package com.dorviren.jointo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mevcut ses yüksekliği raporu — sonuç metni döner. */
suspend fun loudnessReport(q: MusicProject): String {
    val r = Dispatchers.Default.let {
        withContext(it) { MusicLoudness.measure(q) }
    }
    return tdf(
        "%s LUFS, gerçek tepe %s dBTP",
        fmt("%.1f", r.integrated),
        fmt("%.1f", r.truePeakDb),
    )
}

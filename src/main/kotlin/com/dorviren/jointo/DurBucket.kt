/*
 * Sorts durations in seconds into three adjacent, labeled ranges.
 */
package com.dorviren.jointo

/** Süre filtresi: 0–5 / 6–10 / 11–15 sn. */
enum class DurBucket(private val tl: String, val min: Float, val max: Float) {
    SHORT("En çok 5 sn", 0f, 5.01f), MID("6\u201310 sn", 5.01f, 10.01f), LONG("11\u201315 sn", 10.01f, 15.01f);
    val label get() = tr(tl)
    /**
     * Half-open range, so d = 5.01 falls in MID, not SHORT.
     */
    fun has(d: Float) = d >= min && d < max
}

/*
 * Holds one animation's preset, duration, delay and direction and converts it to and from JSON.
 * Writing rounds times to thousandths and emits delay and direction only when they matter; reading
 * falls back to defaults and clamps values into fixed ranges.
 */
package com.dorviren.jointo

import org.json.JSONObject

class AnimSpec(
    var k: AnimPreset,
    var dur: Float = k.defDur,
    var delay: Float = 0f,
    var dir: AnimDir = AnimDir.LEFT
) {
    fun copy() = AnimSpec(k, dur, delay, dir)
    fun toJson(): JSONObject = JSONObject()
        .put("k", k.key)
        .put("dur", r3(dur))
        .apply {
            if (delay != 0f) put("delay", r3(delay))
            if (k.dirs) put("dir", dir.key)
        }

    /**
     * Direction counts only when the preset uses directions, so non-directional specs differing
     * just in dir are equal.
     */
    override fun equals(other: Any?) = other is AnimSpec && other.k == k &&
            other.dur == dur && other.delay == delay &&
            (other.dir == dir || !k.dirs)
    override fun hashCode() = k.hashCode() * 31 + dur.hashCode()

    companion object {
        // Rounds to thousandths, e.g. 1.23456f becomes 1.235.
        fun r3(v: Float): Double = (Math.round(v * 1000.0) / 1000.0)

        fun fromJson(o: JSONObject?): AnimSpec? {
            o ?: return null
            val preset = AnimPreset.of(o.optString("k")) ?: return null
            // A missing, NaN or non-positive duration takes the preset default before the final
            // clamp to 0.05..30.
            val dur = o.optDouble("dur", preset.defDur.toDouble()).toFloat()
                .let { if (it.isNaN() || it <= 0f) preset.defDur else it }
            val delay = o.optDouble("delay", 0.0).toFloat().let {
                if (it.isNaN()) 0f else it.coerceAtLeast(0f)
            }
            // An unknown or missing dir key falls back to LEFT.
            val dir = AnimDir.entries.firstOrNull { it.key == o.optString("dir") } ?: AnimDir.LEFT
            return AnimSpec(preset, dur.coerceIn(0.05f, 30f), delay.coerceAtMost(600f), dir)
        }
    }
}

package com.dorviren.jointo

/** BPM, ilk vuruşun ofseti, toplam süre ve vuruş gücü. */
class BeatGrid(val bpm: Float, val offset: Float /* sn */, val duration: Float /* sn */,
    val strength: Float) {
    val period: Float get() = 60f / bpm

    /** [0, duration) içindeki tüm vuruş zamanları (sn). */
    fun beats(): FloatArray {
        if (period <= 0f || duration <= 0f) return floatArrayOf()
        // The count includes one extra beat, which the filter removes. For example, duration 10,
        // offset 0.5 and period 0.5 give 20 beats, and the beat at 10.0 is dropped.
        val n = (((duration - offset) / period).toInt() + 1).coerceAtLeast(0)
        return FloatArray(n) { offset + it * period }.filter { it < duration }.toFloatArray()
    }
}

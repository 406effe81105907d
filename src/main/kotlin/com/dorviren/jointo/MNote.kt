package com.dorviren.jointo

import org.json.JSONObject

/**
 * Una nota: altura MIDI (0..127), inicio y duración.
 * Los campos desconocidos del JSON se conservan en `extra`.
 */
class MNote(
    var pitch: Int,
    var start: Double,
    var len: Double,
    var vel: Float = 0.8f,
    val extra: JSONObject = JSONObject()
) {
    /**
     * For example, start 2 and len 0.5 give end 2.5.
     */
    val end: Double get() = start + len

    fun copy(): MNote = MNote(pitch, start, len, vel, copyObjPro(extra))

    /**
     * Extra keys first, then p/s/l/v overwrite them. Start and length are rounded to 6 decimals,
     * so 1.23456789 becomes 1.234568.
     */
    fun toJson(): JSONObject = copyObjPro(extra).also {
        it.put("p", pitch); it.put("s", r6(start)); it.put("l", r6(len)); it.put("v", j(vel))
    }

    companion object {
        // Redondea a 6 decimales.
        internal fun r6(v: Double): Double = Math.round(v * 1e6) / 1e6

        /**
         * A missing pitch defaults to 60. Length is kept between 1/64 and 4096, so 0 becomes
         * 0.015625. Velocity never drops below 0.01.
         */
        fun from(o: JSONObject): MNote = MNote(
            pitch = o.optInt("p", 60).coerceIn(0, 127),
            // Valores no finitos (NaN, infinito) caen a un valor seguro:
            // 0 beats de inicio, 1 beat de largo.
            start = o.optDouble("s", 0.0).takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0,
            len = o.optDouble("l", 1.0).takeIf { it.isFinite() }?.coerceIn(1.0 / 64, 4096.0) ?: 1.0,
            vel = o.optDouble("v", 0.8).toFloat().coerceIn(0.01f, 1f),
            extra = o
        )
    }
}

/*
 * Holds one costume piece, a sprite of w×h pixels with two anchors a0 and a1 stored as 0..1
 * fractions of the sprite, plus scale, rotation, offset, z and mirror adjustments. toJson writes
 * the required fields, rounds every float to three decimals and omits optional fields that equal
 * their defaults. fromJson restores those defaults, rejects unknown slots and clamps out-of-range
 * sizes and scale.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot

/**
 * Kıyafet parçası: bir sprite + sprite içindeki iki bağlantı noktası (A0, A1).
 */
class SkinPart(
    var slot: String,                 // SkinSlots bone adı veya "mouth"
    var src: String,
    var w: Int,
    var h: Int,                       // sprite piksel boyutu
    var a0x: Float, var a0y: Float,   // kaynak sprite içindeki NORM konum (0..1)
    var a1x: Float, var a1y: Float,
    var scale: Float = 1f,            // NOKTALAR arası uzunluğa ek çarpan
    var rot: Float = 0f,              // ek açı
    var dx: Float = 0f, var dy: Float = 0f, // yerleşim ofseti
    var z: Int = SkinSlots.defaultZ(slot),
    var mirror: Boolean = false,
    var ob: FloatArray = floatArrayOf(0f, 0f, 1f, 1f), // opak pikselin norm sınırı [L,T,R,B]
) {
    /**
     * ob is copied with copyOf so the copy and the original do not share one mutable bounds array.
     */
    fun copyPart() = SkinPart(
        slot, src, w, h, a0x, a0y, a1x, a1y,
        scale, rot, dx, dy, z, mirror, ob.copyOf()
    )

    /** Kaynak sprite'taki a0→a1 uzunluğu (px), scale ile çarpılmış. */
    val length get() = hypot(((a1x - a0x) * w).toDouble(), ((a1y - a0y) * h).toDouble()).toFloat() * scale

    /** Opak bölgenin genişliği (px), scale ile çarpılmış. */
    val opaqueW get() = (ob[2] - ob[0]) * w * scale

    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("slot", slot).put("src", src).put("w", w).put("h", h)
            .put("a0", JSONArray().put(r3(a0x)).put(r3(a0y)))
            .put("a1", JSONArray().put(r3(a1x)).put(r3(a1y)))
            .put("ob", JSONArray(ob.map { r3(it) }))
        // Varsayılan değerler yazılmaz
        if (scale != 1f) o.put("sc", r3(scale))
        if (rot != 0f) o.put("rot", r3(rot))
        if (dx != 0f) o.put("dx", r3(dx))
        if (dy != 0f) o.put("dy", r3(dy))
        // z is written only when it differs from the slot's default, and fromJson falls back to
        // that same default.
        if (z != SkinSlots.defaultZ(slot)) o.put("z", z)
        if (mirror) o.put("mir", true)
        return o
    }
    companion object {
        /**
         * Rounds to three decimals: 0.12345 becomes 123.45, rounds to 123 and is returned as
         * 0.123.
         */
        private fun r3(v: Float) = Math.round(v * 1000.0) / 1000.0
        private fun pair(o: JSONObject, k: String, d: Float): FloatArray {
            // A missing array gives (d, d), and a missing or non-numeric element takes d on its
            // own.
            val a = o.optJSONArray(k) ?: return floatArrayOf(d, d)
            return floatArrayOf(a.optDouble(0, d.toDouble()).toFloat(), a.optDouble(1, d.toDouble()).toFloat())
        }
        fun fromJson(o: JSONObject): SkinPart? {
            // An unknown or missing slot discards the whole part, because z and anchors depend on
            // a valid slot.
            val slot = o.optString("slot").takeIf { it in SkinSlots.ALL } ?: return null
            val a0 = pair(o, "a0", 0.5f); val a1 = pair(o, "a1", 0.5f)
            val obArr = o.optJSONArray("ob")
            // The bounds are used only when exactly four entries are present; missing L and T
            // entries default to 0, and missing R and B entries to 1.
            val ob = if (obArr != null && obArr.length() == 4) FloatArray(4) { obArr.optDouble(it, if (it < 2) 0.0 else 1.0).toFloat() }
                     else floatArrayOf(0f, 0f, 1f, 1f)
            // w and h are forced to at least 1, and scale is clamped to 0.05..20, so a stored
            // scale of 50 loads as 20.
            return SkinPart(slot, o.optString("src"), o.optInt("w", 1).coerceAtLeast(1), o.optInt("h", 1).coerceAtLeast(1),
                a0[0], a0[1], a1[0], a1[1],
                o.optDouble("sc", 1.0).toFloat().coerceIn(0.05f, 20f),
                o.optDouble("rot", 0.0).toFloat(),
                o.optDouble("dx", 0.0).toFloat(), o.optDouble("dy", 0.0).toFloat(),
                o.optInt("z", SkinSlots.defaultZ(slot)), o.optBoolean("mir", false), ob)
        }
    }
}

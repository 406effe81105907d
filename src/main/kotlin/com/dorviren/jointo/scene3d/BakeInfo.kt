/*
 * Holds one bake output's settings and converts them to and from a JSONObject under the keys dir,
 * fmt, w, h, hash and n.
 */
package com.dorviren.jointo.scene3d

import org.json.JSONObject

/**
 * Bir yapıya ait pişirme çıktısının bilgileri; JSON olarak saklanır.
 */
class BakeInfo(
    var dir: String = "",
    var fmt: String = "webp",
    var w: Int = 0,
    var h: Int = 0,
    var hash: String = "",
    var n: Int = 0,
) {
    fun toJson(): JSONObject =
        JSONObject().put("dir", dir).put("fmt", fmt).put("w", w).put("h", h).put("hash", hash).put("n", n)

    companion object {
        // A null object gives all defaults; missing keys read as empty strings or zero, and fmt
        // falls back to "webp", matching the constructor.
        fun fromJson(o: JSONObject?): BakeInfo = if (o == null) BakeInfo() else
            BakeInfo(o.optString("dir"), o.optString("fmt", "webp"), o.optInt("w"), o.optInt("h"), o.optString("hash"), o.optInt("n"))
    }
}

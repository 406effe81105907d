/*
 * Holds the stored camera mode and follow settings. fromJson fills defaults for missing keys,
 * clamps pitch, dist, fov and two of the follow values, and keeps keys outside KNOWN in extra.
 * toJson writes extra first and then writes the known fields over it.
 */
package com.dorviren.jointo.scene3d

import org.json.JSONObject

/**
 * Kamera modu ve takip ayarları. Bilinen alanlar normalize
 * okunur/yazılır, bilinmeyenler `extra`'da taşınır.
 */
class CameraModel(
    var mode: String = ORBIT,
    var target: String = "",
    var yaw: Float = 35f,
    var pitch: Float = 22f,
    var dist: Float = 7f,
    var fov: Float = 38f,
    var at: Vec3 = Vec3(0f, 0.6f, 0f),
    var track: Track3 = Track3(),
    var followSmooth: Float = 0.5f,
    var followHeight: Float = 0.9f,
    var followLead: Float = 0.6f,
) {
    companion object {
        const val ORBIT = "orbit"
        const val FREE = "free"
        const val FOLLOW = "follow"

        /**
         * These are the keys that fromJson reads directly; the set is passed to unknown when extra
         * is built.
         */
        private val KNOWN = setOf("mode", "target", "yaw", "pitch", "dist", "fov", "t",
            "track", "follow")

        /**
         * A null object yields all defaults. An unrecognized mode such as "pan" falls back to
         * ORBIT, and a pitch of 120 becomes 89. A missing follow object leaves sm, h and lead at
         * 0.5, 0.9 and 0.6. followHeight and yaw are not clamped.
         */
        fun fromJson(o: JSONObject?): CameraModel {
            if (o == null) return CameraModel()
            val f = o.optJSONObject("follow")
            return CameraModel(
                mode = o.optString("mode", ORBIT).let { if (it in setOf(ORBIT, FREE, FOLLOW)) it else ORBIT },
                target = o.optString("target"),
                yaw = o.optDouble("yaw", 35.0).toFloat(),
                pitch = o.optDouble("pitch", 22.0).toFloat().coerceIn(-89f, 89f),
                dist = o.optDouble("dist", 7.0).toFloat().coerceIn(0.2f, 500f),
                fov = o.optDouble("fov", 38.0).toFloat().coerceIn(8f, 120f),
                at = vecFrom(o.optJSONArray("t"), Vec3(0f, 0.6f, 0f)),
                track = Track3.fromJson(o.optJSONArray("track")),
                followSmooth = (f?.optDouble("sm", 0.5) ?: 0.5).toFloat().coerceIn(0f, 3f),
                followHeight = (f?.optDouble("h", 0.9) ?: 0.9).toFloat(),
                followLead = (f?.optDouble("lead", 0.6) ?: 0.6).toFloat().coerceIn(0f, 3f),
            ).also { it.extra = unknown(o, KNOWN) }
        }
    }

    var extra: JSONObject? = null

    fun toJson(): JSONObject {
        // The known fields are put after extra, so they replace any key of the same name that
        // extra held.
        val o = JSONObject().putExtra(extra)
        o.put("mode", mode).put("target", target).put("yaw", r2(yaw)).put("pitch", r2(pitch))
            .put("dist", r3(dist)).put("fov", r2(fov)).put("t", vecJson(at))
            .put("track", track.toJson())
            .put("follow", JSONObject().put("sm", r3(followSmooth))
                .put("h", r3(followHeight)).put("lead", r3(followLead)))
        return o
    }
}

/*
 * Bundles a hip position track, a hip rotation track and per-bone rotation tracks with a frame
 * rate and a duration. poseAt samples every track at one time and packs the samples into a
 * HumanoidPose. toJson and fromJson map the same fields to and from a JSON object, so a clip
 * written by toJson reads back through fromJson using the same keys. Quaternions pass through
 * HumanoidPose.q2j and j2q in both directions.
 */
package com.dorviren.jointo.scene3d.mocap

import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Klip paketi: root konumu + root rotasyonu + eklem rotasyon track'leri.
 * Poza dönüşüm `poseAt(t)` ile yapılır.
 */
class HumanoidClip(
    val fps: Int,
    val duration: Double,
    /** Kalça noktasının dünyadaki konumu (metre). */
    val root: Vec3Track,
    /** Kök rotasyonu ("hips" track'i). */
    val rootRot: QuatTrack,
    /** Eklem rotasyon track'leri, kemik adına göre. */
    val bones: Map<String, QuatTrack>,
) {

    /** Tüm track'lerdeki anahtar kare toplamı. */
    val keyCount: Int get() = root.times.size + rootRot.times.size + bones.values.sumOf { it.times.size }

    /**
     * Each track is sampled on its own at t, and the bone samples go into a LinkedHashMap so the
     * pose keeps the clip's bone iteration order.
     */
    fun poseAt(t: Double): HumanoidPose {
        val rootPos = root.sample(t)
        val rootR = rootRot.sample(t)
        val b = LinkedHashMap<String, Quat>(bones.size)
        for ((name, tr) in bones) b[name] = tr.sample(t)
        return HumanoidPose(rootPos, rootR, b, emptyMap(), t = t)
    }

    /**
     * Each root track becomes parallel "t" and "v" arrays, and each root position is written as a
     * three-element [x, y, z] array.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("format", "jointo-mocap3d")
        .put("version", 1)
        .put("space", "Y yukarı, karakter +Z'ye bakar, solu +X; metre; VRM 1.0 normalleştirilmiş T-poz")
        .put("fps", fps)
        .put("duration", duration)
        .put("root", JSONObject()
            .put("t", JSONArray(root.times))
            .put("v", JSONArray(root.values.map { JSONArray(listOf(it.x, it.y, it.z)) })))
        .put("rootRot", qtJson(rootRot))
        .put(
            "bones",
            JSONObject().apply { for ((n, tr) in bones) put(n, qtJson(tr)) },
        )

    private fun qtJson(q: QuatTrack): JSONObject = JSONObject()
        .put("t", JSONArray(q.times))
        .put("v", JSONArray(q.values.map { HumanoidPose.q2j(it) }))

    companion object {
        // Reads only the keys that toJson writes; "format", "version" and "space" are ignored, and
        // a missing required key makes the org.json getters throw JSONException.
        fun fromJson(o: JSONObject): HumanoidClip {
            val r = o.getJSONObject("root")
            val rv = r.getJSONArray("v")
            val root = Vec3Track(
                times = r.getJSONArray("t").toTimes(),
                values = List(rv.length()) { i -> rv.getJSONArray(i).let { Vec3(it.getDouble(0), it.getDouble(1), it.getDouble(2)) } },
            )
            // The root rotation track is always given the bone name "hips".
            val rootRot = o.getJSONObject("rootRot").toTrack("hips")
            val bs = o.getJSONObject("bones")
            // Each key under "bones" becomes both the map key and the bone name of its track.
            val bones = bs.keys().asSequence().associateWith { name -> bs.getJSONObject(name).toTrack(name) }
            return HumanoidClip(
                fps = o.getInt("fps"),
                duration = o.getDouble("duration"),
                root = root,
                rootRot = rootRot,
                bones = bones,
            )
        }

        private fun org.json.JSONArray.toTimes(): DoubleArray =
            DoubleArray(length()) { i -> getDouble(i) }

        private fun JSONObject.toTrack(name: String): QuatTrack = QuatTrack(
            bone = name,
            times = getJSONArray("t").toTimes(),
            values = getJSONArray("v").let { a ->
                List(a.length()) { i -> HumanoidPose.j2q(a.getJSONArray(i)) }
            },
        )
    }
}

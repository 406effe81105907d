package com.dorviren.jointo.scene3d

import org.json.JSONArray
import org.json.JSONObject

class ActorModel(
    var id: String = newId(),
    var src: String = "",
    var name: String = "",
    var pos: Vec3 = Vec3(),
    var yaw: Float = 0f,
    var scale: Float = 1f,
    var rig: RigModel = RigModel(),
    val clips: MutableList<ClipModel> = mutableListOf(),
    val tracks: MutableMap<String, Track3> = mutableMapOf(),
    var path: PathModel? = null,
) {
    /**
     * Keys at this level besides id/src/name/p/yaw/s/rig/clips/tracks/path.
     * Written back by toJson().
     */
    var extra: JSONObject? = null

    /**
     * Creates and stores an empty track on first lookup; toJson omits it until it gets keys.
     */
    fun track(name: String): Track3 = tracks.getOrPut(name) { Track3() }

    fun toJson(): JSONObject {
        // extra goes in first, so known keys written after it replace any same-named ones; tracks
        // with no keys are left out.
        val o = JSONObject().putExtra(extra)
            .put("id", id).put("src", src).put("name", name)
            .put("p", vecJson(pos)).put("yaw", r2(yaw))
            .put("s", r3(scale))
            .put("rig", rig.toJson())
            .put("clips", JSONArray().also { for (c in clips) it.put(c.toJson()) })
            .put("tracks", JSONObject().also { root ->
                for ((bone, tr) in tracks) if (tr.keys.isNotEmpty()) root.put(bone, tr.toJson())
            })
        path?.let { o.put("path", it.toJson()) }
        return o
    }

    /** Duplicate this actor into a new independent actor with a fresh id. Rig, clips,
     *  tracks and path are copied so editing the copy never mutates the original. */
    fun copyActor(): ActorModel {
        val copy = ActorModel(
            newId(), src, name, Vec3(pos.x, pos.y, pos.z), yaw, scale,
            rig.copyRig(),
            clips.map { it.copyClip() }.toMutableList(),
            tracks.mapValues { it.value.copyTrack() }.toMutableMap(),
            path?.copyPath(),
        )
        // The same JSONObject is shared with the original, not duplicated.
        copy.extra = extra   // unknown fields are kept on the copy too
        return copy
    }

    companion object {
        /** Actor keys this build knows; anything else is preserved in [extra]. */
        private val KNOWN = setOf(
            "id", "src", "name", "p", "yaw", "s", "rig", "clips", "tracks", "path")
        /** Track names for the actor's root timelines. */
        const val ROOT_POS = "root.pos"
        const val ROOT_YAW = "root.yaw"

        fun boneTrack(b: HumanBone) = "bone.${b.id}.rot"

        /**
         * A blank id gets a fresh one; a missing yaw reads as 0, and a missing, zero, negative or
         * NaN scale as 1.
         */
        fun fromJson(o: JSONObject): ActorModel = ActorModel(
            id = o.optString("id").ifBlank { newId() },
            src = o.optString("src"),
            name = o.optString("name"),
            pos = vecFrom(o.optJSONArray("p")),
            yaw = o.optDouble("yaw", 0.0).toFloat(),
            scale = o.optDouble("s", 1.0).toFloat().takeIf { it > 0f } ?: 1f,
            rig = RigModel.fromJson(o.optJSONObject("rig")),
        ).also { a ->
            o.optJSONArray("clips")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped.
                    val c = arr.optJSONObject(i) ?: continue
                    a.clips += ClipModel.fromJson(c)
                }
            }
            // sortBy is stable, so clips with equal start keep their file order.
            a.clips.sortBy { it.start }  // order clips by start time
            o.optJSONObject("tracks")?.let { root ->
                for (bone in root.keys()) a.tracks[bone] = Track3.fromJson(root.optJSONArray(bone))
            }
            a.path = PathModel.fromJson(o.optJSONObject("path"))
            a.extra = unknown(o, KNOWN)
        }
    }
}

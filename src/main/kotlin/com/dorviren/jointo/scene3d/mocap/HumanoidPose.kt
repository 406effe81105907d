package com.dorviren.jointo.scene3d.mocap

import org.json.JSONArray
import org.json.JSONObject

/**
 * One frame of humanoid body motion: root position and rotation plus per-bone
 * local rotations keyed by [HumanBones] name.
 */
data class HumanoidPose(
    /** Root (pelvis) position. */
    val root: Vec3,
    /** Root (pelvis) rotation. */
    val rootRot: Quat,
    /** Bone name → local rotation. Only bones that were solved. */
    val local: Map<String, Quat>,
    /** Bone name → confidence. */
    val confidence: Map<String, Float>,
    /** Timestamp. */
    val t: Double,
    /** Foot contact flags. */
    val contacts: Pair<Boolean, Boolean> = false to false,
) {
    /**
     * Re-split this pose's rotations against another rig's rest pose.
     * [restLocal] = each bone's rest local rotation (identity when missing).
     * [restWorld] = each bone's rest world rotation; bones without one are skipped.
     * "hips" takes [rootRot]; other bones without a rotation in [local] are skipped.
     */
    fun retarget(
        restLocal: Map<String, Quat>,
        restWorld: Map<String, Quat>,
    ): Map<String, Quat> {
        val out = HashMap<String, Quat>()
        // Only bones listed in HumanBones.PARENT are retargeted; extra keys in local are dropped.
        for (bone in HumanBones.PARENT.keys) {
            // "hips" always takes rootRot, so any "hips" entry in local is ignored; other unsolved
            // bones are left out of the result.
            val qc = if (bone == "hips") rootRot else (local[bone] ?: continue)
            val wsRest = restWorld[bone] ?: continue
            val localRest = restLocal[bone] ?: Quat.IDENTITY
            // delta (canon) → target local: Rloc = Lrest × inv(Wsrest) × qc × Wsrest
            out[bone] = (localRest * wsRest.conj() * qc * wsRest).normalized()
        }
        return out
    }

    fun toJson(): JSONObject {
        // Quaternions are written as [x, y, z, w] arrays, the layout fromJson reads back.
        val localJson = JSONObject().also { obj -> local.forEach { (k, q) -> obj.put(k, q2j(q)) } }
        val conf = JSONObject().also { obj -> confidence.forEach { (k, v) -> obj.put(k, v.toDouble()) } }
        return JSONObject()
            .put("t", t)
            .put("root", JSONArray(listOf(root.x, root.y, root.z)))
            .put("rootRot", q2j(rootRot))
            .put("local", localJson)
            .put("confidence", conf)
            .put("contacts", JSONArray(listOf(contacts.first, contacts.second)))
    }

    companion object {
        internal fun q2j(q: Quat): JSONArray = JSONArray(listOf(q.x, q.y, q.z, q.w))

        /**
         * Component order x, y, z, w must match q2j; an array shorter than four throws
         * JSONException.
         */
        internal fun j2q(a: JSONArray): Quat = Quat(a.getDouble(0), a.getDouble(1), a.getDouble(2), a.getDouble(3))

        fun fromJson(o: JSONObject): HumanoidPose {
            val r = o.getJSONArray("root")
            val localObj = o.getJSONObject("local")
            // confidence and contacts are optional and default to empty and false; root, rootRot,
            // local and t are required and throw when absent.
            val confObj = o.optJSONObject("confidence") ?: JSONObject()
            val c = o.optJSONArray("contacts")
            return HumanoidPose(
                root = Vec3(r.getDouble(0), r.getDouble(1), r.getDouble(2)),
                rootRot = j2q(o.getJSONArray("rootRot")),
                local = localObj.keySet().associateWith { j2q(localObj.getJSONArray(it)) },
                confidence = confObj.keySet().associateWith { confObj.getDouble(it).toFloat() },
                t = o.getDouble("t"),
                contacts = (c?.optBoolean(0) ?: false) to (c?.optBoolean(1) ?: false),
            )
        }
    }
}

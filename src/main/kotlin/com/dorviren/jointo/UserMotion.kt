/*
 * Converts a saved motion to and from a JSON object holding bone count, humanoid flag, frame rate
 * and a list of poses. Each pose stores dx/dy offsets, a map of per-bone angles and an optional
 * map of sx values. toJson writes the integer bone keys as strings and fromJson parses them back,
 * so the two must stay in step.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

class UserMotion(
    val id: String,
    var name: String,
    val bones: Int,
    val humanoid: Boolean,
    val fps: Int,
    val poses: List<Pose>,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("bones", bones)
        .put("humanoid", humanoid).put("fps", fps)
        .put("poses", JSONArray().also { a ->
            for (p in poses) a.put(JSONObject()
            .put("dx", p.dx.toDouble()).put("dy", p.dy.toDouble())
            .put("ang", JSONObject().also { o ->
                for ((k, v) in p.angles) o.put(k.toString(), v.toDouble())
            })
            .also { po ->
                if (p.sx.isNotEmpty()) po.put("sx", JSONObject().also { o ->
                    for ((k, v) in p.sx) o.put(k.toString(), v.toDouble())
                })
            })
        })

    companion object {
        fun fromJson(o: JSONObject): UserMotion {
            val a = o.optJSONArray("poses") ?: JSONArray()
            val poses = (0 until a.length()).map { i ->
                val po = a.getJSONObject(i)
                val ang = LinkedHashMap<Int, Float>()
                po.optJSONObject("ang")?.let { obj ->
                    for (k in obj.keys()) k.toIntOrNull()
                        ?.let { ang[it] = obj.getDouble(k).toFloat() }
                }
                val sx = LinkedHashMap<Int, Float>()
                po.optJSONObject("sx")?.let { obj ->
                    for (k in obj.keys()) k.toIntOrNull()
                        ?.let { sx[it] = obj.getDouble(k).toFloat() }
                }
                Pose(po.optDouble("dx", 0.0).toFloat(), po.optDouble("dy", 0.0).toFloat(),
                    ang, LinkedHashMap(), sx)
            }
            // Absent fields give an empty id and name, zero bones and false, while fps falls back
            // to 12; a missing poses array gives an empty list.
            return UserMotion(o.optString("id"), o.optString("name"),
                o.optInt("bones"), o.optBoolean("humanoid"),
                o.optInt("fps", 12), poses)
        }
    }
}

/*
 * Keeps keys for one multi-component value and samples them: valueAt blends the two keys around a
 * time through the earlier key's ease, set overwrites or inserts a key, and toJson/fromJson store
 * keys as [t, ease name, components...]. valueAt's scan assumes keys sorted by t, so direct edits
 * to keys need sort afterwards.
 */
package com.dorviren.jointo.scene3d

import com.dorviren.jointo.Ease
import com.dorviren.jointo.Key
import org.json.JSONArray
import kotlin.math.abs

/** Timeline kljuÄeva za jednu 3Â vrednost. */
class Track3(val keys: MutableList<Key> = mutableListOf()) {
    fun sort() { if (keys.size > 1) keys.sortBy { it.t } }
    fun copyTrack(): Track3 = Track3(keys.map { it.copyKey() }.toMutableList())

    fun valueAt(t: Float): FloatArray? {
        if (keys.isEmpty()) return null
        // Outside the key range the end key's own array is returned, not a copy.
        if (t <= keys.first().t) return keys.first().v
        if (t >= keys.last().t) return keys.last().v
        for (i in 0 until keys.size - 1) {
            val a = keys[i]; val b = keys[i + 1]
            if (t in a.t..b.t) {
                val span = b.t - a.t
                // Zero span yields the later key's value; e.g. keys at 0 and 2 with t 0.5 pass
                // 0.25 to the ease.
                val u = if (span <= 0f) 1f else a.ease.apply(((t - a.t) / span).coerceIn(0f, 1f))
                return FloatArray(a.v.size) { idx ->
                    val bv = if (idx in b.v.indices) b.v[idx] else a.v[idx]
                    a.v[idx] + (bv - a.v[idx]) * u
                }
            }
        }
        return keys.last().v
    }

    /** Upiši vrednost na `t`: zamijeni postojeći kljuÄ istog vremena ili dodaj novi. */
    fun set(t: Float, v: FloatArray, tol: Float = 0.001f, ease: Ease = Ease.SMOOTH) {
        // Within tol of an existing key, only its values are replaced and its ease stays.
        val k = keys.firstOrNull { abs(it.t - t) <= tol }
        if (k != null) k.v = v.copyOf() else { keys.add(Key(t, v.copyOf(), ease)); sort() }
    }

    // JSON: [[t,"EASE",a,b,c], ...]
    fun toJson(): JSONArray {
        val arr = JSONArray()
        for (k in keys) {
            val a = JSONArray().put(r3(k.t)).put(k.ease.name)
            for (f in k.v) a.put(r3(f))
            arr.put(a)
        }
        return arr
    }
    companion object {
        fun fromJson(a: JSONArray?): Track3 {
            val tr = Track3()
            if (a == null) return tr
            for (i in 0 until a.length()) {
                val k = a.optJSONArray(i) ?: continue
                // An entry needs a time, an ease and at least one component.
                if (k.length() < 3) continue
                val t = k.optDouble(0).toFloat()
                val v = FloatArray(k.length() - 2) { j -> k.optDouble(j + 2).toFloat() }
                // Unknown ease names fall back to SMOOTH.
                val ease = runCatching { Ease.valueOf(k.optString(1)) }.getOrElse { Ease.SMOOTH }
                tr.keys.add(Key(t, v, ease))
            }
            tr.sort(); return tr
        }
    }
}

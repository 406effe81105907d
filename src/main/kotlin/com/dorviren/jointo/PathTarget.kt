/*
 * Describes what a path acts on (a puppet, chosen items in a layer, or a whole layer) and converts
 * it to and from a small JSON object keyed by "k". fromJson returns null for unknown kinds or
 * missing required fields, and same compares kind and content, not identity.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

sealed class PathTarget {
    class Puppet(var g: Int) : PathTarget()
    class Items(val layer: String, val refs: List<ItemRef>) : PathTarget()
    class LayerAll(val layer: String) : PathTarget()

    fun toJson(): JSONObject = when (this) {
        is Puppet -> JSONObject().put("k", "puppet").put("g", g)
        is Items -> JSONObject().put("k", "items").put("l", layer)
            .put("e", JSONArray().also { a -> refs.forEach { a.put(JSONArray().put(it.i).put(it.sig)) } })
        is LayerAll -> JSONObject().put("k", "layer").put("l", layer)
    }

    /**
     * Items match when layers agree and their sig lists are equal in order; the i values are
     * ignored.
     */
    fun same(o: PathTarget) = when {
        this is Puppet && o is Puppet -> g == o.g
        this is LayerAll && o is LayerAll -> layer == o.layer
        this is Items && o is Items ->
            layer == o.layer && refs.map { it.sig } == o.refs.map { it.sig }
        else -> false
    }

    companion object {
        fun fromJson(o: JSONObject?): PathTarget? {
            if (o == null) return null
            return when (o.optString("k")) {
                "puppet" -> if (o.has("g")) Puppet(o.optInt("g")) else null
                "layer" -> o.optString("l").takeIf { it.isNotEmpty() }?.let { LayerAll(it) }
                "items" -> {
                    val l = o.optString("l").takeIf { it.isNotEmpty() } ?: return null
                    val a = o.optJSONArray("e") ?: return null
                    // Entries that are not arrays are skipped, and a missing index or sig falls
                    // back to 0 or an empty string.
                    val refs = (0 until a.length()).mapNotNull { i ->
                        a.optJSONArray(i)?.let { e -> ItemRef(e.optInt(0, 0), e.optString(1, "")) }
                    }
                    if (refs.isEmpty()) null else Items(l, refs)
                }
                else -> null
            }
        }
    }
}

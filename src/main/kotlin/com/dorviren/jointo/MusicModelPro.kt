/*
 * Adds a JSON copy helper and a reader that turns an array of objects into a mutable list.
 */
package com.dorviren.jointo

import org.json.JSONObject

internal fun copyObjPro(o: JSONObject): JSONObject = JSONObject(o.toString())

fun <T : Any> JSONObject.objList(k: String, f: (JSONObject) -> T?): MutableList<T> {
    val a = optJSONArray(k) ?: return mutableListOf()
    // Entries that aren't objects, or that f maps to null, are skipped; a missing key gives an
    // empty list.
    return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(f) }.toMutableList()
}

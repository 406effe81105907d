/*
 * Four mutable page margins, saved to JSON under the keys t, r, b and l.
 */
package com.dorviren.jointo

import org.json.JSONObject

class DocMargins(
    var top: Float = 18f, var right: Float = 16f, var bottom: Float = 18f, var left: Float = 16f,
) {
    fun toJson(): JSONObject = JSONObject().put("t", top).put("r", right).put("b", bottom).put("l", left)
    fun copy() = DocMargins(top, right, bottom, left)
    companion object {
        // A null object gives all defaults, and each missing key falls back to the same default
        // the constructor uses.
        fun fromJson(o: JSONObject?) = if (o == null) DocMargins()
        else DocMargins(o.f("t", 18f), o.f("r", 16f), o.f("b", 18f), o.f("l", 16f))
    }
}

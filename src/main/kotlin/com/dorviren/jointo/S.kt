/*
 * Builds JSON Schema fragments as JSONObjects. Leaf helpers produce typed nodes with an optional
 * description, and obj nests them as the properties of an object that allows no other keys.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** JSON şeması için minimal kurucular. */
object S {
    /**
     * additionalProperties is always false, so any key not passed in p is rejected. "required" is
     * written only when required is non-empty.
     */
    fun obj(vararg p: Pair<String, JSONObject>, required: List<String> = emptyList()): JSONObject {
        // A repeated key in p overwrites the earlier one, because JSONObject.put replaces existing
        // values.
        val props = JSONObject(); p.forEach { (k, v) -> props.put(k, v) }
        return JSONObject().put("type", "object").put("properties", props)
            .let { if (required.isNotEmpty()) it.put("required", JSONArray(required)) else it }
            .put("additionalProperties", false)
    }
    /** The same, with the properties given as an array. */
    @JvmName("objOf") fun obj(p: Array<Pair<String, JSONObject>>, required: List<String> = emptyList()): JSONObject = obj(*p, required = required)
    /**
     * An empty d leaves the description key out, whereas arr and anyObj always write it, even when
     * it is empty.
     */
    private fun typed(t: String, d: String) = JSONObject().put("type", t).let { if (d.isNotEmpty()) it.put("description", d) else it }
    fun num(d: String) = typed("number", d)
    fun int(d: String, min: Int? = null) = typed("integer", d).let { if (min != null) it.put("minimum", min) else it }
    fun str(d: String, values: List<String>? = null) = typed("string", d).let { if (values != null) it.put("enum", JSONArray(values)) else it }
    fun bool(d: String) = typed("boolean", d)
    fun arr(items: JSONObject, d: String) = JSONObject().put("type", "array").put("items", items).put("description", d)
    /**
     * Example: point("p") gives an object with required number properties x and y,
     * additionalProperties false, and description "p".
     */
    fun point(d: String) = obj("x" to num(""), "y" to num(""), required = listOf("x", "y")).put("description", d)
    fun color(d: String) = str(d)
    fun anyObj(d: String) = JSONObject().put("type", "object").put("description", d)
    /**
     * The value may be a single string or an array of strings.
     */
    fun ids(d: String) = JSONObject().put("description", d).put("anyOf", JSONArray()
        .put(JSONObject().put("type", "string"))
        .put(JSONObject().put("type", "array").put("items", JSONObject().put("type", "string"))))
}

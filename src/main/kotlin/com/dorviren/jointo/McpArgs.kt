/*
 * Rejects argument keys that a JSON schema does not declare, and suggests the nearest valid name.
 * check walks the schema and its nested object and array-item subschemas, carrying a dotted path.
 * On an unknown key, suggest picks the closest declared key by case-insensitive edit distance to
 * build the OpsError message.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-Schema argument validation. Unknown argument keys are a hard error with a did-you-mean
 * suggestion based on Levenshtein distance.
 */
object McpArgs {
    fun lev(a: String, b: String): Int {
        val x = a.lowercase(); val y = b.lowercase()
        // Two-row edit distance: prev starts as the distances from the empty prefix, and each row
        // takes the cheapest of delete, insert or substitute.
        var prev = IntArray(y.length + 1) { it }
        for (i in 1..x.length) {
            val cur = IntArray(y.length + 1); cur[0] = i
            for (j in 1..y.length) cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1,
                prev[j - 1] + if (x[i - 1] == y[j - 1]) 0 else 1)
            prev = cur
        }
        return prev[y.length]
    }

    fun suggest(k: String, valid: Collection<String>): String? {
        val best = valid.minByOrNull { lev(k, it) } ?: return null
        // Allowed distance is a third of the longer length, rounded up, kept between 1 and 3:
        // "fsp" against "fps" gives d=2 and lim=1, so no suggestion.
        val d = lev(k, best); val lim = maxOf(1, minOf(3, (maxOf(k.length, best.length) + 2) / 3))
        // A key of three or more characters that is a prefix of the best name, or has it as a
        // prefix, is still suggested.
        return if (d > lim && !(k.length >= 3 && (best.startsWith(k, true) || k.startsWith(best, true))))
            null else best
    }

    fun check(tool: McpTool, args: JSONObject) = check(tool.schema, args, "", tool.accepts, tool.name)

    private fun check(schema: JSONObject, obj: JSONObject, path: String, extra: Set<String>, tool: String) {
        val props = schema.optJSONObject("properties") ?: return
        // If additionalProperties is absent or true, nothing is checked here or in nested levels
        // below.
        if (schema.optBoolean("additionalProperties", true)) return
        obj.keySet().forEach { k ->
            if (!props.has(k) && (path.isNotEmpty() || k !in extra)) {
                val valid = props.keySet().sorted()
                val s = suggest(k, valid)
                val sug = if (s != null) " Did you mean '$s'?" else ""
                throw OpsError("unknown argument '$path$k' for $tool.$sug Valid${if (path.isEmpty()) "" else " in '${path.dropLast(1)}'"}: ${valid.joinToString(", ")}")
            }
        }
        // recurse only into subschemas that declare properties
        props.keySet().forEach { k ->
            val ps = props.optJSONObject(k) ?: return@forEach
            when (val v = obj.opt(k)) {
                is JSONObject -> if (ps.has("properties")) check(ps, v, "$path$k.", emptySet(), tool)
                is JSONArray -> ps.optJSONObject("items")?.takeIf { it.has("properties") }?.let { item ->
                    for (i in 0 until v.length()) check(item, v.opt(i) as? JSONObject ?: continue, "$path$k[$i].", emptySet(), tool)
                }
            }
        }
    }
}

/*
 * Writes ink strokes, each a flat float array, into a JSON body with their hex color and pen
 * width.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/** Freehand pen strokes. */
class DocInk : DocElement() {
    override val type = "ink"
    var strokes: MutableList<FloatArray> = mutableListOf()
    var color: Int = 0xFF1A237E.toInt()
    var width = 1.4f

    override fun writeBody(o: JSONObject) {
        o.putColor("color", color).put("width", width)
        // Each stroke becomes its own nested array, so 0.123456 scales to 1234.56, rounds to 1235
        // and is written as 0.1235.
        val arr = JSONArray()
        // coordinates are rounded to 4 decimals
        strokes.forEach { s -> arr.put(JSONArray(s.map { ((it * 10000f).roundToInt() / 10000.0) })) }
        o.put("strokes", arr)
    }
}

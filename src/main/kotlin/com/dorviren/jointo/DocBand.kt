package com.dorviren.jointo

import org.json.JSONObject

/**
 * One header/footer band: three text slots (left, center, right), a font
 * size, a color and an optional separator line.
 */
class DocBand(var left: String = "", var center: String = "",
              var right: String = "", var size: Float = 8f,
              var color: Int = 0xFF6E6B85.toInt(), var line: Boolean = false) {
    /**
     * Only the three text slots count, so a band with just a separator line is still empty.
     */
    val isEmpty: Boolean get() = left.isBlank() && center.isBlank()
        && right.isBlank()

    fun toJson(): JSONObject = JSONObject()
        .put("l", left).put("c", center).put("r", right)
        .put("size", size)
        .putColor("color", color)
        .put("line", line)

    companion object {
        // A null object yields no band; missing keys take the constructor defaults.
        fun fromJson(o: JSONObject?): DocBand? = o?.let {
            DocBand(
                it.optString("l"), it.optString("c"), it.optString("r"),
                it.f("size", 8f),
                it.color("color") ?: 0xFF6E6B85.toInt(),
                it.optBoolean("line"))
        }
    }
}

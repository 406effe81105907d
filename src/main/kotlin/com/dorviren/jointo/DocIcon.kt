/*
 * Icon element holding a source tag, inline SVG text and an optional color; writeBody writes them
 * as JSON keys and read rebuilds an instance from the same keys.
 */
package com.dorviren.jointo

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONObject

/** Belgeye gömülü SVG ikon öğesi. */
@StabilityInferred(parameters = 0)
class DocIcon : DocElement() {
    override val type = "icon"
    var ref = ""    // kaynak etiketi
    var svg = ""    // gömülü SVG metni
    var color: Int? = 0xFF1F1B2E.toInt()    // çizim rengi (null ise yazılmaz)

    override fun writeBody(o: JSONObject) {
        o.put("ref", ref).put("svg", svg)
        color?.let { o.put("color", hexColor(it)) }
    }

    companion object {
        fun read(o: JSONObject): DocIcon = DocIcon().also {
            it.ref = o.optString("ref")
            it.svg = o.optString("svg")
            // A missing or JSON-null color reads back as null, which matches writeBody omitting a
            // null color.
            it.color = if (o.has("color") && !o.isNull("color")) parseColor(o.optString("color")) else null
        }
    }
}

/*
 * Holds an image block's source, crop, fit, corner radius and optional border color, and writes
 * them to JSON, leaving out a full-frame crop and a zero radius.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/** Görsel blok. */
class DocImage : DocElement() {
    override val type = "image"
    var src = ""
    var crop = floatArrayOf(0f, 0f, 1f, 1f)         // kırpma alanı, 0..1 oranlarla
    var fit = "contain"
    var radius = 0f
    var border: Int? = null                          // çerçeve rengi (null = yok)

    override fun writeBody(o: JSONObject) {
        o.put("src", src).put("fit", fit)
        // For example, crop 0,0,0.5,1 differs in its third value, so it is written as a
        // four-element array.
        if (crop[0] != 0f || crop[1] != 0f || crop[2] != 1f || crop[3] != 1f)
            o.put("crop", JSONArray(crop.toList()))
        if (radius != 0f) o.put("radius", radius)
        o.putColor("border", border)
    }
}

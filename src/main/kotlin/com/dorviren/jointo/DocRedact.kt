package com.dorviren.jointo

import org.json.JSONObject

/** Karartma: seçilen bölgeyi dolgu rengiyle örter. */
class DocRedact : DocElement() {
    override val type = "redact"
    var fill = 0xFF000000.toInt()      // örtü rengi
    var label = ""                     // örtü etiketi; boşsa yazılmaz

    /**
     * Fill is always written. An empty label is left out entirely.
     */
    override fun writeBody(o: JSONObject) { o.putColor("fill", fill); if (label.isNotEmpty()) o.put("label", label) }
}

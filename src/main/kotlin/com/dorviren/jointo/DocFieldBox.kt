package com.dorviren.jointo

import org.json.JSONObject

/** A form field box on the page, identified by its name. */
class DocFieldBox : DocElement() {
    override val type = "field"
    var name = ""

    /**
     * The name is always written, even when empty.
     */
    override fun writeBody(o: JSONObject) { o.put("name", name) }
}

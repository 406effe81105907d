package com.dorviren.jointo

import org.json.JSONObject

/** A QR-code element; [text] is its payload. */
class DocQr : DocElement() {
    override val type = "qr"
    var text: String = "https://qr.example"
    var fg: Int = 0xFF1F1B2E.toInt()
    /**
     * Optional; a null is handed to putColor as is, not replaced by a default.
     */
    var bg: Int? = null

    override fun writeBody(o: JSONObject) {
        o.put("text", text).putColor("fg", fg).putColor("bg", bg)
    }
}

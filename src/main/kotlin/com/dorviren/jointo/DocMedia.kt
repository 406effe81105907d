/*
 * Embedded video or audio clip whose four fields are written to and read from JSON with matching
 * defaults.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** Video/audio embed. */
class DocMedia : DocElement() {
    override val type = "media"
    var kind: String = "video"
    var src: String = ""
    var loop: Boolean = true
    var autoplay: Boolean = true

    override fun writeBody(o: JSONObject) {
        o.put("kind", kind).put("src", src).put("loop", loop).put("autoplay", autoplay)
    }

    companion object {
        fun read(o: JSONObject) = DocMedia().apply {
            // Missing keys leave kind as video and keep both loop and autoplay switched on.
            kind = o.optString("kind", "video"); src = o.optString("src")
            loop = o.optBoolean("loop", true); autoplay = o.optBoolean("autoplay", true)
        }
    }
}

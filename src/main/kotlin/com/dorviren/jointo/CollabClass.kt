/*
 * Holds three independent boolean switches and round-trips them through a JSON object with keys
 * on, locked and follow.
 */
package com.dorviren.jointo

import org.json.JSONObject

/**
 * Class switches: on/off + lock + follow, three independent flags.
 */
class CollabClass(
    var on: Boolean = false,
    var locked: Boolean = false,
    var follow: Boolean = false,
) {
    fun toJson() = JSONObject().put("on", on).put("locked", locked).put("follow", follow)
    companion object {
        // A null object gives all three flags false, and optBoolean also gives false for any
        // missing key.
        fun from(o: JSONObject?) = CollabClass(
            o?.optBoolean("on") ?: false,
            o?.optBoolean("locked") ?: false,
            o?.optBoolean("follow") ?: false,
        )
    }
}

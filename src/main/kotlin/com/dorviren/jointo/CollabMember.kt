/*
 * Holds one session member and converts it to and from JSON, using the same keys in both
 * directions.
 */
package com.dorviren.jointo

import org.json.JSONObject

class CollabMember(
    val uid: String,
    var nick: String,
    var color: Int,
    var role: String,
    var online: Boolean = true,
    var assign: CollabAssign? = null,
) {
    fun toJson(): JSONObject = JSONObject().put("uid", uid).put("nick", nick).put("color", color)
        .put("role", role).put("online", online).put("assign", assign?.toJson() ?: JSONObject.NULL)

    companion object {
        // Missing fields fall back to defaults: role becomes editor and online becomes true, while
        // a missing assign object reaches CollabAssign.from as null.
        fun from(o: JSONObject) = CollabMember(
            uid = o.optString("uid"), nick = o.optString("nick"), color = o.optInt("color"),
            role = o.optString("role", "editor"), online = o.optBoolean("online", true),
            assign = CollabAssign.from(o.optJSONObject("assign")),
        )
    }
}

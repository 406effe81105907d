/*
 * Turns one student JSON object into an ApiStudent; missing keys become 0 or empty strings through
 * the opt getters, so parsing does not throw on absent fields.
 */
package com.dorviren.jointo

import org.json.JSONObject

class ApiStudent(val id: Long, val nickname: String, val joinedAt: String, val lastSeenAt: String) {
    companion object {
        fun from(o: JSONObject) = ApiStudent(
            id = o.optLong("id"),
            nickname = o.optString("nickname"),
            joinedAt = o.optString("joined_at"),
            lastSeenAt = o.optString("last_seen_at"),
        )
    }
}

/*
 * Turns one JSON object for a shared comment into an ApiShareComment through from; missing keys
 * fall back to optLong and optString defaults, and kind falls back to "comment".
 */
package com.dorviren.jointo

import org.json.JSONObject

class ApiShareComment(
    val id: Long,
    val kind: String,
    val nickname: String,
    val body: String,
    val timeMs: Long?,    // time_ms 缺失或为 null 时为 null
    val createdAt: String,
) {
    companion object {
        fun from(o: JSONObject) = ApiShareComment(
            id = o.optLong("id"),
            kind = o.optString("kind", "comment"),
            nickname = o.optString("nickname"),
            body = if (o.isNull("body")) "" else o.optString("body", ""),
            timeMs = if (o.isNull("time_ms")) null else o.optLong("time_ms"),
            createdAt = o.optString("created_at"),
        )
    }
}

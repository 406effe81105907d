/*
 * Parses invitations from JSON: top-level fields come from the record, while room code, title,
 * host name and expiry come from its nested room object, and list maps each data element through
 * from.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** An invitation record; room fields come from the nested "room" object. */
class ApiInvitation(val id: Long, val kind: String, val status: String, val name: String,
                    val roomCode: String, val roomTitle: String, val hostName: String, val expiresAt: String, val createdAt: String) {
    companion object {
        fun from(o: JSONObject): ApiInvitation {
            // A missing room object becomes an empty one, so room fields fall back to empty
            // strings.
            val r = o.optJSONObject("room") ?: JSONObject()
            return ApiInvitation(
                id = o.optLong("id"), kind = o.optString("kind"), status = o.optString("status"), name = o.optString("name"),
                roomCode = r.optString("code"),
                roomTitle = r.optString("title", "").takeUnless { r.isNull("title") } ?: "",
                hostName = r.optString("host_name", "").takeUnless { r.isNull("host_name") } ?: "",
                expiresAt = r.optString("expires_at"), createdAt = o.optString("created_at"))
        }
        fun list(o: JSONObject): List<ApiInvitation> = o.optJSONArray("data")?.let { a -> (0 until a.length()).map { from(a.getJSONObject(it)) } } ?: emptyList()
    }
}

/*
 * Parses document share records from JSON: list reads the data array and hands each element to
 * from, which fills every text field through optStringOrEmpty and builds a Recipient for each
 * entry of the recipients array.
 */
package com.dorviren.jointo

import org.json.JSONObject

/** A document share record with its recipients. */
class ApiDocShare(
    val id: Long,
    val title: String,
    val docKind: String,
    val message: String,
    val size: Long,
    val senderName: String,
    val status: String,
    val createdAt: String,
    val expiresAt: String,
    val recipients: List<Recipient>,
) {
    /**
     * One recipient entry; its text fields are read with the same null check as the share's own
     * text fields.
     */
    class Recipient(val id: Long, val kind: String, val name: String, val status: String)

    companion object {
        /** Returns "" when the key is missing or JSON null, so "null" never leaks into the text. */
        private fun optStringOrEmpty(o: JSONObject, k: String) = if (o.isNull(k)) "" else o.optString(k)

        /**
         * Numeric id and size use optLong, so a missing key gives 0; a missing recipients array
         * gives an empty list.
         */
        fun from(o: JSONObject) = ApiDocShare(
            id = o.optLong("id"),
            title = optStringOrEmpty(o, "title"),
            docKind = optStringOrEmpty(o, "doc_kind"),
            message = optStringOrEmpty(o, "message"),
            size = o.optLong("size"),
            senderName = optStringOrEmpty(o, "sender_name"),
            status = optStringOrEmpty(o, "status"),
            createdAt = optStringOrEmpty(o, "created_at"),
            expiresAt = optStringOrEmpty(o, "expires_at"),
            recipients = o.optJSONArray("recipients")?.let { a ->
                (0 until a.length()).map { i ->
                    val r = a.getJSONObject(i)
                    Recipient(r.optLong("id"), optStringOrEmpty(r, "kind"), optStringOrEmpty(r, "name"), optStringOrEmpty(r, "status"))
                }
            } ?: emptyList(),
        )
        /**
         * Only the data array of the response is read; if it is absent the result is an empty
         * list.
         */
        fun list(o: JSONObject): List<ApiDocShare> = o.optJSONArray("data")?.let { a ->
            (0 until a.length()).map { from(a.getJSONObject(it)) }
        } ?: emptyList()
    }
}

package com.dorviren.jointo

import org.json.JSONObject

/** A shared video's watch page, with its settings, counters and comments. */
data class ApiShare(
    val id: Long,
    val url: String,
    val title: String,
    val thumbnailUrl: String,
    val videoSize: Long,
    val views: Int,
    val commentsEnabled: Boolean,
    val reviewEnabled: Boolean,
    val reviewStatus: String?,
    val commentCount: Int,
    val comments: List<ApiShareComment>,
    val expiresAt: String?,
) {
    companion object {
        /**
         * Missing ids, sizes and counts become 0 and missing flags false. isNull checks keep JSON
         * null from being read as text: reviewStatus and expiresAt are null when the value is
         * null, missing or empty. commentCount is taken as sent, not from the list size.
         */
        fun from(o: JSONObject) = ApiShare(
            id = o.optLong("id"),
            url = o.optString("url"),
            title = o.optString("title"),
            thumbnailUrl = if (o.isNull("thumbnail_url")) "" else o.optString("thumbnail_url", ""),
            videoSize = o.optLong("video_size"),
            views = o.optInt("views"),
            commentsEnabled = o.optBoolean("comments_enabled"),
            reviewEnabled = o.optBoolean("review_enabled"),
            reviewStatus = if (o.isNull("review_status")) null
                else o.optString("review_status", "").ifEmpty { null },
            commentCount = o.optInt("comment_count"),
            comments = o.optJSONArray("comments")?.let { a -> (0 until a.length()).map { ApiShareComment.from(a.getJSONObject(it)) } } ?: emptyList(),
            expiresAt = if (o.isNull("expires_at")) null
                else o.optString("expires_at", "").ifEmpty { null },
        )
    }
}

package com.dorviren.jointo

import java.io.File

/**
 * The account's rights on the cloud: what a signed-in account may publish. The server holds the
 * account's plan and refuses what it does not allow (e.g. a share beyond the plan's share cap);
 * its refusal comes back as a [CollabApiError].
 */
object Licensing {
    /**
     * Publishes video as a watch page with the PNG thumbnail and returns the page's link. The
     * title is trimmed; the duration sent is read from the video file (0 when it cannot be read).
     */
    fun share(video: File, title: String, thumbnail: ByteArray, comments: Boolean, review: Boolean): String {
        val seconds = VideoFiles.probe(video.absolutePath)?.duration ?: 0f
        return CollabApi.default.createShare(
            title.trim(), video, thumbnail, (seconds * 1000).toLong(), comments, review,
        ).url
    }
}

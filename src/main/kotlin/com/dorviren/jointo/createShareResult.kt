/*
 * Renders the chosen frame's thumbnail and uploads it with the video as a share; any exception
 * becomes a failed Result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun createShareResult(
    project: Project,
    frame: Int,
    video: File,
    title: MutableState<String>,
    comments: MutableState<Boolean>,
    review: MutableState<Boolean>,
): Result<ApiShare> = runCatching {
    val thumb = thumbPng(project, frame)
    // The duration is sent in milliseconds, so 2.5 seconds becomes 2500.
    CollabApi.default.createShare(
        title.value.trim(),
        video,
        thumb,
        (project.totalSeconds * 1000).toLong(),
        comments.value,
        review.value,
    )
}

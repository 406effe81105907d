package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body that the share link sheet launches: it creates the share from the sheet's
 * state cells and writes the link or the error back into them (see [runShareLinkSheetCreate]).
 */
internal fun createShareLinkWork(
    project: Project,
    frame: Int,
    video: File,
    title: MutableState<String>,
    comments: MutableState<Boolean>,
    review: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    share: MutableState<ApiShare?>,
    error: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    runShareLinkSheetCreate(project, frame, video, title, comments, review, busy, share, error)
}

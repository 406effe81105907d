/*
 * Manages the state behind the share link sheet. The accessor pairs read and write Compose
 * MutableState cells. startShareLink marks the sheet busy, clears any earlier error, then launches
 * the work from createShareLinkWork in the given scope, handing it the busy, share and error
 * cells. dismissIfIdle closes the sheet only while busy is false.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Read and write accessors for the state cells behind the share link sheet.
private fun readTitle(title: MutableState<String>): String = title.value
private fun writeTitle(title: MutableState<String>, value: String) { title.value = value }
private fun readComments(comments: MutableState<Boolean>): Boolean = comments.value
private fun writeComments(comments: MutableState<Boolean>, value: Boolean) { comments.value = value }
private fun readReview(canReview: MutableState<Boolean>): Boolean = canReview.value
private fun writeReview(canReview: MutableState<Boolean>, value: Boolean) { canReview.value = value }
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun readError(error: MutableState<String?>): String? = error.value
private fun writeError(error: MutableState<String?>, value: String?) { error.value = value }
private fun readShare(share: MutableState<ApiShare?>): ApiShare? = share.value
private fun writeShare(share: MutableState<ApiShare?>, value: ApiShare?) { share.value = value }
private fun readCopied(copied: MutableState<Boolean>): Boolean = copied.value
private fun writeCopied(copied: MutableState<Boolean>, value: Boolean) { copied.value = value }
private fun startShareLink(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    project: Project,
    frame: Int,
    video: File,
    title: MutableState<String>,
    comments: MutableState<Boolean>,
    canReview: MutableState<Boolean>,
    share: MutableState<ApiShare?>,
) {
    // Busy is set before the launch, so dismissIfIdle refuses to close the sheet from the moment
    // this is called, even before the coroutine starts running.
    writeBusy(busy, true)
    // The error is cleared first so a message from an earlier attempt is not shown during the new
    // one.
    writeError(error, null)
    scope.launch(block = createShareLinkWork(project, frame, video, title, comments, canReview, busy, share, error))
}
// The sheet cannot be dismissed while a share is being created.
private fun dismissIfIdle(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // While busy is true the dismissal is dropped, not queued, so the user has to dismiss again
    // once busy is false.
    if (!readBusy(busy)) onDismiss()
}

/*
 * Runs the share upload on the IO dispatcher, then clears busy and writes either the share or an
 * error message to the state.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Paylaşımı IO üzerinde oluşturur; sonucu ya da hata mesajını duruma yazar.
 */
internal suspend fun runShareLinkSheetCreate(
    project: Project,
    frame: Int,
    video: File,
    title: MutableState<String>,
    comments: MutableState<Boolean>,
    review: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    share: MutableState<ApiShare?>,
    error: MutableState<String?>,
) {
    val r = withContext(Dispatchers.IO) { createShareResult(project, frame, video, title, comments, review) }
    // busy is cleared whether the upload succeeded or failed.
    busy.value = false
    r.onSuccess { 
        share.value = it
    }
    r.onFailure { 
        // An exception without a message falls back to a translated generic text.
        error.value = it.message ?: tr("Bir şeyler ters gitti. Tekrar dene.") 
    }
}

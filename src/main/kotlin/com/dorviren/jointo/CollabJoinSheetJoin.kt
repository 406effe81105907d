/*
 * Joins a collaboration session on an IO thread and reports only failures back to the sheet.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun collabJoinSheetJoin(
    code: MutableState<String>,
    nick: MutableState<String>,
    mode: MutableState<CollabMode>,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    val r = withContext(Dispatchers.IO) { collabJoinSheetJoinTask(code, nick, mode) }
    // Busy is reset only here: on success it stays set, and this function keeps no reference to
    // the returned session.
    r.onFailure {
        busy.value = false
        error.value = it.message ?: tr("Bir şeyler ters gitti. Tekrar dene.")
    }
}

/*
 * Runs the class-join request off the main thread, then updates the sheet's state with the joined
 * class name or an error message.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Kayıt: sınıfa katılır; başarıda sınıf adını, hatada mesajı gösterir.
 */
suspend fun collabJoinSheetEnroll(
    code: MutableState<String>,
    nick: MutableState<String>,
    busy: MutableState<Boolean>,
    joinedClass: MutableState<String>,
    error: MutableState<String>
) {
    // The request runs on the IO dispatcher so that the network call does not block the UI thread.
    val r = withContext(Dispatchers.IO) { collabJoinSheetEnrollTask(code, nick) }
    // Busy is cleared before the result is applied, so the sheet leaves its busy state on both
    // success and failure.
    busy.value = false
    // On failure, a thrown exception with no message falls back to a translated generic error
    // text.
    r.onSuccess { s -> joinedClass.value = s.className }
        .onFailure { e -> error.value = e.message ?: tr("Bir şeyler ters gitti. Tekrar dene.") }
}

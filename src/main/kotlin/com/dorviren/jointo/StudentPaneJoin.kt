package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Davet kodu ve takma adla sınıfa katılır; başarıda yeniden çizilmeyi tetikler,
 * başarısızda hatayı yüzeye çıkarır. Her durumda meşgul bayrağını kapatır.
 */
internal suspend fun joinStudentClass(
    api: CollabApi,
    code: MutableState<String>,
    nick: MutableState<String>,
    rev: MutableIntState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    io { api.joinClass(code.value, nick.value) }
        .onSuccess { rev.intValue++ }
        .onFailure { error.value = msg(it) }
    // Cleared after both outcomes, since onSuccess and onFailure only observe the result and this
    // line always runs.
    busy.value = false
}

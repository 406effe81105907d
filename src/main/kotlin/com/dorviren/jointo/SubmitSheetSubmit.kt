package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Paketleyip teslim eder. Başarıda başarı geri çağrısını çağırır; hatada hatayı
 * yazar ve ilerlemeyi temizler. Her durumda meşgul bayrağını kapatır.
 */
internal suspend fun submitAssignment(
    a: ApiAssignment,
    p: Project,
    preview: MutableState<Boolean>,
    note: MutableState<String>,
    progress: MutableState<String?>,
    onDone: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Each progress report replaces the shown text; failure resets it to null, while success
    // leaves the last report in place.
    io {
        ClassActions.submit(CollabApi.default, a.id, p, preview.value, note.value) { progress.value = it }
    }
        .onSuccess { onDone() }
        .onFailure { error.value = msg(it); progress.value = null }
    // Runs after either outcome.
    busy.value = false
}

package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Geri dönüt ve not kaydı; dönen güncel teslimi durumda saklar, sonucu yazar. */
internal suspend fun saveSubmissionReview(
    s: MutableState<ApiSubmission>,
    feedback: MutableState<String>,
    score: MutableState<String>,
    info: MutableState<String?>,
) {
    // Blank feedback is sent as null, and a non-numeric score such as "8a" also becomes null.
    io { CollabApi.default.review(s.value.id, feedback.value.ifBlank { null }, score.value.toIntOrNull()) }
        .onSuccess { s.value = it; info.value = tr("Kaydedildi") }
        .onFailure { info.value = msg(it) }
}

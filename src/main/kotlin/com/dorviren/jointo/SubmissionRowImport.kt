package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Teslim dosyasını projelere çeker, öğrencinin takma adıyla adlandırır ve açar. */
internal suspend fun importSubmissionProject(
    file: ApiFile,
    s: MutableState<ApiSubmission>,
    acts: HomeActions,
    info: MutableState<String?>,
) {
    io {
        // The name is the nickname, " · ", then the project's name; a null student leaves it
        // starting with " · ".
        ClassActions.importRemote(CollabApi.default, file.url) { p -> "${s.value.student?.nickname ?: ""} · ${p.name}" }
    }
        .onSuccess { acts.open(it) }
        .onFailure { info.value = msg(it) }
}

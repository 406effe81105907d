package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Atamanın dosyasını projelere çeker, ödev başlığıyla adlandırır ve açar. */
internal suspend fun importStudentAssignment(
    file: ApiFile,
    assignment: ApiAssignment,
    acts: HomeActions,
    info: MutableState<String?>,
) {
    // The lambda ignores the imported project and always uses the assignment title as its name.
    io { ClassActions.importRemote(CollabApi.default, file.url) { assignment.title } }
        .onSuccess { acts.open(it) }
        .onFailure { info.value = msg(it) }
}

/*
 * Creates an assignment in class classId from the title, description, due and starter state values
 * as they stand at call time, calling onDone on success or storing msg(error) in errorState on
 * failure.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

suspend fun createNewAssignment(
    classId: Long,
    titleState: MutableState<String>,
    descState: MutableState<String>,
    dueState: MutableState<String>,
    starterState: MutableState<Project?>,
    onDone: () -> Unit,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    val result = io {
        ClassActions.createAssignment(
            CollabApi.default,
            classId,
            titleState.value,
            descState.value,
            dueState.value,
            starterState.value,
        )
    }
    result.onSuccess {
        onDone()
    }
    result.onFailure { error ->
        errorState.value = msg(error)
    }
    // Reset after either outcome, so the busy flag drops whether creation succeeded or failed.
    busyState.value = false
}

/*
 * Removes student under id through CollabApi.default; success increments rev by one, failure
 * writes msg(error) into errorState and leaves rev unchanged.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun removeStudent(
    id: Long,
    student: ApiStudent,
    rev: MutableIntState,
    errorState: MutableState<String?>,
) {
    val result = io {
        CollabApi.default.removeStudent(id, student.id)
        Unit
    }
    result.onSuccess {
        rev.intValue += 1
    }
    result.onFailure { error ->
        errorState.value = msg(error)
    }
}

/*
 * Requests a new class code for id; on success rev goes up by one, and on failure errorState
 * receives msg(error) while rev stays unchanged.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun createClassCode(
    id: Long,
    rev: MutableIntState,
    errorState: MutableState<String?>,
) {
    val result = io { CollabApi.default.newClassCode(id) }
    result.onSuccess {
        rev.intValue += 1
    }
    result.onFailure { error ->
        errorState.value = msg(error)
    }
}

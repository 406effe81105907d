/*
 * Deletes the class with this id; success calls onBack, failure stores msg(error) in errorState.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

suspend fun deleteClass(
    id: Long,
    onBack: () -> Unit,
    errorState: MutableState<String?>,
) {
    val result = io {
        CollabApi.default.deleteClass(id)
        // Yields Unit so the value deleteClass returns is dropped.
        Unit
    }
    result.onSuccess {
        onBack()
    }
    result.onFailure { error ->
        errorState.value = msg(error)
    }
}

/*
 * Deletes the assignment by its id; success calls onChanged, failure stores msg(error) in
 * errorState.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

suspend fun deleteAssignment(
    assignment: ApiAssignment,
    onChanged: () -> Unit,
    errorState: MutableState<String>,
) {
    val result = io {
        CollabApi.default.deleteAssignment(assignment.id)
        // Discards whatever deleteAssignment returns, so the result carries only Unit.
        Unit
    }
    result.onSuccess {
        onChanged()
    }
    result.onFailure { error ->
        errorState.value = msg(error)
    }
}

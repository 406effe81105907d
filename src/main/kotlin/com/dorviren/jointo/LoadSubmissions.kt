/*
 * Fetches an assignment's submissions into subsState, or stores msg(error) in errorState on
 * failure.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

suspend fun loadSubmissions(
    assignment: ApiAssignment,
    subsState: MutableState<List<ApiSubmission>>,
    errorState: MutableState<String>,
) {
    // Only the pair's second element, the submission list, is kept.
    val result = io { CollabApi.default.submissions(assignment.id).second }
    result.onSuccess { subs ->
        subsState.value = subs
    }
    result.onFailure { error ->
        errorState.value = msg(error)
    }
}

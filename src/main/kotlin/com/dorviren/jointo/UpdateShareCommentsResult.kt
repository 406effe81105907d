package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Passes only the comments flag; thrown errors become a failure Result.
 */
internal fun updateShareCommentsResult(s: MutableState<ApiShare>, v: Boolean) = runCatching {
    CollabApi.default.updateShare(s.value.id, comments = v)
}

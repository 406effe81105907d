package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Passes only optionA; thrown errors become a failure Result.
 */
internal fun updateShareOptionAResult(s: MutableState<ApiShare>, v: Boolean) = runCatching {
    CollabApi.default.updateShare(s.value.id, optionA = v)
}

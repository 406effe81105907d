package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Passes only optionB; thrown errors become a failure Result.
 */
internal fun updateShareOptionBResult(s: MutableState<ApiShare>, v: Boolean) = runCatching {
    CollabApi.default.updateShare(s.value.id, optionB = v)
}

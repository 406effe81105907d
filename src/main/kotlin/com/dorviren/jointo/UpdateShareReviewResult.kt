package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/**
 * Passes only the review flag; thrown errors become a failure Result.
 */
internal fun updateShareReviewResult(s: MutableState<ApiShare>, v: Boolean) = runCatching {
    CollabApi.default.updateShare(s.value.id, review = v)
}

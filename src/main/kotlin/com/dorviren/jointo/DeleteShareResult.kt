/*
 * Deletes the share by its current id; thrown errors become a failure Result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

internal fun deleteShareResult(s: MutableState<ApiShare>) = runCatching {
    CollabApi.default.deleteShare(s.value.id)
    // Makes the result a Result<Unit>, discarding what deleteShare returns.
    Unit
}

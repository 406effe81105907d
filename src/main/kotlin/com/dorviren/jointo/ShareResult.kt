/*
 * Calls share with the state's current id; thrown errors become a failure Result.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

internal fun shareResult(s: MutableState<ApiShare>) = runCatching {
    CollabApi.default.share(s.value.id)
}

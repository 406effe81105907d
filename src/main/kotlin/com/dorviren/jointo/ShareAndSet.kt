/*
 * Shares the item on the IO dispatcher and stores the returned share in the state; a failure
 * leaves the state unchanged and shows nothing.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun shareAndSet(s: MutableState<ApiShare>) {
    withContext(Dispatchers.IO) {
        shareResult(s)
    }.onSuccess {
        s.value = it
    }
}

package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs RecHelper.request() on the IO dispatcher, then increments the shared reload counter.
 */
class ReloadTask(private val reload: MutableIntState) {
    operator suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            RecHelper.request()
        }
        // This runs only after request returns, so a throw leaves the counter unchanged.
        reload.intValue++
    }
}

package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setShareOptionA(s: MutableState<ApiShare>, v: Boolean) {
    withContext(Dispatchers.IO) {
        updateShareOptionAResult(s, v)
    }.onSuccess {
        // Only a successful update replaces the state; failures are silently dropped.
        s.value = it
    }
}

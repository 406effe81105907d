package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setShareReviewEnabled(s: MutableState<ApiShare>, v: Boolean, toast: (String) -> Unit) {
    withContext(Dispatchers.IO) {
        updateShareReviewResult(s, v)
    }.onSuccess {
        // Only a successful update replaces the state; a failure is shown as a toast.
        s.value = it
    }.onFailure { toast(it.message.orEmpty()) }
}

/*
 * Deletes the share off the main thread, toasts the failure message if the delete throws, and
 * calls onChanged only when it succeeded.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteShareAndNotify(
    s: MutableState<ApiShare>,
    toast: (String) -> Unit,
    onChanged: () -> Unit,
) {
    val result = withContext(Dispatchers.IO) { deleteShareResult(s) }

    // An exception without a message toasts an empty string.
    result.exceptionOrNull()?.let { throwable ->
        toast(throwable.message.orEmpty())
    }

    if (result.isSuccess) {
        onChanged()
    }
}

package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Create a class with the typed name and open it; on failure show the error. */
suspend fun teacherPaneCreate(newName: MutableState<String>, error: MutableState<String?>, open: MutableState<Long?>) {
    // The name is trimmed before sending; success clears the input and error, then opens the new
    // class.
    io { CollabApi.default.createClass(newName.value.trim()) }
        .onSuccess { newName.value = ""; error.value = null; open.value = it.id }
        .onFailure { error.value = msg(it) }
}

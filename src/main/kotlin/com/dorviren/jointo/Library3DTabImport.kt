package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun runLibraryImport(
    state: EditorState,
    session: S3Session,
    files: List<File>,
    importing: MutableState<Boolean>,
    rev: MutableState<Int>,
) {
    // The import runs on the caller's thread, so move it to IO.
    val results = withContext(Dispatchers.IO) { importLibraryFiles(files) }
    importing.value = false
    // A new value tells state readers the library changed.
    rev.value += 1
    state.message = importSummary(results)
    // Comuta la sectiunea 4 a bibliotecii daca macar un import a reusit.
    if (results.any { it.error == null }) session.libSection = 4
} // end fun runLibraryImport

/*
 * Runs exportSlides on the IO dispatcher, then back on the caller's context clears busy and
 * reports the result in st.message; on success it also closes the sheet and reveals the first
 * written file.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun slideExportTask(
    doc: DocProject,
    f: File,
    fmt: MutableState<String>,
    hidden: MutableState<Boolean>,
    sec: MutableFloatState,
    prog: MutableFloatState,
    busy: MutableState<Boolean>,
    st: DocEditorState
) {
    // The format, hidden and seconds values are read once here, so later edits do not change an
    // export already running.
    val result = withContext(Dispatchers.IO) { exportSlides(doc, f, fmt.value, hidden.value, sec.floatValue) { prog.floatValue = it } }
    busy.value = false
    result.onSuccess { fs ->
        st.message = trf("Kaydedildi: %s", fs.firstOrNull()?.name ?: f.name)
        st.sheet = null
        fs.firstOrNull()?.let { Shell.reveal(it) }
    }.onFailure { e ->
        System.err.println("Jointo: sunum dışa aktarma: $e")
        e.printStackTrace()
        st.message = "${td("Dışa aktarılamadı")}: ${friendlyError(e)}"
    }
}

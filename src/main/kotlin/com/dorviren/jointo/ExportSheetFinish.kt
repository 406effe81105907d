/*
 * Runs exportSheetWork on the IO dispatcher and then resets both busy flags. The result is then
 * routed: success stores the output file and shows a saved message, while failure fills the error
 * state.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportSheetFinish(
    st: MusicEditorState,
    f: File,
    p: MusicProject,
    what: MutableState<String>,
    progress: MutableState<Float>,
    busy: MutableState<Boolean>,
    done: MutableState<File>,
    err: MutableState<String>
) {
        val r = withContext(Dispatchers.IO) { exportSheetWork(f, p, what, progress) }
        // Both flags are cleared before branching, so either outcome unlocks the editor.
        busy.value = false; st.busy = null
        r.onSuccess { out ->
            done.value = out; st.message = tdf("Kaydedildi: %s", out.name)
        }.onFailure { err.value = td("Dışa aktarılamadı") + ": " + (it.message ?: "") }
                                }

/*
 * Runs addToSheetWork on the IO dispatcher and then clears the busy marker. The outcome is
 * reported through the editor state: success resets the sheet and confirms the added name, while
 * failure shows the error text.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addToSheetInBackground(
    project: MusicProject,
    kind: String,
    id: String,
    busy: MutableState<String?>,
    st: MusicEditorState,
    name: String
) {
        val r = withContext(Dispatchers.IO) { addToSheetWork(project, kind, id) }
        busy.value = null
        r.onSuccess { st.sheet = null; st.message = tdf("Müzik eklendi: %s", name) }
            .onFailure { st.message = td("Eklenemedi") + ": " + (it.message ?: "") }
                                    }

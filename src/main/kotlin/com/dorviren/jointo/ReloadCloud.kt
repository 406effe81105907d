/*
 * Fetches the cloud copy on the IO dispatcher, then passes the stored project to onReload or
 * restores the editor with an error.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadCloud(
    state: EditorState,
    onReload: (Project, String) -> Unit,
    edited: Boolean,
    project: Project,
    store: ProjectStore,
    reloading: MutableState<Boolean>,
) {
    val err = withContext(Dispatchers.IO) { Cloud.loadRemote(project, store, edited) }
    // The store load runs only when err is null, and a null load also counts as failure.
    val reloaded = if (err == null) withContext(Dispatchers.IO) { store.load(project.id) } else null
    if (reloaded != null) {
        onReload(reloaded, if (edited) tr("Bulut sürümü yüklendi · değişikliklerin kopya olarak saklandı") else tr("Bulut sürümü yüklendi"))
    } else {
        state.frozen = false
        reloading.value = false
        state.message = err ?: tr("Bir şeyler ters gitti. Tekrar dene.")
    }
}

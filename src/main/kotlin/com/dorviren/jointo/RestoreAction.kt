package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** Item'ı çöpten geri yükler (arka planda), sonucu toast'ta gösterir ve listeyi yeniler. */
suspend fun restoreAction(
    reload: () -> Job,
    film: Boolean,
    films: FilmStore?,
    id: String,
    store: ProjectStore,
    toast: MutableState<String?>
) {
    // The restore runs on the IO dispatcher. The list is reloaded even on failure, and the
    // returned Job is not awaited.
    val ok = withContext(Dispatchers.IO) { restoreFromTrash(film, films, id, store) }
    toast.value = if (ok) tr("Geri yüklendi") else tr("Bir şeyler ters gitti. Tekrar dene.")
    reload()
}

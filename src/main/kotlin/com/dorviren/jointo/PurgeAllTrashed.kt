package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Çöpteki her öğeyi (proje + film) kalıcı olarak siler. */
fun purgeAllTrashed(
    trashP: MutableState<List<ProjectStore.Trashed>>,
    store: ProjectStore,
    trashF: MutableState<List<FilmStore.Trashed>>,
    films: FilmStore?
) {
    // These are blocking store calls; clearTrash runs them on Dispatchers.IO. Null films skips
    // films.
    trashP.value.forEach { store.purge(it.project.id) }
    trashF.value.forEach { films?.purge(it.film.id) }
}

/*
 * Filters each store by company visibility on the IO dispatcher, one store after the other, and
 * writes each result to its state back in the caller's context; the revision changes only after
 * both writes.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reloads project/film lists off the main thread and bumps the trash revision.
suspend fun reloadLists(
    store: ProjectStore,
    projects: MutableState<List<Project>>,
    films: FilmStore?,
    filmList: MutableState<List<Film>>,
    trashRev: MutableIntState,
) {
    projects.value = withContext(Dispatchers.IO) { visibleProjects(store) }
    // A null film store yields an empty list here rather than keeping the old films.
    filmList.value = withContext(Dispatchers.IO) { visibleFilms(films) }
    trashRev.intValue = trashRev.intValue + 1
}

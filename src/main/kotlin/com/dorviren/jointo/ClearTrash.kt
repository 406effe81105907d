/*
 * Empties the trash by collecting every trashed project and film id, purging them all on the IO
 * dispatcher, then clearing their favorite and recent entries and bumping trashRev so readers
 * refresh.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Çöpü tamamen boşaltır; favori/recents temizler ve arayüzü yeniler. */
suspend fun clearTrash(
    trashP: MutableState<List<ProjectStore.Trashed>>,
    trashF: MutableState<List<FilmStore.Trashed>>,
    store: ProjectStore,
    films: FilmStore?,
    trashRev: MutableIntState
) {
    // The ids are captured before purging, so the later cleanup acts on the items that were listed
    // when the call began.
    val ids = trashP.value.map { it.project.id } + trashF.value.map { it.film.id }
    withContext(Dispatchers.IO) { purgeAllTrashed(trashP, store, trashF, films) }
    ids.forEach { id -> Favorites.set(id, false); Recents.remove(id) }
    trashRev.intValue++
}

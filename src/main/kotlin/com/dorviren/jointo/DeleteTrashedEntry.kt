package com.dorviren.jointo

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bir öğeyi kalıcı siler; yan etkileri (favori/recents temizliği, trashRev) tek yerde toplar. */
suspend fun deleteTrashedEntry(
    id: String,
    film: Boolean,
    films: FilmStore?,
    store: ProjectStore,
    trashRev: MutableIntState
) {
    // If the purge throws, favorites, recents and trashRev stay untouched.
    withContext(Dispatchers.IO) { purgeEntry(film, films, id, store) }
    Favorites.set(id, false)
    Recents.remove(id)
    // Bumping trashRev tells observers to re-read the trash.
    trashRev.intValue++
}

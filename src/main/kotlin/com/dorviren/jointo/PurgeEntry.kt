package com.dorviren.jointo

/** Tek öğeyi (film veya proje) kalıcı siler. */
fun purgeEntry(film: Boolean, films: FilmStore?, id: String, store: ProjectStore) {
    // With a null films store, film entries are silently not purged.
    if (film) films?.purge(id) else store.purge(id)
}

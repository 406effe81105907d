package com.dorviren.jointo

/**
 * Takes the item with this id out of the trash: a film from films when film is set, otherwise a
 * project from store. False when it is not in the trash (or no film store is open) or cannot be
 * read back.
 */
fun restoreFromTrash(film: Boolean, films: FilmStore?, id: String, store: ProjectStore): Boolean =
    if (film) films?.restore(id) != null else store.restore(id) != null

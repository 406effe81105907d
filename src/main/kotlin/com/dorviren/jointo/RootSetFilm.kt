package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Chooses the film the FILM screen of [Root] shows. */
internal fun rootSetFilm(film: MutableState<Film?>, f: Film?) {
    film.value = f
}

package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** The film chosen for the FILM screen of [Root], or null. */
internal fun rootFilm(film: MutableState<Film?>): Film? = film.value

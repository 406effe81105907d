package com.dorviren.jointo

// Films filtered to visible companies; a missing store gives an empty list.
fun visibleFilms(films: FilmStore?): List<Film> =
    (films?.list() ?: emptyList()).filter { Companies.visible(it.company) }

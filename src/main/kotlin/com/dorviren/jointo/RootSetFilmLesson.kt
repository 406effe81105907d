package com.dorviren.jointo

import androidx.compose.runtime.MutableState

/** Sets the lesson shown beside the film; null closes the lesson panel. */
internal fun rootSetFilmLesson(filmLesson: MutableState<Lesson?>, l: Lesson?) {
    filmLesson.value = l
}

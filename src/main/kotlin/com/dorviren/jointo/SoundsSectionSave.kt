/*
 * Adds a finished voice recording to the film as a new clip at the chosen start time, then selects
 * it and shows a message.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Kaydı film sesi olarak yerleştir ve seçimi ona taşı.
suspend fun saveVoiceClip(
    ed: FilmEditor,
    film: Film,
    r: VoiceResult.Ok,
    startAt: MutableFloatState,
) {
    // The duration is read on the IO dispatcher before the edit begins.
    val dur = withContext(Dispatchers.IO) { FilmAudio.duration(r.path) }
    ed.edit {
        film.voices.add(
            AudioClip(
                r.path, trf("Kayıt %d", film.voices.size + 1),
                startAt.floatValue, 1f, -1, dur,
            ),
        )
    }
    ed.sel = FilmSel.Voice(film.voices.lastIndex)
    ed.message = tr("Kayıt eklendi")
}

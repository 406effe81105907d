/*
 * Runs the quick build and clears busy whatever the outcome; on success it closes the quick sheet
 * and opens the project in composer mode with a ready message, and on failure it writes the error
 * text into err.
 */
package com.dorviren.jointo

import androidx.compose.runtime.MutableState

internal suspend fun quickSheetRun(
    mood: MutableState<String>, style: MutableState<String>,
    secs: MutableState<Int>, bpm: MutableState<Int?>,
    busy: MutableState<Boolean>, err: MutableState<String>,
) {
    val r = quickSheetBuild(mood, style, secs, bpm)
    busy.value = false
    r.onSuccess {
        MusicModes.quickOpen = false
        MusicNav.open(it)
        MusicNav.editor?.let { st ->
            MusicModes.applyMode(st, MusicMode.COMPOSER)
            st.message = td("Parça hazır") + ": " + it.name
        }
    }
    r.onFailure { e -> err.value = td("Olmadı") + ": " + (e.message ?: "") }
}

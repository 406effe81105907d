/*
 * Keeps two arrange settings as Compose state, read from the "jointo" preference store when the
 * object first loads; each change method sets the state and then writes the store.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ArrangePrefs {
    var guides by mutableStateOf(Prefs.of("jointo").getBoolean("view.smartGuides", true))
        /**
         * The private setter sends every write through changeGuides, so the stored value is kept
         * in step.
         */
        private set
    var toCanvas by mutableStateOf(Prefs.of("jointo").getBoolean("arrange.toCanvas", false))
        private set

    fun changeGuides(on: Boolean) {
        guides = on
        Prefs.of("jointo").put("view.smartGuides", on)
    }

    fun changeToCanvas(on: Boolean) {
        toCanvas = on
        Prefs.of("jointo").put("arrange.toCanvas", on)
    }
}

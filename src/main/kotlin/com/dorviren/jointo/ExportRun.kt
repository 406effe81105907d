package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Dışa aktarımın sürüp sürmediğini tutan bayrak. */
object ExportRun {
    /**
     * Compose state, so composables reading it recompose when it changes.
     */
    var working by mutableStateOf(false)
}

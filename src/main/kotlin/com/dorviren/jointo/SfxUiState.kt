/*
 * Keeps the sound-effect search text and category as Compose state, seeded from the environment.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SfxUiState {
    var query by mutableStateOf(System.getenv("JOINTO_SFX_QUERY") ?: "")
    /**
     * Matched to an entry name ignoring case; unset or unknown values give null.
     */
    var cat by mutableStateOf<SfxCat?>(System.getenv("JOINTO_SFX_CAT")?.let { c ->
        SfxCat.entries.find { it.name.equals(c, true) }
    })
}

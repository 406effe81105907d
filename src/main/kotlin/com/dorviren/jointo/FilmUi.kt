package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Compose durumu olarak tutulan ortak arayüz sayaçları. */
internal object FilmUi {
    /**
     * Writing any of these makes composables that read it recompose, so bumping a counter works as
     * a refresh signal.
     */
    var libraryPulse by mutableIntStateOf(0)
    var requestMedia by mutableIntStateOf(0)
    var proxyTick by mutableIntStateOf(0)
    /** Seçili sürüm bilgisi; null = yok. */
    var versions by mutableStateOf<String?>(null)
    const val VERSIONS_NAME = "name"
    const val VERSIONS_LIST = "list"
}

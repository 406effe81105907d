package com.dorviren.jointo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Screen state shared by the DJ composables. */
class DjScreenState(val engine: DjEngine, val library: DjLibrary) {
    // true = 4 decks requested; the initial value is read from the prefs.
    var fourDecks by mutableStateOf(Prefs.of("jointo").getBoolean("dj.four", false))
    // live 4-deck flag, gated by the capability.
    val four get() = fourDecks && DjGate.allowed(DjFeature.FOUR_DECKS)
    /**
     * Two decks whenever the capability is missing, even if fourDecks is true.
     */
    val visible get() = if (four) 4 else 2

    var query by mutableStateOf("")
    var sort by mutableStateOf(DjLibrary.Sort.TITLE)
    var desc by mutableStateOf(false)
    var autoBeats by mutableIntStateOf(16)
    var zoomSec by mutableStateOf(4f)
    val toast = DjToast()

    // Deck slots with a load in flight. `frame` drives redraws.
    var loading: MutableState<Set<Int>> = mutableStateOf(setOf())
    var frame by mutableIntStateOf(0)
    // Library revision counter, bumped when the library changes so the views refresh.
    var libRev by mutableIntStateOf(0)
}

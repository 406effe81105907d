/*
 * Compose-observable state for the speech pane, where open means shown and alive means kept while
 * hidden; hide only stops preview playback and hides the pane, while close also ends alive and
 * forgets the speech tab.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SpeechNav {
    var open by mutableStateOf(false)   // shown right now
    var alive by mutableStateOf(false)  // kept alive while hidden, until closed
    var tab by mutableIntStateOf(0)
    fun open(tab: Int = 0) { this.tab = tab; alive = true; open = true }
    /**
     * Does nothing unless open() has run since the last close().
     */
    fun reveal() { if (alive) open = true }
    fun hide() { if (open) { ClipPreview.stop(); open = false } }
    fun close() { ClipPreview.stop(); open = false; alive = false; Tabs.forget("speech") }
}

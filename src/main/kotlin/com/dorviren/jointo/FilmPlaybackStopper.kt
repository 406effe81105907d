package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, stops playback in the editor. */
class FilmPlaybackStopper(private val editor: FilmEditor) : DisposableEffectResult {
  override fun dispose() {
    // Clearing this flag stops playback once the effect leaves composition.
    editor.playing = false
  }
}

/*
 * Holds the recording UI's shared state as Compose snapshot state, so readers of the session,
 * countdown, saving progress, error or screen-region picking recompose on change.
 */
package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Rectangle

// Kayıt durumu (oturum, geri sayım, kaydetme, hata) ve film deposu/editör bağlantısı.
object RecControl {
  var session: RecordSession? by mutableStateOf(null)
  var countdown by mutableIntStateOf(0)
  var saving by mutableStateOf(false)
  var progress by mutableFloatStateOf(0f)
  var error: String? by mutableStateOf(null)
  /**
   * This is a plain field, not snapshot state, so assigning it triggers no recomposition.
   */
  var lastStats: RecStats? = null
  // Ekran alanı seçimi.
  var picking by mutableStateOf(false)
  var picked: Rectangle? by mutableStateOf(null)

  internal var films: FilmStore? = null
  internal var editor: EditorState? = null
}

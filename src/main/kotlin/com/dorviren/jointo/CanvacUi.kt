package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Canvac pencerelerinin açık/kapalı durumu; Compose durumu olarak tutulur,
 * böylece değişince arayüz yeniden çizilir.
 */
object CanvacUi {
    /** `null` değilse çizelge düzenleyicisi açıktır. */
    var chart: ChartEditReq? by mutableStateOf(null)

    /** `null` değilse erişilebilirlik denetimi açıktır. */
    var a11y: EditorState? by mutableStateOf(null)

    /** `true` ise kayıt stüdyosu açıktır. */
    var record: Boolean by mutableStateOf(false)

    /** `null` değilse YouTube'a yükle penceresi açıktır ve dosyayı taşır. */
    var youtube: File? by mutableStateOf(null)

    /** Verilen filmi düzenleyicide açar. */
    var openFilm: ((Film) -> Unit)? = null

    /** O anki filmi döndürür. */
    var currentFilm: (() -> Film?)? = null
}

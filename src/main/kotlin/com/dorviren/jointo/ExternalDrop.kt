package com.dorviren.jointo

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Sistemden gelen dosya bırakışını aktif hedefe yönlendirir: kayıtlı
 * overlay varsa en üsttekine, yoksa çağıranın kendi işleyicisine.
 */
object ExternalDrop {
    /** Şu an sistem bırakışı sürüyor mu. */
    var over by mutableStateOf(false)

    /**
     * The last entry receives every drop. Its handler is read from State at delivery, so a
     * replaced lambda applies without re-registering.
     */
    val overlays = mutableListOf<Pair<Any, State<(List<File>) -> Unit>>>()

    /** Yönlendirici yoksa [own]'a düşer. */
    fun deliver(files: List<File>, own: (List<File>) -> Unit) {
        (overlays.lastOrNull()?.second?.value ?: own)(files)
    }
}

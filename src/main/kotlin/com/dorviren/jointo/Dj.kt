package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

object Dj {
    // Motor ve kütüphane uygulama ömrünce tek kopya; ekran kapanınca da tutulur.
    val engine: DjEngine by lazy { DjEngine(4) }
    val library: DjLibrary by lazy { DjLibrary(File(AppDirs.data, "dj/library.json")) }

    var open by mutableStateOf(false)   // DJ ekranı gösteriliyor mu

    fun openScreen() { open = true }

    fun close() {
        open = false
        DjAudio.stop()   // motor + kütüphane açık kalır, yalnızca ses çıkışı durur
    }
}

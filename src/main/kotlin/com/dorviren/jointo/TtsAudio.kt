package com.dorviren.jointo

import java.io.File

/** Seslendirmeyi uygulamanın iç alanına kaydeder ve ağız hareketi için
 *  genlik zarfını çıkarır. */
object TtsAudio {
    /** Seslendirmeyi audio klasörüne WAV dosyası olarak yazar. */
    fun save(s: Tts.Speech, owner: String): java.io.File {
        val dir = java.io.File(AppDirs.files, "audio").apply { mkdirs() }
        return java.io.File(dir, "$owner-seslendirme-${System.currentTimeMillis()}.wav")
            .also(s::writeWav)
    }

    /** Saniyede 30 örnekli zarf; değerler saniyede 25 örnekli ağız dizisinden alınır. */
    fun envelope(s: Tts.Speech): FloatArray {
        // At least one sample, even for zero duration.
        val n = (s.duration * 30f).toInt().coerceAtLeast(1)
        return FloatArray(n) { i ->
            val t = i / 30f
            // Sample i sits at i/30 s and reads mouth index floor(t*25); i=6 gives t=0.2 and index
            // 5. An empty mouth array yields 0.
            s.mouth.getOrElse((t * Tts.FPS).toInt().coerceAtMost(s.mouth.size - 1)) { 0f }
        }
    }

    fun name(text: String): String {
        val t = text.trim().replace(Regex("\\s+"), " ")
        // The result is at most 28 characters, with 27 kept before the ellipsis.
        return if (t.length > 28) "${t.take(27)}…" else t.ifBlank { tr("Seslendirme") }
    }
}

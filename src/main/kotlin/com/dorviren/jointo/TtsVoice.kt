package com.dorviren.jointo

import java.util.Locale

// Seçimi Prefs taşır.
enum class TtsVoice(val key: String, private val tl: String, val released: Boolean = true) {
  KADIN("kadin", "Kadın"),
  ERKEK("erkek", "Erkek"),
  KADIN2("kadin2", "Kadın 2"),
  ERKEK2("erkek2", "Erkek 2");

    val label get() = tr(tl)

    companion object {
        // Yalnız yayımlanmış sesler.
        val offered: List<TtsVoice> get() = entries.filter { it.released }

        // null/bilinmeyen → null (çağıran kadını seçer). Anahtar Türkçe küçük harfe çevrilir, "ı" → "i".
        fun of(k: String?): TtsVoice? {
            // Turkish lowercasing turns "I" into "ı", hence the replace: "KADIN" → "kadın" →
            // "kadin".
            val key = k?.lowercase(Locale.forLanguageTag("tr"))?.replace("ı", "i")
            return offered.firstOrNull { it.key == key }
        }

        // A stored key that is unknown or unreleased falls back to KADIN.
        var chosen: TtsVoice
            get() = of(Prefs.of("jointo").getString("tts.voice", null)) ?: KADIN
            set(v) {
                Prefs.of("jointo").put("tts.voice", v.key)
            }
    }
}

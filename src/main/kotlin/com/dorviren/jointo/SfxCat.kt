package com.dorviren.jointo

/** Sound effect categories, in the order the browser groups [SfxTrack]s. */
enum class SfxCat(private val tl: String, val emoji: String) {
    UI("Arayüz", "🔔"),
    MOTION("Hareket", "🏃"),
    NATURE("Doğa", "🌿"),
    COMIC("Komik", "🤡"),
    MAGIC("Sihir", "✨"),
    CROWD("Kalabalık", "👏"),
    PAPER("Kâğıt ve keçe", "📄");

    /** Translated on every read, so it follows the current language. */
    val label get() = tr(tl)
}

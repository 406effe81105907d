package com.dorviren.jointo

/** Slide layouts, each with a stable key and a display label. */
enum class SlideLayout(val key: String, private val caption: String) {
    TITLE("title", "Başlık"),
    CONTENT("content", "Başlık ve içerik"),
    TWO("two", "İki sütun"),
    IMAGE("image", "Görsel ve metin"),
    SECTION("section", "Bölüm başlığı"),
    QUOTE("quote", "Alıntı"),
    CLOSING("closing", "Kapanış"),
    BLANK("blank", "Boş");

    /** Localized for display. */
    val label: String get() = td(caption)

    /**
     * Matches either the key or the enum name, so changing either changes what stored strings
     * resolve to. Null or unknown input gives null.
     */
    companion object {
        /** By key, or by enum name ignoring case. */
        fun of(k: String?): SlideLayout? = entries.firstOrNull { it.key == k || it.name.equals(k, ignoreCase = true) }
    }
}

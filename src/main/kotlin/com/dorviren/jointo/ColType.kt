package com.dorviren.jointo

/** Sütun tipi. [tl] çevirici anahtarıdır — [label] yerelleştirilmişini döner. */
enum class ColType(private val tl: String) {
    TEXT("Metin"),
    NUMBER("Sayı"),
    MONEY("Para"),
    PERCENT("Yüzde"),
    DATE("Tarih");

    /**
     * td runs on every read; nothing is cached.
     */
    val label: String get() = td(tl)
}

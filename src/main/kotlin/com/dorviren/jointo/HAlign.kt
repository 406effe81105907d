package com.dorviren.jointo

/** Yatay hizalama; [key] seçeneğin metin anahtarıdır. */
enum class HAlign(val key: String) {
    /**
     * Each key string is the text value this option exposes.
     */
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    JUSTIFY("justify");
}

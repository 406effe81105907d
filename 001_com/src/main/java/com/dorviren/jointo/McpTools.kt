package com.dorviren.jointo

/** Makinece okunabilir görünüm kodu. */
val Aspect.mcpName: String get() = when (this) {
    // These are stable machine codes, separate from any translated label.
    Aspect.SQUARE   -> "square"
    Aspect.PORTRAIT -> "portrait"
    Aspect.LANDSCAPE -> "landscape"
    Aspect.CLASSIC  -> "classic"
    Aspect.CINEMA   -> "cinema"
    Aspect.FEED     -> "feed"
}

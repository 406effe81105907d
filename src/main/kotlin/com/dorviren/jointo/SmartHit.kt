package com.dorviren.jointo

/** Dokunulan şey: türü ve ilgili indeksler (-1 / null = yok). */
class SmartHit(
    val kind: SmartKind,
    val puppet: Int = -1,
    val bone: Int = -1,
    val layer: Int = -1,
    val el: Element? = null,
    val corner: Int = -1,
)

package com.dorviren.jointo

/** Dikey hizalama: üst, orta, alt. */
enum class VAlign(val key: String) { TOP("top"), MIDDLE("middle"), BOTTOM("bottom") }

package com.dorviren.jointo

/** Adlandırılmış rəng palitrası. */
class NamedPalette(val name: String, val colors: List<Int>)

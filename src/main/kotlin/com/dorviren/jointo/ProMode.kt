package com.dorviren.jointo

// Pro'nun gösterilebildiği biçimler.
enum class ProMode { FULL, CARD, PILL, ICON }

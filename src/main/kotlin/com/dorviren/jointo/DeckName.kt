package com.dorviren.jointo

/** The letter a deck is shown by: 0 → "A", 1 → "B", 2 → "C", 3 → "D". */
internal fun deckName(d: Int): String = ('A' + d).toString()

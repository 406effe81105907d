package com.dorviren.jointo

/** Panelin yerleştiği dock yanı. */
enum class DockSide(val key: String) { LEFT("left"), RIGHT("right") }

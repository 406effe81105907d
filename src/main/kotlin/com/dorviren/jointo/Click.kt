package com.dorviren.jointo

/** A click at [frame], placed at [bar]/[beat]; [accent] marks an accented click. */
data class Click(val frame: Long, val bar: Int, val beat: Int, val accent: Boolean)

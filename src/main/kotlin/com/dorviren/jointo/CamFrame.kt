package com.dorviren.jointo

/** Tek kamera karesi (BGRA baytları). */
class CamFrame(
    val w: Int,
    val h: Int,
    val bgra: ByteArray,
    val nanos: Long = System.nanoTime(),
)

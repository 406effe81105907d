package com.dorviren.jointo

/** Muestra cargada en memoria, ya a 48 kHz estéreo. */
class MSample(val l: FloatArray, val r: FloatArray) {
    val frames: Int get() = l.size
    /**
     * For example, 96000 frames give 2.0 seconds.
     */
    val seconds: Double get() = frames / 48000.0
}

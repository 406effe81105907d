package com.dorviren.jointo

/**
 * Nota çalan ses motorlarının ortak arayüzü.
 *
 * - [noteOn]/[noteOff]/[allNotesOff]: `atSample` olayın işleneceği örnek konumu.
 * - [setParam]/[getParam]: isteğe bağlı parametreler; varsayılan olarak
 *   desteklenmez (`false` / `null`).
 */
interface MusicNoteEngine {
    val position: Long
    fun noteOn(pitch: Int, vel: Float, atSample: Long)
    fun noteOff(pitch: Int, atSample: Long)
    fun allNotesOff(atSample: Long, hard: Boolean = false)
    fun render(out: FloatArray, frames: Int, sampleRate: Int)
    fun reset()
    /**
     * Engines without parameters need not override these: setParam reports false and getParam null
     * for every key.
     */
    fun setParam(key: String, v: Float): Boolean = false
    fun getParam(key: String): Float? = null
}

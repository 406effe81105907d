package com.dorviren.jointo.instruments

import org.json.JSONObject

/**
 * MIDI tuş bazlı enstrüman motoru.
 *
 * Uygulamaları: [DrumMachine], [Synth], [Sampler], [Sf2Player].
 *
 * Olaylar mutlak örnek konumlarıyla verilir; motor bunları örnek-hassas uygular.
 */
interface Instrument {

    val type: String

    /** Enstrümanın mutlak örnek konumu (olayları zamana yerleştirmek için). */
    val position: Long

    /** Tuşa bas: [pitch] MIDI perdesi, [vel] 0..1; olay mutlak örnek [atSample]'da. */
    fun noteOn(pitch: Int, vel: Float, atSample: Long)

    /** Tuşu bırak. */
    fun noteOff(pitch: Int, atSample: Long)

    /** [hard]=true ise sert kesme; değilse yumuşak bırakma. */
    fun allNotesOff(atSample: Long, hard: Boolean = false)

    /** [frames] örneklik sesi [out]'a üretir; [sampleRate] ses yolunun örnekleme hızı.
     * Mutlak konum ilerler. */
    fun render(out: FloatArray, frames: Int, sampleRate: Int)

    /** Kuyruğu + üretim durumunu sıfırla. */
    fun reset()

    /**
     * Instruments.fromJson picks the class from the object's "type" field, so a saved object needs
     * that field to load again.
     */
    fun toJson(): JSONObject

    /** Kaydedilmiş değerleri uygula. */
    fun loadJson(o: JSONObject)
}

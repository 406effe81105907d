package com.dorviren.jointo

/**
 * Film: tomarlardan (Shot) oluşan zaman çizelgesi; üstünde overlay'ler,
 * yazılar, ses kayıtları ve müzik.
 */
class Film(
    val id: String,
    var name: String,
    var width: Int,
    var height: Int,
    val shots: MutableList<Shot> = mutableListOf(),
    var updatedAt: Long = System.currentTimeMillis(),
    var music: String? = null
) {
    var musicName: String? = null
    var musicStart: Float = 0f // film zamanında, sn
    /**
     * Multiplies the film music gain, applied together with ducking and the fades; 1 keeps the
     * source level.
     */
    var musicVolume: Float = 1f
    /**
     * Fade lengths are in seconds of film time, and 0 turns that fade off (see
     * FilmAudio.fadeGain).
     */
    var musicFadeIn: Float = 0f
    var musicFadeOut: Float = 0f

    /** Üstte oynayan alt-projeler (PiP). */
    val overlays: MutableList<Overlay> = mutableListOf()

    /** Filme basılan yazılar; altyazılar da buraya düşer, SRT buradan çıkarılır. */
    val texts: MutableList<FilmText> = mutableListOf()

    /** Filme eklenen ses kayıtları (voiceover). */
    val voices: MutableList<AudioClip> = mutableListOf()

    var company: String? = null

    companion object {
        /** Üretim fps'i. */
        const val FPS = 24
        const val TRANSITION_SEC = 0.6f
        const val SPEED_MIN = 0.5f
        const val SPEED_MAX = 2.0f
        const val MIN_CLIP = 0.2f
    }
}

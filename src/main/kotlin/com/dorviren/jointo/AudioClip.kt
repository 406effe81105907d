package com.dorviren.jointo

/** Sahneye eklenmiş bir ses klibi. [env], [ENV_HZ] hızında örneklenmiş zarftır. */
class AudioClip(
    var src: String,
    var name: String,
    var start: Float = 0f,
    var volume: Float = 1f,
    var puppet: Int = -1,
    var duration: Float = 0f,
    var env: FloatArray = FloatArray(0),
) {
    /**
     * Every new clip gets a fresh id. copyClip overwrites it.
     */
    var id: String = Ids.next()

    /** Kopya, zarfın ayrı bir kopyasını alır ve aynı [id]yi korur. */
    fun copyClip() = AudioClip(src, name, start, volume, puppet, duration, env.copyOf()).also { it.id = id }

    /**
     * At 30 Hz, envelope index k covers time k/30 s.
     */
    companion object {
        /** Zarfın örnekleme hızı (Hz). */
        const val ENV_HZ = 30f
    }
}

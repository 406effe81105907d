package com.dorviren.jointo

/** Keyframe ease tipleri; apply u∈[0,1] için katsayı döner.
 *  BEZIER, verilen bz (x1,y1,x2,y2, CSS cubic-bezier) ile, yoksa
 *  EaseMath.BEZIER_DEFAULT ile hesaplanır. */
enum class Ease(private val tl: String) {
    LINEAR("Doğrusal"),     // sabit hız
    SMOOTH("Yumuşak"),      // smoothstep
    IN("Hızlanan"),         // yavaş → hızlı
    OUT("Yavaşlayan"),      // hızlı → yavaş
    STEP("Adım"),           // anahtarda sıçra (atlama)
    AUTO("Otomatik"),       // komşulardan türemiş teğet (EaseMath.autoTangent)
    BEZIER("Eğri");         // bz kontrol noktalarıyla kübik Bezier

    val label get() = tr(tl)
    /**
     * u is not clamped here; only BEZIER maps values outside [0,1] to 0 or 1.
     */
    fun apply(u: Float, bz: FloatArray? = null): Float = when (this) {
        LINEAR -> u
        // AUTO shares the smoothstep curve; for example, u=0.25 gives 0.0625*2.5 = 0.15625.
        SMOOTH, AUTO -> u * u * (3f - 2f * u)
        IN -> u * u
        OUT -> 1f - (1f - u) * (1f - u)
        // STEP gives 0 for every u, including u=1.
        STEP -> 0f
        BEZIER -> EaseMath.bezier(u, bz ?: EaseMath.BEZIER_DEFAULT)
    }
}

package com.dorviren.jointo

/**
 * Нэг элементийн анимэйшнээр тооцоолсон төлөв: m - матриц, alpha - ил тод байдал,
 * hidden - нуугдсан эсэх, wipe / wipeV / chart - [0..1] явц (анхдагч нь 1).
 */
class ElemFx(val m: FloatArray?, val alpha: Float, val hidden: Boolean, val wipe: Float = 1f, val wipeV: Float = 1f, val chart: Float = 1f) {
    /**
     * Null matrix and zero alpha; the progress fields keep their default 1.
     */
    companion object { val HIDDEN = ElemFx(null, 0f, true) }
}

package com.dorviren.jointo

/**
 * Canlı önizlenen animasyon ayarları. Hedefler referansla taşınır;
 * [has] kimlik karşılaştırması yapar.
 */
class AnimPreview(
    /** Önizlenecek öğeler. */
    val targets: List<Any>,
    /** Önizlenen animasyon. */
    val anim: ElemAnim,
    /** Önizlemede geçen süre (sn). */
    val clock: Float,
) {
    /**
     * Recomputed from anim on each read.
     */
    val span: Float get() = ElementAnim.previewSpan(anim)
    /**
     * Compares by reference, so an equal copy of a target does not match.
     */
    fun has(x: Any) = targets.any { it === x }

        }

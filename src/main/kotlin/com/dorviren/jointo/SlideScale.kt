package com.dorviren.jointo

/** Compact → present ölçek containment. Stil metrikleri (font/pad/radius/border/stroke)
 *  canvas-dp ölçeğinde yaşar → k kadar büyüt; geometri zaten oranlı. */
object SlideScale {
    /**
     * Only style metrics grow by k; position and size are scaled in copyScaled.
     */
    fun scaleStyle(e: DocElement, k: Float) {
        when (e) {
            is DocText -> {
                e.size *= k; e.pad *= k; e.radius *= k; e.borderW *= k
                // Runs without their own size keep their style unchanged. Only explicit run sizes
                // and the paragraph spaceAfter are multiplied by k.
                e.rich = RichText(e.rich.paras.map { pa ->
                    DocPara(pa.runs.map { r -> DocRun(r.text, r.style.size?.let { r.style.copy(size = it * k) } ?: r.style) },
                        pa.style.copy(spaceAfter = pa.style.spaceAfter * k))
                })
            }
            is DocTable -> { e.fontSize *= k; e.pad *= k; e.borderW *= k }
            is DocShape -> { e.strokeW *= k; e.radius *= k }
            is DocImage -> e.radius *= k
            is DocInk -> e.width *= k
            else -> {}
        }
    }

    /** Kapla: konumu (ox,oy)+yerel*k; geometri/stil k ile → present'te ekran piksel oranı
     *  compact ile aynı kalır. (deepCopy defansif, orijinali kirletme.) */
    fun copyScaled(e: DocElement, k: Float, ox: Float, oy: Float): DocElement {
        // New position comes from e's values. With ox=10, x=5 and k=2 the copy gets x=20.
        val c = e.copy(true); c.x = ox + e.x * k; c.y = oy + e.y * k
        // Style scaling runs on the copy, so e keeps its metrics.
        c.w = e.w * k; c.h = e.h * k; scaleStyle(c, k); return c
    }
}

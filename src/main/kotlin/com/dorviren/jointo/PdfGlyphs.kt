package com.dorviren.jointo

/**
 * Gösterilen metin ve her karakterinin görüntü uzayındaki kutusu; kutular `text`
 * ile aynı indeks uzayındadır.
 */
class PdfGlyphs(
    /** Gösterilen metin. */
    val text: String,
    /** index → (x, y, w, h): karakter başına 4 float. NaN = kutu yok. */
    val box: FloatArray,
    /** Karakterlere ait boyut bilgisi. */
    val size: FloatArray,
) {
    val length get() = text.length

    /** i geçerli bir indeks mi ve kutusu var mı? */
    fun has(i: Int) = i in 0 until text.length && !box[i * 4].isNaN()

    /**
     * Returns a fresh array, so callers may change it.
     */
    fun rect(i: Int) = floatArrayOf(box[i * 4], box[i * 4 + 1], box[i * 4 + 2], box[i * 4 + 3])

    /**
     * [a..b) aralığındaki karakter kutularını aynı satırda (veya dikey yazıda aynı
     * sütunda) birleştirir; her kopukluk yeni bir kare başlatır.
     */
    fun rects(a: Int, b: Int): List<FloatArray> {
        val out = ArrayList<FloatArray>()
        var cur: FloatArray? = null
        // The range is clamped to the text, so out-of-range bounds are ignored and b ≤ a gives an
        // empty list.
        for (k in a.coerceAtLeast(0) until b.coerceAtMost(length)) {
            if (!has(k)) continue
            val r = rect(k)
            val c = cur
            // Same line means centre heights differ by under half the taller box and r starts no
            // more than 0.5 left of c. Same column means centre x differs by under half the wider
            // box and the vertical gap is below 1.5 times the wider width.
            val merge = c != null &&
              (kotlin.math.abs(c[1] + c[3] / 2 - (r[1] + r[3] / 2)) < maxOf(c[3], r[3]) * 0.5f &&
               r[0] >= c[0] - 0.5f ||
               kotlin.math.abs(c[0] + c[2] / 2 - (r[0] + r[2] / 2)) < maxOf(c[2], r[2]) * 0.5f &&
               minOf(kotlin.math.abs(r[1] - (c[1] + c[3])), kotlin.math.abs(c[1] - (r[1] + r[3]))) < maxOf(c[2], r[2]) * 1.5f)
            // c is the array already in out, so growing it in place updates the result.
            if (c != null && merge) {
                val nx = minOf(c[0], r[0]); val nrx = maxOf(c[0] + c[2], r[0] + r[2])
                val ny = minOf(c[1], r[1]); val nby = maxOf(c[1] + c[3], r[1] + r[3])
                c[0] = nx; c[1] = ny; c[2] = nrx - nx; c[3] = nby - ny
            } else { val n = r.copyOf(); cur = n; out.add(n) }
        }
        return out
    }

    /** Piksel uzayındaki (x, y) noktasına en yakın karakterin indeksi; yoksa -1. */
    fun nearest(x: Float, y: Float): Int {
        var best = -1
        var bd = Float.MAX_VALUE
        for (i in 0 until length) {
            if (!has(i)) continue
            val r = rect(i)
            // A point inside a box has distance 0. For example, 2 right and 1 below gives d = 2 +
            // 1×3 = 5.
            val dx = maxOf(0f, maxOf(r[0] - x, x - (r[0] + r[2])))
            val dy = maxOf(0f, maxOf(r[1] - y, y - (r[1] + r[3])))
            val d = dx + dy * 3f // dikey uzaklık daha ağır basar
            // Strict < keeps the lowest index on ties.
            if (d < bd) { bd = d; best = i }
        }
        return best
    }
}

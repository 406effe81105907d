package com.dorviren.jointo

/** Zaman serisindeki parlaklık salınımını sayar: bir "flaş" = bir yükseliş +
 *  bir düşüş. Saf düz dizi üzerinde çalışır → JVM'de test edilebilir. */
internal object FlashCounter {

    /** Anlamlı yükseliş/düşüş dönüm noktalarının indeksleri. */
    fun transitions(lum: DoubleArray): IntArray {
        val out = ArrayList<Int>()
        if (lum.size < 2) return IntArray(0)
        var dir = 0                  // 1 yukarı, -1 aşağı, 0 belirsiz
        var ext = lum[0]             // son uç değer
        for (i in 1 until lum.size) {
            val v = lum[i]
            // While the series keeps moving the same way, only the extreme moves forward, so a
            // long ramp counts once.
            if (dir == 1 && v > ext) { ext = v; continue }
            if (dir == -1 && v < ext) { ext = v; continue }
            val d = v - ext
            // Changes under 0.10 from the last extreme are ignored as noise.
            if (kotlin.math.abs(d) < 0.10) continue
            if (minOf(v, ext) >= 0.80) continue      // iki değer de parlak bölgedeyse sayılmaz
            val nd = if (d > 0) 1 else -1
            // Only a change of direction records an index; for 0.2, 0.5, 0.1 the result is [1, 2].
            if (nd != dir) { out.add(i); dir = nd }
            ext = v
        }
        return out.toIntArray()
    }

    /** Kayan 1 sn pencerede en çok flaş (yükseliş+düşüş çifti).
     *  @return En iyi anlık skor (flaş cinsinden) ile pencerenin başladığı örnek indeksi. */
    fun count(lum: DoubleArray, fps: Float): Pair<Float, Int> {
        val tr = transitions(lum)
        if (tr.size < 2) return 0f to -1
        // The window is one second in samples, never below one sample.
        val win = fps.coerceAtLeast(1f)
        var best = 0
        var bestStart = -1
        var j = 0
        for (i in tr.indices) {
            // Two pointers keep every transition in j..i less than one window apart.
            while (tr[i] - tr[j] >= win) j++
            val n = i - j + 1
            if (n > best) { best = n; bestStart = tr[j] }
        }
        // Two transitions make one flash, so five transitions give 2.5.
        return best / 2f to bestStart
    }
}

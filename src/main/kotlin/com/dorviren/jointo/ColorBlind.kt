/*
 * Simulates three types of color-vision deficiency, for a single color or a whole bitmap. Each
 * color is linearized, multiplied by the type's matrix and converted back to sRGB. The of function
 * looks a type up by key, or by enum name ignoring case.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap

enum class ColorBlind(
    val key: String,
    private val labelKey: String,
    // Satır sıralı 3×3 linear RGB matrisi. Uygulama: gamma(m · linear(c)).
    val m: DoubleArray,
) {
    PROTAN("protanopia", "Protanopi (kırmızı)", doubleArrayOf(
        0.152286,  1.052583, -0.204868,
        0.114503,  0.786281,  0.099216,
        -0.003882, -0.048116,  1.051998)),
    DEUTAN("deuteranopia", "Döteranopi (yeşil)", doubleArrayOf(
        0.367322,  0.860646, -0.227968,
        0.280085,  0.672501,  0.047413,
        -0.011820,  0.042940,  0.968881)),
    TRITAN("tritanopia", "Tritanopi (mavi)", doubleArrayOf(
        1.255528, -0.076749, -0.178779,
        -0.078411,  0.930809,  0.147602,
        0.004733,  0.691367,  0.303900));

    val label get() = tr(labelKey)

    fun apply(c: Int): Int {
        val l = A11yColor.linear(c)
        // Each output channel is the dot product of matrix row i with the linear color, clamped to
        // 0..1 before gamma.
        fun row(i: Int) = (m[i*3]*l[0] + m[i*3+1]*l[1] + m[i*3+2]*l[2]).coerceIn(0.0, 1.0)
        return (c and 0xFF000000.toInt()) or
            (A11yColor.linToSrgb(row(0)) shl 16) or
            (A11yColor.linToSrgb(row(1)) shl 8) or
            A11yColor.linToSrgb(row(2))
    }

    // Tüm bitmap'e uygulanır. 5-5-5 önbellek (32k girdi), tekrarlanan renkler için
    // linRGB dönüşümünü atlar; alfa korunur.
    fun apply(b: Bitmap): Bitmap {
        val w = b.width; val h = b.height
        val px = IntArray(w * h)
        b.getPixels(px, 0, w, 0, 0, w, h)
        val cache = IntArray(1 shl 15) { -1 }
        for (i in px.indices) {
            val c = px[i]
            // The key keeps the top five bits of each channel, so red 0xFF gives 0x7C00. Colors
            // that differ only in their low bits share one cached result.
            val k = ((c shr 9) and 0x7C00) or ((c shr 6) and 0x03E0) or ((c shr 3) and 0x001F)
            // -1 marks an empty slot, and stored values have alpha zeroed, so they never equal -1.
            // The color is converted as opaque, and only its RGB is cached.
            val v = cache[k].let { if (it == -1) { val nv = apply(c or 0xFF000000.toInt()) and 0x00FFFFFF; cache[k] = nv; nv } else it }
            px[i] = (c and 0xFF000000.toInt()) or v
        }
        // If fromArgb returns null, the input bitmap is returned unchanged.
        return Bitmap.fromArgb(w, h, px) ?: b
    }

    companion object {
        /**
         * A null or unmatched key gives null.
         */
        fun of(k: String?) = entries.firstOrNull { it.key == k || it.name.equals(k, true) }
    }
}

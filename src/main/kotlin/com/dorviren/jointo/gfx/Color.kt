/*
 * Packs and unpacks colors as 32-bit ARGB Ints, with alpha in the top byte, and converts them to
 * relative luminance and to HSV and back. Each conversion reads channels through alpha, red, green
 * and blue and rebuilds the color through argb, which keeps only the low 8 bits of each channel.
 */
package com.dorviren.jointo.gfx

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// Fonctions statiques (équivalent de android.graphics.Color) via les constantes Int.
object Color {
    /**
     * toInt on the Long literal gives a negative Int, because the alpha bit is the sign bit.
     */
    const val BLACK = 0xFF000000.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    const val TRANSPARENT = 0x00000000

    fun alpha(c: Int): Int = (c ushr 24) and 0xFF
    fun red(c: Int): Int = (c shr 16) and 0xFF
    fun green(c: Int): Int = (c shr 8) and 0xFF
    fun blue(c: Int): Int = c and 0xFF
    /**
     * Each channel is masked, so out-of-range values wrap: 256 becomes 0 and 300 becomes 44.
     */
    fun argb(a: Int, r: Int, g: Int, b: Int): Int =
        ((a and 0xFF) shl 24) or ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)

    fun rgb(r: Int, g: Int, b: Int): Int = argb(0xFF, r, g, b)

    /** Luminance relative 0..1 (linéarisation sRGB). */
    fun luminance(c: Int): Float {
        // sRGB linearization. For example, 128 gives s of about 0.502, then
        // ((0.502+0.055)/1.055)^2.4, which is about 0.216.
        fun lin(v: Int): Double {
            val s = v / 255.0
            return if (s <= 0.04045) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
        }
        // Weighted sum of the linear channels, so white gives 1 and black gives 0.
        return (0.2126 * lin(red(c)) + 0.7152 * lin(green(c)) + 0.0722 * lin(blue(c))).toFloat()
    }

    /**
     * RGB → HSV (h: 0..360, s/v: 0..1)
     * (remplit un tableau de 3 floats, h en degrés).
     */
    fun colorToHSV(c: Int, hsv: FloatArray) {
        val r = red(c) / 255f
        val g = green(c) / 255f
        val b = blue(c) / 255f
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val d = mx - mn
        // The hue depends on which channel is largest. For magenta (255,0,255) the red branch
        // wins: (0-1)/1 % 6 is -1, giving -60 degrees.
        var h = when {
            d == 0f -> 0f
            mx == r -> 60f * (((g - b) / d) % 6f)
            mx == g -> 60f * (((b - r) / d) + 2f)
            else -> 60f * (((r - g) / d) + 4f)
        }
        // Kotlin's % keeps the sign, so negative hues are moved up here: -60 becomes 300.
        if (h < 0f) h += 360f
        hsv[0] = h
        // Black gets saturation 0 so that d is never divided by zero.
        hsv[1] = if (mx == 0f) 0f else d / mx
        hsv[2] = mx
    }

    /** HSV → ARGB opaque. */
    fun HSVToColor(hsv: FloatArray): Int = HSVToColor(0xFF, hsv)

    /** HSV → ARGB avec alpha explicite. */
    fun HSVToColor(alpha: Int, hsv: FloatArray): Int {
        // Wraps the hue into 0 up to but not including 360, so -30 becomes 330 and 720 becomes 0.
        val h = ((hsv[0] % 360f) + 360f) % 360f
        val s = hsv[1].coerceIn(0f, 1f)
        val v = hsv[2].coerceIn(0f, 1f)
        val c = v * s
        // For h=90, s=1, v=1: c=1 and x=1-|1.5-1|=0.5, so the second branch yields (128,255,0)
        // after rounding 127.5.
        val x = c * (1f - abs((h / 60f) % 2f - 1f))
        val m = v - c
        val (r, g, b) = when {
            h < 60f -> Triple(c, x, 0f)
            h < 120f -> Triple(x, c, 0f)
            h < 180f -> Triple(0f, c, x)
            h < 240f -> Triple(0f, x, c)
            h < 300f -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        return argb(
            alpha,
            Math.round((r + m) * 255),
            Math.round((g + m) * 255),
            Math.round((b + m) * 255),
        )
    }
}

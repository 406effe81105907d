package com.dorviren.jointo

import com.dorviren.jointo.gfx.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.ranges.coerceIn

/** colour maths the checker actually needs: linearised luminance, WCAG contrast, alpha-over. */
object A11yColor {

  private fun lin(v: Int): Double {
    val c = v / 255.0
    // sRGB decode to linear light; e.g. 128 gives c≈0.502, about 0.216 linear.
    return if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
  }

  /** @param l linear-light channel → sRGB 0..255 */
  fun linToSrgb(l: Double): Int {
    val c = if (l <= 0.0031308) 12.92 * l else 1.055 * l.pow(1 / 2.4) - 0.055
    // Adding 0.5 before truncating rounds to nearest; the clamp covers inputs outside 0..1.
    return (c * 255.0 + 0.5).toInt().coerceIn(0, 255)
  }

  /** [r,g,b] in linear light. */
  fun linear(c: Int): DoubleArray =
    doubleArrayOf(lin((c shr 16) and 0xff), lin((c shr 8) and 0xff), lin(c and 0xff))

  /** Relative luminance per WCAG 2.x. */
  fun luminance(c: Int): Double {
    val l = linear(c)
    return 0.2126 * l[0] + 0.7152 * l[1] + 0.0722 * l[2]
  }

  /** WCAG 2.x contrast ratio (>= 1). */
  fun contrast(a: Int, b: Int): Double {
    // Alpha is ignored here; blend a translucent colour with over first.
    val la = luminance(a)
    val lb = luminance(b)
    val hi = max(la, lb)
    val lo = min(la, lb)
    // The 0.05 term keeps the ratio between 1 (equal colours) and 21 (black on white).
    return (hi + 0.05) / (lo + 0.05)
  }

  /** `out = src over dst` with the src alpha channel honoured; the result is opaque. */
  fun over(fg: Int, bg: Int): Int {
    // Alpha 0x80 gives a≈0.502, so each channel lands near the average of fg and bg.
    val a = ((fg ushr 24) / 255f)
    fun ch(s: Int) = (((fg shr s) and 0xff) * a + ((bg shr s) and 0xff) * (1 - a)).toInt().coerceIn(0, 255)
    return (0xff shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
  }

  /**
    * Move `fg` towards black or white in steps until it reaches `target`, keeping its alpha.
    * Falls back to plain black or white when neither direction gets there.
    */
  fun fix(fg: Int, bg: Int, target: Double): Int {
    if (contrast(fg, bg) >= target) return fg
    fun mix(to: Int, k: Float): Int {
      fun ch(s: Int) = (((fg shr s) and 0xff) * (1 - k) + ((to shr s) and 0xff) * k).toInt().coerceIn(0, 255)
      return (fg and 0xFFFFFF.inv()) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }
    // try both poles, keep the one needing the least deviation
    var best: Int? = null
    var bestK = 2f
    for (to in intArrayOf(Color.BLACK, Color.WHITE)) {
      var k = 0f
      // Steps of 0.02 from 0 to 1; the small margin lets float drift still reach k=1.
      while (k <= 1.0001f) {
        val c = mix(to, k)
        if (contrast(c, bg) >= target) {
          if (k < bestK) {
            bestK = k
            best = c
          }
          break
        }
        k += 0.02f
      }
    }
    // Reached only when even pure black and pure white miss target; the opaque pole with more
    // contrast wins and fg's alpha is dropped.
    return best ?: if (contrast(Color.BLACK, bg) >= contrast(Color.WHITE, bg)) Color.BLACK else Color.WHITE
  }
}

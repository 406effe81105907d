/*
 * A scanline fill in which each popped pixel widens into a run of unfilled matching pixels. The
 * run is recorded as a (y, left, right) triple and seeds the rows above and below, and contains
 * tests a point against those triples.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Color
import kotlin.math.abs

/** Paint-kovası bölgesi: tıklanan noktaya bağlı, tohum rengine toplam
 *  kanal farkı (r+g+b+a) en çok tol olan komşu pikseller. */
internal object FloodFill {

    /** Bölgeyi run-length (y,x1,x2) üçlüleri olarak döner; bölge yoksa null.
     *  Saf kısım — test edilebilir. */
    fun spans(px: IntArray, w: Int, h: Int, sx: Int, sy: Int, tol: Int = 48): IntArray? {
        // A seed outside the image gives null, and px holds w*h pixels row by row.
        if (sx !in 0 until w || sy !in 0 until h) return null
        val s = px[sy * w + sx]
        fun match(x: Int, y: Int): Boolean {
            // For example, with tol 48, channel differences of 10, 20, 10 and 0 sum to 40, so the
            // pixel matches.
            val c = px[y * w + x]
            return abs(Color.red(c) - Color.red(s)) +
                abs(Color.green(c) - Color.green(s)) +
                abs(Color.blue(c) - Color.blue(s)) +
                abs(Color.alpha(c) - Color.alpha(s)) <= tol
        }
        val done = BooleanArray(w * h)
        val out = ArrayList<Int>()
        val stack = ArrayDeque<Int>().apply { addLast(sy * w + sx) }
        var guard = 0
        // guard: işlenen yığın öğesi sayısına üst sınır
        while (stack.isNotEmpty() && guard++ < 400_000) {
            val v = stack.removeLast()
            val x = v % w; val y = v / w
            // A pixel can be pushed twice before it is filled, so filled pixels are skipped here.
            if (done[y * w + x] || !match(x, y)) continue
            var l = x
            while (l > 0 && !done[y * w + l - 1] && match(l - 1, y)) l--
            var r = x
            while (r < w - 1 && !done[y * w + r + 1] && match(r + 1, y)) r++
            for (i in l..r) done[y * w + i] = true
            out.add(y); out.add(l); out.add(r)
            for (ny in intArrayOf(y - 1, y + 1)) {
                if (ny !in 0 until h) continue
                var inRun = false
                for (i in l..r) {
                    val m = !done[ny * w + i] && match(i, ny)
                    // Only the first pixel of each matching stretch is pushed, keeping one stack
                    // entry per stretch.
                    if (m && !inRun) { stack.addLast(ny * w + i); inRun = true } else if (!m) inRun = false
                }
            }
        }
        return if (out.isEmpty()) null else out.toIntArray()
    }

    fun contains(f: Fill, gx: Int, gy: Int): Boolean {
        val s = f.spans
        var i = 0
        // The triples are scanned in order, and the i + 2 bound stops the scan at the last whole
        // triple.
        while (i + 2 < s.size) {
            if (s[i] == gy && gx in s[i + 1]..s[i + 2]) return true
            i += 3
        }
        return false
    }
}

/*
 * Applies a per-image edit (crop, quarter turns, flips, free rotation, color adjustments, tone
 * curve, preset filters, blur, sharpening, texture and vignette) to an element's bitmap. of()
 * reads the edit from the element's extra JSON under KEY, and effective() folds any preset's
 * adjustments into the manual sliders. render() draws the source through a canvas transform with
 * Skia color and image filters, then runs a CPU pass for texture and vignette. bitmapFor() and
 * preview() memoize results in byte-budgeted LRU caches, each locked on its own instance.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.ColorMatrix
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.json.JSONObject
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object PhotoEdits {
    const val KEY = "pe"
    // Parsed PhotoEdit per "pe" JSONObject, dropped once the JSONObject is no longer referenced.
    private val parsed = WeakHashMap<JSONObject, PhotoEdit>()
    /**
     * 192 MiB; a 2048x2048 output costs 16 MiB at 4 bytes per pixel, so about twelve such outputs
     * fit.
     */
    private val cache = Lru(192L shl 20) // full-res output bytes — keep them on a budget
    /**
     * 48 MiB; a 96x96 thumbnail is 36864 bytes, so roughly 1365 fit.
     */
    private val smallCache = Lru(48L shl 20) // filter strip thumbnails (~96px)

    fun of(e: ImageEl): PhotoEdit? {
        val j = e.extra?.optJSONObject(KEY) ?: return null
        // A "pe" object that fromJson rejects is cached as a default PhotoEdit, so callers get a
        // non-null edit whenever the key exists.
        synchronized(parsed) { return parsed.getOrPut(j) { PhotoEdit.fromJson(j) ?: PhotoEdit() } }
    }

    /** Sets (or clears, if identity) the photo edit on an element's extra object. */
    fun set(e: ImageEl, pe: PhotoEdit?) {
        // The toString round trip builds a new JSONObject, so a new "pe" object misses the parsed
        // cache and gets parsed fresh.
        val ex = if (e.extra != null) JSONObject(e.extra.toString()) else JSONObject()
        if (pe == null || pe.isIdentity) ex.remove(KEY) else ex.put(KEY, pe.toJson())
        // An extra object left with no keys is stored as null.
        e.extra = if (ex.length() > 0) ex else null
    }

    /** Combines a Filter preset (scaled by its strength) beneath the manual sliders; manual adds on top. */
    fun effective(pe: PhotoEdit): PhotoEdit {
        val f = PhotoFilters.byId(pe.filter) ?: return pe
        val k = pe.intensity.coerceIn(0f, 1f); val a = f.adjust
        // Manual plus preset times strength, clamped. Example: manual brightness 0.2, preset 0.5,
        // intensity 0.6 gives 0.2 + 0.3 = 0.5. Sharpness, blur and vignette clamp to [0, 1], the
        // rest to [-1, 1].
        fun s(manual: Float, preset: Float, lo: Float = -1f) = (manual + preset * k).coerceIn(lo, 1f)
        return pe.copy(
            brightness = s(pe.brightness, a.brightness), contrast = s(pe.contrast, a.contrast),
            saturation = s(pe.saturation, a.saturation), temperature = s(pe.temperature, a.temperature),
            tint = s(pe.tint, a.tint), exposure = s(pe.exposure, a.exposure),
            shadows = s(pe.shadows, a.shadows), highlights = s(pe.highlights, a.highlights),
            sharpness = s(pe.sharpness, a.sharpness, 0f), blur = s(pe.blur, a.blur, 0f),
            vignette = s(pe.vignette, a.vignette, 0f))
    }

    // ---- colorfilter matrix (4x5, row-major, Android ColorMatrix layout) ----
    private fun identity() = floatArrayOf(1f,0f,0f,0f,0f, 0f,1f,0f,0f,0f, 0f,0f,1f,0f,0f, 0f,0f,0f,1f,0f)

    /**
     * Composes two affine 4x5 matrices so that b is applied first and a second; concat(step, m)
     * therefore appends step after everything already in m.
     */
    private fun concat(a: FloatArray, b: FloatArray): FloatArray {
        val o = FloatArray(20)
        for (r in 0..3) {
            for (c in 0..3) {
                var s = 0f; for (k in 0..3) s += a[r * 5 + k] * b[k * 5 + c]; o[r * 5 + c] = s
            }
            // The offset column is a's offset plus a's 4x4 part applied to b's offset.
            var t = a[r * 5 + 4]; for (k in 0..3) t += a[r * 5 + k] * b[k * 5 + 4]; o[r * 5 + 4] = t
        }
        return o
    }

    /**
     * Multiplies R, G and B by their own gains and adds the same offset to each; alpha passes
     * through.
     */
    private fun scale(r: Float, g: Float, b: Float, off: Float = 0f) = floatArrayOf(
        r, 0f, 0f, 0f, off, 0f, g, 0f, 0f, off, 0f, 0f, b, 0f, off, 0f, 0f, 0f, 1f, 0f)

    private fun saturation(s: Float): FloatArray {
        val lr = 0.2126f; val lg = 0.7152f; val lb = 0.0722f
        // Rec. 709 luma weights: s = 0 maps every channel to luma (gray), s = 1 is identity, and
        // each row sums to 1, so grays stay gray.
        val sr = (1 - s) * lr; val sg = (1 - s) * lg; val sb = (1 - s) * lb
        return floatArrayOf(
            sr + s, sg, sb, 0f, 0f,
            sr, sg + s, sb, 0f, 0f,
            sr, sg, sb + s, 0f, 0f, 0f, 0f, 0f, 1f, 0f)
    }

    /** Per-channel color matrix (20 floats, ColorMatrix layout). Any preset filter is blended in by
     *  intensity via a matrix LERP; tone curve (shadows/highlights) is handled separately. */
    fun colorMatrix(pe: PhotoEdit, eff: PhotoEdit = effective(pe)): FloatArray {
        var m = identity()
        // Gain of 2^(1.5 * exposure): exposure 1 gives about 2.83, and -1 gives about 0.35.
        if (eff.exposure != 0f) { val k = (2.0.pow((eff.exposure * 1.5f).toDouble())).toFloat(); m = concat(scale(k, k, k), m) }
        if (eff.brightness != 0f) m = concat(scale(1f, 1f, 1f, eff.brightness * 0.3f), m)
        // The offset keeps mid-gray fixed, since 0.5 * k + 0.5 * (1 - k) = 0.5; contrast -1 gives
        // k = 0, a flat 0.5.
        if (eff.contrast != 0f) { val k = 1f + eff.contrast; m = concat(scale(k, k, k, 0.5f * (1f - k)), m) }
        if (eff.saturation != 0f) m = concat(saturation(1f + eff.saturation), m)
        if (eff.temperature != 0f || eff.tint != 0f) {
            val t = eff.temperature; val g = eff.tint
            // Temperature 1 gives red 1.18 and blue 0.82; tint 1 gives green 0.88 and red and blue
            // 1.04.
            m = concat(scale(1f + t * 0.18f + g * 0.04f, 1f - g * 0.12f, 1f - t * 0.18f + g * 0.04f), m)
        }
        PhotoFilters.byId(pe.filter)?.matrix?.let { fm ->
            val k = pe.intensity.coerceIn(0f, 1f)
            val id = identity()
            // Interpolates from identity to the preset matrix by intensity, so 0 leaves color
            // unchanged and 1 applies the full preset, after all manual steps.
            val blend = FloatArray(20) { i -> id[i] + (fm[i] - id[i]) * k }
            m = concat(blend, m)
        }
        return m
    }

    /** 256-entry per-channel curve for shadows/highlights lift (ColorFilter.makeTableARGB). */
    fun toneTable(eff: PhotoEdit): ByteArray? {
        if (eff.shadows == 0f && eff.highlights == 0f) return null
        val t = ByteArray(256)
        for (i in 0..255) {
            val v = i / 255f
            // Both bumps are 0 at black and white. The lift peaks at v = 1/3 and the bite at v =
            // 2/3, each by 0.9 * 4/27 ≈ 0.133 per unit. Example: shadows 1 at i = 85 gives about
            // 0.467, stored as 119.
            val lift = eff.shadows * 0.9f * v * (1 - v) * (1 - v)
            val bite = eff.highlights * 0.9f * v * v * (1 - v)
            // Values above 127 wrap to negative bytes, which is their unsigned byte form.
            t[i] = ((v + lift + bite).coerceIn(0f, 1f) * 255f + 0.5f).toInt().toByte()
        }
        return t
    }

    /** Edited bitmap of the element, or null if no edits. */
    fun bitmapFor(e: ImageEl): Bitmap? {
        val pe = of(e) ?: return null
        if (pe.isIdentity) return null
        // The key holds path, tint and serialized edit, so any change in these gives a new entry.
        val key = "${e.path}#${e.tint}#${pe.toJson()}"
        // Lookup and insert take the lock separately, so two threads can render the same key. putB
        // then replaces the entry and subtracts the old size.
        synchronized(cache) { cache[key] }?.let { return it }
        val src = (if (e.tint != 0) BitmapCache.tinted(e.path, e.tint) else BitmapCache.get(e.path)) ?: return null
        val out = render(src, pe)
        synchronized(cache) { cache.putB(key, out) }
        return out
    }

    fun orientedSize(w: Int, h: Int, rot90: Int): Pair<Int, Int> =
        if ((rot90 and 1) == 1) h to w else w to h

    /** Crop-relative aspect (width/height of the visible window). */
    fun aspect(srcW: Int, srcH: Int, pe: PhotoEdit): Float {
        val (w, h) = orientedSize(srcW, srcH, pe.rot90)
        // Example: 4000x3000 with rot90 = 1 and a full crop gives 3000/4000 = 0.75. The
        // denominator has a floor of 0.001.
        return ((pe.cr - pe.cl) * w) / max((pe.cb - pe.ct) * h, 0.001f)
    }

    /** Scale to enlarge so the image still covers the crop at angle `deg` (no transparent corners). */
    fun coverScale(w: Float, h: Float, deg: Float): Float {
        if (deg == 0f) return 1f
        val r = Math.toRadians(abs(deg).toDouble())
        val c = cos(r).toFloat(); val s = sin(r).toFloat()
        // The ratio of the bounding box of the rotated w x h rectangle to the rectangle itself.
        // Example: a square at 45° needs about 1.414. abs() makes the sign irrelevant.
        return max((w * c + h * s) / w, (w * s + h * c) / h)
    }

    fun render(src: Bitmap, pe: PhotoEdit, maxSide: Int = 2048): Bitmap {
        val eff = effective(pe) // synthesize Filter preset into effective params (manual adds on top)
        val (ow, oh) = orientedSize(src.width, src.height, pe.rot90)
        val cw0 = (ow * (pe.cr - pe.cl)); val ch0 = (oh * (pe.cb - pe.ct))
        // Shrinks only, never enlarges. Example: a 4000x3000 crop with maxSide 2048 gives 0.512
        // and 2048x1536 output.
        val scale = min(1f, maxSide / max(cw0, ch0).coerceAtLeast(1f))
        val cw = (cw0 * scale).toInt().coerceAtLeast(1); val chh = (ch0 * scale).toInt().coerceAtLeast(1)
        // Starts fully transparent, so areas the image does not cover keep alpha 0.
        val out = org.jetbrains.skia.Bitmap(); out.allocPixels(ImageInfo.makeN32Premul(cw, chh)); out.erase(0)
        val colorF = colorFilter(pe, eff)
        val imgF = imageFilter(eff, src.width, src.height)
        val img = src.image()
        // Canvas transforms act on the image in reverse order: center at the origin, quarter
        // turns, flips, free rotation with cover scale, move to the oriented center, shift the
        // crop to the origin, then downscale.
        Canvas(out).use { cv ->
            cv.scale(scale, scale)
            cv.translate(-pe.cl * ow, -pe.ct * oh) // shift crop window to origin
            cv.translate(ow / 2f, oh / 2f)
            if (pe.angle != 0f) {
                cv.rotate(pe.angle)
                // The cover scale uses the full oriented size, not the crop window.
                val k = coverScale(ow.toFloat(), oh.toFloat(), pe.angle); cv.scale(k, k)
            }
            cv.scale(if (pe.flipH) -1f else 1f, if (pe.flipV) -1f else 1f)
            if ((pe.rot90 and 3) != 0) cv.rotate(90f * (pe.rot90 and 3))
            cv.translate(-src.width / 2f, -src.height / 2f)
            val paint = Paint().apply { isAntiAlias = true; colorFilter = colorF; imageFilter = imgF }
            cv.drawImageRect(img, Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
                Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
                FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR), paint, true)
            paint.close()
        }
        colorF?.close()
        imgF?.close()
        // CPU passes on the drawn bitmap: preset texture overlay, then vignette darkening.
        val b = Bitmap(out)
        val tex = PhotoFilters.byId(pe.filter)?.takeIf { it.texture != PhotoTexture.NONE }
        val texAmt = (tex?.textureAmount ?: 0f) * pe.intensity.coerceIn(0f, 1f)
        // Without vignette or texture, the drawn bitmap is returned as-is.
        if (eff.vignette <= 0f && texAmt <= 0f) return b.setImmutable()
        val px = IntArray(cw * chh)
        b.getPixels(px, 0, cw, 0, 0, cw, chh)
        // Texture is sampled in source-scale pixels, so grain size does not change with maxSide.
        val tScale = 1f / scale // output px → source-image px so texture is resolution-independent
        val cx = cw / 2f; val cy = chh / 2f
        // Distance from the center to a corner, so d below runs from 0 to 1.
        val rmax = sqrt(cx * cx + cy * cy)
        for (y in 0 until chh) for (x in 0 until cw) {
            // Fully transparent pixels are skipped, and alpha is always written back unchanged.
            val i = y * cw + x; val c = px[i]; val a = c ushr 24; if (a == 0) continue
            var mul = 1f
            // tex is non-null whenever texAmt > 0, because texAmt is 0 when no texture preset
            // applies.
            if (texAmt > 0f) mul *= 1f + texAmt * textureAt(tex!!.texture, x * tScale, y * tScale)
            if (eff.vignette > 0f) {
                val d = sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / rmax
                // Darkening starts at 35% of the corner distance and grows with t². Example:
                // vignette 1 gives 0.7875 at d = 0.675 and 0.15 at the corner.
                val t = ((d - 0.35f) / 0.65f).coerceIn(0f, 1f)
                mul *= 1f - eff.vignette * 0.85f * t * t
            }
            val r = (((c shr 16) and 0xff) * mul + 0.5f).toInt().coerceIn(0, 255)
            val g = (((c shr 8) and 0xff) * mul + 0.5f).toInt().coerceIn(0, 255)
            val bl = ((c and 0xff) * mul + 0.5f).toInt().coerceIn(0, 255)
            px[i] = (a shl 24) or (r shl 16) or (g shl 8) or bl
        }
        b.recycle()
        // The drawn bitmap is released and the result is rebuilt from the edited pixel array; if
        // fromArgb fails, a blank bitmap of the same size is returned.
        return Bitmap.fromArgb(cw, chh, px) ?: Bitmap.createBitmap(cw, chh, Bitmap.Config.ARGB_8888)
    }

    private fun colorFilter(pe: PhotoEdit, eff: PhotoEdit): ColorFilter? {
        val mat = colorMatrix(pe, eff)
        // An identity matrix yields no matrix filter, so only the tone table, if any, is applied.
        var f = if (mat.contentEquals(identity())) null else ColorFilter.makeMatrix(ColorMatrix(*mat))
        val tone = toneTable(eff)?.let { ColorFilter.makeTableARGB(null, it, it, it) }
        return when {
            f != null && tone != null -> ColorFilter.makeComposed(tone, f)   // color →then→ tone
            f != null -> f
            else -> tone
        }
    }

    private fun imageFilter(pe: PhotoEdit, w: Int, h: Int): ImageFilter? {
        var f: ImageFilter? = null
        // The blur sigma scales with the source's long side. Example: blur 1 on a 4000 px source
        // gives 48.
        if (pe.blur > 0f) { val s = pe.blur * 0.012f * max(w, h); f = ImageFilter.makeBlur(s, s, FilterTileMode.CLAMP, null, null) }
        if (pe.sharpness > 0f) {
            val s = pe.sharpness * 1.6f
            // Kernel weights sum to 1, so flat areas are unchanged; sharpness 1 gives center 7.4
            // and neighbors -1.6.
            val k = floatArrayOf(0f, -s, 0f, -s, 1 + 4 * s, -s, 0f, -s, 0f)
            // The blur filter is passed as input, so blur runs before sharpening.
            f = ImageFilter.makeMatrixConvolution(3, 3, k, 1f, 0f, 1, 1, FilterTileMode.CLAMP, false, f, null)
        }
        return f
    }

    // ---- procedural texture overlays (resolution-independent, sample in source-image px) ----
    private fun hash(x: Int, y: Int, seed: Int): Float {
        var h = x * 374761393 + y * 668265263 + seed * 1442695041
        h = (h xor (h ushr 13)) * 1274126177
        h = h xor (h ushr 16)
        // Int arithmetic wraps on overflow; the low 16 bits give a value in [0, 1].
        return (h and 0xffff) / 65535f
    }
    private fun smooth(x: Float, y: Float, seed: Int): Float {
        val x0 = floor(x).toInt(); val y0 = floor(y).toInt()
        val fx = x - x0; val fy = y - y0
        val sx = fx * fx * (3 - 2 * fx); val sy = fy * fy * (3 - 2 * fy)
        val a = hash(x0, y0, seed); val b = hash(x0 + 1, y0, seed)
        val c = hash(x0, y0 + 1, seed); val d = hash(x0 + 1, y0 + 1, seed)
        // Value noise: the four lattice hashes around (x, y) are blended bilinearly with
        // smoothstep weights, giving a continuous result in [0, 1].
        return a + (b - a) * sx + ((c + (d - c) * sx) - (a + (b - a) * sx)) * sy
    }
    fun textureAt(t: PhotoTexture, x: Float, y: Float): Float = when (t) {
        PhotoTexture.NONE -> 0f
        // felt: soft clumps + gentle fine grain
        PhotoTexture.FELT -> (smooth(x / 9f, y / 9f, 11) - 0.5f) * 0.32f +
            (smooth(x / 3.2f, y / 3.2f, 23) - 0.5f) * 0.22f +
            (hash(x.toInt(), y.toInt(), 5) - 0.5f) * 0.14f
        // paper: broad tonal mottling + fine speckle
        PhotoTexture.PAPER -> (smooth(x / 40f, y / 40f, 7) - 0.5f) * 0.20f +
            (smooth(x / 2f, y / 2f, 31) - 0.5f) * 0.12f +
            (hash(x.toInt(), y.toInt(), 3) - 0.5f) * 0.08f
        // Each texture is centered near zero, with magnitude at most 0.34 for felt, 0.2 for paper
        // and 0.15 for grain, before scaling by texAmt.
        PhotoTexture.GRAIN -> (hash(x.toInt(), y.toInt(), 17) - 0.5f) * 0.30f
    }

    /** Small (~side px) preview bitmap for filter/adjustment strips, with caching. */
    fun preview(e: ImageEl, pe: PhotoEdit, side: Int = 96): Bitmap? {
        val key = "s$side#${e.path}#${e.tint}#${pe.toJson()}"
        synchronized(smallCache) { smallCache[key] }?.let { return it }
        // reuse a single downsized source
        val srcKey = "src$side#${e.path}#${e.tint}"
        // A neutral render downsized to side is made once per path, tint and side, then shared by
        // all previews of that element.
        val small = synchronized(smallCache) { smallCache[srcKey] } ?: run {
            val s = (if (e.tint != 0) BitmapCache.tinted(e.path, e.tint) else BitmapCache.get(e.path)) ?: return null
            val d = render(s, PhotoEdit(), side) // neutral, scaled down
            synchronized(smallCache) { smallCache.putB(srcKey, d) }; d
        }
        // The crop and rotation apply to the small source, and the blur sigma follows its smaller
        // size.
        val out = render(small, pe, side)
        synchronized(smallCache) { smallCache.putB(key, out) }
        return out
    }

    /** LRU bitmap cache with a byte budget; evicts least-recently-used, never just-inserted. */
    private class Lru(private val budget: Long) : LinkedHashMap<String, Bitmap>(32, 0.75f, true) {
        var bytes = 0L
        fun putB(k: String, b: Bitmap) {
            val old = put(k, b); if (old != null) bytes -= 4L * old.width * old.height
            bytes += 4L * b.width * b.height
            val it = entries.iterator()
            // Skipping k and requiring more than one entry keeps the new bitmap even if it alone
            // exceeds the budget.
            while (bytes > budget && size > 1 && it.hasNext()) {
                val e = it.next(); if (e.key == k) continue
                bytes -= 4L * e.value.width * e.value.height; it.remove()
            }
        }
    }
}

/*
 * Converts the crop region of a jcodec planar 4:2:0 YUV picture to BGRA bytes with 16.16
 * fixed-point arithmetic, then wraps those bytes as a Skia-backed Bitmap or encodes them as JPEG.
 * The output of toBgra (width, height, bytes) is what bitmap and jpeg take, each building a raster
 * image with a row stride of w*4 and returning null on failure.
 */
package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Bitmap as SkBitmap

/** Planar YUV (from jcodec) → BGRA / Bitmap / JPEG, fixed-point conversion. */
internal object Yuv {
    /** Converts the crop region of [pic] to BGRA bytes, taking every [step]-th pixel (nearest).
     *  Returns width, height and the pixel bytes. */
    fun toBgra(pic: Picture, step: Int): Triple<Int, Int, ByteArray> {
        val c = pic.crop
        val cx = c?.x ?: 0
        val cy = c?.y ?: 0
        // Nearest-neighbour downscale by integer division, floored at 1: a 1920-wide crop with
        // step 3 gives 640 columns.
        val w = ((c?.width ?: pic.width) / step).coerceAtLeast(1)
        val h = ((c?.height ?: pic.height) / step).coerceAtLeast(1)
        val out = ByteArray(w * h * 4)
        val yp = pic.getPlaneData(0); val up = pic.getPlaneData(1); val vp = pic.getPlaneData(2)
        val yw = pic.getPlaneWidth(0); val uw = pic.getPlaneWidth(1)
        // The colour matrix is chosen by crop height, so a 720-line crop uses BT.709 and a
        // 480-line crop BT.601.
        val region = c?.height ?: pic.height
        val fullRange = pic.color == ColorSpace.YUV420J
        // BT.709 coefficients for heights of 700 and more, BT.601 below.
        val (kr, kgu, kgv, kb) = if (region >= 700) listOf(1.5748, 0.1873, 0.4681, 1.8556)
                                 else listOf(1.402, 0.344136, 0.714136, 1.772)
        // Full-range (JPEG): Y keeps 0..255 (scale 1, no offset) and chroma needs no range
        // stretch. Studio-range: Y 16..235 → scale 255/219, chroma 16..240 → 255/224.
        val ys = if (fullRange) 1.0 else 255.0 / 219.0
        val cs = if (fullRange) 1.0 else 255.0 / 224.0
        // Factors are scaled by 65536 so each pixel needs only integer multiplies and one shift;
        // studio-range ky is 255/219*65536 ≈ 76309.
        val ky = (ys * 65536).toInt()
        val kV = (kr * cs * 65536).toInt()
        val kUg = (kgu * cs * 65536).toInt(); val kVg = (kgv * cs * 65536).toInt()
        val kU = (kb * cs * 65536).toInt()
        val yOff = if (fullRange) 0 else 16
        var o = 0
        for (y in 0 until h) {
            val sy = cy + y * step
            val yr = sy * yw
            // Chroma planes have half the resolution on both axes, so row and column indexes are
            // halved and share the chroma stride uw.
            val ur = (sy shr 1) * uw
            for (x in 0 until w) {
                val sx = cx + x * step
                val yy = (yp[yr + sx] + 128 - yOff) * ky         // jcodec planes are centered (raw-128)
                val u = up[ur + (sx shr 1)].toInt(); val v = vp[ur + (sx shr 1)].toInt()
                // shr 16 drops the fraction: full range, raw Y 0 (128) and v 0 give r = 128.
                val r = (yy + kV * v) shr 16
                val g = (yy - kUg * u - kVg * v) shr 16
                val b = (yy + kU * u) shr 16
                out[o] = b.coerceIn(0, 255).toByte(); out[o + 1] = g.coerceIn(0, 255).toByte()
                // -1 stores 0xFF, an opaque alpha byte.
                out[o + 2] = r.coerceIn(0, 255).toByte(); out[o + 3] = -1; o += 4
            }
        }
        return Triple(w, h, out)
    }

    fun bitmap(w: Int, h: Int, bgra: ByteArray): Bitmap? = runCatching {
        val img = Image.makeRaster(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), bgra, w * 4)
        val bmp = SkBitmap().apply { allocPixels(ImageInfo.makeN32Premul(w, h)) }
        // The raw BGRA is copied into an N32 premultiplied bitmap; with opaque alpha,
        // premultiplying leaves colours unchanged.
        if (!img.readPixels(bmp, 0, 0)) { img.close(); return null }
        img.close(); bmp.setImmutable(); Bitmap(bmp)
    }.getOrNull()

    fun jpeg(w: Int, h: Int, bgra: ByteArray, quality: Int = 72): ByteArray? = runCatching {
        val img = Image.makeRaster(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), bgra, w * 4)
        val data = img.encodeToData(EncodedImageFormat.JPEG, quality)
        // A null from encodeToData makes the result null.
        img.close(); data?.bytes
    }.getOrNull()
}

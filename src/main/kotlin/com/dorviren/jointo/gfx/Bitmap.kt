package com.dorviren.jointo.gfx

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Bitmap as SkBitmap

/**
 * Bitmap over a skia [SkBitmap], with an Android-like API.
 */
class Bitmap internal constructor(internal val sk: SkBitmap) {

    enum class Config { ARGB_8888, ALPHA_8 }
    enum class CompressFormat { PNG, JPEG }

    val width: Int get() = sk.width
    val height: Int get() = sk.height

    // Cached skia image of this bitmap; only used once the bitmap is immutable.
    @Volatile private var cachedImage: Image? = null

    /** The skia image of [sk], backed by [cachedImage] when that's safe. */
    internal fun image(): Image {
        // A mutable bitmap can still change, so it gets a fresh image on every call instead of the
        // cache.
        if (!sk.isImmutable) return Image.makeFromBitmap(sk)
        cachedImage?.let { return it }
        return Image.makeFromBitmap(sk).also { cachedImage = it }
    }

    // Pre-halved levels (slot i = size / 2^(i+1)), filled on first use.
    @Volatile private var halves: Array<Bitmap?>? = null

    /** `size / 2^level` as its own immutable bitmap ([level] 0 → `this`). */
    fun halved(level: Int): Bitmap {
        if (level <= 0 || !sk.isImmutable) return this
        // Six slots are created lazily under the lock. Levels above 6 clamp to the last slot,
        // which is size/64.
        val arr = halves ?: synchronized(this) { halves ?: arrayOfNulls<Bitmap>(6).also { halves = it } }
        val idx = minOf(level, arr.size) - 1
        arr[idx]?.let { return it }
        // Each level is built from the level above it, and halved(0) returns this. Level 3 uses
        // idx 2, drawn from halved(2), so the intermediate levels get cached too.
        val half = halved(idx)
        val w = (half.width / 2).coerceAtLeast(1)
        val h = (half.height / 2).coerceAtLeast(1)
        val dst = SkBitmap().apply { allocPixels(ImageInfo.makeN32Premul(w, h)); erase(0x00000000) }
        Canvas(dst).use { c ->
            c.drawImageRect(
                half.image(),
                Rect.makeWH(half.width.toFloat(), half.height.toFloat()),
                Rect.makeWH(w.toFloat(), h.toFloat()),
                FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE),
                null, true,
            )
        }
        dst.setImmutable()
        val out = Bitmap(dst)
        // The store is not locked. Two threads may both build this level, and either result is
        // kept.
        arr[idx] = out
        return out
    }

    /** Skia → Compose; marks the bitmap immutable first. */
    fun asImageBitmap(): ImageBitmap { sk.setImmutable(); return sk.asComposeImageBitmap() }

    /** Reads a [w]x[h] region at ([x],[y]) into [out] as non-premultiplied 0xAARRGGBB ints. */
    fun getPixels(out: IntArray, offset: Int, stride: Int, x: Int, y: Int, w: Int, h: Int) {
        val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
        // If the read fails, out is left unchanged.
        val bytes = sk.readPixels(info, w * 4, x, y) ?: return
        // Little-endian BGRA bytes read as ints give 0xAARRGGBB.
        val ib = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        // When out is tightly packed, the whole region is copied in one call.
        if (offset == 0 && stride == w) {
            ib.get(out, 0, w * h)
        } else {
            for (row in 0 until h) {
                // Source rows are w ints apart. Rows in out are stride ints apart, starting at
                // offset.
                ib.position(row * w)
                ib.get(out, offset + row * stride, w)
            }
        }
    }

    fun getPixel(x: Int, y: Int): Int {
        val p = IntArray(1); getPixels(p, 0, 1, x, y, 1, 1); return p[0]
    }

    fun setImmutable(): Bitmap = apply { sk.setImmutable() }

    /** Frees the cached image and the pixel memory. */
    fun recycle() {
        // The cached image is closed before the bitmap it was made from.
        cachedImage?.close(); cachedImage = null
        sk.close()
    }

    fun compress(fmt: CompressFormat, quality: Int, out: OutputStream): Boolean {
        val image = Image.makeFromBitmap(sk)
        try {
            val skFmt = if (fmt == CompressFormat.PNG) EncodedImageFormat.PNG else EncodedImageFormat.JPEG
            // If encoding fails, nothing is written and the method returns false.
            val data = image.encodeToData(skFmt, quality) ?: run { return false }
            out.write(data.bytes)
            return true
        } finally {
            image.close()
        }
    }

    companion object {
        fun createBitmap(w: Int, h: Int, config: Config): Bitmap = Bitmap(
            SkBitmap().apply {
                // Sizes of zero or less become 1.
                allocPixels(ImageInfo.makeN32Premul(w.coerceAtLeast(1), h.coerceAtLeast(1)))
                erase(0x00000000)                       // transparent
            },
        )

        /** Immutable bitmap from non-premultiplied ARGB pixels. Null on any failure. */
        fun fromArgb(w: Int, h: Int, px: IntArray): Bitmap? = runCatching {
            // Little-endian ARGB ints are BGRA bytes.
            val bytes = ByteArray(w * h * 4)
            // If px holds fewer than w*h ints, this throws and the function returns null.
            java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(px, 0, w * h)
            val img = Image.makeRaster(
                ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), bytes, w * 4
            )
            val bmp = SkBitmap().apply { allocPixels(ImageInfo.makeN32Premul(w, h)) }
            if (!img.readPixels(bmp, 0, 0)) { img.close(); return null }
            img.close(); bmp.setImmutable(); Bitmap(bmp)
        }.getOrNull()

        /** Decode an encoded image. Null on any failure. */
        fun decode(bytes: ByteArray): Bitmap? = runCatching {
            val image = Image.makeFromEncoded(bytes)
            val bmp = SkBitmap().apply { allocPixels(ImageInfo.makeN32Premul(image.width, image.height)) }
            if (!image.readPixels(bmp, 0, 0)) { image.close(); return null }
            image.close()
            bmp.setImmutable()
            Bitmap(bmp)
        }.getOrNull()
    }
}

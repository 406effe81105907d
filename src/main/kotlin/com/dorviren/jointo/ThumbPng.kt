package com.dorviren.jointo

import com.dorviren.jointo.gfx.Bitmap
import java.io.ByteArrayOutputStream

/** PNG bytes of one frame, scaled down so the long edge is at most [side] px. */
fun thumbPng(p: Project, frame: Int, side: Int = 960): ByteArray {
    // The scale is capped at 1, so small projects are never upscaled. For example, 1920×1080 with
    // side 960 gives 0.5, so the thumbnail is 960×540.
    val scale = minOf(1f, side.toFloat() / maxOf(p.width, p.height).toFloat())
    // The floor of 1 keeps a very thin project from rounding an edge down to zero pixels.
    val w = (p.width * scale).toInt().coerceAtLeast(1)
    val h = (p.height * scale).toInt().coerceAtLeast(1)
    // An empty frame list makes coerceIn(0, -1) throw IllegalArgumentException; otherwise an
    // out-of-range frame is clamped to the first or last one.
    val bmp = Renderer.bitmap(p, frame.coerceIn(0, p.frames.size - 1), w, h)
    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
    val bytes = out.toByteArray()
    // The bitmap is recycled only after its bytes have been copied out.
    bmp.recycle()
    return bytes
}

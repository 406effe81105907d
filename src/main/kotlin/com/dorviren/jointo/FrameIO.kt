/*
 * Loads images into raw 4-byte-per-pixel frames and transforms them. read returns null when
 * decoding throws or ImageIO finds no reader. fromImage repacks the pixels. mirror and place each
 * allocate a fresh buffer and leave the input frame untouched.
 */
package com.dorviren.jointo

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

// 图像读取，转换为裸 BGRA 帧并做镜像、摆放
object FrameIO {
    fun read(file: File): CamFrame? = runCatching {
        val img = ImageIO.read(file) ?: return null
        fromImage(img)
    }.getOrNull()

    // ARGB * int 打包 → 裸 BGRA * byte（小端：B 低位……）
    fun fromImage(img: BufferedImage): CamFrame {
        val w = img.width; val h = img.height
        val argb = img.getRGB(0, 0, w, h, null, 0, w)
        val out = ByteArray(w * h * 4)
        for (i in argb.indices) {
            val v = argb[i]
            // toByte keeps the low 8 bits, so blue lands at offset 0, green at 1 and red at 2.
            // Source alpha is dropped. For example, 0x80112233 becomes 33 22 11 FF.
            out[i * 4 + 0] = v.toByte()
            out[i * 4 + 1] = (v shr 8).toByte()
            out[i * 4 + 2] = (v shr 16).toByte()
            out[i * 4 + 3] = 0xFF.toByte()
        }
        return CamFrame(w, h, out)
    }

    // 水平镜像
    fun mirror(f: CamFrame): CamFrame {
        val out = ByteArray(f.bgra.size)
        for (y in 0 until f.h) for (x in 0 until f.w)
            // Pixel x moves to w-1-x, so for w=4 column 0 goes to 3 and column 1 goes to 2.
            System.arraycopy(f.bgra, (y * f.w + x) * 4, out, (y * f.w + (f.w - 1 - x)) * 4, 4)
        return CamFrame(f.w, f.h, out)
    }

    // 把 f 放到 w×h 画布的 (x, y) 处，只拷贝相交部分
    fun place(f: CamFrame, w: Int, h: Int, x: Int, y: Int): CamFrame {
        val out = ByteArray(w * h * 4)
        // Uncovered pixels stay opaque black, because their colour bytes remain zero.
        for (i in 0 until w * h) out[i * 4 + 3] = 0xFF.toByte() // 不透明底
        for (row in 0 until f.h) {
            val ty = y + row; if (ty < 0 || ty >= h) continue
            // Columns are clipped to the canvas. With x=-2, f.w=5 and w=4, x0=0 and x1=3, so three
            // pixels are copied starting at source column 2.
            val x0 = max(0, x); val x1 = min(w, x + f.w)
            if (x1 > x0) System.arraycopy(f.bgra, (row * f.w + (x0 - x)) * 4, out, (ty * w + x0) * 4, (x1 - x0) * 4)
        }
        return CamFrame(w, h, out)
    }
}

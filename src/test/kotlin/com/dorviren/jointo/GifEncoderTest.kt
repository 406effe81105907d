/*
 * Encodes a 20 by 10, two-frame animated GIF into memory with GifEncoder in the order start,
 * addFrame, addFrame, finish. It then decodes the bytes with ImageIO's GIF reader to check the
 * frame count, the size and sample pixel colours.
 */
package com.dorviren.jointo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class GifEncoderTest {
    @Test
    fun writesAnAnimatedGifThatImageIoReadsBack() {
        val w = 20; val h = 10
        val bytes = ByteArrayOutputStream()
        val gif = GifEncoder(w, h, 4, bytes)
        gif.start()
        // frame 1: red left half, blue right half; frame 2: all green
        gif.addFrame(IntArray(w * h) { if (it % w < w / 2) 0xFFFF0000.toInt() else 0xFF0000FF.toInt() })
        // The second frame is given an explicit delay of 10, while the first uses addFrame's
        // default.
        gif.addFrame(IntArray(w * h) { 0xFF00FF00.toInt() }, delay = 10)
        gif.finish()

        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(ByteArrayInputStream(bytes.toByteArray()))
        // Passing true makes the reader scan the whole stream, so the count covers both frames.
        assertEquals(2, reader.getNumImages(true))
        val first = reader.read(0)
        assertEquals(w, first.width); assertEquals(h, first.height)
        // Column 1 lies in the red left half and column w - 1 = 19 in the blue right half. The
        // alpha byte is masked off before comparing.
        assertEquals(0xFF0000, first.getRGB(1, 5) and 0xFFFFFF)
        assertEquals(0x0000FF, first.getRGB(w - 1, 5) and 0xFFFFFF)
        assertEquals(0x00FF00, reader.read(1).getRGB(3, 3) and 0xFFFFFF)
    }
}

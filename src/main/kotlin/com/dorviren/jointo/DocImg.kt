package com.dorviren.jointo

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Encoded image bytes with their pixel size and a lazily decoded Skia image. */
class DocImg(val key: String, val bytes: ByteArray, val w: Int, val h: Int) {
    /**
     * Decoded on first use only.
     */
    val sk: Image by lazy { Image.makeFromEncoded(bytes) }
    /** PNG-encoded equivalent; falls back to the original bytes if re-encoding fails. */
    val pngBytes: ByteArray by lazy {
        // Bytes that are already PNG are returned unchanged, so only other formats pay for a
        // decode and re-encode.
        if (png) bytes else sk.encodeToData(EncodedImageFormat.PNG)?.bytes ?: bytes
    }
    val jpeg: Boolean get() = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
    val png: Boolean get() = bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
}

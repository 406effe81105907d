/*
 * Encodes text into a zero-margin ZXing QR matrix and renders it as an opaque black-on-white
 * Compose bitmap with each module drawn as a scale-by-scale square. It also decodes a QR code from
 * the app's Bitmap after flattening translucent pixels onto white. image and decode return null on
 * any exception.
 */
package com.dorviren.jointo

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.dorviren.jointo.gfx.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import org.jetbrains.skia.Bitmap as SkiaBitmap
import org.jetbrains.skia.ImageInfo

/** QR üretimi ve çözümü (ZXing); üretilen görüntü Compose ImageBitmap
 *  olarak verilir. */
object QrCode {
  fun matrix(text: String, level: ErrorCorrectionLevel = ErrorCorrectionLevel.M): BitMatrix {
    val hints = mutableMapOf<EncodeHintType, Any>(
      EncodeHintType.ERROR_CORRECTION to level,
      EncodeHintType.MARGIN to 0,
    )
    // Only text containing a non-ASCII character gets an explicit UTF-8 charset hint.
    if (text.any { it.code > 127 }) hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
    // Requested size 0 by 0 with margin 0 returns the matrix at its natural size, one cell per
    // module, which image then scales itself.
    return QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
  }

  fun image(text: String, scale: Int = 12): ImageBitmap? = runCatching {
    val m = matrix(text)
    val w = m.width * scale
    val h = m.height * scale
    // Modüller siyah, zemin beyaz; alfa her zaman opak.
    val bmp = SkiaBitmap().apply { allocPixels(ImageInfo.makeN32Premul(w, h)) }
    val px = ByteArray(w * h * 4)
    for (y in 0 until h) for (x in 0 until w) {
      // Integer division maps each output pixel back to its module; with scale 12, pixel (25, 3)
      // reads module (2, 0).
      val v: Byte = if (m[x / scale, y / scale]) 0 else 0xFF.toByte()
      val o = (y * w + x) * 4
      px[o] = v; px[o + 1] = v; px[o + 2] = v; px[o + 3] = 0xFF.toByte()
    }
    bmp.installPixels(px)
    bmp.setImmutable()
    bmp.asComposeImageBitmap()
  }.getOrNull()

  // QR çözme: uygulamanın kendi piksel bitmap'inden.
  fun decode(b: Bitmap): String? = runCatching {
    val w = b.width; val h = b.height
    val px = IntArray(w * h)
    b.getPixels(px, 0, w, 0, 0, w, h)
    // Saydam pikselleri beyaz zemin üzerine alfa ağırlıklı harmanla.
    for (i in px.indices) {
      val c = px[i]
      val a = (c ushr 24) and 0xFF
      if (a < 255) {
        // Blends the channel over white; with a = 128 and v = 0, (0 + 255 * 127) / 255 gives 127,
        // a mid grey.
        fun ch(v: Int) = (v * a + 255 * (255 - a)) / 255
        px[i] = (0xFF shl 24) or (ch((c shr 16) and 0xFF) shl 16) or
                (ch((c shr 8) and 0xFF) shl 8) or ch(c and 0xFF)
      }
    }
    val src = RGBLuminanceSource(w, h, px)
    QRCodeReader().decode(
      BinaryBitmap(HybridBinarizer(src)), mapOf(DecodeHintType.TRY_HARDER to true)).text
  }.getOrNull()
}

package com.dorviren.jointo

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/** Pivot Animator (.stk) figür okuyucu: isteğe bağlı sıkıştırılmış dosyadaki
 *  parça zincirini (ebeveyn, uzunluk, açı) StickNodes figürüne çevirir. */
internal object PivotImport {

  class FormatError(msg: String) : Exception(msg)

  // En fazla parça sayısı ve en uzun kayıt (18 + tür + dolgu + renk + ek) ile
  // başlığın (3 bayt) toplamı: okunabilecek en büyük açılmış veri
  private const val MAX_PARTS = 20000
  /**
   * 20000 parts of 24 bytes plus the 3-byte header is 480003 bytes.
   */
  private const val MAX_DATA = 3 + MAX_PARTS * 24

  fun parseStk(bytes: ByteArray): StickNodesImport.SnFigure {
    if (bytes.size < 4) throw FormatError("dosya çok kısa")
    // 'z' ile başlayan dosyanın kalanı sıkıştırılmış
    val d = if (bytes[0] == 0x7a.toByte()) inflate(bytes.copyOfRange(1, bytes.size)) else bytes
    val b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN)
    val fl = b.get().toInt() and 0xff
    // Bayrak baytında 0xa0 bitleri zorunlu; alt bitler kayıttaki isteğe bağlı alanları kapatır
    if (fl and 0xa0 != 0xa0)
      throw FormatError("bu Pivot sürümü desteklenmiyor (bayrak ${"%02x".format(fl)})")
    val n = b.short.toInt() and 0xffff
    if (n !in 1..MAX_PARTS) throw FormatError("parça sayısı geçersiz: $n")
    // A set low bit drops that field, so flag 0xaf gives bare 18-byte records.
    val hasType = fl and 1 == 0
    val hasFill = fl and 2 == 0
    val hasColor = fl and 4 == 0
    val hasExtra = fl and 8 == 0
    // 18 = parent 2 + length 4 + angle 8 + thickness 4 bytes.
    val rec = 18 + (if (hasType) 1 else 0) + (if (hasFill) 1 else 0) +
      (if (hasColor) 3 else 0) + (if (hasExtra) 1 else 0)
    // Checked up front so the loop never reads past the buffer.
    if (3L + n * rec > d.size) throw FormatError("dosya eksik")
    // Slot 0 is the root at (0,0); slot i+1 holds the end point of part i.
    val jx = DoubleArray(n + 1)
    val jy = DoubleArray(n + 1)
    val nodes = ArrayList<StickNodesImport.SnNode>(n)
    for (i in 0 until n) {
      val par = b.short.toInt() // 1-tabanlı; 0 = kök
      val len = b.float
      val ang = b.double
      val th = b.float
      val type = if (hasType) b.get().toInt() and 0xff else 0
      val fill = if (hasFill) b.get().toInt() and 0xff else 0
      val rgb = if (hasColor) ((b.get().toInt() and 0xff) shl 16) or
        ((b.get().toInt() and 0xff) shl 8) or (b.get().toInt() and 0xff) else 0
      if (hasExtra) b.get() // ek bayt kullanılmıyor
      // Requiring par <= i means the parent's end point is already computed.
      if (par < 0 || par > i || len.isNaN() || ang.isNaN() || Math.abs(ang) > 100 ||
        len < 0f || len > 100000f)
        throw FormatError("parça $i okunamadı (görselli ya da farklı sürüm figür olabilir)")
      // For example, a parent at (0,0) with len 10 and ang 0 gives (10,0).
      jx[i + 1] = jx[par] + len * cos(ang)
      jy[i + 1] = jy[par] + len * sin(ang)
      // Pivot parça türü + dolgu → StickNodes düğüm türü
      val snType = if (type == 1 && fill != 0) 4 else if (type == 1) 2 else 1
      nodes.add(StickNodesImport.SnNode(
        snType, i, par - 1,
        (jx[i + 1] - jx[par]).toFloat(), (-(jy[i + 1] - jy[par])).toFloat(),
        len, th.roundToInt().coerceAtLeast(1), (0xFF shl 24) or rgb))
    }
    return StickNodesImport.SnFigure(0, 0, 1f, nodes)
  }

  private fun inflate(b: ByteArray): ByteArray {
    val inf = Inflater()
    inf.setInput(b)
    val o = ByteArrayOutputStream(minOf(b.size.toLong() * 4, MAX_DATA.toLong()).toInt())
    val buf = ByteArray(65536)
    try {
      while (!inf.finished() && o.size() < MAX_DATA) {
        // Output never exceeds MAX_DATA; longer data is cut, and missing records then fail the
        // size check.
        val k = inf.inflate(buf, 0, minOf(buf.size, MAX_DATA - o.size()))
        // A truncated stream stops the loop instead of spinning.
        if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break
        o.write(buf, 0, k)
      }
    } catch (e: DataFormatException) {
      throw FormatError("sıkıştırma bozuk")
    } finally { inf.end() }
    if (o.size() == 0) throw FormatError("sıkıştırma bozuk")
    return o.toByteArray()
  }
}

package com.dorviren.jointo

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Minimal DER (ASN.1) encoder and reader for the CMS signatures and self-signed certificates
 * built by [PdfSign]. Each builder returns the complete encoding (tag, length, value) of one
 * element, so elements nest by passing encodings into [seq], [set] or [ctx].
 */
object Der {

    /** Tag + definite length + value. Lengths of 128 and more use the long form. */
    fun tlv(tag: Int, value: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(value.size + 6)
        out.write(tag)
        val n = value.size
        if (n < 0x80) out.write(n)
        else {
            // Long form: 0x80 | number of length bytes, then the length big-endian.
            var bytes = 0
            var t = n
            while (t > 0) { bytes++; t = t ushr 8 }
            out.write(0x80 or bytes)
            for (i in bytes - 1 downTo 0) out.write((n ushr (8 * i)) and 0xFF)
        }
        out.write(value)
        return out.toByteArray()
    }

    private fun cat(parts: Array<out ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        parts.forEach { out.write(it) }
        return out.toByteArray()
    }

    /** SEQUENCE of already encoded elements, in the given order. */
    fun seq(vararg parts: ByteArray): ByteArray = tlv(0x30, cat(parts))

    /**
     * SET OF already encoded elements. DER orders the elements by their encodings, compared
     * as unsigned bytes, a shorter encoding first when it is a prefix of the other.
     */
    fun set(vararg parts: ByteArray): ByteArray {
        val sorted = parts.sortedWith { a, b ->
            var r = 0
            for (i in 0 until minOf(a.size, b.size)) {
                r = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
                if (r != 0) break
            }
            if (r != 0) r else a.size - b.size
        }
        return tlv(0x31, cat(sorted.toTypedArray()))
    }

    /** Constructed context-specific tag [n] around [content] (EXPLICIT wrapper, or an IMPLICIT SET's body). */
    fun ctx(n: Int, content: ByteArray): ByteArray = tlv(0xA0 or n, content)

    fun int(v: Int): ByteArray = int(BigInteger.valueOf(v.toLong()))

    /** INTEGER in two's complement, minimal length (BigInteger gives exactly that). */
    fun int(v: BigInteger): ByteArray = tlv(0x02, v.toByteArray())

    fun bool(v: Boolean): ByteArray = tlv(0x01, byteArrayOf(if (v) 0xFF.toByte() else 0))

    fun nul(): ByteArray = byteArrayOf(0x05, 0x00)

    fun octets(v: ByteArray): ByteArray = tlv(0x04, v)

    /** BIT STRING; [unused] is the number of unused low bits in the last byte. */
    fun bits(v: ByteArray, unused: Int = 0): ByteArray = tlv(0x03, byteArrayOf(unused.toByte()) + v)

    fun utf8(s: String): ByteArray = tlv(0x0C, s.toByteArray(Charsets.UTF_8))

    /** IA5String: ASCII only; callers leave out non-ASCII text. */
    fun ia5(s: String): ByteArray = tlv(0x16, s.toByteArray(Charsets.US_ASCII))

    /** OBJECT IDENTIFIER from dotted text, e.g. "1.2.840.113549.1.7.2". */
    fun oid(dotted: String): ByteArray {
        val arcs = dotted.split('.').map { BigInteger(it) }
        require(arcs.size >= 2) { "OID: $dotted" }
        val out = ByteArrayOutputStream()
        // The first two arcs share one value: 40 × first + second.
        val first = arcs[0].multiply(BigInteger.valueOf(40)).add(arcs[1])
        for (a in listOf(first) + arcs.drop(2)) {
            // Base 128, high bit set on every byte but the last.
            val groups = ArrayList<Int>()
            var x = a
            do { groups.add(0, x.toInt() and 0x7F); x = x.shiftRight(7) } while (x.signum() > 0)
            groups.forEachIndexed { i, g -> out.write(if (i < groups.size - 1) g or 0x80 else g) }
        }
        return tlv(0x06, out.toByteArray())
    }

    /** Time as X.509 wants it: UTCTime for the years 1950–2049, GeneralizedTime otherwise (UTC, seconds). */
    fun time(d: Date): ByteArray {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = d }
        val y = cal.get(Calendar.YEAR)
        val utc = y in 1950..2049
        val f = SimpleDateFormat(if (utc) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return tlv(if (utc) 0x17 else 0x18, f.format(d).toByteArray(Charsets.US_ASCII))
    }

    /**
     * One decoded element: [tag] byte, [enc] its full encoding, [content] its value bytes and,
     * for constructed tags, the decoded [children].
     */
    class Node(val tag: Int, val enc: ByteArray, val content: ByteArray) {
        val constructed: Boolean get() = tag and 0x20 != 0

        val children: List<Node> by lazy { if (constructed) parseAll(content) else emptyList() }

        /** The i-th child; throws when there is none. */
        fun get(i: Int): Node = children.getOrNull(i)
            ?: throw IllegalStateException("DER: öğe yok ($i / ${children.size})")

        fun int(): BigInteger = BigInteger(content)

        /** Dotted text of an OBJECT IDENTIFIER. */
        fun oid(): String {
            val sb = StringBuilder()
            var v = BigInteger.ZERO
            var first = true
            for (b in content) {
                v = v.shiftLeft(7).or(BigInteger.valueOf((b.toInt() and 0x7F).toLong()))
                if (b.toInt() and 0x80 == 0) {
                    if (first) {
                        // The first value holds two arcs; the first arc is at most 2.
                        val a = if (v < BigInteger.valueOf(80)) v.divide(BigInteger.valueOf(40)).toInt() else 2
                        sb.append(a).append('.').append(v.subtract(BigInteger.valueOf(40L * a)))
                        first = false
                    } else sb.append('.').append(v)
                    v = BigInteger.ZERO
                }
            }
            return sb.toString()
        }
    }

    /** Decodes one element from the start of [b]; trailing bytes are ignored. */
    fun parse(b: ByteArray): Node = read(b, 0).first

    private fun parseAll(b: ByteArray): List<Node> {
        val out = ArrayList<Node>()
        var p = 0
        while (p < b.size) { val (n, next) = read(b, p); out.add(n); p = next }
        return out
    }

    /** Reads the element at [at]; returns it with the offset just past it. */
    private fun read(b: ByteArray, at: Int): Pair<Node, Int> {
        require(at + 2 <= b.size) { "DER: kısa veri" }
        val tag = b[at].toInt() and 0xFF
        require(tag and 0x1F != 0x1F) { "DER: çok baytlı etiket desteklenmiyor" }
        var p = at + 1
        val l0 = b[p++].toInt() and 0xFF
        val len = if (l0 < 0x80) l0 else {
            val k = l0 and 0x7F
            // Indefinite length (BER) and lengths beyond Int are rejected.
            require(k in 1..4 && p + k <= b.size) { "DER: geçersiz uzunluk" }
            var n = 0L
            repeat(k) { n = (n shl 8) or (b[p++].toLong() and 0xFF) }
            require(n <= Int.MAX_VALUE) { "DER: geçersiz uzunluk" }
            n.toInt()
        }
        require(len >= 0 && p + len <= b.size) { "DER: veri taşıyor" }
        return Node(tag, b.copyOfRange(at, p + len), b.copyOfRange(p, p + len)) to (p + len)
    }
}

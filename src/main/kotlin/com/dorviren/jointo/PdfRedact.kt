/*
 * Removes text glyphs whose positions fall inside given rectangles from one PDF page and puts a TJ
 * spacing number in place of each removed glyph, so the remaining text keeps its layout. A
 * PDFTextStripper subclass first runs over the page. For each top-level content operator, it
 * records whether each glyph it shows is a hit and how far that glyph advances. apply then parses
 * the same content with PDFStreamParser and counts operators the same way, so the indices line up.
 * It rebuilds each text-showing operator that has hits as a TJ array. Hits inside form XObjects
 * are only counted and reported.
 */
package com.dorviren.jointo

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSFloat
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSNumber
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.apache.pdfbox.pdfwriter.ContentStreamWriter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDStream
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.util.Matrix
import org.apache.pdfbox.util.Vector

internal object PdfRedact {

    /** Bir metin operatörünün tek bir glifi için: İSABETLİ mi + konumlandırma. */
    private class Glyph(val hit: Boolean, val adjust: Float)

    /**
     * Sayfadaki glifleri tarar; her glifin [rects] içine düşüp düşmediğini,
     * üst düzey operatör indeksine göre gruplanmış olarak kaydeder.
     */
    private class Finder(val rects: List<FloatArray>) : PDFTextStripper() {
        var depth = 0           // showGlyph Form XObject içindeyken > 0
        var op = -1             // üst düzey operatör indeksi
        /**
         * Glyphs are grouped by top-level operator index, in the order they are shown; fonts keeps
         * the font of the last glyph each operator showed.
         */
        val glyphs = HashMap<Int, MutableList<Glyph>>()
        val fonts = HashMap<Int, PDFont>()
        var formHits = 0        // Form içi isabetli glif sayısı (yalnızca bildirim)
        var nested = 0
        override fun processOperator(operator: Operator, operands: MutableList<COSBase>?) {
            if (depth == 0 && nested == 0) op++   // yalnız üst düzey operatörler sayılır
            super.processOperator(operator, operands)
        }
        /**
         * Operators reached through string-keyed calls made while another operator runs are not
         * counted, so op stays equal to the count apply takes from the parsed tokens.
         */
        override fun processOperator(operation: String, arguments: MutableList<COSBase>?) {
            nested++; try { super.processOperator(operation, arguments) } finally { nested-- }
        }
        override fun showForm(form: PDFormXObject) {
            depth++; try { super.showForm(form) } finally { depth-- }
        }
        override fun showTransparencyGroup(form: PDTransparencyGroup) {
            depth++; try { super.showTransparencyGroup(form) } finally { depth-- }
        }
        override fun showGlyph(trm: Matrix, font: PDFont, code: Int, displacement: Vector) {
            // Glif merkezi kompozit matristen (trm) hesaplanır; sayfa dönüşümü dahildir.
            val gx = trm.translateX
            val gy = trm.translateY
            val gw = displacement.x * trm.scalingFactorX
            val gh = trm.scalingFactorY
            // Example: translateX 100, displacement.x 0.5 and scalingFactorX 12 give width 6 and a
            // test x of 103; scalingFactorY 12 puts the test point 3.6 above the baseline.
            val cx = gx + gw / 2f
            val cy = gy + gh * 0.3f                     // taban çizgisinin biraz üstü
            // Each rectangle is read as minX, minY, maxX, maxY, and points on an edge count as
            // inside.
            val hit = rects.any { cx >= it[0] && cx <= it[2] && cy >= it[1] && cy <= it[3] }
            if (depth > 0) {                            // Form XObject içi:
                if (hit) formHits++                     // yalnız BİLDİRİM; slice'a dokunma
                return
            }
            val ts = graphicsState.textState
            val fs = ts.fontSize
            // A zero font size would divide by zero below, so 1 is used instead.
            val tfs = if (abs(fs) > 1e-6f) fs else 1f
            // Word spacing is added only for code 32 in a font that is not composite.
            val tw = if (code == 32 && font !is PDType0Font) ts.wordSpacing else 0f
            // A TJ number n moves the pen by -n/1000 times the font size, so this value repeats
            // the removed glyph's advance, including character and word spacing. Example: width
            // 0.5, size 10 and no spacing give -500, which is a 5-unit move.
            val adj = -(displacement.x * 1000f + (ts.characterSpacing + tw) * 1000f / tfs)
            glyphs.getOrPut(op) { mutableListOf() }.add(Glyph(hit, adj))
            fonts[op] = font
        }
    }

    /** Dize baytlarını fontun glif kodlarına böler. */
    private fun codes(font: PDFont, bytes: ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        val ins = ByteArrayInputStream(bytes)
        var pos = 0
        while (ins.available() > 0) {
            val before = ins.available()
            // The bytes that readCode consumes give the code's length, so multi-byte codes stay
            // whole; a failed read or one that consumes nothing ends the split.
            val ok = runCatching { font.readCode(ins) }.isSuccess
            if (!ok) break
            val n = before - ins.available()
            if (n <= 0) break
            out.add(bytes.copyOfRange(pos, pos + n))
            pos += n
        }
        return out
    }

    /** Sayfanın içeriğinden [rects] isabetlerini kırpar; kırpılan glif sayısını döndürür. */
    fun apply(pd: PDDocument, page: PDPage, rects: List<FloatArray>): Int {
        if (rects.isEmpty() || !page.hasContents()) return 0
        // PDFTextStripper numbers pages from 1, so both bounds use idx + 1 and the scan covers
        // only this page.
        val idx = pd.pages.indexOf(page)
        val finder = Finder(rects)
        finder.setStartPage(idx + 1)
        finder.setEndPage(idx + 1)
        finder.sortByPosition = false
        finder.getText(pd)
        if (finder.formHits > 0) {
            System.err.println("Jointo: redaksiyon: form nesnesi içindeki ${finder.formHits} glif yalnızca örtüldü")
        }
        // If there is no top-level hit, the content is not rewritten and 0 is returned, even when
        // form hits were reported.
        if (finder.glyphs.values.none { it.any { g -> g.hit } }) return 0

        val tokens = PDFStreamParser(page).parse()
        val out = ArrayList<Any>(tokens.size)
        var removed = 0
        // Every Operator token is counted here, matching Finder's top-level count, so op selects
        // the glyph list recorded for this operator.
        var op = -1
        for (t in tokens) {
            if (t !is Operator) { out.add(t); continue }
            op++
            val gl = finder.glyphs[op]
            val font = finder.fonts[op]
            val name = t.name
            if (gl == null || font == null || !gl.any { it.hit } ||
                name !in setOf("Tj", "TJ", "'", "\"")
            ) { out.add(t); continue }

            // Operatörün operandlarını 'out' sonundan al ve oradan çıkar
            val opStart = out.indexOfLast { it is Operator } + 1
            // The operands are the tokens emitted since the previous operator, so they are taken
            // back off out and rebuilt.
            val operands = ArrayList(out.subList(opStart, out.size))
            while (out.size > opStart) out.removeAt(out.size - 1)
            val arr = COSArray()
            // g runs across every string of a TJ array, matching recorded glyphs to codes in show
            // order.
            var g = 0
            fun addString(s: COSString) {
                val parts = codes(font, s.bytes)
                var buf = ByteArrayOutputStream()
                for (p in parts) {
                    val glyph = gl.getOrNull(g++)
                    // Example: a string ABC with only B hit becomes (A), adjust, (C); the pending
                    // bytes are flushed first so the order is kept.
                    if (glyph != null && glyph.hit) {
                        if (buf.size() > 0) { arr.add(COSString(buf.toByteArray())); buf = ByteArrayOutputStream() }
                        arr.add(COSFloat(glyph.adjust))
                        removed++
                    } else buf.write(p)
                }
                if (buf.size() > 0) arr.add(COSString(buf.toByteArray()))
            }
            if (name == "TJ") {
                val arrIn = operands.lastOrNull() as? COSArray
                if (arrIn != null) {
                    for (el in arrIn) {
                        // Existing spacing numbers are copied unchanged.
                        when (el) { is COSString -> addString(el); is COSNumber -> arr.add(el) }
                    }
                }
            } else {
                (operands.lastOrNull() as? COSString)?.let { addString(it) }
            }
            // ' ve " operandlarını ayrı operatörlerle yeniden yaz (metin TJ ile gösterilir)
            if (name == "\"") { (operands.getOrNull(0) as? COSBase)?.let { out.add(it); out.add(Operator.getOperator("Tw")) }; (operands.getOrNull(1) as? COSBase)?.let { out.add(it); out.add(Operator.getOperator("Tc")) } }
            if (name == "'" || name == "\"") out.add(Operator.getOperator("T*"))
            out.add(arr)
            out.add(Operator.getOperator("TJ"))
        }

        val stream = PDStream(pd)
        // The whole token list becomes one new Flate-compressed stream that replaces the page's
        // contents.
        stream.createOutputStream(COSName.FLATE_DECODE).use { ContentStreamWriter(it).writeTokens(out) }
        page.setContents(stream)
        return removed
    }
}

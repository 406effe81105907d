/*
 * Extracts the text layer of PDF-backed pages into a string plus a parallel array of per-character
 * boxes in millimetres, and searches that text. all is the entry point: it first serves pages from
 * an LRU cache shared between threads, then opens each source PDF once for the remaining pages and
 * calls build on each. build runs a PDFTextStripper limited to one page, whose callbacks append a
 * character, four box floats and a font size together, so character i owns boxes[4*i until 4*i+4].
 * find returns index ranges into the unfolded text, and because fold keeps the length, those
 * indices also address the boxes.
 */
package com.dorviren.jointo

import java.awt.geom.Point2D
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/**
 * PDF metin katmanını açar, glif başına kutu çıkarır ve sayfalar için
 * ortak bir arama motoru sunar. Koordinatlar MM cinsindendir.
 */
object PdfTextIndex {

    /**
     * The map is kept in access order and drops its least recently used entry once it holds more
     * than 80, so at most 80 pages stay cached. Every read and write locks on the map itself.
     */
    private val cache = object : LinkedHashMap<String, PdfGlyphs>(32, 0.75f, true) {
        override fun removeEldestEntry(e: Map.Entry<String, PdfGlyphs>) = size > 80
    }

    fun build(pd: PDDocument, index: Int, dp: DocPage): PdfGlyphs {
        val page = pd.getPage(index)
        // The inverse display matrix takes PDF user-space points back into the page's displayed
        // frame before the mm conversion and the DocPage rotation.
        val inv = PdfExport.displayMatrix(page).createAffineTransform().createInverse()
        val ll = page.cropBox
        val sb = StringBuilder()
        val boxes = ArrayList<Float>()   // x,y,w,h — MM, DocPage.rotation sonrası
        val sizes = ArrayList<Float>()   // pt
        val st = object : PDFTextStripper() {
            override fun writeString(text: String, ps: List<TextPosition>) {
                for (tp in ps) {
                    val u = tp.unicode ?: continue
                    val m = tp.textMatrix
                    val ox = m.translateX + ll.lowerLeftX
                    val oy = m.translateY + ll.lowerLeftY
                    // (ux, uy) is the unit baseline direction, and a near-zero length divides by 1
                    // instead. The normal (nx, ny) stays unnormalised, so its length carries the
                    // glyph's scale.
                    val len = Math.hypot(m.scaleX.toDouble(), m.shearY.toDouble()).toFloat()
                    val dl = if (len > 1e-4f) len else 1f
                    val ux = m.scaleX / dl
                    val uy = m.shearY / dl
                    val nx = m.shearX   // dik eksen, gövde derinliği
                    val ny = m.scaleY
                    val c = tp.widthDirAdj
                    // Four corners are built from offsets of -0.24 and 0.92 times the normal,
                    // below and above the baseline, each taken at the glyph start and at the start
                    // plus advance c. Each corner is then divided by 2.8346457 points per mm and
                    // rotated.
                    val hiLights = listOf(-.24f, .92f).flatMap { k ->
                        listOf(ox + nx * k to oy + ny * k, ox + nx * k + ux * c to oy + ny * k + uy * c)
                    }.map { (x, y) ->
                        // pt → mm
                        val p = Point2D.Float(x, y); inv.transform(p, p); rotatePt(p.x / 2.8346457f, p.y / 2.8346457f, dp)
                    }
                    // These are the axis-aligned bounds of the transformed corners, so a slanted
                    // glyph gets its enclosing rectangle.
                    val lo0 = hiLights.minOf { it[0] }; val lo1 = hiLights.minOf { it[1] }
                    val hi0 = hiLights.maxOf { it[0] }; val hi1 = hiLights.maxOf { it[1] }
                    val n = u.length
                    for (i in u.indices) {
                        sb.append(u[i])
                        // A multi-character unicode value is split evenly along its box's longer
                        // side. For example, "fi" in a box 4 mm wide and 3 mm tall gives two 2 mm
                        // boxes, one at lo0 and one at lo0+2. A box taller than it is wide is
                        // split top to bottom instead.
                        if ((hi0 - lo0) >= (hi1 - lo1) || n == 1) {
                            boxes += lo0 + (hi0 - lo0) * i / n; boxes += lo1; boxes += (hi0 - lo0) / n; boxes += (hi1 - lo1)
                        } else {
                            boxes += lo0; boxes += lo1 + (hi1 - lo1) * i / n; boxes += (hi0 - lo0); boxes += (hi1 - lo1) / n
                        }
                        sizes += tp.fontSizeInPt
                    }
                }
            }
            override fun writeWordSeparator() { buildSep(sb, sizes, boxes, ' ') }
            override fun writeLineSeparator() { buildSep(sb, sizes, boxes, '\n') }
        }
        // startPage and endPage are one-based, hence index + 1.
        st.sortByPosition = true
        st.startPage = index + 1; st.endPage = index + 1
        st.getText(pd)
        return PdfGlyphs(sb.toString(), boxes.toFloatArray(), sizes.toFloatArray())
    }

    /**
     * A separator gets four NaN floats and size 0, so the box array stays aligned with the text.
     * It is skipped at the start, after the same separator and after a newline, so no leading,
     * doubled or post-newline separator appears.
     */
    private fun buildSep(sb: StringBuilder, sizes: ArrayList<Float>, boxes: ArrayList<Float>, c: Char) {
        if (sb.isNotEmpty() && sb.last() != c && sb.last() != '\n') {
            sb.append(c); repeat(4) { boxes += Float.NaN }; sizes += 0f    // koordinatsız
        }
    }

    /**
     * The rotation is normalised into 0..359, so -90 acts as 270. For quarter turns the DocPage
     * sizes are swapped back. For example, at 90 the point (x, y) becomes (h0 - y, x).
     */
    fun rotatePt(x: Float, y: Float, dp: DocPage): FloatArray {
        val w0 = if (((dp.rotation % 360) + 360) % 360 in listOf(90, 270)) dp.hMm else dp.wMm
        val h0 = if (((dp.rotation % 360) + 360) % 360 in listOf(90, 270)) dp.wMm else dp.hMm
        return when (((dp.rotation % 360) + 360) % 360) {
            90 -> floatArrayOf(h0 - y, x)
            180 -> floatArrayOf(w0 - x, h0 - y)
            270 -> floatArrayOf(y, w0 - x)
            else -> floatArrayOf(x, y)
        }
    }

    // Türkçe I/İ elle eşlenir; satır sonu ve sekme boşluğa iner
    fun fold(c: Char): Char = when (c) {
        '\u0130' -> 'i'; 'I' -> '\u0131'
        '\n', '\r', '\t' -> ' '
        else -> c.lowercaseChar()
    }
    /**
     * The output has the same length as the input, so index i in the folded string matches index i
     * in the original.
     */
    fun fold(s: String) = String(CharArray(s.length) { fold(s[it]) })

    /**
     * Changing the source path, PDF index, rotation or width produces a new key instead of reusing
     * old boxes.
     */
    private fun key(doc: DocProject, p: DocPage) =
        "${doc.sources.getOrNull(p.pdfSrc)}#${p.pdfIndex}@${p.rotation}/${p.wMm}"

    /** Tek sayfanın glifleri; önbellekte yoksa PDF'ten okunur. */
    fun of(doc: DocProject, page: Int): PdfGlyphs? =
        all(doc, listOf(page))[page]

    /** İstenen PDF sayfaları. Her kaynak PDF yalnız bir kez açılır. */
    fun all(
        doc: DocProject,
        pages: List<Int> = doc.pages.indices.toList()
    ): Map<Int, PdfGlyphs> {
        val out = HashMap<Int, PdfGlyphs>()
        val missing = ArrayList<Int>()
        // An index that is out of range or is not a PDF page is left out of the result, and then
        // of returns null.
        for (idx in pages) {
            val page = doc.pages.getOrNull(idx)?.takeIf(DocPage::isPdf) ?: continue
            val cached = synchronized(cache) { cache[key(doc, page)] }
            if (cached != null) out[idx] = cached else missing += idx
        }
        for ((source, indices) in missing.groupBy { doc.pages[it].pdfSrc }) {
            // A missing source file drops its pages silently.
            val file = doc.sources.getOrNull(source)?.let(::File)
                ?.takeIf(File::isFile) ?: continue
            // A failure stops only this source. Pages built before it stay in out and in the
            // cache, and the error goes to stderr.
            runCatching {
                Loader.loadPDF(file).use { pd ->
                    for (idx in indices) {
                        val dp = doc.pages[idx]
                        if (dp.pdfIndex !in 0 until pd.numberOfPages) continue
                        val glyphs = build(pd, dp.pdfIndex, dp)
                        synchronized(cache) { cache[key(doc, dp)] = glyphs }
                        out[idx] = glyphs
                    }
                }
            }.onFailure { error ->
                System.err.println("Jointo: metin katmanı okunamadı: $error")
            }
        }
        return out
    }
    // Yazım farkını yutmaz, yalnız büyük/küçük ve boşluk farkını yutar
    fun find(text: String, query: String): List<IntRange> {
        // The query is trimmed, collapsed and folded, but the text is only folded. So the query's
        // single space matches exactly one space, newline or tab in the text. An empty query
        // yields no ranges.
        val q = fold(query.trim().replace(Regex("\\s+"), " ")); if (q.isEmpty()) return emptyList()
        val t = fold(text)
        val out = ArrayList<IntRange>(); var i = t.indexOf(q)
        // Each search resumes after the previous match's end, so matches never overlap. For
        // example, "aaaa" with "aa" gives 0..1 and 2..3.
        while (i >= 0) { out += i until i + q.length; i = t.indexOf(q, i + q.length) }
        return out
    }
}

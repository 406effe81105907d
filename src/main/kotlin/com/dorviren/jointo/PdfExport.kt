/*
 * Exports a laid-out project to one PDF file. The PDF sources that the selected pages use are
 * merged into a single PDFBox document, and the pages are then pruned and reordered to match the
 * selection; a source page picked more than once is copied. Each page then gets, in this order,
 * page edits, redactions, drawn content and annotations. After that come metadata and, optionally,
 * PDF/A-1b XMP and an sRGB output intent. The file is saved through a temporary file, and every
 * loaded document is closed in finally, whether export succeeds or fails.
 */
package com.dorviren.jointo

import java.awt.color.ColorSpace
import java.awt.color.ICC_Profile
import java.io.ByteArrayInputStream
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import kotlin.text.Charsets
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdfwriter.compress.CompressParameters
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDMetadata
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent
import org.apache.pdfbox.util.Matrix

/**
 * Birleşik PDF dışa aktarımı.
 */
object PdfExport {

    /**
     * redactedGlyphs is the sum of the counts returned by PdfRedact.apply over all pages, and
     * bytes is the length of the output file after the move.
     */
    class Result(val file: File, val pages: Int, val redactedGlyphs: Int, val bytes: Long)

    /**
     * pages holds layout page indices in output order; export drops those outside the layout and
     * keeps any duplicates.
     */
    class Opts(
        /** null → tüm sayfalar */
        val pages: List<Int>? = null,
        val pdfA: Boolean = false,
        val compress: Boolean = true,
        val flatten: Boolean = false,
        /** null → belge adı; o da boşsa "Jointo" */
        val title: String? = null,
        val author: String? = null,
    )

    /** Görünüm dönüşümü matrisi: sayfa döndürmesine göre üst-sol kökenli alana geçiş. */
    fun displayMatrix(page: PDPage): Matrix {
        /**
         * The matrix maps top-left-origin coordinates into PDF user space. For rotation 0 with
         * crop box 0,0,612,792, the point (10,20) becomes (10,772), because y' = -y + upperRightY.
         */
        val cb = page.cropBox
        /**
         * The rotation is normalized first, so -90 gives ((-90 % 360) + 360) % 360 = 270.
         */
        return when (((page.rotation % 360) + 360) % 360) {
            90 -> Matrix(0f, 1f, 1f, 0f, cb.lowerLeftX, cb.lowerLeftY)
            180 -> Matrix(-1f, 0f, 0f, 1f, cb.upperRightX, cb.lowerLeftY)
            270 -> Matrix(0f, -1f, -1f, 0f, cb.upperRightX, cb.upperRightY)
            else -> Matrix(1f, 0f, 0f, -1f, cb.lowerLeftX, cb.upperRightY)
        }
    }

    fun export(doc: DocProject, out: File, opts: Opts = Opts()): Result {
        FontCatalogNet.awaitDoc(doc)
        val lps = DocLayout.layout(doc)
        // If no valid index remains, this throws IllegalStateException.
        val selected = (opts.pages?.filter { it in lps.indices } ?: lps.indices.toList())
            .ifEmpty { throw IllegalStateException("dışa aktarılacak sayfa yok") }

        // These are the distinct source indices of PDF-backed selected pages, sorted; the first
        // one becomes the merge target.
        val usedSrcs = selected.map { lps[it] }.filter { it.pdf }
            .map { it.page.pdfSrc }.distinct().sorted()
        val opened = ArrayList<PDDocument>()
        var redacted = 0
        val offsets = HashMap<Int, Int>()

        try {
            val pd: PDDocument
            if (usedSrcs.isNotEmpty()) {
                /* ilk kaynak birleşimin hedefidir; pd ile birlikte kapanır */
                pd = Loader.loadPDF(File(doc.sources[usedSrcs[0]])).also { opened.add(it) }
                // Each source's first page in the merged document is recorded before it is
                // appended. With sources 2 and 5 of 3 and 4 pages, offsets is {2:0, 5:3}, so page
                // 1 of source 5 is merged page 4.
                offsets[usedSrcs[0]] = 0
                val merger = PDFMergerUtility()
                for (s in usedSrcs.drop(1)) {
                    offsets[s] = pd.numberOfPages
                    val d = Loader.loadPDF(File(doc.sources[s]))
                    opened.add(d)
                    merger.appendDocument(pd, d)
                }
                // This clears encryption on the merged document so that it is saved unencrypted.
                if (pd.isEncrypted) pd.setAllSecurityToBeRemoved(true)
            } else {
                // When no page is PDF-backed, an empty document receives only new blank pages.
                pd = PDDocument().also { opened.add(it) }
            }

            val all = (0 until pd.numberOfPages).map { pd.getPage(it) }
            // The original rotations are captured before any page is changed, so a copied page
            // adds the layout rotation to the source value and not to an already updated one. For
            // example, 90 + 270 gives 0.
            val rot0 = all.associateWith { it.rotation }
            /* aynı kaynak sayfası birden çok seçildiyse sonrakiler sözlüğün kopyasıyla yeni sayfa olur */
            val seen = HashSet<PDPage>()
            val final = selected.map { i ->
                val lp = lps[i]
                if (lp.pdf) {
                    val orig = all[offsets[lp.page.pdfSrc]!! + lp.page.pdfIndex]
                    // The first use of a source page reuses it, and later uses get a copy.
                    val p = if (seen.add(orig)) orig else copyPage(orig)
                    p.rotation = (((rot0.getValue(orig) + lp.page.rotation) % 360) + 360) % 360
                    p
                } else {
                    PDPage(PDRectangle(lp.w, lp.h))
                }
            }

            // Form values are filled only when real source pages exist, and before the unselected
            // pages are removed.
            if (usedSrcs.isNotEmpty() && doc.formValues.isNotEmpty()) PdfForms.fill(pd, doc.formValues)

            /* ---- seçilmeyen sayfaları at, kalanları seçim sırasına diz ---- */
            for (p in all) if (p !in final) pd.pages.remove(p)
            // All kept pages are taken out and re-added so that the page tree order equals the
            // selection order. Copies are not in the tree yet, so indexOf returns -1 for them.
            for (p in final) if (pd.pages.indexOf(p) >= 0) pd.pages.remove(p)
            for (p in final) pd.pages.add(p)

            /* ---- içerik yazımı ---- */
            val sink = PdfSink(pd, opts.pdfA)
            // ord indexes final, while i indexes the layout pages.
            for ((ord, i) in selected.withIndex()) {
                val lp = lps[i]; val page = final[ord]
                // The matrix is computed after the new rotation has been set, so it matches the
                // page as displayed.
                val m = displayMatrix(page)

                /* 1) sayfa düzenlemeleri */
                if (lp.pdf && lp.page.pdfEdited) PdfPageEdits.apply(pd, page, lp.page)

                /* 2) karartma: düzenlemelerden sonra, dikdörtgenler kullanıcı uzayına çevrilerek */
                if (lp.pdf && lp.redacts.isNotEmpty()) {
                    // The redaction rectangles are given in display space and are converted to
                    // user-space bounding boxes with the same matrix used for drawing.
                    redacted += PdfRedact.apply(pd, page, lp.redacts.map { userRect(m, it) })
                }

                /* 3) çizim — mevcut içerik akışının sonuna eklenir */
                PDPageContentStream(pd, page,
                    PDPageContentStream.AppendMode.APPEND, opts.compress, true).use { cs ->
                    cs.transform(m)
                    // begin must come before play so that the sink knows the stream, page and
                    // matrix.
                    sink.begin(cs, page, m)
                    lp.play(sink)
                }
                /* açıklamalar yalnız sayfanın ilk parçasında yazılır */
                if (lp.cont == 0) PdfAnnots.write(pd, page, m, lp.page, sink)
            }

            // Flattening runs after all drawing and annotations are written.
            if (opts.flatten) PdfForms.flatten(pd)

            // meta runs before pdfA because the XMP is built from the Info values it sets.
            meta(pd, doc, opts)

            if (opts.pdfA) pdfA(pd, doc, opts)

            /* önce geçici dosyaya yaz, sonra hedefin yerine taşı */
            out.parentFile?.mkdirs()
            val tmp = File(out.parentFile, out.name + ".part")
            // For PDF/A the document is saved uncompressed; PDF/A-1 builds on PDF 1.4, which has
            // no object streams.
            pd.save(tmp,
                if (opts.compress && !opts.pdfA) CompressParameters.DEFAULT_COMPRESSION
                else CompressParameters.NO_COMPRESSION)
            // pd is also in opened, so the finally block closes it a second time, and runCatching
            // swallows any error from that.
            pd.close()
            if (out.exists()) out.delete()
            // If the rename fails, for example across file systems, the file is copied over the
            // target and the temporary file is deleted.
            if (!tmp.renameTo(out)) { tmp.copyTo(out, true); tmp.delete() }
            return Result(out, selected.size, redacted, out.length())
        } finally {
            // Merge sources stay open until this point, so they remain open through the save.
            opened.forEach { runCatching { it.close() } }
        }
    }

    /** Sayfa sözlüğünün kopyası; içerik ve açıklama dizileri ayrı dizilere kopyalanır. */
    private fun copyPage(orig: PDPage): PDPage {
        // The dictionary copy is shallow. The Contents and Annots arrays are replaced with new
        // arrays so that appending a stream or annotation to one page does not alter the other,
        // but the streams themselves stay shared.
        val d = COSDictionary(orig.cosObject)
        for (k in listOf(COSName.CONTENTS, COSName.ANNOTS)) {
            val a = d.getDictionaryObject(k)
            if (a is COSArray) d.setItem(k, COSArray(a.toList()))
        }
        return PDPage(d)
    }

    /** Dikdörtgenin köşelerini m ile dönüştürüp eksen hizalı sınır kutusunu [minX, minY, maxX, maxY] döndürür. */
    fun userRect(m: Matrix, r: FloatArray): FloatArray {
        val xs = FloatArray(4); val ys = FloatArray(4)
        for ((i, u) in listOf(
            r[0] to r[1], r[0] + r[2] to r[1],
            r[0] to r[1] + r[3], r[0] + r[2] to r[1] + r[3],
        ).withIndex()) {
            val p = m.transformPoint(u.first, u.second)
            xs[i] = p.x; ys[i] = p.y
        }
        // With r = [x, y, w, h] = [10, 20, 100, 50] and the rotation-0 matrix for a 612×792 crop
        // box, the corners map to y' of 772 and 722, which gives [10, 722, 110, 772].
        return floatArrayOf(xs.min(), ys.min(), xs.max(), ys.max())
    }

    private fun meta(pd: PDDocument, doc: DocProject, opts: Opts) {
        val info = pd.documentInformation
        // The title falls back to the document name and then to "Jointo"; author, subject and
        // keywords are set only when they are not blank.
        info.title = opts.title ?: doc.name.ifBlank { "Jointo" }
        (opts.author ?: doc.author)?.let { if (it.isNotBlank()) info.author = it }
        if (doc.subject.isNotBlank()) info.subject = doc.subject
        if (doc.keywords.isNotBlank()) info.keywords = doc.keywords
        // When the jointo.version property is unset, the creator becomes "Jointo " with a trailing
        // space.
        info.creator = "Jointo ${System.getProperty("jointo.version") ?: ""}"
        info.producer = "Jointo (Apache PDFBox)"
        val now = Calendar.getInstance()
        // An existing creation date is kept, and the modification date is always set to now.
        if (info.creationDate == null) info.creationDate = now
        info.modificationDate = now
    }

    /** XML metin kaçışı. */
    private fun x(s: String) =
        s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")

    /**
     * PDF/A-1b üst verisi: `pdfaid:part=1 conformance=B` içeren XMP akışı
     * ve sRGB OutputIntent.
     */
    private fun pdfA(pd: PDDocument, doc: DocProject, opts: Opts) {
        // The version is set to 1.4 because the XMP declares PDF/A part 1.
        pd.version = 1.4f
        val info = pd.documentInformation
        val cal = info.creationDate ?: Calendar.getInstance()
        // Dates are written as ISO-8601 in the system time zone with fractional seconds removed.
        // The modify date falls back to the creation date.
        val iso = OffsetDateTime.ofInstant(
            cal.toInstant(),
            ZoneId.systemDefault()).withNano(0).toString()
        val mod = OffsetDateTime.ofInstant(
            (info.modificationDate ?: cal).toInstant(),
            ZoneId.systemDefault()).withNano(0).toString()
        // The XMP repeats the Info values, with each text value escaped through x. Author, subject
        // and keywords are added only when non-null.
        val xmp = buildString {
            append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n")
            append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n")
            append("  <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">")
            append("<pdfaid:part>1</pdfaid:part><pdfaid:conformance>B</pdfaid:conformance></rdf:Description>\n")
            append("  <rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">")
            append("<dc:format>application/pdf</dc:format>")
            append("<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">${x(info.title ?: "")}</rdf:li></rdf:Alt></dc:title>")
            info.author?.let { append("<dc:creator><rdf:Seq><rdf:li>${x(it)}</rdf:li></rdf:Seq></dc:creator>") }
            info.subject?.let { append("<dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">${x(it)}</rdf:li></rdf:Alt></dc:description>") }
            append("</rdf:Description>\n")
            append("  <rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">")
            append("<xmp:CreatorTool>${x(info.creator ?: "Jointo")}</xmp:CreatorTool>")
            append("<xmp:CreateDate>$iso</xmp:CreateDate><xmp:ModifyDate>$mod</xmp:ModifyDate></rdf:Description>\n")
            append("  <rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">")
            append("<pdf:Producer>${x(info.producer ?: "")}</pdf:Producer>")
            info.keywords?.let { append("<pdf:Keywords>${x(it)}</pdf:Keywords>") }
            append("</rdf:Description>\n </rdf:RDF>\n</x:xmpmeta>\n<?xpacket end=\"w\"?>")
        }
        val ms = PDMetadata(pd)
        // The packet is encoded as UTF-8, which matches the BOM character in the xpacket header.
        ms.importXMPMetadata(xmp.toByteArray(Charsets.UTF_8))
        pd.documentCatalog.metadata = ms

        /* sRGB OutputIntent */
        val icc = ICC_Profile.getInstance(ColorSpace.CS_sRGB).data
        // The output intent embeds the sRGB ICC profile that ships with Java.
        val oi = PDOutputIntent(
            pd, ByteArrayInputStream(icc))
        oi.info = "sRGB IEC61966-2.1"
        oi.outputCondition = "sRGB IEC61966-2.1"
        oi.outputConditionIdentifier = "sRGB IEC61966-2.1"
        oi.registryName = "http://www.color.org"
        pd.documentCatalog.addOutputIntent(oi)
    }
}

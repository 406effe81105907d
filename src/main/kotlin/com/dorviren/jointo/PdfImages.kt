package com.dorviren.jointo

import java.awt.geom.Point2D
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.PDFStreamEngine
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.contentstream.operator.state.Concatenate
import org.apache.pdfbox.contentstream.operator.state.Restore
import org.apache.pdfbox.contentstream.operator.state.Save
import org.apache.pdfbox.contentstream.operator.state.SetMatrix
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.apache.pdfbox.pdfwriter.ContentStreamWriter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDStream
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * İçe alınan PDF'in sayfalarına gömülü GÖRSELLERİ bulur. Her görsel, içerik akışındaki
 * `Do` operatörüyle çizilir; bu akışı PDFStreamEngine ile gezip CTM'yi ve görüntü matrisinin
 * tersini uygulayarak görseli sayfa üzerindeki yeriyle (pt) bir kere okuruz.
 */
object PdfImages {

    /** Bir sayfadaki görselleri bulur. Sıra = içerik akışındaki çizim sırası (arkadan öne). */
    fun find(pd: PDDocument, pageIndex: Int): List<PdfImageRef> {
        val page = pd.getPage(pageIndex)
        if (!page.hasContents()) return emptyList()
        val finder = Finder(page)
        finder.processPage(page)
        return finder.found
    }

    /**
     * Bir PDF sayfası için kaynağındaki görselleri diskten taze okuyarak bulur;
     * [DocPage.hideImgs]'teki (öne çıkarılmış) görseller atlanır. Sıra, içerik akışındadır.
     * Her kaydın [PdfImageRef.bi] alanı belge kapanmadan doldurulur. Hata olursa boş liste.
     */
    fun find(doc: DocProject, pi: Int): List<PdfImageRef> {
        val p = doc.pages.getOrNull(pi)?.takeIf { it.isPdf } ?: return emptyList()
        val path = doc.sources.getOrNull(p.pdfSrc) ?: return emptyList()
        return runCatching {
            Loader.loadPDF(File(path)).use { pd ->
                find(pd, p.pdfIndex)
                    .filter { it.op !in p.hideImgs }   // öne çıkarılmış görseller tekrar önerilmesin
                    .also { list ->
                        // BufferedImage'i belge KAPANMADAN çekip sakla; çağıran `.use` dışında da kullanabilir
                        list.forEach { it.bi = runCatching { it.image.image }.getOrNull() }
                    }
            }
        }.onFailure { System.err.println("Jointo: PDF görselleri: $it") }.getOrDefault(emptyList())
    }

    /** Görsel sayfanın en az yarısını kapsıyor mu (taranmış sayfanın zemin görseli mi)?
     *  Sayfa boyutu ≤0 ise false. */
    fun isBackground(r: PdfImageRef, pageW: Float, pageH: Float): Boolean =
        pageW > 0f && pageH > 0f && (r.w * r.h) >= 0.5f * pageW * pageH

    /**
     * Bulunmuş bir PDF görselini düzenlenebilir bir [DocImage]'e çevirir: görsel PNG olarak
     * içe alınır, sayfadaki yeri pt→mm çevrilerek verilir ve öğe sabitlenir. Sayfaya henüz
     * eklenmez — çağıran [convert] veya elle ekler.
     */
    fun toImage(doc: DocProject, ref: PdfImageRef): DocImage {
        val bi = ref.bi ?: ref.image.image
        val bytes = ByteArrayOutputStream().also { ImageIO.write(bi, "png", it) }.toByteArray()
        val src = DocStore.importImageBytes(doc, bytes, "png")
        return DocImage().apply {
            this.src = src
            fit = "stretch"
            role = "pdf-image"
            pinned = true
            // 2.8346457 pt = 1 mm (72 / 25.4). For example, a 595 pt wide image becomes about
            // 209.9 mm.
            at(ref.x / 2.8346457f, ref.y / 2.8346457f, ref.w / 2.8346457f, ref.h / 2.8346457f)
        }
    }

    /**
     * Bulunmuş bir PDF görselini DÜZENLENEBİLİR bir görsel öğeye çevirir — yalnız modelde.
     * Dönen öğe sayfaya eklenir, görselin op indeksi aynı değişiklikte [DocPage.hideImgs]'e
     * işlenir ve seçim bu öğeye geçer.
     */
    fun convert(st: DocEditorState, pi: Int, ref: PdfImageRef): DocImage {
        val img = toImage(st.doc, ref)
        st.change {
            val tp = st.doc.pages[pi]
            tp.hideImgs.add(ref.op)
            tp.elements += img
        }
        st.sel.clear(); st.sel.add(img.id)
        return img
    }

    /**
     * Verilen `Do` operatörlerinin (op indeksleri, [find] ile aynı sayım) çağrılarını sayfa
     * içerik akışından siler; akış yeniden yazılıp sayfaya konur. Değişiklik yalnız `pd`
     * nesnesindedir. Silinen çağrı sayısını döner.
     */
    fun remove(pd: PDDocument, page: PDPage, ops: Collection<Int>): Int {
        if (ops.isEmpty() || !page.hasContents()) return 0
        val tokens = PDFStreamParser(page).parse()
        val out = ArrayList<Any>(tokens.size)
        var op = -1
        var n = 0
        for (t in tokens) {
            if (t !is Operator) { out.add(t); continue }
            // Every operator is counted, Do or not, in the same order as Finder.processOperator.
            // This keeps the op indices from find pointing at the same calls here.
            op++
            if (op in ops && t.name == "Do") {
                // Do'nun işlenenlerini (son operatörden sonra yazılanlar) de at.
                val i = out.indexOfLast { it is Operator }
                // Drop the operands of the removed Do, i.e. every token after the previous
                // operator. If no operator came before it, i is -1 and all pending tokens are
                // cleared.
                while (out.size > i + 1) out.removeAt(out.size - 1)
                n++
            } else {
                out.add(t)
            }
        }
        // The rewritten tokens go into one new Flate-compressed stream. It replaces the page's
        // contents as a whole, even if they were split over several streams.
        val s = PDStream(pd)
        s.createOutputStream(COSName.FLATE_DECODE).use { os ->
            ContentStreamWriter(os).writeTokens(out)
        }
        page.setContents(s)
        return n
    }

    private class Finder(val page: PDPage) : PDFStreamEngine() {
        val found = ArrayList<PdfImageRef>()
        var op = -1

        init {
            addOperator(Save(this))
            addOperator(Restore(this))
            addOperator(Concatenate(this))
            addOperator(SetMatrix(this))
        }

        /** Her operatörü sayar; `Do` dışındakileri grafik durumu için olduğu gibi işletir,
         *  `Do` ile çizilen görselleri sayfadaki yerleriyle kaydeder. */
        override fun processOperator(operator: Operator, operands: MutableList<COSBase>) {
            op++
            if (operator.name != "Do") { super.processOperator(operator, operands); return }
            // A Do with a missing or non-name operand is skipped, but it still uses up its op
            // index.
            val name = operands.firstOrNull() as? COSName ?: return
            val xo = runCatching { resources.getXObject(name) }.getOrNull()
            if (xo !is PDImageXObject) return
            // Görsel birim kareye (0..1) çizilir: köşeleri CTM ile, sonra görüntü matrisinin tersiyle dönüştür.
            val ctm = graphicsState.currentTransformationMatrix
            val inv = PdfExport.displayMatrix(page).createAffineTransform().createInverse()
            val pts = listOf(0f to 0f, 1f to 0f, 0f to 1f, 1f to 1f).map { (u, v) ->
                val p = ctm.transformPoint(u, v)
                Point2D.Float(p.x, p.y)
                    .also { inv.transform(it, it) }
            }
            // Take the axis-aligned box around the four transformed corners, so a rotated or
            // mirrored image still gets a positive width and height. With CTM scale 100×50 at
            // offset 10,20, the corners before the inverse span (10,20)–(110,70).
            val x = pts.minOf { it.x }; val y = pts.minOf { it.y }
            val x2 = pts.maxOf { it.x }; val y2 = pts.maxOf { it.y }
            found += PdfImageRef(op, name.name, x, y, x2 - x, y2 - y, xo)
        }
    }
}

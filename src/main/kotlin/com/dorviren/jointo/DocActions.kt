package com.dorviren.jointo

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Belge işlemleri: araçtan eleman üretme, görsel ekleme,
 * kütüphane öğesini yerleştirme ve tablo etkileşimi.
 */
internal object DocActions {

    // ---- Araçtan eleman -------------------------------------------------

    /** Bir aracı sayfaya yerleştirir ve metin öğesiyse hemen düzenleme açar. */
    fun place(st: DocEditorState, tool: DocTool, page: Int, x: Float, y: Float, size: FloatArray?) {
        // An out-of-range page makes make return null, and nothing is added.
        val e = make(st.doc, tool, page, x, y, size) ?: return
        st.add(e, page)
        // DATE also yields a DocText, but only TEXT and HEADING open editing right away.
        if (e is DocText && (tool == DocTool.TEXT || tool == DocTool.HEADING)) {
            DocTextOps.begin(st, e.id, all = tool == DocTool.HEADING)
        }
    }

    /** Aracın varsayılanlarıyla (marka rengi, şekil türü) eleman kurar; sayfa yoksa null. */
    fun make(
        doc: DocProject, tool: DocTool, page: Int, x: Float, y: Float,
        size: FloatArray?, // sürüklenmişse kutunun [genişlik, yükseklik] değeri
    ): DocElement? {
        val p = doc.pages.getOrNull(page) ?: return null
        val maxW = p.wMm - doc.margins.left - doc.margins.right
        // Sürüklenen kutu yeterince genişse onun boyutu, yoksa varsayılan.
        fun sz(defW: Float, defH: Float): Pair<Float, Float> =
            if (size != null && size[0] > 3f) size[0] to size[1].coerceAtLeast(2f) else defW to defH
        return when (tool) {
            DocTool.RECT, DocTool.ROUND, DocTool.ELLIPSE, DocTool.TRIANGLE, DocTool.STAR -> {
                val k = when (tool) {
                    DocTool.RECT -> DocShapeKind.RECT; DocTool.ROUND -> DocShapeKind.ROUND
                    DocTool.ELLIPSE -> DocShapeKind.ELLIPSE; DocTool.TRIANGLE -> DocShapeKind.TRIANGLE
                    else -> DocShapeKind.STAR
                }
                DocShape(k).apply {
                    // Keeps the accent's RGB and forces alpha to 0x33, so shapes get a faint fill
                    // of the brand colour. For example, accent 0xFF3366CC gives fill 0x333366CC.
                    fill = (doc.accent and 0x00FFFFFF) or 0x33000000
                    stroke = doc.accent
                    val (w, h) = sz(40f, 28f)
                    at(x, y, w, h)
                }
            }
            DocTool.TEXT -> DocText(RichText.plain("")).apply {
                val (w, h) = sz(80f, 10f); at(x, y, w, h)
            }
            DocTool.HEADING -> DocText(RichText.parse("# " + td("Başlık"))).apply {
                color = doc.accent
                rich = rich.applyAll { s -> s.copy(color = doc.accent) }
                val (w, h) = sz(120f, 14f); at(x, y, w, h)
            }
            DocTool.TABLE -> DocTable.grid(4, 3).apply {
                headerFill = doc.accent
                // Only the dragged width is used, capped at 170 mm or the printable width between
                // the margins. The height is always 20 mm.
                val w = sz(minOf(170f, maxW), 20f).first
                at(x, y, w, 20f)
            }
            DocTool.LINE, DocTool.ARROW -> DocShape(
                if (tool == DocTool.LINE) DocShapeKind.LINE else DocShapeKind.ARROW
            ).apply {
                fill = null; stroke = 0xFF1F1B2E.toInt(); strokeW = 1.2f
                // Boyut verilmişse o kutunun köşegeni; yoksa sabit uzunluk.
                if (size != null) at(x, y, size[0], size[1]) else at(x, y, 60f, 0f)
            }
            DocTool.QR -> DocQr().apply { val w = sz(30f, 30f).first; at(x, y, w, w) }
            DocTool.HIGHLIGHT -> DocShape(DocShapeKind.HIGHLIGHT).apply {
                fill = 0xFFFFE066.toInt()
                val (w, h) = sz(60f, 7f); at(x, y, w, h)
            }
            DocTool.COVER -> DocShape(DocShapeKind.COVER).apply {
                fill = 0xFFFFFFFF.toInt()
                val (w, h) = sz(60f, 9f); at(x, y, w, h)
            }
            DocTool.REDACT -> DocRedact().apply { val (w, h) = sz(60f, 8f); at(x, y, w, h) }
            DocTool.CHART -> DocChart().apply {
                spec = JSONObject().put("type", "bar").put("title", td("Çizelge"))
                    .put("values", JSONArray(listOf(12, 18, 9, 22)))
                val (w, h) = sz(90f, 60f); at(x, y, w, h)
            }
            // The stamp keeps its fixed 48×15 box. Only the position moves to the click, and any
            // drag size is ignored.
            DocTool.DATE -> stamp(doc).apply { this.x = x; this.y = y }
        }
    }

    /** Onay damgası: döndürülmüş metin kutusu öğesi (düzenlenebilir). */
    fun stamp(doc: DocProject): DocText =
        DocText(RichText.parse(
            "**" + dl(doc.lang, "ONAYLANDI") + "**\n" + DocDates.display(DocDates.today(), doc.lang),
            align = HAlign.CENTER
        )).apply {
            color = 0xFFD8345F.toInt()
            rich = rich.applyAll { s -> s.copy(color = 0xFFD8345F.toInt()) }
            border = 0xFFD8345F.toInt(); borderW = 1.4f; pad = 2f; radius = 2f; rot = -6f
            size = 10f; at(120f, 40f, 48f, 15f)
        }

    // ---- Görsel ekleme --------------------------------------------------

    /** "Görsel ekle" iletişimi: dosyayı belgeye gömer ve yerleştirir. */
    fun addImage(st: DocEditorState) {
        val f = FileDialogs.open(td("Görsel ekle"), FileDialogs.IMAGES) ?: return
        val src = DocStore.importImage(st.doc, f)
        if (src == null) { st.message = td("Görsel okunamadı"); return }
        st.add(imageElement(st.doc, src))
    }

    /** Sürükle-bırak: görselleri kademeli kaydırarak yerleştirir. */
    fun dropFiles(st: DocEditorState, files: List<File>) {
        // Extensions are lowercased before matching, so "PNG" and "png" are treated alike.
        val images = files.filter { it.extension.lowercase() in FileDialogs.IMAGES }
        if (images.isEmpty()) {
            // Ses dosyası bırakıldıysa nedenini söyle: belgeye ses eklenmez.
            val hasAudio = files.any { it.extension.lowercase() in FileDialogs.AUDIO }
            st.message = if (hasAudio)
                td("Belgelere ve sunumlara ses eklenmez; ses için animasyon, film ya da Müzik'i kullanın")
            else td("Yalnızca görsel dosyaları bırakılabilir")
            return
        }
        var failed = false
        // En fazla 10 görsel eklenir.
        images.take(10).forEachIndexed { i, f ->
            val src = DocStore.importImage(st.doc, f)
            // A failed import is skipped, but i still advances, so the next image keeps its 8 mm
            // step. The third image lands at (46, 46).
            if (src == null) { failed = true; return@forEachIndexed }
            st.add(imageElement(st.doc, src, x = 30f + i * 8f, y = 30f + i * 8f))
        }
        if (failed) st.message = td("Görsel okunamadı")
    }

    /** Görsel öğesi: genişlik [w] mm, yükseklik en-boy oranından. */
    fun imageElement(doc: DocProject, src: String, w: Float = 70f, x: Float = 30f, y: Float = 30f, fallbackH: Float = 50f): DocImage {
        val img = DocImages.resolve(src, doc)
        // Height follows the image's aspect ratio. A 70 mm width on an 800×600 image gives 52.5
        // mm. The img.w > 0 check avoids dividing by zero; unresolved images use fallbackH
        // instead.
        val h = if (img != null && img.w > 0) w * img.h / img.w else fallbackH
        return DocImage().apply { this.src = src; at(x, y, w, h) }
    }

    /** Görselin kaynağını yeniden seçer; kırpma sıfırlanır. */
    fun replaceImage(st: DocEditorState, e: DocImage) {
        val f = FileDialogs.open(td("Görseli değiştir"), FileDialogs.IMAGES) ?: return
        val src = DocStore.importImage(st.doc, f) ?: return
        // The crop resets to the full image, from (0, 0) to (1, 1).
        st.change { e.src = src; e.crop = floatArrayOf(0f, 0f, 1f, 1f) }
    }

    /** Markanın logosunu belgenin sol üstüne yerleştirir. */
    fun addLogo(st: DocEditorState) {
        st.add(logoElement(st.doc))
    }

    fun logoElement(doc: DocProject): DocImage =
        imageElement(doc, "brand:logo", w = 40f, x = doc.margins.left, y = doc.margins.top, fallbackH = 20f)

    /** Kütüphane öğesini görsel öğesi olarak kurar. */
    fun libraryElement(doc: DocProject, id: String): DocImage = imageElement(
        doc, "element:$id", w = 40f, x = 40f, y = 40f, fallbackH = 40f
    )

    // ---- Satır düzenleme (PDF metin yaması) -----------------------------

    /** PDF kökenli sayfada satırı aynı yerinde düzenlenebilir metne çevirir: önce
     *  satırın üstünü örten beyaz "yama", sonra metin kutusu — ikisi tek
     *  değişiklikte eklenir. */
    fun editLine(st: DocEditorState, page: Int, l: PdfTextLine) {
        val patch = DocShape(DocShapeKind.COVER).apply {
            fill = 0xFFFFFFFF.toInt()
            // Satırı tam örtmek için biraz büyük.
            at(l.x - 0.6f, l.y - 0.4f, l.w + 1.2f, l.h + 0.4f)
        }
        val text = DocText(RichText.plain(l.text)).apply {
            // The font size from the PDF line is clamped to 5–48.
            size = l.size.coerceIn(5f, 48f)
            grow = false // metin kutusu büyümesin
            at(l.x, l.y - 0.2f, l.w + 4f, l.h + 1f)
        }
        st.change {
            // The cover patch goes into the element list before the text, inside the same change.
            st.doc.pages[page].elements.add(patch)
            st.doc.pages[page].elements.add(text)
        }
        st.sel.clear(); st.sel.add(text.id)
        st.focusText++ // metin kutusu odak alsın
        st.message = td("Satır düzenlenebilir metne çevrildi (altındaki özgün metin beyaz örtüyle gizlendi)")
    }

    // ---- Tablo etkileşimi -----------------------------------------------

    /** Tablo satırlarının (başlık yineleme kuralıyla) görünüm sırası. */
    private fun visibleRows(t: DocTable, part: Int): List<Int> {
        val hc = t.headerCount
        // Header rows are repeated only for a continuation part (part > 0) that starts past the
        // headers, and only when repeatHeader is set. With hc = 1 and part = 5, the order is 0, 5,
        // 6, and so on.
        val head = if (part > 0 && part >= hc && t.repeatHeader) (0 until hc).toList() else emptyList()
        return head + (part until t.rows.size)
    }

    /** Noktanın düştüğü görünür hücre (satır, sütun). Birleşik hücrelerde o
     *  aralığı kaplayan orijin hücre sayılır. */
    fun cellAt(st: DocEditorState, t: DocTable, lp: LPage, h: LHit, x: Float, y: Float): Pair<Int, Int>? {
        // Auto tables get no cell hit-testing.
        if (t.auto != null) return null
        val (colX, rowH) = DocLayout.tableGeometry(st.doc, t)
        var cy = h.y
        for (r in visibleRows(t, h.part)) {
            if (y < cy + rowH[r]) {
                var c = 0
                // c ends as the last column whose left edge is at or before x. A point left of the
                // table still maps to column 0.
                for (col in 0 until t.ncols) if (x >= h.x + colX[col]) c = col
                // Bu hücreyi kaplayan orijin hücresi (birleşmede üstten/soldan al).
                var rr = 0
                // Scans rows 0..r and columns 0..c for a non-covered cell whose span reaches (r,
                // c). The first match in row-then-column order wins. If nothing matches, the hit
                // cell itself is returned.
                while (rr <= r) {
                    var cc = 0
                    while (cc <= c) {
                        val cell = t.rows[rr].cells[cc]
                        if (!cell.covered && rr + cell.rowSpan > r && cc + cell.colSpan > c) return rr to cc
                        cc++
                    }
                    rr++
                }
                return r to c
            }
            cy += rowH[r]
        }
        return null
    }

    /** Hücre aralığının mutlak kutusu (dikdörtgen seçim için). */
    fun cellRect(st: DocEditorState, t: DocTable, lp: LPage, h: LHit, cs: IntArray): FloatArray? {
        if (t.auto != null) return null
        val (colX, rowH) = DocLayout.tableGeometry(st.doc, t)
        // Normalizes the corners, so a selection dragged in any direction gives r0 ≤ r1 and c0 ≤
        // c1.
        val r0 = minOf(cs[0], cs[2]); val r1 = maxOf(cs[0], cs[2])
        val c0 = minOf(cs[1], cs[3]); val c1 = maxOf(cs[1], cs[3])
        // Birleşik bir hücre varsa aralığı genişlet.
        val anchor = t.rows.getOrNull(r0)?.cells?.getOrNull(c0) ?: return null
        // Only the top-left anchor's span widens the range. With r0 = r1 = 2 and rowSpan 3, rEnd
        // becomes 4.
        val rEnd = maxOf(r1, r0 + anchor.rowSpan - 1)
        val cEnd = maxOf(c1, c0 + anchor.colSpan - 1)
        var cy = h.y; var top = -1f; var bottom = -1f
        for (r in visibleRows(t, h.part)) {
            if (r == r0) top = cy
            cy += rowH[r]
            if (r == rEnd) { bottom = cy; break }
        }
        // Returns null when r0 or rEnd is not among this part's visible rows.
        if (top < 0f || bottom < 0f) return null
        // cEnd + 1 is capped at ncols, so a span reaching the last column still indexes colX
        // within range.
        return floatArrayOf(h.x + colX[c0], top, colX[minOf(t.ncols, cEnd + 1)] - colX[c0], bottom - top)
    }
}

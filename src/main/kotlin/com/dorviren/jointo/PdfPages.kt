package com.dorviren.jointo

import java.io.File

/** Belge seviyesinde sayfa işlemleri — döndür / sil / kopyala / taşı / yeniden sırala / boş sayfa / dosya ekle / çıkar / böl. */
object PdfPages {

    private fun norm(doc: DocProject, pages: Collection<Int>) =
        pages.filter { it in doc.pages.indices }.distinct().sorted()

    /** Seçili sayfaları 90° adımlarla döndür: sayfa boyutlarını çevirir ve elemanların konumlarını taşır. */
    fun rotate(doc: DocProject, pages: Collection<Int>, deg: Int) {
        // Normalizes negative angles, so -90 becomes 270 (three steps). Angles that are not
        // multiples of 90 are cut down, so 135 gives one step.
        val d = (((deg % 360) + 360) % 360)
        if (d == 0) return
        for (i in norm(doc, pages)) {
            val p = doc.pages[i]
            repeat(d / 90) {
                p.rotation = (p.rotation + 90) % 360
                val on = p.wMm; p.wMm = p.hMm; p.hMm = on   // 90°: w↔h + eleman merkezlerini döndür
                for (e in p.elements) {
                    val ox = e.x + e.w / 2; val oy = e.y + e.h / 2
                    // Covers and redaction boxes are page areas, like the erased ones: their width
                    // and height swap. Other elements keep their box and turn with the page.
                    if (e is DocRedact || e is DocShape && e.kind == DocShapeKind.COVER) { val ow = e.w; e.w = e.h; e.h = ow }
                    else e.rot = ((e.rot + 90f) % 360f + 540f) % 360f - 180f
                    // After the swap, wMm is the new width. Element centres map (x,y) → (W−y, x).
                    // Example: on a 210×297 page, centre (10,20) becomes (277,10) on the 297×210
                    // page.
                    e.x = p.wMm - oy - e.w / 2     // merkez (x,y) → (W−y, x)
                    e.y = ox - e.h / 2
                }
                // The erased areas of edited text (page coordinates too) turn the same way.
                for (r in p.erase) {
                    val ox = r[0] + r[2] / 2; val oy = r[1] + r[3] / 2
                    val ow = r[2]; r[2] = r[3]; r[3] = ow
                    r[0] = p.wMm - oy - r[2] / 2; r[1] = ox - r[3] / 2
                }
            }
        }
    }

    /** Seçili sayfaları sil (en az bir sayfa kalır). */
    fun delete(doc: DocProject, pages: Collection<Int>): Boolean {
        val s = norm(doc, pages)
        // Returns false, changing nothing, when the selection is empty or covers every page.
        if (s.isEmpty() || s.size >= doc.pages.size) return false
        // Removes from the highest index down so earlier removals don't shift later indices.
        for (i in s.reversed()) doc.pages.removeAt(i)
        return true
    }

    /** Seçilileri hemen arkasına kopyala. Yeni indeksler döner. */
    fun duplicate(doc: DocProject, pages: Collection<Int>): List<Int> {
        val s = norm(doc, pages); val out = ArrayList<Int>()
        var shift = 0
        for (i in s) {
            val at = i + shift + 1
            // shift counts the copies already inserted before this page. Example: selection [0,1]
            // returns [1,3].
            doc.pages.add(at, doc.pages[i + shift].copy())
            out.add(at); shift++
        }
        return out
    }

    /** Seçilileri, ayıklandıktan sonra `to` konumuna taşır (alt aralığa kayar). Yeni indeksler döner. */
    fun move(doc: DocProject, pages: Collection<Int>, to: Int): List<Int> {
        val s = norm(doc, pages); if (s.isEmpty()) return emptyList()
        val moved = s.map { doc.pages[it] }
        // Target indices above removed pages shift down. Example: with 5 pages, moving [0,1] to 4
        // inserts at 2 and returns [2,3].
        val removedBefore = s.count { it < to }
        for (i in s.reversed()) doc.pages.removeAt(i)
        val at = (to - removedBefore).coerceIn(0, doc.pages.size)
        doc.pages.addAll(at, moved)
        return moved.indices.map { at + it }
    }

    /** Sayfaları verilen indeks sırasına göre yeniden dizer (eksikler sona). */
    fun reorder(doc: DocProject, order: List<Int>) {
        val all = doc.pages.toList()
        val seen = LinkedHashSet<Int>()
        order.filter { it in all.indices }.forEach { seen.add(it) }
        // Indices missing from order are appended in their original order. The set drops
        // duplicates.
        for (i in all.indices) seen.add(i)
        doc.pages.clear()
        seen.forEach { doc.pages.add(all[it]) }
    }

    /** Boş sayfa(lar) ekle: `at` konumuna. Boyut verilenden / referans sayfadan. Eklenen indeksler döner. */
    fun insertBlank(doc: DocProject, at: Int, wMm: Float = 0f, hMm: Float = 0f,
                    count: Int = 1): List<Int> {
        // Uses the page before `at` for size, or the first page when `at` is 0. An empty document
        // falls back to 210×297.
        val ref = doc.pages.getOrNull((at - 1).coerceAtLeast(0)) ?: doc.pages.firstOrNull()
        val w = if (wMm > 0f) wMm else ref?.wMm ?: 210f
        val h = if (hMm > 0f) hMm else ref?.hMm ?: 297f
        // count is clamped to 1..500.
        val n = count.coerceIn(1, 500)
        val from = at.coerceIn(0, doc.pages.size)
        for (k in 0 until n) doc.pages.add(from + k, DocPage(w, h))
        return (from until from + n).toList()
    }

    /**
     * Harici dosyayı sayfaların arasına yerleştir. PDF → sayfalarını içe alır,
     * görsel → tek bir yeni sayfa olarak eklenir.
     * `at` = eklenen sayfaların başlayacağı indeks (0..pages.size). Eklenen indeksler döner.
     */
    fun insertFile(doc: DocProject, f: File, at: Int): List<Int> {
        val from = at.coerceIn(0, doc.pages.size)
        if (f.extension.equals("pdf", true)) {
            val n = PdfImport.add(doc, f, from)
            return (from until from + n).toList()
        }
        // Görsel → yönüne göre dikey/yatay tek sayfa; görsel sayfaya sığdırılır (contain).
        val src = DocStore.importImage(doc, f) ?: error("görsel okunamadı")
        val img = DocImages.resolve(src, doc) ?: error("görsel okunamadı")
        val landscape = img.w > img.h
        val np = if (landscape) DocPage(297f, 210f) else DocPage(210f, 297f)
        np.elements.add(DocImage().apply { this.src = src; fit = "contain"; pinned = true; this.at(0f, 0f, np.wMm, np.hMm) })
        doc.pages.add(from, np)
        return listOf(from)
    }

    /** Verilen belge sayfalarına karşılık gelen düzen sayfası indekslerini döndürür. */
    fun layoutIndices(doc: DocProject, pages: Collection<Int>): List<Int> {
        val set = pages.toSet()
        return DocLayout.layout(doc).withIndex().filter { it.value.src in set }.map { it.index }
    }

    // ── Çıkar / böl ──

    /** Seçili sayfaları ayrı bir PDF olarak yaz. */
    fun extract(doc: DocProject, pages: Collection<Int>, out: File): File {
        val s = norm(doc, pages); require(s.isNotEmpty()) { "sayfa seçilmedi" }
        return PdfTools.export(doc, out, pages = layoutIndices(doc, s))
    }

    /**
     * Belgeyi böl. [every] = n sayfada bir dosya; ya da [ranges] = sayfa aralıkları. Her grup
     * `outDir/base-1.pdf` … olarak yazılır; üretilen dosyaların listesi döner.
     */
    fun split(doc: DocProject, outDir: File, base: String, every: Int = 1,
              ranges: String? = null): List<File> {
        val groups: List<List<Int>> = if (!ranges.isNullOrBlank())
            PdfOps.parseRanges(ranges, doc.pages.size).map { it.toList() }
        else doc.pages.indices.chunked(every.coerceAtLeast(1))
        outDir.mkdirs()
        val layout = DocLayout.layout(doc)
        return groups.mapIndexed { gi, grp ->
            val set = grp.toSet()
            val idx = layout.indices.filter { layout[it].src in set }
            // File numbers are 1-based, in group order.
            PdfTools.export(doc, File(outDir, "$base-${gi + 1}.pdf"), pages = idx)
        }
    }
}

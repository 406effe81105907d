package com.dorviren.jointo

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import org.json.JSONArray
import org.json.JSONObject

/** Belge düzenleyicinin canlı durumu (seçim, undo, pano, eylemler). */
class DocEditorState(doc: DocProject) {
    var doc by mutableStateOf(doc)
    var rev by mutableIntStateOf(0)
    val sel = mutableStateListOf<String>()      // seçili element id'leri (çoklu)
    var zoom by mutableFloatStateOf(1.2f)
    var fitDone = false
    var page by mutableIntStateOf(0)
    var tool by mutableStateOf<DocTool?>(null)
    var message by mutableStateOf<String?>(null)
    // Seçili tablo hücresi; seçim değişince sıfırlanır
    var cell by mutableStateOf<IntArray?>(null)
    // Hizalama kılavuzları
    var guides by mutableStateOf<List<Snap.Line>>(emptyList())
    // Sürüklenerek çizilen seçim dikdörtgeni
    var marquee by mutableStateOf<FloatArray?>(null)
    // PDF içeriği düzenlenebilir mi (belgede PDF sayfası varsa varsayılan açık).
    // Sayfa indeksi → (anahtar, bloklar / görseller).
    var pdfEdit by mutableStateOf(doc.pages.any { it.isPdf })
    val pdfBlocks = mutableStateMapOf<Int, Pair<String, List<PdfBlock>>>()
    val pdfImages = mutableStateMapOf<Int, Pair<String, List<PdfImageRef>>>()
    // Düzenlenmekte olan metin
    var edit by mutableStateOf<DocTextEdit?>(null)
    // Üzerinde gezilen element
    var hover by mutableStateOf<DocHover?>(null)
    // Bir element sürükleniyor mu
    var dragging by mutableStateOf(false)
    // Sağ-tık menüsünün konumu; null = kapalı
    var ctxMenu by mutableStateOf<FloatArray?>(null)
    // Tuval görünüm boyutu
    var viewW = 0f
    var viewH = 0f
    // Orta tuval alanının üst/alt sınırları
    var canvasTop = 0f
    var canvasBottom = Float.MAX_VALUE
    // Görünümün merkezini veren işlev
    var viewCenter: (() -> FloatArray?)? = null
    // Biçim Kopyala/Yapıştır panosu
    var styleClip: DocElement? = null
    // Kırpıcı açıkken element id'si
    var cropId by mutableStateOf<String?>(null)
    // İmza yerleştirme konumu
    var signAt: FloatArray? = null
    var sheet by mutableStateOf<String?>(null)
    var focusText by mutableIntStateOf(0)
    // Kaydedildi mi (değişiklikte false olur)
    var saved by mutableStateOf(true)
    // Kaydırılacak sayfa isteği
    var scrollTo by mutableStateOf<Int?>(null)

    /**
     * This is shared by every editor instance in the process.
     */
    companion object { var clipboard: String? = null }  // pano (JSON dizi)
    // Çoklu geri-al/yinele: JSON anlık görüntü yığınları (en fazla 120). Aynı `coalesce`
    // anahtarıyla 1,2 sn içinde art arda gelen değişiklikler tek birim sayılır.
    private val undo = ArrayDeque<String>()
    private val redo = ArrayDeque<String>()
    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()
    private var lastKey: String? = null
    private var lastAt = 0L

    fun change(coalesce: String? = null, block: () -> Unit) {
        val now = System.currentTimeMillis()
        // Yeni bir geri-al birimi yalnız anahtar yoksa, farklıysa ya da süre aşıldıysa yazılır.
        if (coalesce == null || coalesce != lastKey || now - lastAt > 1200) {
            undo.addLast(doc.toJson().toString())
            // At most 120 undo steps are kept. The oldest is dropped first.
            if (undo.size > 120) undo.removeFirst()
            // A new edit invalidates the redo history. Merged changes don't clear it again.
            redo.clear()
        }
        lastKey = coalesce
        lastAt = now
        block()
        doc.touch()
        bump()
    }
    /**
     * change mutates doc in place without reassigning it, so incrementing rev is what signals the
     * edit to observers.
     */
    fun bump() { rev++; saved = false }
    fun undo() {
        val snap = undo.removeLastOrNull() ?: return
        redo.addLast(doc.toJson().toString())
        doc = DocProject.fromJson(JSONObject(snap))
        // Forgetting the key means the next change always opens a fresh unit instead of merging
        // into the restored state.
        lastKey = null
        // The restored document may lack some selected ids, so the selection is pruned and the
        // table cell reset.
        sel.retainAll { doc.element(it) != null }; cell = null; bump()
    }
    fun redo() {
        val snap = redo.removeLastOrNull() ?: return
        undo.addLast(doc.toJson().toString())
        doc = DocProject.fromJson(JSONObject(snap))
        lastKey = null
        sel.retainAll { doc.element(it) != null }; cell = null; bump()
    }
    fun selected() = sel.mapNotNull { doc.element(it) }
    fun single(): DocElement? = if (sel.size == 1) doc.element(sel[0])?.second else null

    /**
     * Seçim — **grup duyarlı**: gruptaki bir elemente tıklanınca grubun tamamı seçilir.
     * Grupta olmayan element tek başına seçilir. [add] ile mevcut seçime eklenir.
     */
    fun select(id: String, add: Boolean = false) {
        val e = doc.element(id)?.second ?: return
        val group = e.group
        // Group members are collected from every page, not only the current one.
        val ids = if (group != null) doc.pages.flatMap { it.elements }.filter { it.group == group }.map { it.id }
                  else listOf(id)
        if (!add) sel.clear()
        // Yalnız zaten tüm üyesi seçiliyse bütünü kaldır (tam grubu çıkar); kısmi seçimde tamamla
        if (add && ids.all { it in sel }) { sel.removeAll(ids); cell = null; return }
        ids.forEach { if (it !in sel) sel.add(it) }
        cell = null
    }
    // Görünür sayfanın model sayfa indeksi: düzen önbelleğinden; yoksa geçerli aralığa kelepçelenir.
    fun modelPage(): Int =
        layoutCache.getOrNull(page)?.src ?: page.coerceIn(0, doc.pages.size - 1)

    var layoutCache: List<LPage> = emptyList()

    fun add(e: DocElement, pageIndex: Int = modelPage(), select: Boolean = true) = change {
        val p = doc.pages[pageIndex.coerceIn(0, doc.pages.size - 1)]
        p.elements += e
    }.also { if (select) { sel.clear(); sel.add(e.id) } }

    fun deleteSel() {
        if (sel.isEmpty()) return
        val ids = sel.toList()
        // The ids are copied because sel is cleared after the change.
        change { DocOps.delete(doc, ids) }
        sel.clear(); cell = null
    }
    fun duplicateSel() {
        // Alan kutuları çoğaltılmaz.
        val made = mutableListOf<String>()
        val src = selected().filter { it.second !is DocFieldBox }
        if (src.isEmpty()) return
        // change runs block immediately, so made is filled before the selection is replaced.
        change { DocOps.duplicate(src).forEach { made += it.id } }
        sel.clear(); sel.addAll(made)
    }
    /** Seçimi panoya kopyala (JSON dizi) — alan kutuları dahil değil. */
    fun copySel() {
        val arr = JSONArray()
        selected().filter { it.second !is DocFieldBox }.forEach { arr.put(it.second.toJson()) }
        // If only field boxes were selected, the previous clipboard is kept and no message is
        // shown.
        if (arr.length() > 0) { clipboard = arr.toString(); message = td("Kopyalandı") }
    }
    /**
     * Yapıştır — iç pano varsa öğeleri 6 mm kaydırıp geçerli sayfaya ekler; yoksa sistem
     * panosundaki metni yeni bir metin öğesi olarak ekler.
     */
    fun paste() {
        val cb = clipboard
        if (cb == null) {
            // Any failure or a non-text clipboard yields null, and the paste does nothing. Text is
            // capped at 20000 characters.
            val sys = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()?.trim()
            if (sys.isNullOrEmpty()) return
            val t = DocText(RichText.plain(sys.take(20000))); t.at(30f, 30f, 120f, 20f); add(t); return
        }
        val arr = JSONArray(cb); val made = mutableListOf<String>()
        val gmap = HashMap<String, String>()  // grup uyeleri birlikte gelmeli (kopyada grup da cogaltilir)
        change {
            val p = doc.pages[modelPage()]
            for (i in 0 until arr.length()) {
                // A fresh id per element avoids collisions with the originals and with earlier
                // pastes.
                val e = DocElement.fromJson(arr.getJSONObject(i)); e.id = docId("e")
                e.x += 6f; e.y += 6f   // kopyayı asıldan biraz kaydır
                // Each source group maps to one new id per paste, so the copies form their own
                // group, separate from the originals.
                e.group = e.group?.let { gmap.getOrPut(it) { ElementGroups.newId() } }  // grup bütünlüğü
                p.elements += e; made += e.id
            }
        }
        sel.clear(); sel.addAll(made)
        // Sonraki yapıştırma bir adım daha kaysın diye panodaki konumları da kaydır
        clipboard = JSONArray((0 until arr.length()).map {
            arr.getJSONObject(it).apply { put("x", optDouble("x") + 6); put("y", optDouble("y") + 6) }
        }).toString()
    }

    fun nudge(dx: Float, dy: Float) {
        val list = selected().filter { !it.second.locked }
        if (list.isEmpty()) return
        // Arrow-key moves within 1.2 s of each other undo as one step.
        change(coalesce = "nudge") { list.forEach { (_, e) -> e.x += dx; e.y += dy } }
    }

    fun groupSel() {
        val list = selected()
        if (list.size < 2) return
        change { DocOps.group(list) }
        message = td("Gruplandı")
    }
    fun ungroupSel() {
        val list = selected()
        if (list.any { it.second.group != null }) change { DocOps.ungroup(list) }
    }
    fun lockSel(on: Boolean) {
        val list = selected()
        if (list.isNotEmpty()) change { DocOps.lock(list, on) }
    }
    fun order(front: Boolean) {
        val sel2 = selected()
        if (sel2.isEmpty()) return
        change { DocOps.order(sel2, front) }
    }

    fun align(op: AlignOp) {
        val list = selected().filter { !it.second.locked }
        if (list.isEmpty()) return
        change { DocOps.align(doc, list, op) }
    }
    fun distribute(horizontal: Boolean) {
        val list = selected().filter { !it.second.locked }
        val boxes = list.map { (_, e) -> Snap.Box(e.x, e.y, e.x + e.w, e.y + e.h) }
        // If Align.distribute returns null for these boxes, the method returns here and no undo
        // unit is recorded.
        if (Align.distribute(boxes, horizontal, null) == null) return
        change { DocOps.distribute(list, horizontal) }
    }

    fun addPage(after: Int = modelPage()) {
        val ref = doc.pages.getOrNull(after) ?: doc.pages.lastOrNull()
        change {
            // The new page takes its size from the reference page, or A4 (210×297 mm) if there is
            // none. The index is clamped to a valid insert position.
            doc.pages.add((after + 1).coerceIn(0, doc.pages.size), DocPage(ref?.wMm ?: 210f, ref?.hMm ?: 297f))
        }
    }
    fun duplicatePage(i: Int) = change { doc.pages.add(i + 1, doc.pages[i].copy()) }
    fun deletePage(i: Int) {
        if (doc.pages.size <= 1) { message = td("Belgede en az bir sayfa kalmalı"); return }
        change { doc.pages.removeAt(i) }; sel.clear()
    }
    fun movePage(from: Int, to: Int) {
        if (from == to || from !in doc.pages.indices) return
        // The target is clamped after removal, so it may be at most the reduced size.
        change { val pg = doc.pages.removeAt(from); doc.pages.add(to.coerceIn(0, doc.pages.size), pg) }
    }
    fun rotatePage(i: Int, deg: Int) = change { PdfPages.rotate(doc, listOf(i), deg) }

    fun step(forward: Boolean) {
        val list = selected()
        if (list.isEmpty()) return
        change { DocOps.step(list, forward) }
    }
    fun alignPage(op: AlignOp) {
        val list = selected().filter { !it.second.locked }
        if (list.isEmpty()) return
        change { DocOps.align(doc, list, op, true) }
    }
    fun copyStyle() {
        val e = single() ?: return
        styleClip = e.copy(); message = td("Biçim kopyalandı")
    }
    fun pasteStyle() {
        val src = styleClip ?: return
        // Yalnız seçili, aynı türdeki öğelere uygulanır (kaynağın kendisi hariç).
        val same = selected().map { it.second }.filter { it::class == src::class && it.id != src.id }
        if (same.isEmpty()) return
        change { DocOps.pasteStyle(src, same) }
    }
}

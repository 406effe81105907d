package com.dorviren.jointo

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.EventQueue
import java.io.File
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.apache.pdfbox.rendering.PDFRenderer
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * "PDF Birleştir" penceresinin durumu ve işlemleri.
 *
 * Oturum ([alive]) [close] çağrılana kadar birleştirme listesi burada durur; [hide] pencereyi
 * yalnızca gizler, [close] listeyi boşaltıp oturumu bitirir.
 *
 * Dosyalar PDFBox ile [build] içinde birleştirilir; [mergeAndOpen] bunu arka planda yapıp sonucu açar.
 */
object PdfMerge {

    /** Birleştirme penceresi açık mı. */
    var open by mutableStateOf(false)

    /** Birleştirme listesindeki PDF'ler ve görseller. */
    val items = mutableStateListOf<MergeItem>()

    /** Listede seçili öğeler. */
    val sel = mutableStateListOf<MergeItem>()

    var grid by mutableStateOf(true)      // liste ızgara görünümünde mi
    var thumb by mutableStateOf(180f)

    /** Çıktı PDF'e dosya başına bir yer imi eklensin mi. */
    var bookmarks by mutableStateOf(true)

    /** Görsellerin PDF'e çevrilirken kullanılacağı sayfa boyutu (örn. a4 veya image). */
    var imageSize by mutableStateOf("a4")

    var busy by mutableStateOf(false)

    /** Önizlemede süren sürükleme: öğe dizini ve konum. */
    internal var previewDrag: Pair<Int, Offset>? by mutableStateOf(null)

    /** The scroll state of the thumbnail grid while it is shown; the grid sets it. */
    internal var gridScroll: ScrollState? = null

    /** How far the grid is scrolled, in px. */
    internal val scrollY: Float get() = gridScroll?.value?.toFloat() ?: 0f

    /** The visible part of the grid, in px from the top of its viewport: top and bottom edge. */
    internal val viewTopPx: Float get() = 0f
    internal val viewBottomPx: Float get() = gridScroll?.viewportSize?.toFloat() ?: 0f

    /** Scrolls the grid by [dy] px (while a card is dragged near an edge). */
    internal fun scrollBy(dy: Float) { gridScroll?.dispatchRawDelta(dy) }

    var message by mutableStateOf<String?>(null)

    /** Oturum açık mı ([close] çağrılana kadar). */
    var alive by mutableStateOf(false)

    /** Küçük resim önbelleği (dosya yolu + mtime anahtarlı, erişim sırasına göre en çok 120 kayıt). */
    private val thumbs = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        // Access order (the true argument) makes this least-recently-used. The entry read or
        // written longest ago is evicted when a 121st is added.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 120
    }

    // ── yaşam döngüsü ──
    fun start(files: List<File> = emptyList()) {
        if (!alive) {
            // An existing session keeps its list; only a new session starts empty.
            items.clear(); sel.clear(); message = null
        }
        alive = true; open = true
        if (files.isNotEmpty()) add(files)
    }

    /** Oturum sürüyorsa pencereyi yeniden göster. */
    fun reveal() { if (alive) open = true }

    fun hide() { open = false }                 // oturumu koru, yalnızca gizle
    fun close() { open = false; alive = false; items.clear(); sel.clear(); Tabs.forget("merge") }

    // ── içe aktarma ──
    fun add(files: List<File>) {
        // klasörleri ada göre sıralı içerikleriyle genişlet, PDF'leri ve görselleri tut, diğerlerini atlanmış say
        val all = files.flatMap {
            if (it.isDirectory) it.listFiles()?.sortedBy { f -> f.name.lowercase() } ?: emptyList() else listOf(it)
        }
        val pdfs = all.filter { it.isFile && it.extension.equals("pdf", true) }
        val imgs = all.filter { it.isFile && it.extension.lowercase() in IMG }
        // Only one folder level is expanded. Subfolders are not files, so they are neither added
        // nor counted as skipped.
        val skipped = all.count { it.isFile } - pdfs.size - imgs.size
        val order = all.filter { it in pdfs || it in imgs }
        pdfOpenWithPasswords(pdfs) { opened ->
            val opened2 = if (opened.size == pdfs.size) pdfs.zip(opened).toMap() else pdfs.associateWith { it }
            for (f in order) {
                val item = if (f in imgs) MergeItem(f, f.name, image = true, pages = 1)
                else {
                    val src = opened2[f] ?: continue
                    // A PDF whose page count cannot be read is dropped silently and is not counted
                    // in the skipped message.
                    MergeItem(src, f.name, image = false, pages = runCatching { PdfOps.pageCount(src) }.getOrNull() ?: continue)
                }
                items.add(item)
            }
            message = if (skipped > 0) tdf("%d dosya atlandı (yalnız PDF ve görseller)", skipped) else null
        }
    }

    // ── liste düzenleme ──
    fun remove(list: List<MergeItem>) {
        items.removeAll(list.toSet())
        sel.removeAll(list.toSet())
    }

    fun move(from: Int, to: Int) {
        // Out-of-range sources do nothing; the target is clamped after removal, so move(0, 5) on
        // [a, b, c] gives [b, c, a].
        if (from !in 0 until items.size) return
        val it = items.removeAt(from)
        items.add(to.coerceIn(0, items.size), it)
    }

    val totalPages: Int get() = items.sumOf { it.selected().size }

    /** [list] öğelerinin seçili sayfalarını tek PDF'te birleştirip [out]'a yazar ve [out]'u döndürür. */
    fun build(list: List<MergeItem>, out: File, bookmarks: Boolean = true, imageSize: String = "a4"): File {
        require(list.isNotEmpty()) { "dosya yok" }
        val opened = ArrayList<PDDocument>()
        val tmp = ArrayList<File>()
        try {
            PDDocument().use { dst ->
                // görselleri önce geçici PDF'e çevir, sonra diğer PDF'ler gibi sayfalarını al
                val outline = PDDocumentOutline()
                for (item in list) {
                    val file = if (item.image) {
                        File.createTempFile("jointo-merge", ".pdf").also {
                            tmp += it
                            PdfConvert.imagesToPdf(listOf(item.file), it, imageSize, if (imageSize == "image") 0f else 10f)
                        }
                    } else item.file
                    // Sources stay open until after dst.save, because imported pages still refer
                    // to their content. They are closed in the finally block.
                    val src = Loader.loadPDF(file); opened += src
                    // Selected indices beyond the page count are dropped here, so totalPages can
                    // be higher than what is written.
                    val pages = item.selected().filter { it in 0 until src.numberOfPages }
                    var first: PDPage? = null
                    for (i in pages) {
                        val pg = dst.importPage(src.getPage(i))
                        if (first == null) first = pg
                    }
                    // The bookmark targets the first imported page. Items that import no pages get
                    // no bookmark.
                    if (bookmarks && first != null) {
                        val bookmark = PDOutlineItem()
                        bookmark.title = item.name.substringBeforeLast('.')
                        val destination = PDPageFitDestination()
                        destination.page = first
                        bookmark.destination = destination
                        outline.addLast(bookmark)
                    }
                }
                if (bookmarks && outline.hasChildren()) dst.documentCatalog.documentOutline = outline
                out.parentFile?.mkdirs(); dst.save(out)
            }
        } finally {
            // Each close is guarded so one failure neither skips the rest nor hides the original
            // exception.
            opened.forEach { runCatching { it.close() } }
            // Temporary image PDFs are removed even when the merge fails.
            tmp.forEach { it.delete() }
        }
        return out
    }

    /** Listeyi arka planda birleştirir, sonucu açar ve oturumu kapatır; hata olursa [message]'a yazar. */
    fun mergeAndOpen() {
        // Ignored while a merge runs or when the list is empty.
        if (items.isEmpty() || busy) return
        busy = true
        // The worker thread gets a copy, so later edits to items do not affect this merge.
        val list = items.toList()
        Thread {
            val result = runCatching {
                // The timestamp keeps each merge from overwriting an earlier one.
                val out = File(AppDirs.cache, "merge/${td("Birleştirilmiş PDF")}-${System.currentTimeMillis()}.pdf")
                build(list, out, bookmarks, imageSize)
            }
            // State is changed back on the event thread.
            EventQueue.invokeLater {
                busy = false
                result.onSuccess { f ->
                    runCatching { DocNav.open(PdfImport.open(f, td("Birleştirilmiş PDF"))) }
                    .onSuccess { close() }
                    .onFailure { message = friendlyError(it) }
                }.onFailure { message = "${td("Birleştirilemedi")}: ${friendlyError(it)}" }
            }
        }.apply { isDaemon = true; start() }
    }

    /** Öğenin küçük resmi (uzun kenarı 320 px); görseller Skia ile, PDF'ler ilk sayfasından PDFBox ile çizilir. Okunamazsa null; sonuç önbelleğe alınır. */
    fun thumbOf(item: MergeItem): ImageBitmap? {
        // The modification time is in the key, so an edited file is rendered again. The old entry
        // stays until evicted.
        val key = item.file.absolutePath + ":" + item.file.lastModified()
        // Rendering runs outside the lock, so two callers may render the same item and both store
        // it.
        synchronized(thumbs) { thumbs[key] }?.let { return it }
        return runCatching {
            if (item.image) {
                val im = Image.makeFromEncoded(item.file.readBytes())
                // Scales the longer edge to 320; 1600x1200 becomes 320x240.
                val s = 320f / maxOf(im.width, im.height)
                // Very thin images would round to zero, for example 4000x5 gives a height of 0.4,
                // so each side is kept at least 1.
                val surf = Surface.makeRasterN32Premul((im.width * s).roundToInt().coerceAtLeast(1), (im.height * s).roundToInt().coerceAtLeast(1))
                surf.canvas.drawImageRect(im, Rect.makeWH(surf.width.toFloat(), surf.height.toFloat()))
                surf.makeImageSnapshot().toComposeImageBitmap()
            } else Loader.loadPDF(item.file).use { pd ->
                val pg = pd.getPage(0)
                // The crop box is in points and renderImage scales from 72 dpi. An A4 page of
                // 595x842 pt gives about 226x320 px.
                val s = 320f / maxOf(pg.cropBox.width, pg.cropBox.height)
                PDFRenderer(pd).renderImage(0, s).toComposeImageBitmap()
            }
        }.getOrNull()?.also { synchronized(thumbs) { thumbs[key] = it } }
    }

    private val IMG = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
}

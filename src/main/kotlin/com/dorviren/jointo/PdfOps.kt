/*
 * Wraps PDFBox for page counting, merging, splitting, rotating and reordering. Each operation
 * loads its input with Loader, closes it through use and writes a new file. parseRanges turns a
 * 1-based text spec into the 0-based ranges that split expects.
 */
package com.dorviren.jointo

import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.io.IOUtils
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.PDDocument

object PdfOps {

    fun pageCount(f: File): Int = Loader.loadPDF(f).use { it.numberOfPages }

    fun merge(files: List<File>, out: File): File {
        require(files.isNotEmpty()) { "dosya yok" }
        val m = PDFMergerUtility()
        files.forEach { m.addSource(it) }
        out.parentFile?.mkdirs()
        m.destinationFileName = out.absolutePath
        // The memory-only cache keeps each source's buffered data in RAM instead of temporary
        // files.
        m.mergeDocuments(IOUtils.createMemoryOnlyStreamCache())
        return out
    }

    /** ranges: 0-tabanli sayfa araliklari; her aralik ayri dosya. */
    fun split(f: File, ranges: List<IntRange>, outDir: File, base: String = f.nameWithoutExtension): List<File> {
        outDir.mkdirs()
        val res = mutableListOf<File>()
        Loader.loadPDF(f).use { src ->
            ranges.forEachIndexed { i, r ->
                PDDocument().use { d ->
                    r.forEach { p -> if (p in 0 until src.numberOfPages) d.importPage(src.getPage(p)) }
                    val o = File(outDir, "${base}-${i + 1}.pdf")
                    d.save(o)
                    res += o
                }
            }
        }
        return res
    }

    /** 1-tabanli sayfa listesinden 0-tabanli IntRange gruplari olustur. */
    fun parseRanges(spec: String, count: Int): List<IntRange> =
        spec.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { part ->
            val a = part.substringBefore('-').trim()
            val b = if ('-' in part) part.substringAfter('-').trim() else a
            // Blank or non-numeric bounds fall back to 1 and count, then clamp. With count 10,
            // "8-" gives 7..9 and "0-3" gives 0..2, while "5-2" is dropped.
            val s = (a.toIntOrNull() ?: 1).coerceIn(1, count)
            val e = (b.toIntOrNull() ?: count).coerceIn(1, count)
            if (e < s) null else (s - 1)..(e - 1)
        }

    /** Secili sayfalari derece dondur (pages null => tum sayfalar). */
    fun rotate(f: File, pages: Collection<Int>?, deg: Int, out: File): File {
        Loader.loadPDF(f).use { d ->
            for (i in 0 until d.numberOfPages) {
                if (pages == null || i in pages) {
                    val p = d.getPage(i)
                    // Keeps rotation in 0..359 even for a negative deg, so 90 with -180 becomes
                    // 270.
                    p.rotation = ((p.rotation + deg) % 360 + 360) % 360
                }
            }
            d.save(out)
        }
        return out
    }

    /** Sayfalari order (0-tabanli yeni sira) degistir. */
    fun reorder(f: File, order: List<Int>, out: File): File {
        Loader.loadPDF(f).use { d ->
            val all = (0 until d.numberOfPages).map { d.getPage(it) }
            all.forEach { d.pages.remove(it) }
            // Every page is detached first, so pages absent from order are left out and
            // out-of-range indices are ignored.
            order.filter { it in all.indices }.forEach { d.pages.add(all[it]) }
            d.save(out)
        }
        return out
    }
}

/*
 * Compares the words of two PDFs: words() splits each page's text on whitespace, and compare()
 * folds the words with PdfTextIndex.fold, diffs them, then walks the ops with one cursor per side.
 * Adjacent words of the same kind and page merge into one Seg, and Result gets the deleted and
 * inserted word counts and the pages they fall on.
 */
package com.dorviren.jointo

import java.io.File
import kotlin.math.min
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Сравнение текста двух PDF: diff Майерса по словам. Возвращает сегменты
 * каждой стороны отдельно (DEL для левой, INS для правой) со страницей.
 */
object PdfCompare {

    enum class Kind { SAME, DEL, INS }
    class Seg(val text: String, val kind: Kind, val page: Int)
    class Result(
        val left: List<Seg>,
        val right: List<Seg>,
        val deleted: Int,
        val inserted: Int,
        val pagesA: Int,
        val pagesB: Int,
        val changedPagesA: Set<Int>,
        val changedPagesB: Set<Int>,
    ) { val identical get() = deleted == 0 && inserted == 0 }

    /**
     * page is zero-based, taken from the loop index in words().
     */
    private class Word(val text: String, val page: Int)

    private fun words(f: File, password: String?): Pair<List<Word>, Int> =
        Loader.loadPDF(f, password ?: "").use { pd ->
            val out = ArrayList<Word>()
            for (i in 0 until pd.numberOfPages) {
                // One stripper per page, with the 1-based startPage and endPage both set to i + 1,
                // so every word knows its page.
                val s = PDFTextStripper().apply {
                    sortByPosition = true; startPage = i + 1; endPage = i + 1
                }
                for (w in s.getText(pd).split(Regex("\\s+"))) {
                    // split leaves an empty first element when the text starts with whitespace.
                    if (w.isNotEmpty()) out += Word(w, i)
                }
            }
            out to pd.numberOfPages
        }

    /** Diff Майерса: список op (0=совпало,1=удалено,2=вставлено). */
    fun diff(a: List<String>, b: List<String>, maxD: Int = 20000): List<Pair<Int, Int>> {
        val n = a.size; val m = b.size
        // off maps diagonal k in -mx..mx to an index of v.
        val mx = n + m; val off = mx + 1
        val v = IntArray(2 * mx + 3)
        val trace = ArrayList<IntArray>()
        var found = -1
        // Потолок по памяти: при превышении помечаем всё
        // удалённым+вставленным.
        val budget = 40_000_000 / (2 * mx + 3)
        for (d in 0..min(mx, min(maxD, budget))) {
            // Snapshot of v before round d; backtracking reads it to find the diagonal each step
            // came from.
            trace.add(v.copyOf())
            var k = -d
            while (k <= d) {
                // Move down (insert, from k+1) at the lower edge or when k+1 reached further, else
                // move right (delete, from k-1).
                val x = if (k == -d || (k != d && v[off + k - 1] < v[off + k + 1]))
                    v[off + k + 1] else v[off + k - 1] + 1
                var y = x - k
                var xx = x; var yy = y
                while (xx < n && yy < m && a[xx] == b[yy]) { xx++; yy++ }
                v[off + k] = xx
                if (xx >= n && yy >= m) { found = d; break }
                k += 2
            }
            if (found >= 0) break
        }
        // No path within the round limit: all of a is deleted, then all of b is inserted.
        if (found < 0) return (a.indices.map { 1 to it }) + (b.indices.map { 2 to it })
        // Откат.
        val ops = ArrayList<Pair<Int, Int>>()
        var x = n; var y = m
        // Backtracks from (n, m): each round emits its snake, then the one edit that entered
        // diagonal k, collected in reverse.
        for (d in found downTo 1) {
            val vv = trace[d]
            val k = x - y
            val prevK = if (k == -d || (k != d && vv[off + k - 1] < vv[off + k + 1]))
                k + 1 else k - 1
            val px = vv[off + prevK]; val py = px - prevK
            while (x > px && y > py) { x--; y--; ops.add(0 to x) }
            if (x == px) { y--; ops.add(2 to y) } else { x--; ops.add(1 to x) }
        }
        // What remains is the common prefix matched at d = 0.
        while (x > 0 && y > 0) { x--; y--; ops.add(0 to x) }
        return ops.reversed()
    }

    fun compare(a: File, b: File, passwordA: String? = null, passwordB: String? = null): Result {
        val (wa, pa) = words(a, passwordA)
        val (wb, pb) = words(b, passwordB)
        val ops = diff(wa.map { PdfTextIndex.fold(it.text) },
            wb.map { PdfTextIndex.fold(it.text) })
        val left = ArrayList<Seg>(); val right = ArrayList<Seg>()
        var ia = 0; var ib = 0; var del = 0; var ins = 0
        val ca = HashSet<Int>(); val cb = HashSet<Int>()
        fun add(l: MutableList<Seg>, w: Word, k: Kind) {
            val last = l.lastOrNull()
            if (last != null && last.kind == k && last.page == w.page)
                l[l.size - 1] = Seg(last.text + " " + w.text, k, w.page)
            else l.add(Seg(w.text, k, w.page))
        }
        // op 0 advances both cursors, 1 only ia, 2 only ib; the index carried by each op is
        // ignored.
        for ((op, _) in ops) when (op) {
            0 -> { add(left, wa[ia], Kind.SAME); add(right, wb[ib], Kind.SAME); ia++; ib++ }
            1 -> { add(left, wa[ia], Kind.DEL); ca += wa[ia].page; ia++; del++ }
            else -> { add(right, wb[ib], Kind.INS); cb += wb[ib].page; ib++; ins++ }
        }
        return Result(left, right, del, ins, pa, pb, ca, cb)
    }
}

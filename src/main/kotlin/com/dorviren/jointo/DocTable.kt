/*
 * Holds a document table (column definitions, rows of cells with row and column spans, and
 * styling) and converts it to and from JSON. Every structural edit (adding or removing rows and
 * columns, merging, unmerging) ends with normalize. normalize pads or trims rows to the column
 * count, clamps spans and rebuilds which cells are hidden under a span. fromJson and grid also
 * finish with normalize, so after any of these calls each row has exactly ncols cells. Direct
 * changes to cols or rows skip that step until normalize is called.
 */
package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

class DocTable : DocElement() {
    override val type = "table"

    var cols: MutableList<DocColumn> = mutableListOf()
    var rows: MutableList<DocRow> = mutableListOf()
    var fontSize = 9f
    var font = "jakarta"
    var color = 0xFF1F1B2E.toInt()
    var headerFill: Int? = 0xFF6C4DF5.toInt()
    var headerColor = 0xFFFFFFFF.toInt()
    var border: Int? = 0xFFD9D6E4.toInt()
    var borderW = 0.5f
    var zebra: Int? = 0xFFF7F6FB.toInt()
    var pad = 1.6f
    var repeatHeader = true
    var gridV = true
    var auto: String? = null
    var source: String? = null
    var accent: Int? = null

    /**
     * Only switched-off flags and non-null optional strings are written, and the matching reads in
     * fromJson supply the defaults back.
     */
    override fun writeBody(o: JSONObject) {
        o.put("cols", JSONArray().also { a -> cols.forEach { a.put(it.toJson()) } })
        o.put("rows", JSONArray().also { a -> rows.forEach { a.put(it.toJson()) } })
        o.put("fontSize", fontSize.toDouble())
            .put("font", font)
            .putColor("color", color)
            .putColor("headerFill", headerFill)
            .putColor("headerColor", headerColor)
            .putColor("border", border)
            .put("borderW", borderW.toDouble())
            .putColor("zebra", zebra)
            .put("pad", pad.toDouble())
        // A null fill or border is written as an explicit JSON null so fromJson finds the key and
        // reads it instead of restoring the constructor default.
        if (headerFill == null) o.put("headerFill", JSONObject.NULL)
        if (border == null) o.put("border", JSONObject.NULL)
        // repeatHeader and gridV default to true in fromJson, so they are stored only when false.
        if (!repeatHeader) o.put("repeatHeader", false)
        if (!gridV) o.put("gridV", false)
        auto?.let { o.put("auto", it) }
        source?.let { o.put("source", it) }
        o.putColor("accent", accent)
    }

    val ncols: Int get() = cols.size

    /** Span / indis tutarlılığı: tabloyu kullanılabilir halde tutar. */
    fun normalize(): DocTable {
        // First pass: resize every row to ncols cells and clear all covered flags, so coverage is
        // rebuilt from the spans alone.
        rows.forEach { r ->
            while (r.cells.size < ncols) r.cells.add(DocCell())
            while (r.cells.size > ncols && r.cells.size > 0) r.cells.removeAt(r.cells.size - 1)
            r.cells.forEach { it.covered = false }
        }
        // Sahiplik: kaplanan hücreleri işaretle
        rows.forEachIndexed { ri, r ->
            r.cells.forEachIndexed { ci, c ->
                if (!c.covered) {
                    // Spans are clamped to the table edge: with 3 columns, a cell at index 1
                    // asking for colSpan 5 gets 2. Cells are visited row by row, so a span's
                    // covered cells come after its anchor and are skipped as anchors.
                    c.colSpan = c.colSpan.coerceIn(1, ncols - ci)
                    c.rowSpan = c.rowSpan.coerceIn(1, rows.size - ri)
                    for (rr in ri until ri + c.rowSpan) for (cc in ci until ci + c.colSpan) {
                        if (rr == ri && cc == ci) continue
                        rows[rr].cells[cc].covered = true
                    }
                }
            }
        }
        return this
    }

    /** Başlık satır sayısı (üst üste gelen header'lar) */
    val headerCount: Int get() = rows.takeWhile { it.header }.size

    /* ---- Yapısal komutlar ---- */

    fun addRow(at: Int = rows.size, header: Boolean = false) {
        // Out-of-range positions are clamped, so a negative index inserts at the top.
        val i = at.coerceIn(0, rows.size)
        rows.add(i, DocRow(MutableList(ncols) { DocCell() }, header))
        normalize()
    }

    fun removeRow(i: Int) {
        // Removing the last remaining row, or using an invalid index, is ignored.
        if (rows.size <= 1 || i !in rows.indices) return
        // After removal every vertical span in the table is reset to 1, not only spans crossing
        // the removed row, so all vertical merges are lost.
        rows.removeAt(i)
        // Birden fazla satıra yayılan span'ları sıfırla
        rows.forEach { r -> r.cells.forEach { if (it.rowSpan > 1) it.rowSpan = minOf(it.rowSpan, 1) } }
        normalize()
    }

    /**
     * The default key is computed before insertion, so a table with 3 columns gets "c4".
     */
    fun addCol(at: Int = ncols, key: String = "c${ncols + 1}") {
        val i = at.coerceIn(0, ncols)
        cols.add(i, DocColumn(key))
        // Each row gets an empty cell at the same index, keeping cells aligned with cols.
        rows.forEach { it.cells.add(i, DocCell()) }
        normalize()
    }

    fun removeCol(i: Int) {
        if (ncols <= 1 || i !in cols.indices) return
        cols.removeAt(i)
        rows.forEach { r ->
            r.cells.removeAt(i)
            // As in removeRow, every horizontal span is reset to 1, dissolving all horizontal
            // merges.
            r.cells.forEach { if (it.colSpan > 1) it.colSpan = minOf(it.colSpan, 1) }
        }
        normalize()
    }

    /** Merge: (r0,c0)-(r1,c1) dikdörtgenini tek hücreye birleştir. İçerik birleşir. */
    fun merge(r0: Int, c0: Int, r1: Int, c1: Int) {
        // Corners may be given in any order, and a one-cell rectangle does nothing.
        val ra = minOf(r0, r1); val rb = maxOf(r0, r1)
        val ca = minOf(c0, c1); val cb = maxOf(c0, c1)
        if (ra == rb && ca == cb) return
        val head = rows[ra].cells[ca]
        val joined = mutableListOf<String>()
        if (head.text.isNotBlank()) joined.add(head.text)
        // Example: merging (0,0)-(1,1) with texts "a", "", "b", "c" gives head text "a b c",
        // colSpan 2 and rowSpan 2. The other cells are emptied and their spans reset, so normalize
        // marks them covered.
        for (rr in ra..rb) for (cc in ca..cb) {
            if (rr == ra && cc == ca) continue
            val c = rows[rr].cells[cc]
            if (c.text.isNotBlank()) joined.add(c.text)
            c.text = ""; c.colSpan = 1; c.rowSpan = 1
        }
        if (joined.isNotEmpty()) head.text = joined.filter { it.isNotBlank() }.joinToString(" ")
        head.colSpan = cb - ca + 1
        head.rowSpan = rb - ra + 1
        normalize()
    }

    fun unmerge(r: Int, c: Int) {
        // Out-of-range coordinates are ignored, and normalize then uncovers the cells the span had
        // hidden.
        rows.getOrNull(r)?.cells?.getOrNull(c)?.let { it.colSpan = 1; it.rowSpan = 1 }
        normalize()
    }

    /**
     * Returns -1 when no column has the key.
     */
    fun col(key: String): Int = cols.indexOfFirst { it.key == key }

    companion object {
        fun fromJson(o: JSONObject): DocTable = DocTable().apply {
            o.optJSONArray("cols")?.let { a -> cols = (0 until a.length()).map { DocColumn.fromJson(a.getJSONObject(it)) }.toMutableList() }
            o.optJSONArray("rows")?.let { a ->
                rows = (0 until a.length()).map { i ->
                    val r = a.getJSONObject(i)
                    // A row without a "c" array starts empty and is filled to ncols by normalize,
                    // and "h" marks header rows.
                    val ca = r.optJSONArray("c") ?: JSONArray()
                    DocRow((0 until ca.length()).map { DocCell.fromJson(ca.getJSONObject(it)) }.toMutableList(), r.optBoolean("h"))
                }.toMutableList()
            }
            fontSize = o.f("fontSize", 9f)
            font = o.optString("font", "jakarta")
            color = o.color("color") ?: color
            // An absent headerFill or border keeps the constructor default, while an absent zebra
            // becomes null.
            headerFill = if (o.has("headerFill")) o.color("headerFill") else headerFill
            headerColor = o.color("headerColor") ?: headerColor
            border = if (o.has("border")) o.color("border") else border
            borderW = o.f("borderW", 0.5f)
            zebra = if (o.has("zebra")) o.color("zebra") else null
            pad = o.f("pad", 1.6f)
            repeatHeader = o.optBoolean("repeatHeader", true)
            gridV = o.optBoolean("gridV", true)
            // Blank strings are stored as null, matching writeBody, which omits null values.
            auto = o.optString("auto", "").ifBlank { null }
            source = o.optString("source", "").ifBlank { null }
            accent = o.color("accent")
            // Spans read from JSON are clamped here.
            normalize()
        }

        /** r x c tablo; ilk satır başlık satırıdır */
        fun grid(r: Int, c: Int): DocTable = DocTable().apply {
            // Keys run c1..cN. Only row 0 is a header, and its cells get numbered labels while the
            // rest stay empty.
            cols = MutableList(c) { DocColumn("c${it + 1}") }
            rows = MutableList(r) { ri ->
                DocRow(MutableList(c) { ci -> DocCell(if (ri == 0) "${td("Başlık")} ${ci + 1}" else "") }, ri == 0)
            }
            normalize()
        }
    }
}

/*
 * Computes numeric values and display strings for table cells. num reads a cell from its typed
 * text. For formula columns on body rows, it instead evaluates the formula, resolving column
 * references recursively through num. display formats that value by column type, currency and
 * language. Header rows always show their raw text.
 */
package com.dorviren.jointo

import java.math.BigDecimal

object TableCalc {
    private fun body(t: DocTable, r: Int) = !t.rows[r].header

    /**
     * Reference chains are capped at depth 8, so a cycle between formula columns ends in null
     * instead of recursing forever. A column referring to itself also yields null.
     */
    fun num(t: DocTable, r: Int, c: Int, lang: String, depth: Int = 0): BigDecimal? {
        if (depth > 8 || r !in t.rows.indices || c !in t.cols.indices) return null
        val col = t.cols[c]
        val f = col.formula
        if (f == null || !body(t, r)) {
            val cell = t.rows[r].cells.getOrNull(c) ?: return null
            return DocNum.parse(cell.text, lang)
        }
        // =ROW counts body rows up to and including r. For example, rows header, body, body give 2
        // at r=2.
        if (f.trim().equals("=ROW", ignoreCase = true))
            return BigDecimal(t.rows.take(r + 1).count { !it.header })
        // A row whose only non-formula cells are blank gets no formula value, so empty rows stay
        // empty.
        if (t.rows[r].cells.withIndex().all { (i, cl) -> t.cols[i].formula != null || cl.text.isBlank() })
            return null
        // Any failure during evaluation becomes null.
        val v = kotlin.runCatching {
            DocFormula.eval(f) { nm ->
                val k = t.col(nm)
                if (k < 0 || k == c) null else num(t, r, k, lang, depth + 1)
            }
        }.getOrNull() ?: return null
        return if (col.type == ColType.MONEY) DocNum.r2(v) else v
    }

    fun display(t: DocTable, r: Int, c: Int, lang: String, cur: DocCurrency): String {
        val cell = t.rows[r].cells[c]
        if (!body(t, r) || c !in t.cols.indices) return cell.text
        val col = t.cols[c]
        if (col.formula == null && col.type == ColType.TEXT) return cell.text
        if (col.formula == null && cell.text.isBlank()) return ""
        if (col.type == ColType.DATE) return DocDates.display(cell.text, lang)
        // Unparsable typed text is shown as is, while a formula that yields null shows blank.
        val v = num(t, r, c, lang) ?: return if (col.formula != null) "" else cell.text
        return when (col.type) {
            ColType.MONEY -> {
                // Typed money with more than two decimals after stripping zeros keeps up to four.
                // For example, 1.23456 has scale 5 and shows 4. Formula money uses the default.
                val raw = v.stripTrailingZeros().scale()
                if (col.formula == null && raw > 2) DocNum.money(v, cur, lang, minOf(4, raw))
                else DocNum.money(v, cur, lang)
            }
            ColType.PERCENT -> DocNum.percent(v, lang)
            ColType.NUMBER -> {
                val isRow = col.formula?.trim().equals("=ROW", ignoreCase = true)
                DocNum.format(v, lang, when {
                    isRow -> 0
                    // Whole values show no decimals. Otherwise the column's decimals cap the
                    // value's own scale: 2.50 strips to scale 1, so decimals 3 shows 1.
                    v.stripTrailingZeros().scale() <= 0 -> 0
                    else -> minOf(col.decimals, maxOf(0, v.stripTrailingZeros().scale()))
                })
            }
            else -> cell.text
        }
    }
}

package com.dorviren.jointo

import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP agent tools for editing documents.
 */
object McpDocMore {
    private val NONE = Any()   // sentinel from colorOrNone: leave the colour unchanged
    private fun tableOpTool(s: McpSession, a: JSONObject): McpResult {
        val id = McpDoc.docOf(s, a)
        val op = A.str(a, "op")!!
        val r = McpDoc.edit(id) { d -> applyTableOp(a, op, d) }
        // table ops may change the document totals — include the fresh grand total
        val cur = McpDoc.read(id)
        if (cur.byRole("items") != null) {
            val t = BusinessCalc.totals(cur)
            r.put("grand_total", DocNum.money(t.grand, t.currency, cur.lang))
        }
        return McpResult.json(r.put("ok", true))
    }
    /** Table structure/cell ops on the table named by `element`; returns the table's size and
     *  cell texts (null for covered cells). Throws [OpsError] on bad input. */
    private fun applyTableOp(a: JSONObject, op: String, d: DocProject): JSONObject {
        val el = elem(d, A.str(a, "element")!!).second as? DocTable
            ?: throw OpsError("element is not a table")
        // Computed totals tables are refused before any row or column argument is checked.
        if (el.auto != null) throw OpsError("this totals table is computed automatically (doc_table_style accent only)")
        fun rowArg(k: String = "row"): Int {
            val i = A.int_(a, k) ?: throw OpsError("'$k' is required")
            if (i !in el.rows.indices) throw OpsError("$k $i out of range 0..${el.rows.size - 1}")
            return i
        }
        fun colArg(k: String = "col"): Int {
            val i = A.int_(a, k) ?: throw OpsError("'$k' is required")
            if (i !in 0 until el.ncols) throw OpsError("$k $i out of range 0..${el.ncols - 1}")
            return i
        }
        when (op) {
            "cell" -> {
                val cell = el.rows[rowArg()].cells[colArg()]
                // A "text" key that is present but yields no string clears the cell to "" instead
                // of leaving it unchanged.
                A.str(a, "text")?.let { cell.text = it } ?: run { if (a.has("text")) cell.text = "" }
                A.bool(a, "bold")?.let { cell.bold = it }
                A.str(a, "align")?.let { cell.align = HAlign.entries.firstOrNull { h -> h.key == it } ?: throw OpsError("align: left|center|right") }
                // colorOrNone gives NONE when nothing should change, so a null result is applied
                // and clears the colour; the identity check keeps the two apart.
                colorOrNone(a, "fill").let { if (it !== NONE) cell.fill = it as Int? }
                colorOrNone(a, "color").let { if (it !== NONE) cell.color = it as Int? }
            }
            "column" -> {
                val col = el.cols[colArg()]
                A.str(a, "type")?.let { t ->
                    col.type = ColType.entries.firstOrNull { ct -> ct.name.equals(t, true) } ?: throw OpsError("unknown column type '$t'")
                }
                // A blank formula clears it; a missing "=" is added, so "qty*price" is stored as
                // "=qty*price".
                if (a.has("formula")) col.formula = a.optString("formula").trim().ifBlank { null }?.let { if (it.startsWith("=")) it else "=$it" }
                // Other characters are dropped, so "unit price" becomes "unitprice"; if nothing is
                // left, the key is rejected.
                A.str(a, "key")?.let { k -> (k.filter { it.isLetterOrDigit() || it == '_' }).ifBlank { throw OpsError("key: letters, digits, _") }.also { col.key = it } }
                // Out-of-range values are clamped rather than rejected: a weight of 20 becomes 12.
                A.num(a, "weight")?.let { col.weight = it.coerceIn(0.2f, 12f) }
                A.int_(a, "decimals")?.let { col.decimals = it.coerceIn(0, 6) }
                A.str(a, "align")?.let { col.align = HAlign.entries.firstOrNull { h -> h.key == it } ?: throw OpsError("align: left|center|right") }
            }
            "header_row" -> el.rows[rowArg()].header = A.bool(a, "header") ?: true
            "insert_row" -> { val r = rowArg(); el.addRow(if (A.bool(a, "below") == true) r + 1 else r) }
            "delete_row" -> { if (el.rows.size <= 1) throw OpsError("a table keeps at least one row"); el.removeRow(rowArg()) }
            "insert_col" -> { val c = colArg(); el.addCol(if (A.bool(a, "right") == true) c + 1 else c) }
            "delete_col" -> { if (el.ncols <= 1) throw OpsError("a table keeps at least one column"); el.removeCol(colArg()) }
            "merge" -> el.merge(rowArg(), colArg(), rowArg("to_row"), colArg("to_col"))
            "unmerge" -> el.unmerge(rowArg(), colArg())
            else -> throw OpsError("unknown op '$op'")
        }
        // Runs after every op, before the cell snapshot is built.
        el.normalize()
        return JSONObject().put("rows", el.rows.size).put("cols", el.ncols)
            .put("cells", JSONArray(el.rows.map { row -> JSONArray(row.cells.map { if (it.covered) JSONObject.NULL else it.text }) }))
    }

    private fun tableSimpleTool(s: McpSession, a: JSONObject): McpResult {
        val id = McpDoc.docOf(s, a)
        McpDoc.edit(id) { d -> applyTableSimple(a, d) }
        return McpResult.json(JSONObject().put("ok", true))
    }

}

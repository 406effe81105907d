package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The sheet of the selected table (a double click on a table opens it): its cells as a grid, where a
 * click selects a cell ([DocEditorState.cell], also marked on the page), the selected cell's text,
 * and rows and columns added after or removed at that cell through [DocTable.addRow],
 * [DocTable.removeRow], [DocTable.addCol] and [DocTable.removeCol]. Without a selected cell the
 * last row and column are meant.
 */
@Composable
fun DocTableSheet(st: DocEditorState, t: DocTable) {
    st.rev
    val r = st.cell?.get(0)?.takeIf { it in t.rows.indices }
    val c = st.cell?.get(1)?.takeIf { it in 0 until t.ncols }
    JSheet(td("Tablo"), null, { st.sheet = null }) {
        for ((ri, row) in t.rows.withIndex()) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            for ((ci, cell) in row.cells.withIndex()) {
                if (cell.covered) continue
                val on = ri == r && ci == c
                // As wide as the cell's columns are on the page.
                val w = (ci until ci + cell.colSpan).sumOf { t.cols[it].weight.toDouble() }.toFloat()
                Text(cell.text, Modifier.weight(w.coerceAtLeast(0.05f)).height(26.dp).clip(RoundedCornerShape(5.dp))
                    .background(if (row.header) DocUi.line else Color.White)
                    .border(if (on) 2.dp else 1.dp, if (on) DocUi.sel else DocUi.line, RoundedCornerShape(5.dp))
                    .clickable { st.cell = intArrayOf(ri, ci, ri, ci) }.padding(horizontal = 5.dp, vertical = 4.dp),
                    color = DocUi.ink, fontSize = 11.sp, maxLines = 1)
            }
        }
        if (r == null || c == null) Text(td("Hücre seçmek için seçili tabloda bir hücreye tıklayın."), color = DocUi.muted, fontSize = 12.sp)
        else {
            val cell = t.rows[r].cells[c]
            Text(tdf("Hücre: satır %d, sütun %d", r + 1, c + 1), color = DocUi.muted, fontSize = 11.sp)
            MiniField(cell.text, { v -> st.change("cell-${t.id}-$r-$c") { cell.text = v } }, Modifier.fillMaxWidth(), singleLine = false)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Chip(td("Satır ekle"), false) { st.change { t.addRow((r ?: (t.rows.size - 1)) + 1) } }
            Chip(td("Satırı sil"), false) { st.change { t.removeRow(r ?: (t.rows.size - 1)) }; st.cell = null }
            Chip(td("Sütun ekle"), false) { st.change { t.addCol((c ?: (t.ncols - 1)) + 1) } }
            Chip(td("Sütunu sil"), false) { st.change { t.removeCol(c ?: (t.ncols - 1)) }; st.cell = null }
        }
    }
}

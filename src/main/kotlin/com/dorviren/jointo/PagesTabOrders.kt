package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A second pages tab written against another page model (an ordered list of page nodes, "N"
 * note pages, orientations). Nothing calls it: the sidebar shows the pages tab of PdfPagesTab.kt.
 * Kept apart so the sidebar file compiles.
 */
@Composable private fun PagesTabOrders(st: DocEditorState, ts: PdfToolsState, layout: List<LPage>, modifier: Modifier) {
    val scroll = rememberScrollState()
    var bulk by remember { mutableStateOf(false) }
    Column(modifier.verticalScroll(scroll).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // actions strip
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Sorted copy is used only for the count shown below.
            val selIdx = ts.multiSel.sorted()
            val rangeBtn: @Composable (Modifier) -> Unit = { mod ->
                LabelBtn(PdfIcons.layers,
                    if (bulk) td("Seçmeyi bitir") else td("Aralık seç"), bulk, modifier = mod
                ) { bulk = !bulk; if (!bulk) ts.multiSel.clear() }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${selIdx.size} ${td("sayfa seçili")}", color = DocUi.muted, fontSize = 10.sp, modifier = Modifier.weight(1f))
                if (bulk) rangeBtn(Modifier)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LabelBtn(PdfIcons.add, td("Boş"), modifier = Modifier.weight(1f)) {
                    val pg = selectedPage(ts)
                    // The undo snapshot is taken before the order list changes, so undo restores
                    // the prior order.
                    pushUndo(ts, undoOps("boş sayfa eklendi", ts))
                    // The blank page (800×1000, white) goes directly after the selected page and
                    // becomes the selection.
                    ts.orderPx.add(pg + 1, ts.uid(newPageOp(800f, 1000f, 0, "#FFFFFF")))
                    ts.selected = pg + 1; ts.dirtyOps++
                }
                if (!bulk) rangeBtn(Modifier.weight(1f))
            }
        }
        Text(td("Seçim seç: tıkla; Ctrl/Shift ile çoklu"), color = DocUi.muted, fontSize = 9.sp)
        // Yukarı/aşağı oklarıyla sıralanır.
        val portrait = ts.docKind == "portrait_photo"
        // Portrait photo documents show four thumbnails per row, others two.
        val pgRows = layout.chunked(if (portrait) 4 else 2)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            pgRows.forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { l ->
                        val i = l.pagePos
                        // Multi-selected pages are highlighted only while bulk mode is on.
                        val on = ts.selected == i || (bulk && ts.multiSel.contains(i))
                        Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                            .background(DocUi.panel2)
                            .clickable {
                                ts.selected = i
                                if (bulk) {
                                    // add returns false for an index already present, so a second
                                    // tap removes it and the tap toggles membership.
                                    if (!ts.multiSel.add(i)) ts.multiSel.remove(i)
                                } else ts.multiSel.clear()
                            }
                            .border(if (on) 2.dp else 1.dp, if (on) DocUi.sel else DocUi.line, RoundedCornerShape(8.dp))
                            .padding(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center) {
                            if (l.isN) {
                                Text("N", color = DocUi.accent, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                // Positions are 0-based internally and shown 1-based.
                                Text("${i + 1}", color = DocUi.muted, fontSize = 9.sp)
                                Text(td("not"), color = DocUi.muted.copy(alpha = .6f), fontSize = 7.sp)
                            } else {
                                Text("${i + 1}", color = DocUi.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Icon(if (l.orient == "landscape") PdfIcons.laptop else PdfIcons.noteBook,
                                    null, tint = if (l.orient == "landscape") DocUi.muted else DocUi.ink, modifier = Modifier.size(18.dp))
                                Text(if (l.orient == "landscape") td("yatay") else td("dikey"), color = DocUi.muted, fontSize = 8.sp)
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                MiniIcon(PdfIcons.arrowUp, td("Yukarı taşı"), enabled = l.pagePos > 0) {
                                    pushUndo(ts, undoOps("sayfa taşındı", ts))
                                    // removeAt runs first as the argument, so reinserting at
                                    // pagePos - 1 swaps the page with its upper neighbour;
                                    // selection follows the moved page.
                                    ts.orderPx.add(l.pagePos - 1, ts.orderPx.removeAt(l.pagePos)); ts.selected = l.pagePos - 1; ts.dirtyOps++
                                }
                                MiniIcon(PdfIcons.arrowDown, td("Aşağı taşı"), enabled = l.pagePos < layout.size - 1) {
                                    pushUndo(ts, undoOps("sayfa taşındı", ts))
                                    // Same swap downward; the button is disabled on the last
                                    // position.
                                    ts.orderPx.add(l.pagePos + 1, ts.orderPx.removeAt(l.pagePos)); ts.selected = l.pagePos + 1; ts.dirtyOps++
                                }
                                // Rotation is offered only for orientations other than "fixed" and
                                // "squareish".
                                MiniIcon(PdfIcons.rotate, td("Döndür"), enabled = l.orient != "fixed" && l.orient != "squareish") {
                                    pushUndo(ts, undoOps("sayfa döndürüldü", ts))
                                    if (l.isN) ts.orderPx[l.pagePos] = rotN90(ts.orderPx[l.pagePos]) else {
                                        if (portrait) {
                                            val leadN = l.sourcePage % 2 == 0
                                            val curLand = if (leadN) l.rotation == 1 else l.rotation == 2
                                            // For portrait photo layouts the button toggles
                                            // between just two rotations, chosen by source page
                                            // parity: even source pages flip 0↔1 and odd ones flip
                                            // 2↔3.
                                            ts.orderPx[l.pagePos] = (ts.orderPx[l.pagePos] as ObjectNode).put("rotation", if (curLand) (if (leadN) 0 else 3) else (if (leadN) 1 else 2))
                                        } else {
                                            // Other pages cycle through quarter turns, 0→1→2→3→0.
                                            ts.orderPx[l.pagePos] = ((ts.orderPx[l.pagePos] as ObjectNode).put("rotation", (l.rotation + 1) % 4))
                                        }
                                    }
                                    ts.dirtyOps++
                                }
                                MiniIcon(PdfIcons.delete, td("Sil"), enabled = layout.size > 1, tint = Color(0xFFEF4444)) {
                                    // Bulk delete applies only when the tapped page is itself in a
                                    // selection of two or more; otherwise just that page goes.
                                    // Indices run in descending order so each removal leaves the
                                    // indices still to be removed unshifted, e.g. {1, 4} removes 4
                                    // first, then 1.
                                    val del: List<Int> = if (bulk && ts.multiSel.contains(l.pagePos) && ts.multiSel.size > 1) ts.multiSel.sortedDescending().toList() else listOf(l.pagePos)
                                    pushUndo(ts, undoOps("${del.size} sayfa silindi".takeIf { del.size > 1 } ?: "sayfa silindi", ts))
                                    // Stale indices are skipped, and removal stops once one page
                                    // remains, so the document is never left empty.
                                    del.forEach { if (it in ts.orderPx.indices && ts.orderPx.size > 1) ts.orderPx.removeAt(it) }
                                    // Selection steps back one page, clamped at 0, and bulk mode
                                    // ends along with its selection.
                                    ts.selected = (ts.selected - 1).coerceAtLeast(0); ts.multiSel.clear(); bulk = false; ts.dirtyOps++
                                }
                            }
                        }
                    }
                    // A lone tile in a row gets a spacer so it keeps the same width as the tiles
                    // above.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

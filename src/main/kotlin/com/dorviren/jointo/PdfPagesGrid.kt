/*
 * Renders a document's pages as an editable thumbnail grid under a toolbar, and passes every edit
 * to PdfPageActions, PdfUi or the undo of st. The grid is driven by st.doc.pages, and the
 * selection is the set of page indices in ts.pageSel that clicks, Select all and undo change. Each
 * tile records its rectangle in a shared bounds map. During a drag, dropIndex compares the pointer
 * position against those rectangles to find the target and draw the insertion bar. On release it
 * hands the source and target positions to PdfPageActions.drop. PdfInsertMenu supplies the items
 * of the Add dropdown.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorviren.jointo.icons.automirrored.filled.Undo
import com.dorviren.jointo.icons.filled.FileCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sayfa ızgarası */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun PdfPagesGrid(st: DocEditorState, ts: PdfToolsState, scope: CoroutineScope) {
    // Önizlemelerin yerleşik konuma taşınma mesafesi için sayfa ızgarasının piksel konumları
    val bounds = remember { mutableStateMapOf<Int, Rect>() }
    // Total pointer movement since the drag began; it is applied only as a visual translation of
    // the dragged tile.
    var dragOff by remember { mutableStateOf(Offset.Zero) }
    // Pointer position in the same coordinate space as the bounds rectangles: the dragged tile's
    // top-left plus the press offset plus every drag delta.
    var dragPos by remember { mutableStateOf(Offset.Zero) }
    // Position of the tile being dragged, or null when no drag is active; dropIndex returns null
    // whenever this is null.
    var drag by remember { mutableStateOf<Int?>(null) }
    // Controls whether the Add dropdown is open; the button sets it and both dismissal and menu
    // items clear it.
    var insert by remember { mutableStateOf(false) }
    // Minimum cell width in dp for GridCells.Adaptive, kept within 110..320 by the slider; a wider
    // value fits fewer columns per row.
    var size by remember { mutableFloatStateOf(150f) }
    val fr = remember { FocusRequester() }
    // Requests focus once on first composition so the Delete and ⌘Z handlers on the focusable
    // container work before the user clicks into it.
    LaunchedEffect(Unit) { fr.requestFocus() }
    // Looked up by page position below, and a missing entry is handled as null.
    val thumbs = rememberThumbs(st, 360)

    // Sürüklenen konuma en yakın sayfa
    fun dropIndex(): Int? {
        if (drag == null) return null
        // Picks the tile whose centre is nearest to the pointer by straight-line distance. For
        // example, with the pointer at (100,100) and centres at (90,110) and (300,110), the
        // distances are about 14 and 200, so the first tile wins. It returns null when no tile has
        // reported bounds.
        val hit = bounds.entries.minByOrNull { (it.value.center - dragPos).getDistance() }?.key ?: return null
        // bounds is pruned only when items leave composition, so after pages are removed it can still hold indices past the
        // end. The hit is clamped to the last page so reorder gets an index that exists.
        return minOf(hit, st.doc.pages.size - 1)
    }

    // The shadow is drawn before the clip so it stays outside the rounded edge. The focusRequester
    // is placed before focusable so fr attaches to this focus target.
    val mod = Modifier.fillMaxSize().padding(18.dp).shadow(24.dp, RoundedCornerShape(20.dp))
        .clip(RoundedCornerShape(20.dp)).background(DocUi.bg).focusRequester(fr).focusable()
    // The handler returns true only for the keys it acts on. Undo also clears pageSel because the
    // selection stores positions, and those may no longer match the restored page list.
    mod.onKeyDownGrid { k, cmd ->
        if (k == Key.Delete || k == Key.Backspace) { PdfPageActions.delete(st, ts); true }
        else if (cmd && k == Key.Z) { st.undo(); ts.pageSel.clear(); true } else false
    }.let { modifier ->
        Column(modifier) {
            // Araç çubuğu
            Row(
                Modifier.fillMaxWidth().background(DocUi.panel).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Title plus a subtitle showing either the page count or "selected / total", both
                // recomputed as pageSel and the page list change.
                Column(Modifier.padding(end = 12.dp)) {
                    Text(td("Sayfaları düzenle"), color = DocUi.ink, fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold)
                    // With nothing selected it shows only the total, for example "12 sayfa". With
                    // 3 of 12 selected it shows "3 / 12 sayfa seçili".
                    val sub = if (ts.pageSel.isEmpty()) tdf("%d sayfa", st.doc.pages.size)
                        else tdf("%d / %d sayfa seçili", ts.pageSel.size, st.doc.pages.size)
                    Text(sub, color = DocUi.muted, fontSize = 12.sp)
                }
                // Left and right rotation pass 270 and 90 degrees respectively.
                TipBtn(PdfIcons.rotateLeft, td("Sola döndür"), text = td("Sola")) { PdfPageActions.rotate(st, ts, 270) }
                TipBtn(PdfIcons.rotateRight, td("Sağa döndür"), text = td("Sağa")) { PdfPageActions.rotate(st, ts, 90) }
                // Acts on the current selection through the same call the Delete key uses.
                TipBtn(Icons.Default.Delete, td("Sayfaları sil"), text = td("Sil")) { PdfPageActions.delete(st, ts) }
                TipBtn(Icons.Filled.FileCopy, td("Çoğalt"), text = td("Çoğalt")) { PdfPageActions.duplicate(st, ts) }
                // The Box anchors the DropdownMenu to the Add button so the menu opens from that
                // button.
                Box(contentAlignment = Alignment.TopStart) {
                    TipBtn(Icons.Default.Add, td("Sayfa ekle"), text = "${td("Ekle")} ▾") { insert = true }
                    DropdownMenu(insert, { insert = false }) {
                        PdfInsertMenu(st, ts) { insert = false }
                    }
                }
                TipBtn(PdfIcons.fileDownload, td("Seçili sayfaları yeni PDF'e çıkar"), text = td("Çıkar")) { PdfPageActions.extract(st, ts, scope) }
                // Opens the "split" dialog for the whole document rather than for the selected
                // pages.
                TipBtn(PdfIcons.callSplit, td("Belgeyi böl"), text = td("Böl")) { PdfUi.open("split", PdfTarget.Doc(st)) }
                Spacer(Modifier.weight(1f))
                // Clearing first and then adding every index of the page list leaves exactly all
                // current positions selected.
                Chip(td("Tümünü seç"), false, onClick = {
                    ts.pageSel.clear(); ts.pageSel.addAll(st.doc.pages.indices)
                })
                Spacer(Modifier.width(6.dp))
                Text(td("Boyut"), color = DocUi.muted, fontSize = 11.sp)
                Slider(size, { size = it }, Modifier.width(120.dp), valueRange = 110f..320f)
                // Disabled when st.canUndo is false. Like ⌘Z, it clears the selection after
                // undoing.
                TipBtn(Icons.AutoMirrored.Filled.Undo, td("Geri al"), enabled = st.canUndo) { st.undo(); ts.pageSel.clear() }
                // Sets ts.grid to false; this composable does not itself remove the grid.
                GradientButton(td("Bitti"), height = 36.dp, compact = true, onClick = { ts.grid = false })
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(DocUi.line))
            Text(td("Tıklayarak seçin (⇧ aralık, ⌘ ekle), sürükleyerek yeniden sıralayın. Delete: sil · ⌘Z: geri al."),
                Modifier.padding(start = 18.dp, top = 8.dp), color = DocUi.muted, fontSize = 11.sp)
            // Izgara
            val drop = dropIndex()
            LazyVerticalGrid(
                GridCells.Adaptive(size.dp), Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(18.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Items are keyed by position, not by page identity. Remembered state such as
                // hover and the bounds entry therefore belongs to the slot, not to the page that
                // moves into it.
                itemsIndexed(st.doc.pages, key = { i, _ -> i }) { i, page ->
                    val on = i in ts.pageSel
                    // Set and cleared by the Enter and Exit pointer events; it only controls
                    // whether the close button is shown.
                    var hover by remember { mutableStateOf(false) }
                    val dragged = drag == i
                    // Drops this slot's rectangle when the item leaves composition or its index
                    // changes, so dropIndex no longer matches it.
                    DisposableEffect(i) { onDispose { bounds.remove(i) } }
                    Box(Modifier
                        .onGloballyPositioned { bounds[i] = it.boundsInParent() }
                        .graphicsLayer {
                            // Only the dragged tile follows the pointer, enlarged by 4%. The other
                            // tiles stay in place until the drop reorders the pages.
                            if (dragged) { translationX = dragOff.x; translationY = dragOff.y; scaleX = 1.04f; scaleY = 1.04f }
                        }
                        .onPointerEvent(PointerEventType.Enter) { hover = true }
                        .onPointerEvent(PointerEventType.Exit) { hover = false }
                        .onPointerEvent(PointerEventType.Press) { e ->
                            PdfPageActions.click(st, ts, i, e.keyboardModifiers.isShiftPressed, e.keyboardModifiers.isMetaPressed)
                        }
                        .pointerInput(i, st.doc.pages.size) {
                            detectDragGestures(
                                onDragStart = { o ->
                                    drag = i; dragOff = Offset.Zero
                                    dragPos = (bounds[i]?.topLeft ?: Offset.Zero) + o
                                },
                                onDrag = { c, d -> dragOff += d; dragPos += d; c.consume() },
                                onDragEnd = {
                                    val from = drag ?: return@detectDragGestures
                                    val target = dropIndex()
                                    drag = null
                                    if (target != null && from != target) PdfPageActions.drop(st, ts, from, target)
                                },
                                onDragCancel = { drag = null },
                            )
                        }
                    ) {
                        // Holds the page preview, sized by the cell width and an aspect ratio
                        // derived from the page rotation.
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Any rotation above 270 is clamped to 270. A rotation of 0 or 180 gives
                            // width/height 0.707 (portrait); 90 and 270 give 1.414.
                            Box(Modifier.fillMaxWidth().aspectRatio(page.rotation.coerceIn(0, 270).let { if (it % 180 == 0) 0.707f else 1.414f })
                                .shadow(8.dp, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
                                .background(Color.White)
                                .border(if (on) 3.dp else 1.dp, if (on) DocUi.accent else DocUi.line, RoundedCornerShape(8.dp))
                            ) {
                                // Thumbnails are looked up by position and re-rendered after a
                                // reorder. Until one exists, the page number is shown instead.
                                val t = thumbs[i]
                                // Both the placeholder and the page label below show a 1-based
                                // number, so position 0 appears as "1".
                                if (t == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    Text("${i + 1}", color = DocUi.faint, fontSize = 18.sp)
                                } else Image(t, null, Modifier.fillMaxSize().padding(1.dp), contentScale = ContentScale.Fit)
                            }
                        }
                        // Döndürme etiketi
                        if (page.rotation > 0) Text("↻${page.rotation}°",
                            Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(50))
                                .background(Color(0xF0FFF4E0)).padding(PaddingValues(horizontal = 8.dp, vertical = 2.dp)),
                            color = Color(0xFF8A5A00), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        // Shown only while hovered. It deletes just this position through
                        // deleteAt, whatever is selected.
                        if (hover) Box(Modifier.align(Alignment.TopCenter).padding(4.dp).size(22.dp)
                            .clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.95f))
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable { PdfPageActions.deleteAt(st, ts, i) },
                        ) { Icon(Icons.Default.Close, null, tint = DocUi.danger, modifier = Modifier.padding(4.dp)) }
                        Text("${i + 1}", Modifier.fillMaxWidth(), color = Color(0xFF4A5568),
                            fontSize = 11.sp, textAlign = TextAlign.Center)
                        // Drop göstergesi
                        if (drag != null && drop == i && drag != i)
                            // The bar is drawn at the top of the tile the drag currently resolves
                            // to, except on the dragged tile itself.
                            Box(Modifier.height(3.dp).fillMaxWidth().background(DocUi.accent).align(Alignment.TopCenter))
                        // When the target is the last page, that tile also gets a bar at its
                        // bottom edge. With 5 pages and drop = 4, tile 4 shows both bars unless it
                        // is the one being dragged.
                        if (drag != null && drop == st.doc.pages.size - 1 && i == st.doc.pages.size - 1 && drag != i)
                            Box(Modifier.height(3.dp).fillMaxWidth().background(DocUi.accent).align(Alignment.BottomCenter))
                    }
                }
            }
        }
    }
}

/**
 * Items of the Add dropdown. Each item calls close, which clears the insert flag, and also
 * triggers an action on st and ts or opens a PdfUi dialog for the whole document.
 */
@Composable
internal fun ColumnScope.PdfInsertMenu(st: DocEditorState, ts: PdfToolsState, close: () -> Unit) {
    DropdownMenuItem(text = { Text(td("PDF'leri birleştir")) }, onClick = {
        close()
        // The menu closes before the file chooser opens.
        PdfPageActions.fromFile(st, ts)
    })
    // Here the blank page is added before close runs, the opposite order from the merge item
    // above.
    DropdownMenuItem(text = { Text(td("Boş sayfa ekle")) }, onClick = {
        PdfPageActions.blank(st, ts); close()
    })
    // The range and template items close the menu first and then open the named PdfUi dialog for
    // the whole document.
    DropdownMenuItem(text = { Text(td("Sayfa aralığı ekle…")) }, onClick = { close(); PdfUi.open("range", PdfTarget.Doc(st)) })
    DropdownMenuItem(text = { Text(td("Kalıptan ekle")) }, onClick = { close(); PdfUi.open("template", PdfTarget.Doc(st)) })
}

/*
 * Renders the PDF editor's pages tab, with a toolbar of page actions above a lazy list of page
 * thumbnails. The toolbar buttons call PdfPageActions, PdfInsertMenu and PdfUi, or set ts.grid,
 * all working on the shared editor state st and tool state ts. The list state, drag index, drag
 * offset and item-height map are remembered here and passed to lazyListContent, which builds the
 * rows. A LaunchedEffect keyed on the current model page scrolls to that page when it is not among
 * the visible items.
 */
package com.dorviren.jointo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Sayfalar (tuval) sekmesi — düzen/miniatür + sayfa işlemleri. */

@Composable
internal fun PagesTab(st: DocEditorState, ts: PdfToolsState, layout: List<LPage>, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val thumbs = rememberThumbs(st, 280)
    // Controls the add-page dropdown: the Add button sets it to true, and both dismissing the menu
    // and PdfInsertMenu's callback set it to false.
    val insert = remember { mutableStateOf(false) }
    // Sayfa sürükle-bırak durumu.
    val drag = remember { mutableStateOf<Int?>(null) }
    // This function never reads the drag offset or the height map; they survive recomposition here
    // only so lazyListContent can use them.
    val dragY = remember { mutableFloatStateOf(0f) }
    val heights = remember { mutableStateMapOf<Int, Float>() }
    val list = rememberLazyListState()
    val cur = st.modelPage()
    // Aktif sayfa görünür olsun; görünmüyorsa ona kaydır.
    LaunchedEffect(cur) {
        val vis = list.layoutInfo.visibleItemsInfo.map { it.index }
        // The page number is used directly as a list index, so item i must be page i. Any
        // exception from the animated scroll is dropped, so a scroll cut short by cur changing
        // again ends quietly.
        if (cur !in vis) try { list.animateScrollToItem(cur) } catch (_: Throwable) {}
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Sayfa işlemleri araç çubuğu: döndür/sil/ekle/çıkar/böl/düzenle.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 270-degree turn clockwise equals one quarter turn to the left.
            TipBtn(PdfIcons.rotateLeft, td("Sola döndür"), onClick = { PdfPageActions.rotate(st, ts, 270) })
            TipBtn(PdfIcons.rotateRight, td("Sağa döndür"), onClick = { PdfPageActions.rotate(st, ts, 90) })
            TipBtn(Icons.Default.Delete, td("Sayfaları sil"), onClick = { PdfPageActions.delete(st, ts) })
            Box(contentAlignment = Alignment.TopStart) {
                TipBtn(Icons.Default.Add, td("Sayfa ekle"), onClick = { insert.value = true })
                DropdownMenu(expanded = insert.value, onDismissRequest = { insert.value = false }) {
                PdfInsertMenu(st, ts) { insert.value = false }
                }
            }
            TipBtn(PdfIcons.fileDownload, td("Seçili sayfaları yeni PDF'e çıkar"), onClick = { PdfPageActions.extract(st, ts, scope) })
            TipBtn(PdfIcons.callSplit, td("Belgeyi böl"), onClick = { PdfUi.open("split", PdfTarget.Doc(st)) })
            // Tam ekran grid görünümü.
            TipBtn(PdfIcons.viewModule, td("Sayfaları düzenle (tam ekran)"), onClick = { ts.grid = true })
        }
        // Operator precedence attaches the hint only to the else branch. With 3 pages selected the
        // text is just the count, and with 0 or 1 selected it shows the total page count plus the
        // hint.
        Text(
            if (ts.pageSel.size > 1) tdf("%d sayfa seçili", ts.pageSel.size)
            else tdf("%d sayfa", st.doc.pages.size) + " · " + td("⇧/⌘ ile çoklu seçim, sürükleyerek taşıyın"),
            color = DocUi.muted, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 12.dp), maxLines = 2
        )
        // weight(1f) gives the list whatever column height the toolbar and caption leave over.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), state = list,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 22.dp, end = 22.dp, top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The LazyListScope receiver is passed explicitly so the helper can add items to this
            // list.
            lazyListContent(st, ts, cur, drag, heights, dragY, thumbs, layout, this)
        }
    }
}

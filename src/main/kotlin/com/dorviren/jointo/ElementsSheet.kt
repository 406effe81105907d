/*
 * Shows the document editor's element picker as a sheet. A search field and a row of category
 * chips drive a filtered list, which a fixed-height adaptive grid lays out. The filtered list is
 * recomputed only when the category or the query changes, and dismissing the sheet sets st.sheet
 * to null.
 */
package com.dorviren.jointo

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The library's elements ([ElementCatalog]) for the document editor, by category and search: a
 * click on a cell ([ElementsSheetItem]) adds the element to the current page.
 */
@Composable
internal fun ElementsSheet(st: DocEditorState) {
    // A null category means every category, matching the first chip.
    var cat by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    val items = remember(cat, query) { ElementCatalog.filter(cat, query) }
    JSheet(td("Öğeler"), null, { st.sheet = null }) {
        MiniField(query, { query = it }, Modifier.fillMaxWidth(), td("Ara"))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only one chip is highlighted at a time: this one while cat is null, otherwise the
            // chip whose id equals cat.
            Chip(td("Tümü"), cat == null) { cat = null }
            for (c in ElementCatalog.cats) Chip(c.label, cat == c.id) { cat = c.id }
        }
        // The cell renderer is rebuilt when the filtered list changes, so indexes always refer to
        // the current items.
        val cell = remember(items, st) { ElementsSheetItem(items, st) }
        // Adaptive(76.dp) fits as many columns of at least 76 dp as the width allows; 330 dp with
        // 4 dp gaps gives 4 columns.
        LazyVerticalGrid(GridCells.Adaptive(76.dp), Modifier.fillMaxWidth().height(380.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The key lambda reads each entry's ElementItem id, and the span lambda gives every
            // cell one column.
            items(
                items.size,
                key = ElementsSheetKey({ (it as ElementItem).id }, items),
                span = ElementsSheetSpan({ _: LazyGridItemSpanScope, _: Any? -> GridItemSpan(1) }, items),
                contentType = ElementsSheetContentType(ElementsSheetNullKey, items),
            ) { i -> cell(this, i) }
        }
    }
}

/*
 * Fills a LazyListScope with the document's pages. It copies st.doc.pages into a list and builds
 * one PagesTabItem shared by all rows.
 */
package com.dorviren.jointo

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

/** The pages tab's list: one [PagesTabItem] per page of the document, keyed by page id. */
internal fun lazyListContent(
    st: DocEditorState, ts: PdfToolsState, cur: Int,
    drag: MutableState<Int?>, heights: SnapshotStateMap<Int, Float>, dragY: MutableFloatState,
    thumbs: Map<Int, ImageBitmap>, layout: List<LPage>, scope: LazyListScope,
) {
    val pages = st.doc.pages.toList()
    val item = PagesTabItem(pages, ts, cur, st, drag, heights, dragY, thumbs, layout)
    // Keying by page id keeps each row's item state with its page when pages move.
    scope.items(pages.size, key = { pages[it].id }) { i -> item(this, i) }
}

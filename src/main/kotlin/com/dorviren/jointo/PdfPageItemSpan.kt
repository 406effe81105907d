/*
 * Adapts a span function that takes the page to the grid's (scope, index) signature by looking up
 * the page in items; the index must be inside items.
 */
package com.dorviren.jointo

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Ширина элемента сетки для страницы с данным индексом
internal class PdfPageItemSpan(private val span: (LazyGridItemSpanScope, Int, DocPage) -> GridItemSpan, private val items: List<DocPage>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(itemsScope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(itemsScope, index, items[index])
}

/*
 * Turns a per-item span function into an index-based lazy-grid span callback, passing the receiver
 * scope and items[idx] through.
 */
package com.dorviren.jointo

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLambda(
    span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    private val span : (LazyGridItemSpanScope, Any?) -> GridItemSpan

    private val items : List<Any?>

    init {
        this.span = span
        this.items = items
    }

    /**
     * An index outside the range of items throws.
     */
    override operator fun invoke(receiver: LazyGridItemSpanScope, idx: Int): GridItemSpan {
        return span(receiver, items[idx])
    }
}

/*
 * Adapts a per-template span function to take the span scope and grid index, passing the scope as
 * receiver.
 */
package com.dorviren.jointo

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun DocHomeItemSpan(
        span: LazyGridItemSpanScope.(DocTemplate) -> GridItemSpan,
        templates: List<DocTemplate>,
    ) = DocHomeItemSpan@{ scope: LazyGridItemSpanScope, index: Int ->
        span(scope, templates[index])
    }

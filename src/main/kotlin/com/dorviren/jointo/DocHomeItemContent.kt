/*
 * Builds a grid item's body: it looks up the template at the index and shows it as a card in the
 * current language, with a cached open action.
 */
package com.dorviren.jointo

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun DocHomeItemContent(
    templates: List<DocTemplate>,
    langState: MutableState<String>,
): @Composable LazyGridItemScope.(Int) -> Unit = DocHomeItemContent@{ index: Int ->
    val t = templates[index]
    val _template = t
    // Reading langState here makes the item recompose when the language changes.
    val _lang = langState.value
    // The open action is rebuilt only when the template changes.
    val _onOpen = remember(t) { TemplateDocOpenAction(t, langState) }
    TemplateDocCard(_template, _lang, _onOpen)
}

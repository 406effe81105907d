/*
 * Draws the family at a lazy-list index as a FontRowItem, selected when its name equals current.
 */
package com.dorviren.jointo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class FontItemContent(
    private val items: List<GFamily>,
    private val current: String,
    private val onPick: (GFamily) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        // Keyed on f and onPick, so recomposition reuses the same click lambda instead of building
        // a new one.
        val onClick = remember(f, onPick) { { pick(f, onPick) } }
        FontRowItem(f, f.name == current, onClick)
    }
}

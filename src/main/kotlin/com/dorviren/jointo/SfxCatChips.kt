package com.dorviren.jointo

import androidx.compose.runtime.Composable

/**
 * The sound browser's category filter: "Tümü" clears the category, each other chip picks its
 * category; the chosen one is shown selected.
 */
@Composable
fun SfxCatChips() {
    SmallChip(tr("Tümü"), SfxUiState.cat == null) { SfxUiState.cat = null }
    for (c in SfxCat.entries)
        SmallChip("${c.emoji} ${c.label}", SfxUiState.cat == c) { SfxUiState.cat = c }
}

package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Çekmece dispose'unda açık çekmece sayısını bir azalt. */
private class TableSheetDispose : DisposableEffectResult {
    override fun dispose() {
        // Pairs with one increment on open; each dispose lowers the count once.
        SheetStack.open--
    }
}

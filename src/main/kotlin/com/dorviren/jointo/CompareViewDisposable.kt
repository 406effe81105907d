package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

/** Releases the open-sheet count taken while the compare view was shown. */
class CompareViewDisposable : DisposableEffectResult {
    /**
     * Must run exactly once for each increment of SheetStack.open.
     */
    override fun dispose() {
        SheetStack.open = SheetStack.open - 1
    }
}

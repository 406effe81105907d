/*
 * Effect cleanup that decrements SheetStack.open once each time it is disposed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class DeskModalDisposable : DisposableEffectResult {
    override fun dispose() {
        SheetStack.open--
    }
}

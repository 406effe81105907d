/*
 * On disposal, lowers the shared SheetStack.open count by one.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class CollabPanelDispose : DisposableEffectResult {
    override fun dispose() {
        SheetStack.open--
    }
}

/*
 * Decrements SheetStack.open by one when the disposable effect ends.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

class RecordCapsuleDisposer : DisposableEffectResult {
    override fun dispose() {
        SheetStack.open--
    }
}

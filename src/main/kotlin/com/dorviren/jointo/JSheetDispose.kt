/*
 * Lowers SheetStack.open by one when its Compose effect is disposed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

internal class JSheetDispose : DisposableEffectResult {
    override fun dispose() { SheetStack.open -= 1 }
}

/*
 * Lowers the SheetStack.open counter by one when the effect is disposed.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

internal class PdfPageSheetDispose : DisposableEffectResult {
    override fun dispose() { SheetStack.open = SheetStack.open - 1 }
}

/*
 * Disposal hook that decrements the SheetStack open count, then closes the engine.
 */
package com.dorviren.jointo

import androidx.compose.runtime.DisposableEffectResult

internal class EngineSheetDisposer(private val engine: MocapEngine) : DisposableEffectResult {
    override fun dispose() {
        SheetStack.open--
        engine.close()
    }
}
